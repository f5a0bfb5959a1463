package com.evrator.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evrator.constants.Constants;

/**
 * Base of the main screen's fragments. Keeps the host activity and a click flag; the pager calls
 * update() and update(Bundle) on every page, and pages that react override them.
 */
public class BaseFragment extends Fragment {

	protected Activity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	/**
	 * The flag is kept in the arguments under Constants.EXTRA_DISABLE_CLICK, so it can be set
	 * before the fragment is attached (MainActivity disables clicks before showing the pager).
	 */
	public void enableClick() {
		getClickArguments().putBoolean(Constants.EXTRA_DISABLE_CLICK, false);
	}

	public void disableClick() {
		getClickArguments().putBoolean(Constants.EXTRA_DISABLE_CLICK, true);
	}

	private Bundle getClickArguments() {
		if (getArguments() == null) {
			setArguments(new Bundle());
		}
		return getArguments();
	}

	public void update() {
	}

	public void update(Bundle bundle) {
	}
}
