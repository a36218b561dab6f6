/*
 * Immutable record of a billing outcome: the store's response alone decides success, while code,
 * message and any purchase are carried along for callers and for toString.
 */
package com.velvitec.billing.util;

/**
 * The outcome of a store billing call. The response is the store's code: 0 OK, 1 user cancelled,
 * 3 billing unavailable, 6 error, 8 item not owned.
 */
public class IabResult {
    private final int response;
    private final int code;
    private final String message;
    private final Purchase purchase;

    /**
     * @param code the caller's own code for the outcome; callers here repeat the response.
     */
    public IabResult(int response, int code, String message, Purchase purchase) {
        this.response = response;
        this.code = code;
        this.message = message;
        this.purchase = purchase;
    }

    /** A generic error, for failures that did not come from the store. */
    public static IabResult createErrorStubResult() {
        // Response and code are both 6, so it prints as "IabResult: Error (response 6, code 6)"
        // and carries no purchase.
        return new IabResult(6, 6, "Error", null);
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        // Only response 0 succeeds; a user cancel (1) is a failure too, so callers that must tell
        // a cancel apart have to read getResponse.
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public Purchase getPurchase() {
        return purchase;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ", code " + code + ")";
    }
}
