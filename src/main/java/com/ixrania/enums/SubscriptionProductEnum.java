/*
 * Looks up each plan's SKU through the given context's resources, so the SKU text is kept in
 * resources rather than in code.
 */
package com.ixrania.enums;

import android.app.Activity;
import android.content.Context;

import com.garrolia.app.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscription plans, each with its store SKU from a string resource.
 */
public enum SubscriptionProductEnum {
    WEEK(R.string.sku_week),
    MONTH(R.string.sku_month),
    SIX_MONTH(R.string.sku_six_month),
    YEAR(R.string.sku_year),
    MONTH_ARCHIVE(R.string.sku_month_archive);

    private final int skuResId;

    SubscriptionProductEnum(int skuResId) {
        this.skuResId = skuResId;
    }

    /**
     * Needs a Context because the SKU is read from resources on each call.
     */
    public String getSku(Context context) {
        return context.getString(skuResId);
    }

    public static List<String> getSkuList(Activity activity) {
        List<String> skus = new ArrayList<String>();
        // Kept in declaration order: five entries, with WEEK first and MONTH_ARCHIVE last.
        for (SubscriptionProductEnum product : values()) {
            skus.add(product.getSku(activity));
        }
        return skus;
    }
}
