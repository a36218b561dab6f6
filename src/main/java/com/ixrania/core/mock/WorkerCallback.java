/*
 * Implemented by whoever starts a background request such as VerifyDeviceRequest, which calls
 * exactly one of these methods once.
 */
package com.ixrania.core.mock;

/**
 * Receives the outcome of a background job on the main thread: exactly one of these calls.
 */
public interface WorkerCallback<T> {

    void onCanceled();

    void onSuccess(T result);

    /** The API answered with an error. */
    void onError(com.ixrania.api.models.Error error);

    /** The API could not be reached or its answer could not be read. */
    void onError(Exception e);
}
