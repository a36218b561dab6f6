/*
 * Screen that lists subscription products with their store prices and starts a purchase or a
 * restore when one is tapped. Prices come from the BillingManager singleton: until its product
 * details exist, a progress bar replaces the list, and a lazily made listener redraws the list
 * once they arrive. A tap records selectedProduct, may first verify the device with a server
 * request, then asks SubscriptionService to purchase. Results return through the
 * SubscriptionObserver callbacks, which reach the fragment only between onStart and onStop. Target
 * settings and string resources decide which options, headers and links appear.
 */
package com.ixrania.mobile.android.ui.sections.subscription;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvitec.billing.BillingManager;
import com.velvitec.billing.util.IabResult;
import com.ixrania.api.models.check_device.VerifyDeviceResponse;
import com.ixrania.api.requests.device_check.VerifyDeviceRequest;
import com.ixrania.core.mock.WorkerCallback;
import com.ixrania.core.services.SessionService;
import com.ixrania.core.services.common.IntentsHelper;
import com.ixrania.core.services.subscription.SubscriptionService;
import com.ixrania.core.services.subscription.model.SubscriptionResult;
import com.ixrania.core.services.subscription.model.SubscriptionResultCode;
import com.ixrania.enums.SubscriptionProductEnum;
import com.ixrania.helpers.DialogHelper;
import com.ixrania.helpers.Logger;
import com.ixrania.helpers.PermissionsHelper;
import com.ixrania.main.ZeenApplication;
import com.ixrania.mobile.android.ui.base.BaseFragment;
import com.ixrania.targets.Target;
import com.garrolia.app.android.R;

import javax.inject.Inject;

/**
 * Subscription page fragment which displays buttons for each subscription option.
 */

public class SubscriptionFragment extends BaseFragment
    implements View.OnClickListener, SubscriptionService.SubscriptionObserver {

    @BindView(R.id.subscribe_layout)
    ViewGroup subscribeLayout;

    @BindView(R.id.subscribe_week)
    ViewGroup subscribeWeek;

    @BindView(R.id.subscribe_month)
    ViewGroup subscribeMonth;

    @BindView(R.id.subscribe_six_month)
    ViewGroup subscribeSixMonths;

    @BindView(R.id.restore_purchases)
    ViewGroup restorePurchases;

    @BindView(R.id.subscribe_year)
    ViewGroup subscribeYear;

    @BindView(R.id.week_price)
    TextView weekPrice;

    @BindView(R.id.month_price)
    TextView monthPrice;

    @BindView(R.id.six_month_price)
    TextView sixMonthsPrice;

    @BindView(R.id.restore_purchases_title)
    View restorePurchasesTitle;

    @BindView(R.id.yearly_header)
    View yearlyHeader;

    @BindView(R.id.monthly_header)
    View monthlyHeader;

    @BindView(R.id.footer)
    View footerHeader;

    @BindView(R.id.year_price)
    TextView yearPrice;

    @BindView(R.id.progressbar)
    ProgressBar progressBar;

    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.login_layout)
    View loginLayout;

    @BindView(R.id.login)
    TextView login;

    @Inject
    SessionService sessionService;

    @Inject
    SubscriptionService subscriptionService;

    @Inject
    IntentsHelper intentsHelper;

    /**
     * Created on first use and then reused, so the listener passed to requestSubscriptionDetails
     * is the same object released in onDestroy.
     */
    private BillingManager.BillingPurchaseListener purchaseListener;
    /**
     * Product of the latest tap, read again when the device check answers. It is null after a
     * restore tap, which keeps the web-access step out of a later successful result.
     */
    protected SubscriptionProductEnum selectedProduct;
    /**
     * Pending device check, kept so onStop can cancel it. The callback clears it once an answer
     * arrives.
     */
    private VerifyDeviceRequest verifyRequest;
    private WorkerCallback<VerifyDeviceResponse> verifyCallback;


    public SubscriptionFragment() {}

    @Override
    public void inject() {
        ZeenApplication.getDiAppComponent().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = View.inflate(getActivity(), R.layout.fragment_subscription, null);
        if (root.getParent() != null) ((ViewGroup) root.getParent()).removeAllViews();
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        subscribeWeek.setOnClickListener(this);
        subscribeMonth.setOnClickListener(this);
        subscribeSixMonths.setOnClickListener(this);
        subscribeYear.setOnClickListener(this);
        restorePurchases.setOnClickListener(this);

        // Restore button and its title are hidden together when the target does not offer restore.
        if (!Target.getTarget().isRestoreAvailableInSubscription()) {
            restorePurchases.setVisibility(View.GONE);
            restorePurchasesTitle.setVisibility(View.GONE);
        }

        updateUI();

        // Details are requested only when missing. The answer comes through the purchase listener,
        // whose onSkuDetailsReceived calls updateUI.
        if (!BillingManager.getInstance(getBaseActivity()).isProductDetailsAvailable()) {
            BillingManager.getInstance(getBaseActivity()).requestSubscriptionDetails(SubscriptionProductEnum.getSkuList(getBaseActivity()), getPurchaseListener());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the same lazily built listener that was registered. If none was ever made, one
        // is created just to be released.
        BillingManager.getInstance(getBaseActivity()).releasePurchaseCallback(getPurchaseListener());
    }

    private BillingManager.BillingPurchaseListener getPurchaseListener() {
        if (purchaseListener == null) {
            purchaseListener = new BillingManager.BillingPurchaseListener() {

                @Override
                public void onSetupComplete() {
                }

                @Override
                public void onSetupFailed() {

                }

                @Override
                public void onSkuDetailsReceived() {
                    Log.i("subscribe", "onSkuDetailsReceived");
                    updateUI();
                }

                @Override
                public void onPurchaseCompleted(String sku, IabResult result) {

                }

                @Override
                public void onPurchaseFailed(String sku, IabResult result) {

                }
            };
        }
        return purchaseListener;
    }

    /**
     * With product details, the week, month and six-month buttons each get their price or are
     * hidden. A user who is subscribed but lacks full access loses the monthly option and sees the
     * shorter title text. Year is made visible first, so updatePurchaseButton alone decides
     * whether it stays. Without details, only the progress bar shows. The dynamic parts are
     * refreshed in both cases.
     */
    @Override
    protected void updateUI() {
        if (BillingManager.getInstance(getBaseActivity()).isProductDetailsAvailable()) {
            progressBar.setVisibility(View.GONE);
            subscribeLayout.setVisibility(View.VISIBLE);
            updatePurchaseButton(subscribeWeek, weekPrice, SubscriptionProductEnum.WEEK);
            updatePurchaseButton(subscribeMonth, monthPrice, SubscriptionProductEnum.MONTH);
            updatePurchaseButton(subscribeSixMonths, sixMonthsPrice, SubscriptionProductEnum.SIX_MONTH);
            if (sessionService.isSubscribed()) {
                if (!sessionService.hasFullAccess()) {
                    subscribeMonth.setVisibility(View.GONE);
                    title.setText(getStringFromRid(R.string.subscription_information_cut));
                }
            }
            subscribeYear.setVisibility(View.VISIBLE);
            updatePurchaseButton(subscribeYear, yearPrice, SubscriptionProductEnum.YEAR);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            subscribeLayout.setVisibility(View.GONE);
        }
        updateDynamicUI();

    }

    /**
     * Each optional block is shown only when its string resource is non-empty, so a build turns a
     * header, the footer or the login link off by leaving that string empty. The title is only
     * ever hidden here, never shown again.
     */
    protected void updateDynamicUI() {
        if (!TextUtils.isEmpty(getActivity().getResources().getString(R.string.subscription_monthly_header)))
        {
            monthlyHeader.setVisibility(View.VISIBLE);
        }
        else
        {
            monthlyHeader.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(getActivity().getResources().getString(R.string.subscription_yearly_header)))
        {
            yearlyHeader.setVisibility(View.VISIBLE);
        }
        else
        {
            yearlyHeader.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(getActivity().getResources().getString(R.string.subscription_footer)))
        {
            footerHeader.setVisibility(View.VISIBLE);
        }
        else
        {
            footerHeader.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(getActivity().getResources().getString(R.string.subscription_login_text)))
        {
            login.setText(getActivity().getResources().getString(R.string.subscription_login_text));
            loginLayout.setVisibility(View.VISIBLE);
            loginLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    intentsHelper.openLoginActivity(getActivity());
                }
            });

        }
        else
        {
            loginLayout.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(getActivity().getResources().getString(R.string.subscription_information)))
        {
            title.setVisibility(View.GONE);
        }
    }

    /**
     * If the price is known, the text is set and the button shown. If not, on targets where the
     * annual plan is sold only on the web, the price text turns INVISIBLE, keeping its space, and
     * the button stays tappable. Otherwise the whole button is GONE. The web-only check applies to
     * every product passed in, not only the year.
     */
    protected void updatePurchaseButton(ViewGroup button, TextView price, SubscriptionProductEnum productSub) {
        if (subscriptionService.isPriceAvailable(getBaseActivity(), productSub)) {
            price.setText(subscriptionService.getPrice(getBaseActivity(), productSub));
            button.setVisibility(View.VISIBLE);
        } else {
            if (Target.getTarget().isAnnualSubscriptionAvailableOnlyOnWeb()) {
                price.setVisibility(View.INVISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        Logger.debug(getClass(), "onStart");
        // The observer is added in onStart and removed in onStop, so purchase and restore results
        // that arrive while the fragment is stopped are not delivered here.
        subscriptionService.addObserver(this);
        super.onStart();
    }


    @Override
    public void onResume() {
        Logger.debug(getClass(), "onResume");
        getBaseActivity().setSlidingEnabled(true);
        // Runs on every resume, so coming back to the screen checks for a Google account again.
        checkForAccount();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(getClass(), "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(getClass(), "onStop");
        subscriptionService.removeObserver(this);
        // A device check still waiting for its answer is cancelled and forgotten when the screen
        // stops.
        if (verifyRequest != null) {
            verifyRequest.cancel();
            verifyRequest = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.subscribe_week:
                selectedProduct = SubscriptionProductEnum.WEEK;
                break;
            case R.id.subscribe_month:
                selectedProduct = SubscriptionProductEnum.MONTH;
                break;
            case R.id.subscribe_six_month:
                selectedProduct = SubscriptionProductEnum.SIX_MONTH;
                break;
            case R.id.subscribe_year:
                selectedProduct = SubscriptionProductEnum.YEAR;
                // On web-only targets a yearly tap opens the yearly terms page in a web view and
                // returns before any device check or purchase.
                if (Target.getTarget().isAnnualSubscriptionAvailableOnlyOnWeb()) {
                    intentsHelper.openWebViewFragment(getBaseActivity(), getString(R.string.subscription_term_year_url), true);
                    return;
                }
                break;
            case R.id.restore_purchases:
                // Restore leaves selectedProduct null, so the purchase step below is skipped.
                selectedProduct = null;
                subscriptionService.restoreSubscription(getBaseActivity());
                break;
        }
        if (selectedProduct != null) {
            // With this authorization system, the purchase waits for verifyDevice. The progress
            // dialog shown here is hidden by the verify callback on failure, or later by the
            // purchase and restore callbacks.
            if (Target.getTarget().isUseDKAuthorizationSystem()) {
                showProgressDialog();
                verifyDevice();
            } else {
                attempSubscription(selectedProduct);
            }
        }
    }

    private void checkForAccount() {
        AccountManager accountManager = AccountManager.get(getBaseActivity());
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Logger.debug(getClass(), "<Subscription> Google accounts count: " + accounts.length);
        boolean accountPermissionExist = PermissionsHelper.isDynamicPermissionsSupported();
        // The error appears only when no Google account is found and dynamic permissions are not
        // supported. Its OK button leaves the screen through popBackStack.
        if (accounts.length == 0 && !accountPermissionExist) {
            showErrorDialog(R.string.no_google_account, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    popBackStack();
                }
            });
        }
    }

    protected void verifyDevice() {
        // Sends the session's device id. The shared callback decides whether the purchase goes on.
        verifyRequest = new VerifyDeviceRequest(sessionService.getDeviceId(), getVerifyDeviceCallback());
        verifyRequest.execute();
    }

    protected void attempSubscription(SubscriptionProductEnum selectedProduct) {
        // If the product is already owned, a dialog offers OK, which restores instead, and Cancel,
        // which does nothing. Otherwise the purchase flow starts through SubscriptionService.
        boolean alreadySubscribed = subscriptionService.isSubscribed(getBaseActivity(), selectedProduct);
        if (alreadySubscribed) {
            DialogHelper.showDoubleButtonDialog(getBaseActivity(),
                    getString(R.string.product_already_purchased_message), android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            subscriptionService.restoreSubscription(getBaseActivity());
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        } else {
            Log.i("subscribe", "alreadySubscribed=" + alreadySubscribed);
            subscriptionService.purchaseSubscription(getBaseActivity(), selectedProduct);
        }
    }

    @Override
    public void onSubscriptionPurchaseComplete(SubscriptionResult result) {
        Logger.debug(getClass(), "Subscription complete with result: " + result);
        Log.i("subscribe", "SubscriptionService=onSubscriptionPurchaseComplete=");
        // A cancelled purchase goes back a screen but does not return, so the checks below still
        // run.
        if (result.getCode().equals(SubscriptionResultCode.CANCELED)) {
            getBaseActivity().onBackPressed();
        }
        // An unknown purchase error shows a toast and returns before the progress dialog is
        // hidden.
        if (result.getCode().equals(SubscriptionResultCode.PURCHASE_ERROR_UNKNOWN)) {
            Toast.makeText(getBaseActivity(), "Some error in getting subscribe", Toast.LENGTH_LONG).show();
            return;
        }
        hideProgressDialog();
        if (result.getCode().hasMessage()) {
            DialogHelper.showSingleButtonDialog(getBaseActivity(), result.getCode().getMessage(getBaseActivity()));
        }
        if (result.isSuccess()) {
            // Web access is offered only after a successful purchase started from a product
            // button, so selectedProduct is set, and only when access is not yet granted and the
            // target allows it.
            if (!preferences.isGrantedWebAccess() && Target.getTarget().isGetWebAccessAvailable() && selectedProduct != null) {
                intentsHelper.pushWebAccessFragment(getBaseActivity(), true);
            }

        }
        // Every success is followed by a restore, whose callbacks show and then hide the progress
        // dialog again.
        if(result.isSuccess()) {
            subscriptionService.restoreSubscription(getBaseActivity());
        }
    }

    @Override
    public void onSubscriptionStatusChanged(boolean hasSubscription) {
        Log.i("subscribe", "SubcriptionFragment=onSubscriptionStatusChanged=");
        hideProgressDialog();
    }

    @Override
    public void onRestoreComplete() {
        Log.i("subscribe", "onRestoreComplete");
        hideProgressDialog();
    }

    @Override
    public void onRestoreStarted() {
        Log.i("subscribe", "onRestoreStarted");
        showProgressDialog();
    }

    @Override
    public void onRestoreProductsNotFound() {
        Log.i("subscribe", "onRestoreProductsNotFound");
        // The error dialog is shown first, then the progress dialog is hidden, leaving only the
        // error on screen.
        showErrorDialog(R.string.restore_purchases_not_found_message);
        hideProgressDialog();
    }

    private WorkerCallback<VerifyDeviceResponse> getVerifyDeviceCallback() {
        if (verifyCallback == null) {
            verifyCallback = new WorkerCallback<VerifyDeviceResponse>() {
                @Override
                public void onCanceled() {
                    Log.i("subscribe", "SubcriptionFragment=onCanceled=");
                }

                @Override
                public void onSuccess(VerifyDeviceResponse response) {
                    // If a user already exists for this device, the purchase is blocked with a
                    // failure dialog. Otherwise the purchase goes on for the product chosen at the
                    // tap, and the progress dialog stays until a purchase callback hides it.
                    if (response.isUserExist()) {
                        hideProgressDialog();
                        showErrorDialog(R.string.device_verify_failure);
                    } else if (selectedProduct != null) {
                        attempSubscription(selectedProduct);
                    }
                    // Cleared after the answer, so onStop does not cancel a finished request.
                    verifyRequest = null;
                }

                @Override
                public void onError(com.ixrania.api.models.Error error) {
                    // Both error kinds end the same way: the progress dialog is hidden, the
                    // network message is shown and the request is forgotten.
                    hideProgressDialog();
                    showErrorDialog(R.string.info_network_unavailable);
                    verifyRequest = null;
                }

                @Override
                public void onError(Exception e) {
                    hideProgressDialog();
                    showErrorDialog(R.string.info_network_unavailable);
                    verifyRequest = null;
                }
            };
        }
        return verifyCallback;
    }

}
