/*
 * Settings screen with two tab buttons. Moving focus onto a button switches between the account
 * management and system setting fragments. Both fragments are added once to the same container,
 * and after that they are only shown or hidden, while currentFragment tracks the one on screen.
 * Every resume requests user info; one result code reloads the current fragment and another shows
 * a failure toast. A cache-clear message hides loading and reloads the system fragment only if it
 * is showing.
 */
package com.cyveto.pantv.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.cyveto.pantv.R;
import com.cyveto.pantv.api.ErrorLogger;
import com.cyveto.pantv.api.UserInfoRequest;
import com.cyveto.pantv.fragment.AccountManageFragment;
import com.cyveto.pantv.fragment.SystemSettingFragment;
import com.cyveto.pantv.support.CacheManager;
import com.valvavia.base.fragment.LegacyBaseFragment;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.ToastUtil;

public class TVSettingActivity extends BaseActivity {
    // common
    private static final String TAG = TVSettingActivity.class.getSimpleName();

    // view
    private View accountDivider;
    private View systemDivider;
    private Button accountButton;
    private Button systemButton;

    // data
    private boolean firstResume = true;

    // Fragment
    private LegacyBaseFragment accountFragment;
    private LegacyBaseFragment systemFragment;
    private LegacyBaseFragment currentFragment;

    /**
     * focusListener is a field initializer, so it already exists when onCreate reaches this
     * method.
     */
    @Override
    protected void initListeners() {
        // 设置聚焦点击事件的监听
        accountButton.setOnFocusChangeListener(focusListener);
        systemButton.setOnFocusChangeListener(focusListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // 设置布局文件
        setContentView(R.layout.activity_tv_setting);
        // 初始化控件
        initViews();
        // 初始化Fragment
        initFragments();
        // 默认展示账号管理
        showAccountManage();
    }

    @Override
    public boolean handleMessage(Message msg) {
        LogUtil.info(TAG, "<handleMessage> msg.what:0x" + Integer.toHexString(msg.what));
        if (super.handleMessage(msg))
            return true;

        // Every case below returns false, handled or not; only the base class's code returns true.
        switch (msg.what) {
            case 536870915:
                if (msg.obj != null) {
                    ToastUtil.show(TVSettingActivity.this, msg.obj.toString(), 0);
                } else {
                    ToastUtil.show(TVSettingActivity.this, "获取用户信息失败！", 0);
                }
                break;
            case 536870914:
                // showAccountManage sets currentFragment during initContent, so it is not null
                // when results arrive.
                currentFragment.reload();
                break;
            case CacheManager.MSG_CLEAR_CACHE:
                // After a cache clear only the system fragment reloads; if account management is
                // showing, only the loading view is hidden.
                hideLoading();
                // 排除账号管理
                if (currentFragment instanceof SystemSettingFragment) {
                    // 刷新系统设置
                    currentFragment.reload();
                }
                break;
            default:
                LogUtil.info(TAG, "default");
                if (ErrorLogger.logErrorCode(TAG, msg.what)) {
                    ToastUtil.show(TVSettingActivity.this, getString(R.string.http_communication_error), 0);
                } else {
                    LogUtil.info(TAG, "未知错误");
                }
        }

        return false;
    }

    /**
     * 初始化Fragment
     */
    private void initFragments() {
        // 初始化
        accountFragment = new AccountManageFragment();
        systemFragment = new SystemSettingFragment();
        // 管理器
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Both fragments go into the same container once, in place of any restored with saved
        // state. Later switches only show or hide them, so each keeps its state.
        transaction.replace(R.id.flContent, accountFragment).add(R.id.flContent, systemFragment);
        // The commit runs later, and showAccountManage commits its show/hide right after this;
        // committed transactions run in order, so both fragments are added before that show/hide
        // runs.
        transaction.commitAllowingStateLoss();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        accountDivider = findViewById(R.id.view_account_manage_bottom_divider);
        systemDivider = findViewById(R.id.view_system_setting_bottom_divider);
        accountButton = findViewById(R.id.btn_account_manage);
        systemButton = findViewById(R.id.btn_system_setting);
        loadingLayout = findViewById(R.id.loadingLayout);
    }

    /**
     * 点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The focus links are set once: the two buttons point to each other left and right, and
        // down from the account button leads to the view with id btn_logout.
        if (firstResume) {
            systemButton.clearFocus();
            accountButton.setNextFocusRightId(systemButton.getId());
            systemButton.setNextFocusLeftId(accountButton.getId());
            accountButton.setNextFocusDownId(R.id.btn_logout);
            firstResume = false;
        }
        // User info is requested on every resume, after super.onResume has registered handler, so
        // the result comes back to handleMessage.
        new UserInfoRequest().execute(handler);
    }

    /**
     * 展示账户管理
     */
    private void showAccountManage() {
        // currentFragment changes before the commit runs, so handleMessage reloads the newly
        // chosen fragment even if the transaction has not run yet.
        currentFragment = accountFragment;

        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.show(accountFragment).hide(systemFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * 展示系统设置
     */
    private void showSystemSetting() {
        currentFragment = systemFragment;

        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.show(systemFragment).hide(accountFragment);
        transaction.commitAllowingStateLoss();
    }

    // focus event
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focus can still change while the activity is being torn down; this return keeps
            // fragment transactions from starting after it is destroyed.
            if (isDestroyed()) {
                return;
            }
            switch (v.getId()) {
                // Gaining focus shows that button's fragment and hides both dividers; losing focus
                // shows only that button's own divider.
                case R.id.btn_account_manage:
                    // 账号管理
                    if (hasFocus) {
                        LogUtil.info(TAG, "rb_account_manage focus:true");
                        showAccountManage();
                        accountDivider.setVisibility(View.INVISIBLE);
                        systemDivider.setVisibility(View.INVISIBLE);
                    } else {
                        LogUtil.info(TAG, "rb_account_manage focus:false");
                        accountDivider.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.btn_system_setting:
                    // 系统设置
                    if (hasFocus) {
                        LogUtil.info(TAG, "rb_system_setting focus:true");
                        showSystemSetting();
                        accountDivider.setVisibility(View.INVISIBLE);
                        systemDivider.setVisibility(View.INVISIBLE);
                    } else {
                        LogUtil.info(TAG, "rb_system_setting focus:false");
                        systemDivider.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
