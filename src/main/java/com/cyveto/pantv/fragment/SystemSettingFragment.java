/*
 * Runs the TV settings page, which has two focusable tiles. One tile clears downloaded files after
 * a confirm dialog; the other fetches the latest version and offers an upgrade. Focus changes
 * scale a tile and enable its icon, and onResume keeps the new-version badge in step with
 * SessionCache.versionInfo. The static checkUpdate and showUpdateDialog read the same cached
 * version info and can be called from other activities. They decide by activity type which update
 * outcomes show a toast or a dialog.
 */
package com.cyveto.pantv.fragment;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telritra.update.UpdateFacade;
import com.telritra.update.UpdateListener;
import com.telritra.update.entity.PanGetVersion;
import com.cyveto.pantv.R;
import com.cyveto.pantv.SessionCache;
import com.cyveto.pantv.activity.BaseActivity;
import com.cyveto.pantv.activity.HomeActivity;
import com.cyveto.pantv.activity.LoginActivity;
import com.cyveto.pantv.activity.TVSettingActivity;
import com.cyveto.pantv.api.LatestVersionRequest;
import com.cyveto.pantv.support.CacheManager;
import com.cyveto.pantv.support.ConfirmDialog;
import com.cyveto.pantv.support.FileUtils;
import com.cyveto.pantv.support.UpgradeDialog;
import com.valvavia.analytics.android.sdk.ValvaviaDataAPI;
import com.valvavia.base.fragment.LegacyBaseFragment;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.StringUtils;
import com.valvavia.base.util.ToastUtil;

import java.lang.reflect.InvocationTargetException;

public class SystemSettingFragment extends LegacyBaseFragment implements View.OnClickListener
{
    private static final String TAG = SystemSettingFragment.class.getSimpleName();
    /**
     * Lets onResume set the initial scale and focus links only once; later resumes only refresh
     * the badge.
     */
    boolean            firstResume = true;

    private RelativeLayout cacheLayout;
    private RelativeLayout upgradeLayout;
    private TextView cacheSizeText;
    private TextView versionText;
    private ImageView cleanCacheIcon;
    private ImageView checkUpgradeIcon;
    private ImageView newVersionIcon;

    /**
     * Both tiles share this listener and it tells them apart by view id. A focused tile scales up
     * and its icon is enabled; an unfocused tile does the reverse, matching the disabled state
     * that reload sets.
     */
    View.OnFocusChangeListener  focusListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            switch (v.getId())
            {
                case R.id.rl_clean_cache:
                    HomeActivity.animateFocusScale(cacheLayout, hasFocus);
                    if (hasFocus)
                    {
                        cleanCacheIcon.setEnabled(true);
                    } else
                    {
                        cleanCacheIcon.setEnabled(false);
                    }
                    break;
                case R.id.rl_check_upgrade:
                    HomeActivity.animateFocusScale(upgradeLayout, hasFocus);
                    if (hasFocus)
                    {
                        checkUpgradeIcon.setEnabled(true);
                    } else
                    {
                        checkUpgradeIcon.setEnabled(false);
                    }
                    break;

            }
        }
    };

    /**
     * Only onConfirm acts: it shows the host's loading view and asks CacheManager to clear all
     * cache. The host must be a BaseActivity because it is cast for showLoading. The hint asks the
     * user to confirm emptying every downloaded file, and cancel does nothing.
     */
    private ConfirmDialog.Listener  cleanCacheCallback  = new ConfirmDialog.Listener()
    {
        @Override
        public void onCancel()
        {

        }

        @Override
        public void onConfirm()
        {
            ((BaseActivity)getHostActivity()).showLoading();
            CacheManager.getInstance()
                    .clearAllCache(getHostActivity());
        }

        @Override
        public String getHintText()
        {
            return "确认要清空已下载的所有文件？";
        }

        @Override
        public String getConfirmText()
        {
            return "确定";
        }

        @Override
        public String getCancelText()
        {
            return "取消";
        }

        @Override
        public String getTitle()
        {
            return "清理缓存";
        }
    };

    /**
     * Does nothing unless versionInfo and its data are cached, so a LatestVersionRequest must have
     * parsed a reply first. UpdateFacade decides which listener method runs, and each one uses the
     * version and note captured in data. An exception while starting is reported through
     * reportException and printed.
     */
    public static void checkUpdate(final Activity activity)
    {
        if (null != SessionCache.getInstance().versionInfo && null != SessionCache.getInstance().versionInfo.getData())
        {
            try
            {
                final PanGetVersion.Data data = SessionCache.getInstance().versionInfo.getData();
                UpdateFacade.startUpdate(activity, new UpdateListener()
                {
                    @Override
                    public void onNoUpdate()
                    {
                        LogUtil.info(TAG, "<func: checkUpdate> on no update");
                        // The no-update toast appears only on TVSettingActivity, so callers on
                        // other activities get no message.
                        if (activity instanceof TVSettingActivity)
                        {
                            ToastUtil.show(activity, "赞哦，您当前使用的是最新版本！", Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onSmallUpdate()
                    {
                        LogUtil.info(TAG, "<func: checkUpdate> onSmallUpdate");
                        // A small update is offered only on TVSettingActivity. A forced update,
                        // below, is shown on any activity with forceUpgrade true.
                        if (activity instanceof TVSettingActivity)
                        {
                            showUpdateDialog(activity, data.getVersion(), data.getNote(), false);
                        }
                    }

                    @Override
                    public void onForceUpdate()
                    {
                        LogUtil.info(TAG, "<func: checkUpdate> on force new version");
                        showUpdateDialog(activity, data.getVersion(), data.getNote(), true);
                    }

                    @Override
                    public void onBigUpdate()
                    {
                        LogUtil.info(TAG, "<func: checkUpdate> on new version");
                        if (activity instanceof HomeActivity)
                        {
                            // on the home screen a version the user chose to skip is not offered again
                            if (!StringUtils.isNullOrEmpty(UpgradeDialog.getIgnoredVersion()) && UpgradeDialog.getIgnoredVersion()
                                    .equalsIgnoreCase(data.getVersion()))
                            {
                                return;
                            }
                        }
                        // On other activities, or when the ignored version is empty or different,
                        // the dialog is shown. For example, an ignored 2.1.0 hides a 2.1.0 offer
                        // on HomeActivity, compared ignoring case.
                        showUpdateDialog(activity, data.getVersion(), data.getNote(), false);
                    }

                    @Override
                    public void onStateChanged(int state)
                    {

                    }
                }, SessionCache.getInstance().versionInfo);
            } catch (Exception e)
            {
                reportException(TAG, e);
                e.printStackTrace();
            }

        }
    }

    /**
     * Takes the exception's message and sends it to the analytics onException as tag:message. When
     * an InvocationTargetException has no message, the wrapped target's message is used instead.
     * With no message at all, nothing is sent and the case is only logged.
     */
    public static void reportException(String tag, Exception e)
    {
        LogUtil.info(tag, "<func:reportAPPException> enter");
        String msg = e.getMessage();
        if (e instanceof InvocationTargetException && TextUtils.isEmpty(msg))
        {
            // The target's message may itself be null; the isEmpty check below then skips
            // reporting.
            msg = ((InvocationTargetException)e).getTargetException()
                    .getMessage();
        }
        if (!TextUtils.isEmpty(msg))
        {
            LogUtil.info(tag, "<func:reportAPPException> ValvaviaDataAPI.sharedInstance().onException");
            ValvaviaDataAPI.sharedInstance()
                    .onException("TV端异常", "异常捕获", tag + ":" + msg);
        } else
        {
            LogUtil.info(tag, "<func:reportAPPException> exception is null, return");
        }
    }

    /**
     * Builds a listener whose title and hint are the version and the release note, and hands it to
     * UpgradeDialog together with forceUpgrade. The listener's own confirm and cancel handlers do
     * nothing.
     */
    private static void showUpdateDialog(final Activity activity, final String title, final String hint, final boolean forceUpgrade)
    {
        ConfirmDialog.Listener callback = new ConfirmDialog.Listener()
        {

            @Override
            public void onCancel()
            {

            }

            @Override
            public void onConfirm()
            {

            }

            @Override
            public String getHintText()
            {
                return hint;
            }

            @Override
            public String getConfirmText()
            {
                return "立即更新";
            }

            @Override
            public String getCancelText()
            {
                return "跳过";
            }

            @Override
            public String getTitle()
            {
                return title;
            }
        };

        UpgradeDialog.getInstance()
                .show(activity, callback, forceUpgrade);
    }

    @Override protected int getLayoutId()
    {
        return R.layout.fragment_system_setting;
    }

    /**
     * Returns false for every message; the version check uses its own Handler instead.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        return false;
    }

    @Override
    protected void initView(View rootView)
    {
        cacheLayout = findView(R.id.rl_clean_cache);
        upgradeLayout = findView(R.id.rl_check_upgrade);
        cacheSizeText = findView(R.id.tv_cache);
        versionText = findView(R.id.tv_version);
        cleanCacheIcon = findView(R.id.iv_clean_cache);
        checkUpgradeIcon = findView(R.id.iv_check_upgrade);
        newVersionIcon = findView(R.id.iv_new_version);
    }

    @Override
    protected void initData()
    {
        // Fills in the cache size and resets the icons, then lets LoginActivity write the version
        // label.
        reload();
        LoginActivity.setVersionText(versionText);
    }

    @Override protected void initListener()
    {
        cacheLayout.setOnClickListener(this);
        upgradeLayout.setOnClickListener(this);
        cacheLayout.setOnFocusChangeListener(focusListener);
        upgradeLayout.setOnFocusChangeListener(focusListener);
    }

    @Override public void reload()
    {
        // Icons start disabled and are enabled only by the focus listener when their tile gains
        // focus.
        cleanCacheIcon.setEnabled(false);
        checkUpgradeIcon.setEnabled(false);
        cacheSizeText.setText(CacheManager.getInstance().getCacheSizeText(getHostActivity()));
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.rl_clean_cache)
        {
            ConfirmDialog.getInstance().show(getHostActivity(), cleanCacheCallback);
        } else if (view.getId() == R.id.rl_check_upgrade)
        {
            ((BaseActivity)getHostActivity()).showLoading();
            // The loading view shown before the request is hidden in every branch. 536871024
            // (logged as OK) refreshes the badge before checkUpdate, so both read the new
            // versionInfo. 536871025 only logs. Other codes, 536870994 included, go to
            // FileUtils.logErrorCode, and a true result shows a retry toast.
            new LatestVersionRequest().execute(new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    ((BaseActivity)getHostActivity()).hideLoading();
                    switch (msg.what)
                    {
                        case 536871024:
                            LogUtil.info(TAG, "MSG_GET_LATEST_VERSION_OK");
                            refreshUpdateBadge();
                            checkUpdate(getHostActivity());
                            break;

                        case 536871025:
                            LogUtil.info(TAG, "MSG_GET_LATEST_VERSION_FAIL");
                            break;
                        default:
                            if (FileUtils.logErrorCode(TAG, msg.what))
                            {
                                ToastUtil.show(getHostActivity(), "网络异常，请重试一次！", Toast.LENGTH_SHORT);
                            } else
                            {
                                LogUtil.info(TAG, "未知错误");
                            }
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs once. It resets both tiles to the unfocused scale and links focus so that right
        // from the cache tile reaches the upgrade tile. Left from the upgrade tile returns to the
        // cache tile, and left from the cache tile stays on it.
        if (firstResume)
        {
            firstResume = false;
            HomeActivity.animateFocusScaleFast(cacheLayout, false);
            HomeActivity.animateFocusScaleFast(upgradeLayout, false);
            upgradeLayout.setNextFocusLeftId(cacheLayout.getId());
            cacheLayout.setNextFocusRightId(upgradeLayout.getId());
            cacheLayout.setNextFocusLeftId(cacheLayout.getId());
        }

        // Every resume refreshes the badge, since versionInfo is a shared cache that other screens
        // can also update.
        refreshUpdateBadge();
    }

    /**
     * Leaves the badge untouched when no version data is cached. Otherwise any flag other than
     * PanGetVersion.NO_UPDATE shows it, and NO_UPDATE hides it while keeping its space
     * (INVISIBLE).
     */
    private void refreshUpdateBadge(){
        if(null != SessionCache.getInstance().versionInfo && null != SessionCache.getInstance().versionInfo.getData()){
            if(SessionCache.getInstance().versionInfo.getData().getFlag() != PanGetVersion.NO_UPDATE){
                newVersionIcon.setVisibility(View.VISIBLE);
            }else{
                newVersionIcon.setVisibility(View.INVISIBLE);
            }
        }
    }
}
