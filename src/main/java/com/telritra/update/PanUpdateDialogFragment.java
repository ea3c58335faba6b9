/*
 * Shows an update prompt as a dialog fragment and drives download and install through the
 * UpdateManager singleton. The arguments supply a title, a description and a force flag; force
 * selects either a single forced update button or an optional pair of update and ignore buttons.
 * Tapping update checks the network type, may ask for confirmation on mobile data, then calls
 * startDownload. startDownload either installs a finished package or clears old files and attaches
 * a DownloadListener whose progress is posted to a Handler. A broadcast receiver lives from
 * onCreate to onDestroy and warns about mobile data and disconnects.
 */
package com.telritra.update;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.valvavia.base.act.BaseActCompat;
import com.valvavia.base.act.BaseDialogFragment;
import com.valvavia.base.app.BaseApplication;
import com.valvavia.base.util.BroadcastUtil;
import com.valvavia.base.util.CookiePrefs;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.NetworkUtils;
import com.valvavia.base.util.ToastUtil;

import java.lang.reflect.Field;

/**
 * 升级
 */
public class PanUpdateDialogFragment extends BaseDialogFragment implements DialogInterface.OnKeyListener {
    private final String TAG = PanUpdateDialogFragment.class.getSimpleName();

    private TextView versionNameView;
    private TextView upgradeDescView;

    private Button forceUpdateButton;
    private Button ignoreButton;
    private Button optionalUpdateButton;
    private ProgressBar progressBar;

    private String title;
    private String desc;
    private boolean force;

    /**
     * Class-wide flag reachable without an instance; onDestroy resets it to false.
     */
    public static boolean isShowing; // 是否正在显示
    public static boolean isDownloading; // 是否正在下载
    private LinearLayout optionalLayout;
    private LinearLayout progressLayout;
    private TextView progressTextView;
    /**
     * Last percent from onProgress, 0 to 100; the network receiver warns about mobile data only
     * while it is strictly between 0 and 100, that is, mid-download.
     */
    private int downloadProgress = 0;

    public static final String BADGE_ACTION = "com.cyveto.pan.ACTION_MYFRAGMENT_BADGE_TAG";
    AlertDialog confirmDialog;
    /**
     * Preference key under which saveIgnoreVersion stores the dialog title and from which
     * getIgnoredVersion reads it.
     */
    public static final String IGNORE_VERSION_COOKIE = "COOKIE_IGNORE_VERSION_PAN";

    public PanUpdateDialogFragment() {
    }


    /**
     * Reached from the update buttons, either directly or after mobile-data confirmation.
     * Resetting downloadProgress to 0 keeps the mobile-data toast quiet until the first progress
     * callback arrives.
     */
    private void startDownload() {
        LogUtil.info(TAG, "<func: startDownload> enter.");
        downloadProgress = 0;
        // A package already reported done is installed at once without downloading again;
        // otherwise leftover files are removed before a fresh download is attached, and the layout
        // swaps the buttons for the progress area.
        if (UpdateManager.getInstance().isDownloadDone(getActivity())) {
            installApk();
            LogUtil.info(TAG, "<func: startDownload> apk had download finish, and start install.");
        } else {
            LogUtil.info(TAG, "<func: startDownload> apk had not download finish, and delete apk.");
            UpdateManager.getInstance().deleteOldFiles(getActivity());
            optionalLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            forceUpdateButton.setVisibility(View.GONE);
            UpdateManager.getInstance().attachCallback(getActivity(), new DownloadListener() {
                @Override
                public void onNoSpace() {
                    // The toast is posted through the handler, so it runs on the looper of the
                    // thread that created the fragment rather than on the thread calling the
                    // listener.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(getActivity(), "内存卡空间不足，下载失败！", Toast.LENGTH_LONG);
                        }
                    });
                }

                @Override
                public void onFailed() {
                    // Failure clears the progress and shows the idle buttons again through
                    // updateButtons, so the user can retry from the same dialog.
                    downloadProgress = 0;
                    progressBar.setProgress(0);
                    progressTextView.setText("请稍候...");
                    ToastUtil.show(getActivity(), "更新失败，请重试一次！", Toast.LENGTH_LONG);
                    updateButtons();
                }

                @Override
                public void onSuccess(String absolutePath) {
                    LogUtil.info(TAG, "<func: onSuccess> path : " + absolutePath);
                    // 下载成功重置下载进度
                    downloadProgress = 0;
                    // Message 1 with arg1 set to 100 fills the bar; the handler then schedules
                    // message 2, which restores the buttons 100 ms later.
                    Message msg = handler.obtainMessage(1, 100, 0);
                    handler.sendMessage(msg);
                    // 先做md5校验
                    if (UpdateManager.getInstance().isDownloadDone(getActivity())) {
                        installApk();
                    } else {
                        LogUtil.info(TAG, "<func: installApk> apk is not correct download.");
                        ToastUtil.show(getActivity(), "文件md5不匹配，请重新更新！", Toast.LENGTH_LONG);
                    }

                }

                @Override
                public void onProgress(long current, long total) {
                    LogUtil.info(TAG, "<func: onProcessUpdate> current : " + current + "  total : " + total);
                    // The percent is computed in long arithmetic before the int cast: for example,
                    // current 3,000,000 of total 12,000,000 gives 300,000,000 / 12,000,000 = 25. A
                    // total of 0 makes the division throw ArithmeticException.
                    downloadProgress = (int) (current * 100 / total);
                    Message msg = handler.obtainMessage(1, downloadProgress, 0);
                    handler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Nulling the field after dismiss makes a second call do nothing.
     */
    private void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * Static, so callers can compare a new version with the skipped one without an instance; the
     * value is whatever title saveIgnoreVersion last stored.
     */
    public static String getIgnoredVersion() {
        CookiePrefs prefs = new CookiePrefs(BaseApplication.getInstance());
        return prefs.getString(IGNORE_VERSION_COOKIE);
    }

    /**
     * Returns the dialog to its idle state. Forced updates show only the single update button,
     * optional ones show the update and ignore pair, and the progress area is hidden in both
     * cases. It needs the views found in initViews.
     */
    private void updateButtons() {
        if (force) {
            // 强制按钮
            optionalLayout.setVisibility(View.GONE);
            forceUpdateButton.setVisibility(View.VISIBLE);
        } else {
            // 非强制
            optionalLayout.setVisibility(View.VISIBLE);
            forceUpdateButton.setVisibility(View.GONE);
        }
        // 隐藏下载进度
        progressLayout.setVisibility(View.GONE);
    }

    private void installApk() {
        LogUtil.info(TAG, "<func: installApk> enter.");
        // Without an attached activity there is no context for the install, so the call is
        // skipped; any exception from the install is logged and swallowed.
        if (getActivity() == null) return;
        try {
            LogUtil.info(TAG, "<func: installApk> start install apk.");
            UpdateManager.getInstance().installApk(getActivity());
        } catch (Exception e) {
            LogUtil.warn(TAG, "<install> exception: " + e.toString());
        }

    }

    /**
     * Instances must be created here, because onCreate reads the title, desc and force keys from
     * these arguments.
     */
    public static PanUpdateDialogFragment newInstance(String title, String desc, boolean force) {
        PanUpdateDialogFragment f = new PanUpdateDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("desc", desc);
        args.putBoolean("force", force);
        f.setArguments(args);

        return f;
    }

    /**
     * Sends the badge broadcast first, then records the current title as the ignored version.
     */
    private void ignoreUpdate() {

        sendBadgeBroadcast();

        //write ignore version to cookies
        saveIgnoreVersion();
    }

    private void registerNetworkReceiver() {
        // Listens for the two custom action strings that networkReceiver handles; the matching
        // unregister call is in onDestroy.
        IntentFilter filter = new IntentFilter("ACTION_MOBILE_CONNECTED");
        filter.addAction("ACTION_NET_DISCONNECTED");
        BroadcastUtil.registerReceiver(getActivity(), networkReceiver, filter);
    }

    public static void sendBadgeBroadcast() {
        Intent intent = new Intent(BADGE_ACTION);
        BroadcastUtil.sendBroadcast(BaseApplication.getInstance(), intent);
    }

    @Override
    protected void initData() {
        updateButtons();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialogfragment_pan_upgrade_layout;
    }

    @Override
    protected void initViews(View view) {
        versionNameView = findView(R.id.VersionNameDesc);
        upgradeDescView = findView(R.id.upgradeDesc);

        progressTextView = findView(R.id.tv_progress);
        forceUpdateButton = findView(R.id.btn_force_update);
        ignoreButton = findView(R.id.btn_ignore);
        optionalUpdateButton = findView(R.id.btn_optional_to_update);
        optionalLayout = findView(R.id.ll_update_optional);
        progressLayout = findView(R.id.ll_update_progress);

        versionNameView.setText(title);
        upgradeDescView.setText(desc);

        forceUpdateButton.setOnClickListener(clickListener);
        optionalUpdateButton.setOnClickListener(clickListener);
        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ignoreUpdate();
                dismissDialog();
                // The follow-up message reaches the host only through BaseActCompat's handler, 500
                // ms after dismissal; any other host gets only the dismiss.
                if (getActivity() instanceof BaseActCompat) {
                    ((BaseActCompat) getActivity()).getHandler().sendEmptyMessageDelayed(287445282, 500);
                }
            }
        });
        progressBar = findView(R.id.pbProgress);

        // Routes key presses, including back, to onKey.
        getDialog().setOnKeyListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These reads assume the arguments set by newInstance; force decides both the button
        // layout and the back-key behaviour.
        title = getArguments().getString("title");
        desc = getArguments().getString("desc");
        force = getArguments().getBoolean("force");
        // Registering here pairs with unregistering in onDestroy, so the receiver lives as long as
        // the fragment rather than its view.
        registerNetworkReceiver();
        LogUtil.info(TAG, "<func: onCreate> mTitle: " + title + "  mForce : " + force);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // 0x99000000 is ARGB black with alpha 0x99 (153 of 255, about 60 percent opaque), which
        // dims the area behind the dialog.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x99000000));
        return rootView;
    }

    @Override
    public void onDestroy() {
        LogUtil.info(TAG, "onDestroy");
        // Clears the static showing flag, then unregisters the receiver that was registered in
        // onCreate.
        isShowing = false;
        BroadcastUtil.unregisterReceiver(getActivity(), networkReceiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        try {
            // Sets the platform Fragment's private mChildFragmentManager field to null by
            // reflection before the normal detach; if the field is missing or inaccessible, the
            // exception is ignored and detach continues.
            Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
            field.set(this, null);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        super.onDetach();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode,
                         KeyEvent event) {
        // Returning true consumes back, so a forced dialog stays open after exitApp is called.
        // Returning false lets a non-forced dialog handle back normally.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (force) {
                // 强制更新时返回键退出应用
                BaseApplication.getInstance().exitApp();
            }
            return force;
        }
        // Keys other than back are never consumed.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A mobile-data confirmation that back and outside touches cannot cancel, so the user must
     * choose. Confirm starts the download and cancel only closes the dialog; the dialog is kept in
     * confirmDialog so that dismissConfirmDialog can close it.
     */
    public void showMobileNetworkWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setMessage("当前为4G网络，下载应用会消耗数据流量，是否继续？");
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissConfirmDialog();
                    }
                });
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload();
                        dismissConfirmDialog();
                    }
                });

        confirmDialog = builder.show();
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setCancelable(false);
    }

    /**
     * Message 1 carries a percent in arg1 and updates the bar and text, and message 2 restores the
     * buttons. A percent of 0 shows only the wait text, while 40 shows "40%" in front of it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    int percent = msg.arg1;
                    progressBar.setProgress(percent);
                    if (percent == 0) {
                        progressTextView.setText("请稍候...");
                    } else {
                        progressTextView.setText((percent + "%  请稍候..."));
                    }
                    // Reaching 100 schedules message 2 after 100 ms, which hides the progress area
                    // and brings the buttons back.
                    if (percent == 100) {
                        handler.sendEmptyMessageDelayed(2, 100);
                    }
                    break;

                case 2:
                    updateButtons();
                    break;
            }
        }
    };

    /**
     * A mobile-connect event warns only mid-download (0 < downloadProgress < 100) and only if the
     * current network type still reads "eg". A disconnect event warns only if the type reads
     * "disconnect".
     */
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.info(TAG, "<networkChangeReceiver> onReceive action:"
                    + intent.getAction());
            if (intent.getAction().equalsIgnoreCase(
                    "ACTION_MOBILE_CONNECTED")) {
                // 说明是切换到移动网络
                if (downloadProgress > 0 && downloadProgress < 100 && NetworkUtils.getNetworkType(getActivity()).equalsIgnoreCase("eg")) {
                    ToastUtil.show(getActivity(), "您正在使用移动网络，继续下载会耗费流量", Toast.LENGTH_LONG);
                }
            } else if (intent.getAction().equalsIgnoreCase("ACTION_NET_DISCONNECTED")) {
                if (NetworkUtils.getNetworkType(getActivity()).equalsIgnoreCase("disconnect")) {
                    LogUtil.info(TAG, "<networkChangeReceiver>,NetWorkUtils.NETWORK_TYPE_DISCONNECT");
                    ToastUtil.show(getActivity(), "网络已断开，请检查网络！", Toast.LENGTH_LONG);
                }
            }
        }
    };

    /**
     * Shared by the forced and optional update buttons. Type "eg" asks for confirmation first,
     * "disconnect" only shows a toast, and any other type starts the download at once.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 先判断下载应用网络环境
            if (NetworkUtils.getNetworkType(getActivity()).equalsIgnoreCase("eg")) {
                LogUtil.info(TAG, "NetWorkUtils.NETWORK_TYPE_3G");
                showMobileNetworkWarning();
            } else if (NetworkUtils.getNetworkType(getActivity()).equalsIgnoreCase("disconnect")) {
                LogUtil.info(TAG, "NetWorkUtils.NETWORK_TYPE_DISCONNECT");
                ToastUtil.show(getActivity(), "网络已断开，请检查网络！", Toast.LENGTH_LONG);
            } else {
                startDownload();
            }
        }
    };

    /**
     * Stores the dialog title, not a separate version field, under IGNORE_VERSION_COOKIE,
     * replacing any earlier value.
     */
    public void saveIgnoreVersion() {
        CookiePrefs prefs = new CookiePrefs(BaseApplication.getInstance());
        prefs.putString(IGNORE_VERSION_COOKIE, title);

    }
}
