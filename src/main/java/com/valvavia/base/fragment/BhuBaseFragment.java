/*
 * Base for AndroidX fragments: onCreateView inflates the layout id a subclass returns, then calls
 * initView, initListener and initData in that order, and onAttach keeps the host activity for
 * getHostActivity. Subclasses also implement reload and, as a Handler.Callback, handleMessage.
 */
package com.valvavia.base.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BhuBaseFragment extends Fragment implements Handler.Callback {

    private static final String simpleName = BhuBaseFragment.class.getSimpleName();


    protected View rootView;
    protected Activity activity;


    /**
     * Unchecked cast to whatever type the caller assigns. It reads rootView, so it works only once
     * onCreateView has inflated the layout.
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

        // With a null parent the view is returned unattached for the fragment manager to add, and
        // the layout root's layout_ attributes are not applied.
        rootView = inflater.inflate(getLayoutId(), null);
        initView(rootView);
        initListener();
        initData();
        return rootView;
    }

    public abstract void reload();
}
