/*
 * Holds the error body the content API sends with a non-2xx status. Outside this package a plain
 * Error means java.lang.Error, so other code names this class fully qualified.
 */
package com.ixrania.api.models;

/**
 * An error answered by the content API, read with Gson from {"code": 400, "message": "..."}.
 */
public class Error {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Error{code=" + code + ", message=" + message + "}";
    }
}
