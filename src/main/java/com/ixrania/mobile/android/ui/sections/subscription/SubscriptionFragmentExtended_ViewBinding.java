/*
 * Butter Knife binding for the extended fragment. The parent binding fills the inherited fields
 * first, then the two month-archive views are looked up in the same view tree. unbind clears the
 * extra fields, then hands over to the parent's unbind.
 */
package com.ixrania.mobile.android.ui.sections.subscription;

import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.garrolia.app.android.R;

public class SubscriptionFragmentExtended_ViewBinding extends SubscriptionFragment_ViewBinding {

	private SubscriptionFragmentExtended target;

	@UiThread
	public SubscriptionFragmentExtended_ViewBinding(SubscriptionFragmentExtended target,
			View source) {
		super(target, source);
		this.target = target;

		target.subscribeMonthArchive = Utils.findRequiredViewAsType(source, R.id.subscribe_month_archive, "field 'subscribeMonthArchive'", ViewGroup.class);
		target.monthArchivePrice = Utils.findRequiredViewAsType(source, R.id.month_archive_price, "field 'monthArchivePrice'", TextView.class);
	}

	@Override
	public void unbind() {
		SubscriptionFragmentExtended target = this.target;
		// A second unbind call finds target already null and throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.subscribeMonthArchive = null;
		target.monthArchivePrice = null;

		super.unbind();
	}
}
