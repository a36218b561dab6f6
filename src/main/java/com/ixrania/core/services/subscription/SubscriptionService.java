/*
 * Wraps the store's BillingManager. Prices and purchase state are asked of it by SKU, a purchase
 * or a restore writes the owned SKUs into SessionService, and every outcome is fanned out to the
 * registered observers. A restore is announced with onRestoreStarted and ends with either
 * onRestoreComplete or onRestoreProductsNotFound.
 */
package com.ixrania.core.services.subscription;

import android.app.Activity;

import com.ixrania.core.services.SessionService;
import com.ixrania.core.services.subscription.model.SubscriptionResult;
import com.ixrania.core.services.subscription.model.SubscriptionResultCode;
import com.ixrania.enums.SubscriptionProductEnum;
import com.velvitec.billing.BillingManager;
import com.velvitec.billing.util.IabResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Buys and restores the subscription plans through the store, and tells its observers the
 * outcome. The owned plans are stored in SessionService.
 */
@Singleton
public class SubscriptionService {

    public interface SubscriptionObserver {
        void onSubscriptionPurchaseComplete(SubscriptionResult result);

        void onSubscriptionStatusChanged(boolean hasSubscription);

        void onRestoreComplete();

        void onRestoreStarted();

        void onRestoreProductsNotFound();
    }

    private final SessionService sessionService;
    /**
     * Copy-on-write, so an observer can remove itself while being notified without breaking the
     * loop.
     */
    private final List<SubscriptionObserver> observers = new CopyOnWriteArrayList<SubscriptionObserver>();

    @Inject
    public SubscriptionService(SessionService sessionService) {
        this.sessionService = sessionService;
    }

    public void addObserver(SubscriptionObserver observer) {
        // Adding the same observer twice keeps one entry, so it is notified once.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(SubscriptionObserver observer) {
        observers.remove(observer);
    }

    public boolean isPriceAvailable(Activity activity, SubscriptionProductEnum product) {
        return BillingManager.getInstance(activity).isPriceAvailabe(product.getSku(activity));
    }

    public String getPrice(Activity activity, SubscriptionProductEnum product) {
        return BillingManager.getInstance(activity).getPrice(product.getSku(activity));
    }

    /**
     * Asks the store directly, not the SKUs stored in SessionService.
     */
    public boolean isSubscribed(Activity activity, SubscriptionProductEnum product) {
        return BillingManager.getInstance(activity).isPurchased(product.getSku(activity));
    }

    public void purchaseSubscription(Activity activity, SubscriptionProductEnum product) {
        BillingManager.getInstance(activity).purchaseSubscription(product.getSku(activity), new BillingListener() {
            @Override
            public void onPurchaseCompleted(String productId, IabResult result) {
                // Only the bought SKU is added; SKUs stored earlier stay.
                sessionService.addOwnedProduct(productId);
                notifyPurchaseComplete(new SubscriptionResult(SubscriptionResultCode.SUCCESS));
            }

            @Override
            public void onPurchaseFailed(String productId, IabResult result) {
                // The store's response code is mapped, so a user cancel becomes CANCELED, which
                // has no message to show.
                notifyPurchaseComplete(new SubscriptionResult(SubscriptionResultCode.fromFailure(result.getResponse())));
            }
        });
    }

    /**
     * Queries the store's inventory again and stores the plans it owns.
     */
    public void restoreSubscription(final Activity activity) {
        // Observers hear the start before setup, even when setup then fails.
        for (SubscriptionObserver observer : observers) {
            observer.onRestoreStarted();
        }
        final BillingManager billingManager = BillingManager.getInstance(activity);
        billingManager.setup(new BillingListener() {
            @Override
            public void onSetupComplete() {
                Set<String> owned = new HashSet<String>();
                // Every plan in SubscriptionProductEnum is checked, so only SKUs the app knows can
                // be restored.
                for (String sku : SubscriptionProductEnum.getSkuList(activity)) {
                    if (billingManager.isPurchased(sku)) {
                        owned.add(sku);
                    }
                }
                // When nothing is owned, the stored SKUs stay as they were and observers get
                // onRestoreProductsNotFound without onRestoreComplete.
                if (owned.isEmpty()) {
                    for (SubscriptionObserver observer : observers) {
                        observer.onRestoreProductsNotFound();
                    }
                    return;
                }
                // Replaces rather than merges: if the store owns WEEK and MONTH_ARCHIVE, exactly
                // those two are stored and hasFullAccess becomes true.
                sessionService.setOwnedProducts(owned);
                for (SubscriptionObserver observer : observers) {
                    observer.onSubscriptionStatusChanged(true);
                    observer.onRestoreComplete();
                }
            }

            @Override
            public void onSetupFailed() {
                // A failed setup still ends the restore for observers, but it changes no stored
                // SKUs and sends no status change.
                for (SubscriptionObserver observer : observers) {
                    observer.onRestoreComplete();
                }
            }
        });
    }

    /**
     * Each observer gets the same result object.
     */
    private void notifyPurchaseComplete(SubscriptionResult result) {
        for (SubscriptionObserver observer : observers) {
            observer.onSubscriptionPurchaseComplete(result);
        }
    }

    /**
     * Hears nothing unless a method is overridden.
     */
    private abstract static class BillingListener implements BillingManager.BillingPurchaseListener {
        @Override
        public void onSetupFailed() {
        }

        @Override
        public void onSetupComplete() {
        }

        @Override
        public void onSkuDetailsReceived() {
        }

        @Override
        public void onPurchaseCompleted(String productId, IabResult result) {
        }

        @Override
        public void onPurchaseFailed(String productId, IabResult result) {
        }
    }
}
