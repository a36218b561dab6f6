/*
 * Connects a subscription screen's view fields to views found by id under a given root view, and
 * later clears them. The constructor looks up each required view and writes it straight into the
 * fragment's fields, so those fields must be visible to this class. unbind reverses this by
 * nulling every bound field. The constructor must run on the UI thread, and unbind works only once
 * per binding.
 */
package com.ixrania.mobile.android.ui.sections.subscription;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrolia.app.android.R;

public class SubscriptionFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until the first unbind, which uses null here to detect a repeated
   * call.
   */
  private SubscriptionFragment target;

  @UiThread
  public SubscriptionFragment_ViewBinding(SubscriptionFragment target, View source) {
    this.target = target;

    // Each lookup throws, naming the field in its message, if the id is absent under source or a
    // typed view has another type.
    target.subscribeLayout = Utils.findRequiredViewAsType(source, R.id.subscribe_layout, "field 'subscribeLayout'", ViewGroup.class);
    target.subscribeMonth = Utils.findRequiredViewAsType(source, R.id.subscribe_month, "field 'subscribeMonth'", ViewGroup.class);
    target.subscribeWeek = Utils.findRequiredViewAsType(source, R.id.subscribe_week, "field 'subscribeWeek'", ViewGroup.class);
    target.subscribeSixMonths = Utils.findRequiredViewAsType(source, R.id.subscribe_six_month, "field 'subscribeSixMonths'", ViewGroup.class);
    target.subscribeYear = Utils.findRequiredViewAsType(source, R.id.subscribe_year, "field 'subscribeYear'", ViewGroup.class);
    target.restorePurchases = Utils.findRequiredViewAsType(source, R.id.restore_purchases, "field 'restorePurchases'", ViewGroup.class);
    // Untyped lookups keep the result as a plain View, so no type check applies.
    target.restorePurchasesTitle = Utils.findRequiredView(source, R.id.restore_purchases_title, "field 'restorePurchasesTitle'");
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'progressBar'", ProgressBar.class);
    target.weekPrice = Utils.findRequiredViewAsType(source, R.id.week_price, "field 'weekPrice'", TextView.class);
    target.monthPrice = Utils.findRequiredViewAsType(source, R.id.month_price, "field 'monthPrice'", TextView.class);
    target.sixMonthsPrice = Utils.findRequiredViewAsType(source, R.id.six_month_price, "field 'sixMonthsPrice'", TextView.class);
    target.yearPrice = Utils.findRequiredViewAsType(source, R.id.year_price, "field 'yearPrice'", TextView.class);
    // This id comes from the support library's resources, not the app's own R class.
    target.title = Utils.findRequiredViewAsType(source, android.support.v4.R.id.title, "field 'title'", TextView.class);
    target.monthlyHeader = Utils.findRequiredView(source, R.id.monthly_header, "field 'monthlyHeader'");
    target.yearlyHeader = Utils.findRequiredView(source, R.id.yearly_header, "field 'yearlyHeader'");
    target.footerHeader = Utils.findRequiredView(source, R.id.footer, "field 'footerHeader'");
    target.loginLayout = Utils.findRequiredView(source, R.id.login_layout, "field 'loginLayout'");
    target.login = Utils.findRequiredViewAsType(source, R.id.login, "field 'login'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The stored reference is cleared before the fragment's fields, so a second unbind throws
    // instead of running again.
    SubscriptionFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling drops the fragment's view references so the views can be collected; the fragment
    // must not use these fields afterwards.
    target.subscribeLayout = null;
    target.subscribeMonth = null;
    target.subscribeWeek = null;
    target.subscribeSixMonths = null;
    target.subscribeYear = null;
    target.restorePurchases = null;
    target.restorePurchasesTitle = null;
    target.progressBar = null;
    target.weekPrice = null;
    target.monthPrice = null;
    target.sixMonthsPrice = null;
    target.yearPrice = null;
    target.title = null;
    target.monthlyHeader = null;
    target.yearlyHeader = null;
    target.footerHeader = null;
    target.loginLayout = null;
    target.login = null;
  }
}
