/*
 * Carries the outcome of one purchase to observers; isSuccess is true only for SUCCESS, so
 * CANCELED counts as a failure.
 */
package com.ixrania.core.services.subscription.model;

public class SubscriptionResult {

    private final SubscriptionResultCode code;

    public SubscriptionResult(SubscriptionResultCode code) {
        this.code = code;
    }

    public SubscriptionResultCode getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code == SubscriptionResultCode.SUCCESS;
    }

    @Override
    public String toString() {
        return "SubscriptionResult{code=" + code + "}";
    }
}
