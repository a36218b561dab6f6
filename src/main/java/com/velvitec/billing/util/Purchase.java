/*
 * One store purchase: its identity fields are fixed at construction, while price and currency stay
 * null until setPrice and setCurrency fill them from product details; toString prints all six.
 */
package com.velvitec.billing.util;

/**
 * A purchase the store reports. Price and currency come from the product's details, when known.
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String orderId;
    private final String token;
    /**
     * Mutable and null until set; until then toString prints "null null" in their place.
     */
    private String price;
    private String currency;

    /**
     * @param itemType "subs" or "inapp", as the store names them
     */
    public Purchase(String itemType, String sku, String orderId, String token) {
        this.itemType = itemType;
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + " " + sku + ", order " + orderId + ", token " + token
                + ", " + price + " " + currency + ")";
    }
}
