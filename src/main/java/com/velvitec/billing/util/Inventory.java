/*
 * Snapshot of owned purchases: the list is copied on the way in and on the way out, but the
 * Purchase objects inside are shared between copies.
 */
package com.velvitec.billing.util;

import java.util.ArrayList;
import java.util.List;

/**
 * What the store reports the user owns.
 */
public class Inventory {
    private final List<Purchase> purchases;

    public Inventory(List<Purchase> purchases) {
        this.purchases = new ArrayList<Purchase>(purchases);
    }

    /** A new list each call, so callers may change it. */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }
}
