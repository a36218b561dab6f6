/*
 * Variant of the subscription screen that adds a month-archive product and hides the yearly one. A
 * month-archive tap goes straight to attempSubscription, skipping the device check the parent may
 * run; other taps go to the parent.
 */
package com.ixrania.mobile.android.ui.sections.subscription;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.velvitec.billing.BillingManager;
import com.ixrania.enums.SubscriptionProductEnum;
import com.garrolia.app.android.R;

public class SubscriptionFragmentExtended extends SubscriptionFragment{

	@BindView(R.id.subscribe_month_archive)
	ViewGroup subscribeMonthArchive;

	@BindView(R.id.month_archive_price)
	TextView monthArchivePrice;

	@Override
	public void onViewCreated(@NonNull View view,
			@Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		subscribeMonthArchive.setOnClickListener(this);
	}

	@Override
	protected void updateUI() {
		if (BillingManager.getInstance(getBaseActivity()).isProductDetailsAvailable()) {
				progressBar.setVisibility(View.GONE);
				subscribeLayout.setVisibility(View.VISIBLE);
				// The week and six-month buttons are not updated here, so they keep whatever
				// visibility the layout gives them.
				updatePurchaseButton(subscribeMonth, monthPrice, SubscriptionProductEnum.MONTH);
				if (sessionService.isSubscribed()) {
					if (!sessionService.hasFullAccess()) {
						subscribeMonth.setVisibility(View.GONE);
						title.setText(getStringFromRid(R.string.subscription_information_cut));
					}
				}

				// Shown first so updatePurchaseButton alone decides whether it stays. Year is
				// hidden on this screen whatever its price.
				subscribeMonthArchive.setVisibility(View.VISIBLE);
				subscribeYear.setVisibility(View.GONE);
				updatePurchaseButton(subscribeMonthArchive, monthArchivePrice, SubscriptionProductEnum.MONTH_ARCHIVE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
				subscribeLayout.setVisibility(View.GONE);
			}
		updateDynamicUI();

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.subscribe_month_archive) {
			selectedProduct = SubscriptionProductEnum.MONTH_ARCHIVE;
			attempSubscription(selectedProduct);
		} else
			super.onClick(v);
	}

}
