/*
 * Base for full-screen dialog fragments. onCreate picks a frameless style, and onCreateView gives
 * the window a dark background and an animation, inflates the subclass layout, then calls
 * initViews and initData in that order. Showing and dismissing both allow state loss, so neither
 * throws after the host's state is saved.
 */
package com.valvavia.base.act;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvavia.base.R;

public abstract class BaseDialogFragment extends DialogFragment {
	protected View rootView;

	public void dismissDialog() {
		dismissAllowingStateLoss();
	}

	@SuppressWarnings("unchecked")
	protected <T> T findView(int id) {
		return (T) rootView.findViewById(id);
	}

	protected abstract void initViews(View view);

	protected abstract int getLayoutId();

	protected abstract void initData();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Black with alpha 0xe6, so the content behind shows faintly.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0xe6000000));
		getDialog().getWindow().getAttributes().windowAnimations = R.style.maskDialogAnim;
		rootView = inflater.inflate(getLayoutId(), container);
		// Scales with screen density; for example, a density of 3 gives 48000.
		rootView.setCameraDistance(getResources().getDisplayMetrics().density * 16000);
		initViews(rootView);
		initData();
		return rootView;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Replaces the default show with a commit that allows state loss.
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(this, tag);
		transaction.commitAllowingStateLoss();
	}
}
