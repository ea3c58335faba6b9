/*
 * Same lifecycle scaffold as the AndroidX base, but built on the platform android.app.Fragment:
 * the subclass layout is inflated in onCreateView, followed by initView, initListener and initData
 * in that order, and onAttach stores the host activity returned by getHostActivity.
 */
package com.valvavia.base.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class LegacyBaseFragment extends Fragment implements Handler.Callback {

    private static final String simpleName = LegacyBaseFragment.class.getSimpleName();

    protected View rootView;
    protected Activity activity;

    /**
     * The result is cast to the caller's target type without a check. It needs rootView, so
     * calling it before onCreateView has run fails.
     */
    public <T> T findView(int resId){
        return (T) rootView.findViewById(resId);
    }

    protected abstract int getLayoutId();

    protected abstract void initView(View rootView);

    protected abstract void initListener();

    protected abstract void initData();

    public Activity getHostActivity() {
        return activity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so any layout_ attributes on the layout's root element are
        // dropped.
        rootView = inflater.inflate(getLayoutId(), null);
        initView(rootView);
        initListener();
        initData();
        return rootView;
    }

    public abstract void reload();
}
