/*
 * Wraps an in-app billing helper (IabHelper) in a process-wide singleton that connects to the
 * billing service, loads owned purchases, fetches product details, launches purchase flows and
 * consumes purchases. Setup is lazy: a request made before setup finishes is parked as a Command
 * in a single-use field, and the setup, inventory and detail handlers run that command once and
 * clear it. A purchase made after setup fetches product details on a worker thread, posts the
 * result back through a Handler, launches the flow from requestSkuDetailsCommand, and may then
 * consume the item before reporting to the listener. currentTransaction marks the one purchase
 * allowed at a time, and the completion and failure handlers clear it. Activity results reach the
 * helper through handleActivityResult, and destroy disposes the helper.
 */
package com.velvitec.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.velvitec.billing.util.IabHelper;
import com.velvitec.billing.util.IabResult;
import com.velvitec.billing.util.Inventory;
import com.velvitec.billing.util.Purchase;
import com.velvitec.utils.JsonUtils;
import com.ixrania.helpers.Logger;
import com.ixrania.targets.Target;
import com.garrolia.app.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BillingManager {
	/**
	 * Request code given to both purchase-flow launches; handleActivityResult passes every result
	 * with its code on to the helper.
	 */
	static final int RC_REQUEST = 10001;
    private IabHelper mHelper;
    /**
     * Set to true only in handleSetupComplete, which runs after setup and the first inventory
     * query both succeed.
     */
    private boolean isSetupSuccess = false;
    /**
     * True from the start of setup() until either outcome handler runs; it stops a queued request
     * from starting a second setup.
     */
    private boolean isSetupInProcess = false;
    /**
     * Weak so the singleton does not keep an activity alive; getInstance replaces it on every
     * call, and most paths check get() for null before use.
     */
    protected WeakReference<Activity> context;
    private BillingPurchaseListener purchaseListener;
    private BillingConsumePendingListener consumePendingListener;
    /**
     * Non-null while a purchase is running; purchase and requestSkuDetails both refuse to start
     * while it is set.
     */
    private PurchaseTransaction currentTransaction;
    /**
     * Runs after product details arrive; when it is null, the detail handler ends the transaction
     * and drops purchaseListener instead.
     */
    private Command requestSkuDetailsCommand;
    /**
     * Single slot, so a second request made before setup finishes replaces the first one's queued
     * action.
     */
    private Command setupCompletionCommand;
    private Command setupFailedCommand;
    /**
     * Set by consumeUnconsumedAndPendingPurchases and run once after the next successful inventory
     * query.
     */
    private Command inventoryRequestCompletionCommand;
    /**
     * Replaced by each successful inventory query and added to on each successful purchase.
     */
    private List<Purchase> uncomsumedPurchases;
    /**
     * Bound to the looper of the thread that creates the singleton; product-detail results are
     * posted through it.
     */
    private Handler handler = new Handler();
    /**
     * Maps productId to the raw JSON detail string; entries are overwritten per product and never
     * removed.
     */
    private Map<String,String> skuDetails = new HashMap<String,String>();
    private static BillingManager instance;

    private BillingManager() {
    }
    /**
     * The first call chooses the real manager or the stub from that activity's resolvable
     * services, and the choice lasts for the process; every call rebinds the weak context to the
     * given activity.
     */
    public static BillingManager getInstance(Activity context) {
    	if(BillingManager.instance == null) {
    		if(isBillingSupported(context)) {
    			BillingManager.instance = new BillingManager();
    		} else {
    			BillingManager.instance = new BillingManagerStub();
    		}
    	}
    	BillingManager.instance.setContext(context);
    	return BillingManager.instance;
    }
    private void setContext(Activity context) {
		this.context = new WeakReference<Activity>(context);
	}
    public boolean isSetupComplete() {
    	return isSetupSuccess;
    }
    public boolean isSetupInProcess() {
    	return isSetupInProcess;
    }
    /**
     * Callbacks that find mHelper null afterwards report failure instead of using it.
     */
    public void destroy() {
    	if (mHelper != null) {
    		mHelper.dispose();
    		mHelper = null;
    	}
    }
    /**
     * Builds the billing service bind intent restricted to the store package and asks
     * PackageManager for services that resolve it; returns true only if at least one does.
     */
    public static boolean isBillingSupported(Activity context) {
    	Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    	serviceIntent.setPackage("com.android.vending");
    	PackageManager packManager = context.getPackageManager();
    	if (packManager == null) {
    		return false;
    	}
    	List<ResolveInfo> services = packManager.queryIntentServices(serviceIntent, 0);
    	return services != null && !services.isEmpty();
    }
    public boolean isBusy() {
    	return currentTransaction != null;
    }
    public void releasePurchaseCallback() {
    	purchaseListener = null;
    }
    /**
     * Compares by reference, so a caller clears the listener only if it is still the one
     * registered.
     */
    public void releasePurchaseCallback(BillingPurchaseListener callback) {
    	if(purchaseListener == callback) purchaseListener = null;
    }	
    public void releaseConsumePendingPurchasesCallback() {
    	consumePendingListener = null;
    }
    /**
     * Case-insensitive match against the recorded purchases; returns false before any inventory
     * query or purchase has filled the list.
     */
    public boolean isPurchased(String productId) {
    	if(uncomsumedPurchases != null && uncomsumedPurchases.size() > 0) {
    		for(Purchase purchase:uncomsumedPurchases) {
    			if(purchase.getSku().equalsIgnoreCase(productId)) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
    public List<Purchase> getUnconsumedPurchases() {
    	return uncomsumedPurchases;
    }
    
    
    public void setup(BillingPurchaseListener listener) {
    	purchaseListener = listener;
    	setup();
    }
    /**
     * The in-process flag is set before the context check so that handleSetupFailed clears it on
     * the early return as well.
     */
    public void setup() {
    	isSetupInProcess = true;
    	if(context.get() == null) {
    		handleSetupFailed(IabResult.createErrorStubResult());
			return;
    	}
    	// A new helper is created on every call from the current activity and the target's in-app
    	// purchase key.
    	mHelper = new IabHelper(context.get(), Target.getTarget().getInAppPurchaseKey());
    	mHelper.enableDebugLogging(true);
    	Logger.debug(getClass(),"<billing>Starting setup.");
    	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
    		public void onIabSetupFinished(IabResult result) {
    			Logger.debug(getClass(),"<billing>Setup finished.");
    			if (!result.isSuccess()) {
    				handleSetupFailed(result);
    				return;
    			}
    			// mHelper is null here if destroy ran while setup was pending.
    			if (mHelper == null) {
    				handleSetupFailed(result);
    				return;
    			}
    			try {
    				// Setup only counts as complete once this inventory query succeeds, because
    				// handleSetupComplete is called from the inventory listener.
    				mHelper.queryInventoryAsync(mGotInventoryListener);
    				Logger.debug(getClass(),"<billing>Setup successful. Querying inventory.");
    			} catch (Exception e) {
    				Logger.error(getClass(),"<billing>Setup exception: " + e);
    				handleSetupFailed(result);
    			}
    		}
    	});
    }
    //Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    	// Serves both setup and consumeUnconsumedAndPendingPurchases, so onSetupComplete fires
    	// again on each successful re-query. A failure notifies the consume listener of the
    	// inventory failure and then takes the setup-failure path.
    	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
    		Logger.debug(getClass(),"<billing>Query inventory finished.");
    		if (mHelper == null) {
    			hanldeFailedToQueryInventory();
    			handleSetupFailed(result);
    			return;
    		}
    		if (result.isFailure()) {
    			Logger.debug(getClass(),"<billing>Failed to query inventory: " + result);
    			hanldeFailedToQueryInventory();
    			handleSetupFailed(result);
    			return;
    		}
    		Logger.debug(getClass(),"<billing>Query inventory was successful.");
    		// The list is stored before handleSetupComplete so that any queued command sees the
    		// fresh purchases.
    		uncomsumedPurchases = inventory.getAllPurchases();
    		handleSetupComplete(result);
    		// Runs after the setup-completion command, so a queued purchase launch starts before
    		// pending purchases are consumed.
    		if(inventoryRequestCompletionCommand != null) {
    			inventoryRequestCompletionCommand.execute(null);
    			inventoryRequestCompletionCommand = null;
    		}
    	}
    };
    
    /**
     * Becomes true once any detail is stored and stays true, since entries are never removed.
     */
    public boolean isProductDetailsAvailable() {
    	return skuDetails.keySet().size() > 0;
    }
    public boolean isPriceAvailabe(String productId) {
    	return getPrice(productId) != null;
    }
    public boolean isCurrencyAvailabe(String productId) {
    	return getCurrencyCode(productId) != null;
    }
    /**
     * Both getters return null until details for that product have been fetched.
     */
    public String getPrice(String productId) {
    	return getProductInfo(productId, "price");
    }
    public String getCurrencyCode(String productId) {
    	return getProductInfo(productId, "price_currency_code");
    }
    /**
     * Consumable: consume is true and subscription is false, so the purchase is consumed right
     * after it succeeds.
     */
    public void purchaseConsumable(String productId, BillingPurchaseListener listener) {
    	purchase(productId, null, true, false, listener);
    }
    public void purchaseConsumable(String productId, String payload, BillingPurchaseListener listener) {
    	purchase(productId, payload, true, false, listener);
    }
    
    /**
     * One-time item: neither consumed nor a subscription, so completion is reported straight after
     * the purchase.
     */
    public void purchaseUnconsumable(String productId, BillingPurchaseListener listener) {
    	purchase(productId, null, false, false, listener);
    }
    
    public void purchaseUnconsumable(String productId, String payload, BillingPurchaseListener listener) {
    	purchase(productId, payload, false, false, listener);
    }
    
    /**
     * Subscription: launched through the subscription flow and details are queried with type
     * "subs".
     */
    public void purchaseSubscription(String productId, BillingPurchaseListener listener) {
    	purchase(productId, null, false, true, listener);
    }
    
    public void purchaseSubscription(String productId, String payload, BillingPurchaseListener listener) {
    	purchase(productId, payload, false, true, listener);
    }
    
    /**
     * A call made while busy returns without notifying the callback. After setup, the flow starts
     * only after a details fetch for the right item type. Before setup, the launch and failure
     * commands are queued instead, so the flow is launched directly after setup with no details
     * fetch.
     */
    protected void purchase(String productId, String payload, boolean consume, boolean subscription, BillingPurchaseListener callback) {
    	Logger.debug(getClass(),"<billing>purchase called: " + productId);
    	if(isBusy()) {
    		return;
    	}
    	currentTransaction = PurchaseTransaction.create(productId, payload, consume, subscription);
    	purchaseListener = callback;
    	
    	if(isSetupComplete()) {
    		// Set before the worker thread starts, because the posted completion reads this field.
    		requestSkuDetailsCommand = new StartPurchaseflowAfterSetupCompletionCommand(productId, payload);
    		if(currentTransaction.isSubscription()) {
    			doRequestSkuDetails(productId, "subs");
    		} else {
    			doRequestSkuDetails(productId, "inapp");
    		}
    	} else {
    		setupCompletionCommand = new StartPurchaseflowAfterSetupCompletionCommand(productId, payload);
    		// Runs only if setup fails; it reports the purchase failure with the setup result.
    		setupFailedCommand = new NotifyListenerPurchasesFailureAfterSetupCompletionCommand(productId);
    		if(!isSetupInProcess) {
    			setup();
    		}
    	}
    }
    
    /**
     * Reads currentTransaction to choose between the subscription and in-app flows, so a
     * transaction must still be set when it runs.
     */
    private class StartPurchaseflowAfterSetupCompletionCommand implements Command {
    	private String productId;
    	private String payload;
    	public StartPurchaseflowAfterSetupCompletionCommand(String productId, String payload) {
    		this.productId = productId;
    		this.payload = payload;
        }
		@Override
		public void execute(IabResult result) {
			try {
				// A missing activity or an exception from the helper ends the transaction through
				// the purchase-failure handler.
				if(context.get() == null) {
					hanldePurchaseFailed(productId, IabResult.createErrorStubResult());
					Log.i("subscribe","BillingManager=StartPurchaseflowAfterSetupCompletionCommand=execute=excecute=context.get() == null");
					return;
				}
				if(currentTransaction.isSubscription()) {
					Log.i("subscribe","BillingManager=StartPurchaseflowAfterSetupCompletionCommand=execute=excecute=context.get() == currentTransaction.isSubscription()="+currentTransaction.isSubscription());
					Log.i("subscribe","BillingManager=StartPurchaseflowAfterSetupCompletionCommand=execute=excecute=context.get() == currentTransaction.chackPurchase()="+purchaseListener);
					mHelper.launchSubscriptionPurchaseFlow(context.get(), productId, RC_REQUEST,mPurchaseFinishedListener, payload);
				} else {
					Log.i("subscribe","BillingManager=StartPurchaseflowAfterSetupCompletionCommand=execute=excecute=context.get() == currentTransaction.isSubscription()="+currentTransaction.isSubscription());
					mHelper.launchPurchaseFlow(context.get(), productId, RC_REQUEST,mPurchaseFinishedListener, payload);
				}
			} catch (Exception e) {
				Log.i("subscribe","BillingManager=StartPurchaseflowAfterSetupCompletionCommand=execute=excecute=context.get() == Exception="+e.getMessage());
				e.printStackTrace();
				hanldePurchaseFailed(productId, IabResult.createErrorStubResult());
			}
		}
    }
    
    /**
     * Returns false once the helper is gone; otherwise it returns the helper's answer.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    	Logger.debug(getClass(),"<billing>onActivityResult(" + requestCode + "," + resultCode + "," + data);
    	if (mHelper == null) {
    		return false;
    	}
    	return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    public void requestSubscriptionDetails(List<String> productIds, BillingPurchaseListener callback) {
    	purchaseListener = callback;
    	requestSubscriptionDetails(productIds);
    }
    public void requestProductDetails(List<String> productIds, BillingPurchaseListener callback) {
    	purchaseListener = callback;
    	requestProductDetails(productIds);
    }
    public void requestSubscriptionDetails(List<String> productIds) {
    	requestSkuDetails(productIds, "subs");
    }
    public void requestProductDetails(List<String> productIds) {
    	requestSkuDetails(productIds, "inapp");
    }
    /**
     * Refused with only a log line while a purchase is running. Otherwise it fetches now or queues
     * the fetch behind setup. Because requestSkuDetailsCommand stays null on this path, completion
     * clears purchaseListener after a single onSkuDetailsReceived.
     */
    private void requestSkuDetails(List<String> skuList, String itemType) {
    	if(isBusy()) {
    		Logger.debug(getClass(),"<billing>Failed to retrieve product details due to active purchase transaction!");
    		return;
    	}
    	
    	if(isSetupComplete()) {
    		doRequestSkuDetails(skuList, itemType);
    	} else {
    		// Replaces any queued purchase launch in the same slot.
    		setupCompletionCommand = new RequestSkuDetailsAfterSetupCompletionCommand(skuList, itemType);
    		if(!isSetupInProcess) {
    			setup();
    		}
    	}
    }
    private class RequestSkuDetailsAfterSetupCompletionCommand implements Command {
		private List<String> skuList;
		private String type;
		public RequestSkuDetailsAfterSetupCompletionCommand(List<String> skuList, String type) {
			this.skuList = skuList;
			this.type = type;
		}
		@Override
		public void execute(IabResult result) {
			doRequestSkuDetails(skuList, type);
		}
    }
    private void doRequestSkuDetails(String productId, String itemType) {
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(productId);
		doRequestSkuDetails(skuList, itemType);
	}
    /**
     * The blocking getSkuDetails call runs on a new thread, and each JSON entry is stored under
     * its own productId. For example, requesting ["gold"] stores the entry
     * {"productId":"gold",...} under "gold". A missing activity, a caught exception, a null bundle
     * or a non-zero code all still post completion, so waiting commands run either way.
     */
    private void doRequestSkuDetails(final List<String> skuList, final String itemType) {
		Logger.debug(getClass(),"<billing>Requested products details: " + skuList);
		new Thread(){
			public void run() {
				Bundle skuDetails = null;
				Bundle querySkus = new Bundle();
				ArrayList<String> skuNames = new ArrayList<String>();
				skuNames.addAll(skuList);
				querySkus.putStringArrayList("ITEM_ID_LIST", skuNames);
				try {
					if (context.get() == null) {
            			handleSkuDatailsRequestCompletedMainThread();
						return;
					}
					Logger.debug(getClass(),"<billing>Request products with params packageName: " + context.get().getPackageName());
					Logger.debug(getClass(),"<billing>Request products with params type: " + itemType);
					Logger.debug(getClass(),"<billing>Request products with params skus: " + querySkus);
					// If the helper was disposed, this call throws and the catch below logs it,
					// leaving skuDetails null.
					skuDetails = mHelper.getSkuDetails(3, context.get().getPackageName(), itemType, querySkus);
				} catch (Exception e) {
					Logger.debug(getClass(),"<billing>Failed to get products details with error: " + e);
				}
				if(skuDetails != null) {
					int response = skuDetails.getInt("RESPONSE_CODE");
					// Only response code 0 is treated as success; anything else just logs.
					if(response == 0) {
						ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
						Logger.debug(getClass(),"<billing>Received products details with code: " + detailsList);
						for(String detail : detailsList) {
							Logger.debug(getClass(),"<billing>SKU: " + skuList + ", details: " + detail);
							JSONObject json = JsonUtils.createJson(detail);
							if(json != null) {
								String productId = JsonUtils.getString(json, "productId");
								if(productId != null) {
									BillingManager.this.skuDetails.put(productId, detail);
								}
							}
						}
					} else {
						Logger.debug(getClass(),"<billing>Failed to get products details with code: " + response);
					}
				} else {
					Logger.debug(getClass(),"<billing>Failed to get products details");
				}
            	// Posted to the handler thread so listener callbacks and the queued command run
            	// there, not on the worker.
            	handleSkuDatailsRequestCompletedMainThread();
			}
		}.start();
	}
    /**
     * Parses the stored JSON on every call.
     */
    private String getProductInfo(String productId, String key) {
    	String detail = skuDetails.get(productId);
    	if(detail != null) {
    		JSONObject json = JsonUtils.createJson(detail);
    		if(json != null) {
    			return JsonUtils.getString(json, key);
    		}
    	}
    	return null;
    }
    
	/**
	 * Copies price and currency onto the purchase only when details for its SKU are cached;
	 * otherwise the purchase is left unchanged.
	 */
	private void populateSkuDetails(Purchase purchase) {
		String productId = purchase.getSku();
		String detail = skuDetails.get(productId);
    	if(detail != null) {
    		JSONObject json = JsonUtils.createJson(detail);
    		if(json != null) {
    			String price = JsonUtils.getString(json, "price");
    			String priceCurrency = JsonUtils.getString(json, "price_currency_code");
    			purchase.setPrice(price);
    			purchase.setCurrency(priceCurrency);
    		}
    	}
	}
	
	/**
	 * When setup is still running, the queued command runs after that setup's inventory query.
	 * Otherwise a fresh setup or inventory query triggers it.
	 */
	public void consumeUnconsumedAndPendingPurchases(BillingConsumePendingListener listener) {
		Logger.debug(getClass(),"<billing>consumeUnconsumedAndPendingPurchases called");
		consumePendingListener = listener;
		inventoryRequestCompletionCommand = new ConsumePendingPurchasesCommand();
		if(isSetupComplete()) {
			try {
				mHelper.queryInventoryAsync(mGotInventoryListener);
			} catch(Exception e) {
				e.printStackTrace();
				handleConsumeFailed(null, IabResult.createErrorStubResult());
			}
		} else {
			if(!isSetupInProcess) {
				setup();
			}
		}
	}
	private class ConsumePendingPurchasesCommand implements Command {
		@Override
		public void execute(IabResult result) {
			doConsumePendingPurchases();
		}
	}
	
	/**
	 * Starts one consumeAsync per recorded purchase, so the consume listener gets one callback per
	 * purchase. Those callbacks also reach purchaseListener if one is set.
	 */
	private boolean doConsumePendingPurchases() {
		boolean doConsume = false;
		
		if(uncomsumedPurchases != null && uncomsumedPurchases.size() > 0) {
			for(Purchase purchase : uncomsumedPurchases) {
				Logger.debug(getClass(),"<billing>Consuming pending purchases.");
				try {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch(Exception e) {
					e.printStackTrace();
					handleConsumeFailed(null, IabResult.createErrorStubResult());
				}
				doConsume = true;
			}
		} else {
			hanldeNoPendingPurchasesToConsumeFound();
		}
		
		return doConsume;
	}
    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Failure or a disposed helper reports failure, with the SKU when a purchase object
        // exists. On success the purchase is recorded; consumable transactions report completion
        // only after consumption finishes.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Logger.debug(getClass(),"<billing>Purchase finished: " + result + ", purchase: " + purchase);
            Log.i("subscribe", "BillingManager=mPurchaseFinishedListener=onIabPurchaseFinished="+purchase+" "+result);
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
            	hanldePurchaseFailed(purchase != null ? purchase.getSku() : null, result);
                return;
            }

            if (result.isFailure()) {
            	hanldePurchaseFailed(purchase != null ? purchase.getSku() : null, result);
                return;
            }
            
            Logger.debug(getClass(),"<billing>Purchase successful.");
            if(uncomsumedPurchases == null) {
            	uncomsumedPurchases = new ArrayList<Purchase>();
            }
            uncomsumedPurchases.add(purchase);
            // Reads the flag captured by PurchaseTransaction.create from the purchase call's
            // consume argument.
            if(currentTransaction.isConsumeAutomatically()) {
            	try {
            		mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            	} catch(Exception e) {
            		e.printStackTrace();
            		hanldePurchaseFailed(purchase != null ? purchase.getSku() : null, IabResult.createErrorStubResult());
            	}
            } else {
            	handlePurchaseCompleted(purchase.getSku(), result);
            }
        }
    };

    // Called when consumption is complete
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Reports to both listeners because it serves both automatic consumption after a purchase
        // and pending-purchase runs. On success, price and currency are copied onto the purchase
        // carried by the result before the callbacks run.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	Logger.debug(getClass(),"<billing>Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
            	hanldePurchaseFailed(purchase.getSku(), result);
            	handleConsumeFailed(purchase, result);
                return;
            }
            if (result.isSuccess()) {
                // successfully consumed
                Logger.debug(getClass(),"<billing>Consumption successful. Provisioning.");
                if(result.getPurchase() != null) {
                	populateSkuDetails(result.getPurchase());
                }
            	handlePurchaseCompleted(purchase.getSku(), result);
            	handleConsumeCompleted(purchase, result);
            }
            else {
            	Logger.debug(getClass(),"<billing>Error while consuming: " + result);
            	hanldePurchaseFailed(purchase.getSku(), result);
            	handleConsumeFailed(purchase, result);
            }
        }
    };
    /**
     * Receives setup, product-detail and purchase outcomes for the current caller.
     */
    public interface BillingPurchaseListener {
    	public void onSetupFailed();
    	public void onSetupComplete();
    	public void onSkuDetailsReceived();
    	public void onPurchaseCompleted(String productId, IabResult result);
    	public void onPurchaseFailed(String productId, IabResult result);
    }
    /**
     * Receives setup, inventory and per-purchase consumption outcomes for
     * consumeUnconsumedAndPendingPurchases.
     */
    public interface BillingConsumePendingListener {
    	public void onSetupFailed();
    	public void onSetupComplete();
    	public void onConsumeCompleted(Purchase purchase, IabResult result);
    	public void onConsumeFailed(Purchase purchase, IabResult result);
    	public void onFailedToQueryInventory();
    	public void onNoPendingPurchasesToConsumeFound();
    }
    /**
     * Passes the setup failure result through to the purchase listener as a purchase failure.
     */
    private class NotifyListenerPurchasesFailureAfterSetupCompletionCommand implements Command {
        private String sku;

        public NotifyListenerPurchasesFailureAfterSetupCompletionCommand(String sku) {
            this.sku = sku;
        }
        @Override
        public void execute(IabResult result) {
            hanldePurchaseFailed(sku, result);
        }
    }
    private void hanldeFailedToQueryInventory() {
        if (consumePendingListener != null) {
            consumePendingListener.onFailedToQueryInventory();
        }
    }
	private void handleConsumeCompleted(Purchase purchase, IabResult result) {
    	if(consumePendingListener != null) {
    		consumePendingListener.onConsumeCompleted(purchase, result);
    	}
	}
	private void handleSkuDatailsRequestCompletedMainThread() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				handleSkuDatailsRequestCompleted();
			}
		});
	}
    /**
     * Notifies the listener first, then either continues the waiting purchase or, when none waits,
     * clears the listener and the transaction.
     */
    private void handleSkuDatailsRequestCompleted() {
    	Logger.debug(getClass(),"<billing>handleSkuDatailsRequestCompleted");
    	if(purchaseListener != null) {
    		purchaseListener.onSkuDetailsReceived();
    	}
    	if(requestSkuDetailsCommand != null) {
    		requestSkuDetailsCommand.execute(null);
    		requestSkuDetailsCommand = null;
    	} else {
    		purchaseListener = null;
    		currentTransaction = null;
    	}
    }
    /**
     * Keeps purchaseListener and only ends the transaction.
     */
    private void handlePurchaseCompleted(String productId, IabResult result) {
    	Logger.debug(getClass(),"<billing>handlePurchaseCompleted");
    	if(purchaseListener != null) {
    		purchaseListener.onPurchaseCompleted(productId, result);
    	}
    	currentTransaction = null;
    	
    }
    private void hanldePurchaseFailed(String productId, IabResult result) {
    	Logger.debug(getClass(),"<billing>hanldePurchaseFailed");
        if (purchaseListener != null) {
        	purchaseListener.onPurchaseFailed(productId, result);
        }
        currentTransaction = null;
    }
    private void handleConsumeFailed(Purchase purchase, IabResult result) {
    	if(consumePendingListener != null) {
    		consumePendingListener.onConsumeFailed(purchase, result);
    	}
	}
	private void hanldeNoPendingPurchasesToConsumeFound() {
		if(consumePendingListener != null) {
			consumePendingListener.onNoPendingPurchasesToConsumeFound();
		}
	}
    /**
     * Clearing the in-process flag lets the next request retry setup. The purchase listener hears
     * onSetupFailed and then, through the queued command, onPurchaseFailed.
     */
    private void handleSetupFailed(IabResult result) {
    	Logger.debug(getClass(),"<billing>handleSetupFailed ."+result);
    	isSetupInProcess = false;
        if (purchaseListener != null) {
        	purchaseListener.onSetupFailed();
        }
        currentTransaction = null;
        if(consumePendingListener != null) {
        	consumePendingListener.onSetupFailed();
        }
        if(setupFailedCommand != null) {
        	setupFailedCommand.execute(result);
        	setupFailedCommand = null;
        }
    }
    /**
     * The flags are updated before the queued command runs, so anything it starts sees setup as
     * complete.
     */
    private void handleSetupComplete(IabResult result) {
    	 if (purchaseListener != null) {
         	purchaseListener.onSetupComplete();
         }
        if(consumePendingListener != null) {
        	consumePendingListener.onSetupComplete();
        }
        isSetupInProcess = false;
        isSetupSuccess = true;
        if(setupCompletionCommand != null) {
        	setupCompletionCommand.execute(result);
        	setupCompletionCommand = null;
        }
    }
	/**
	 * Used when no billing service resolves. Its setup does nothing, so requests that wait for
	 * setup never proceed, and purchase fails at once with the not-supported message from
	 * resources.
	 */
	private static class BillingManagerStub extends BillingManager {
		private BillingManagerStub() {
			super();
		}
		@Override
		public void setup() {
		}
		@Override
		public void purchase(String sku,
				String payload, boolean consume, boolean subscription,
				BillingPurchaseListener listener) {
			if(listener != null) {
				listener.onPurchaseFailed(
					sku,
					new IabResult(
							3, 
							3, 
							context.get().getString(R.string.billing_not_supported), 
							null
					)
				);
			}
		}
	}
	/**
	 * A deferred action run once by whichever handler owns its slot; the result passed may be
	 * null.
	 */
	public interface Command {
		public void execute(IabResult result);
	}
	/**
	 * Fixed at creation through create, since the constructor is private; it holds what the queued
	 * commands and purchase callbacks read about the running purchase.
	 */
	public static class PurchaseTransaction {
		private String sku;
		private String payload;
		private boolean consumeAutomatically;
		private boolean subscription;
		private PurchaseTransaction() {
		}
		static PurchaseTransaction create(String sku, String payload, boolean consumeAutomatically, boolean subscription) {
			PurchaseTransaction transaction = new PurchaseTransaction();
			transaction.sku = sku;
			transaction.payload = payload;
			transaction.consumeAutomatically = consumeAutomatically;
			transaction.subscription = subscription;
			return transaction;
		}
		public String getSku() {
			return sku;
		}
		public String getPayload() {
			return payload;
		}
		public boolean isConsumeAutomatically() {
			return consumeAutomatically;
		}
		public boolean isSubscription() {
			return subscription;
		}
	}
}
