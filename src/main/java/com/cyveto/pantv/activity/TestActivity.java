/*
 * Minimal BaseActivity subclass that shows the activity_test layout and sets loadingLayout, so
 * showLoading and hideLoading work; it registers no listeners.
 */
package com.cyveto.pantv.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.cyveto.pantv.R;

public class TestActivity extends BaseActivity {
    // common
    private static final String TAG = TestActivity.class.getSimpleName();

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_test);
        // 初始化控件
        initLoadingView();
    }

    /**
     * 初始化控件
     */
    private void initLoadingView() {
        loadingLayout = findViewById(R.id.loadingLayout);
    }

    @Override
    protected void initListeners() {

    }

    /**
     * Returns false without calling super, so the base class's logout code is not handled on this
     * screen.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void onClick(View v) {

    }
}
