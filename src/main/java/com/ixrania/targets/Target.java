/*
 * Holds the app's feature switches and content host behind one static current instance, which
 * every reader reaches through getTarget. setTarget swaps that instance for the whole process, so
 * tests install an anonymous subclass that overrides only the switches they need and put a plain
 * Target back afterwards.
 */
package com.ixrania.targets;

/**
 * The settings of the app's target, with this app's values. Another target overrides them in a
 * subclass and is made current with setTarget.
 */
public class Target {

    /**
     * Replaced by setTarget; every later getTarget call returns the replacement, whichever code
     * asks.
     */
    private static Target current = new Target();

    public static Target getTarget() {
        return current;
    }

    public static void setTarget(Target target) {
        current = target;
    }

    public boolean isRestoreAvailableInSubscription() {
        return true;
    }

    public boolean isAnnualSubscriptionAvailableOnlyOnWeb() {
        return false;
    }

    public boolean isUseDKAuthorizationSystem() {
        return false;
    }

    public boolean isGetWebAccessAvailable() {
        return false;
    }

    /**
     * The store's public key for this app. It is not set here.
     */
    public String getInAppPurchaseKey() {
        return null;
    }

    public boolean isContentApiSecured() {
        return true;
    }

    public String getContentHost() {
        return "content.example.com";
    }

    public boolean isShowFullSizeFeaturedImage() {
        return false;
    }

    /**
     * Targets that sell the month-archive plan show the extended subscription screen.
     */
    public boolean isMonthArchiveAvailable() {
        return false;
    }
}
