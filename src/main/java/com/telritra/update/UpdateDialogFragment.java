/*
 * Shows a simpler update dialog with one update button, a cancel icon that is hidden for forced
 * updates, and a progress bar. Tapping update calls startDownload, which either installs a
 * finished package or clears old files and attaches a DownloadListener through the UpdateManager
 * singleton. Progress is posted to a Handler that shows the bar and writes the percent into the
 * disabled button. onResume resets that UI on every resume, and installApk requires write-storage
 * permission before it installs.
 */
package com.telritra.update;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valvavia.base.act.BaseDialogFragment;
import com.valvavia.base.app.BaseApplication;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.ToastUtil;

import java.lang.reflect.Field;

/**
 * 升级
 */
public class UpdateDialogFragment extends BaseDialogFragment implements DialogInterface.OnKeyListener {
    private final String TAG = "BhuUpdateDialogFragment";

    private TextView versionNameView;
    private TextView upgradeDescView;

    private Button upgradeButton;
    private ImageButton cancelButton;
    private ProgressBar progressBar;

    private String title;
    private String desc;
    private boolean force;

    private Context context;

    public UpdateDialogFragment() {
    }

    /**
     * Instances must be created here, because onCreate reads these three keys back from the
     * arguments.
     */
    public static UpdateDialogFragment newInstance(String title, String desc, boolean force) {
        UpdateDialogFragment f = new UpdateDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("desc", desc);
        args.putBoolean("force", force);
        f.setArguments(args);

        return f;
    }


    /**
     * Called from the update button with no network check. A finished package goes straight to
     * install; otherwise old files are removed, the bar is shown, and the button is disabled with
     * the wait text until a callback changes it.
     */
    private void startDownload() {
        LogUtil.info(TAG, "<func: startDownload> enter.");
        if (UpdateManager.getInstance().isDownloadDone(getActivity())) {
            installApk();
            LogUtil.info(TAG, "<func: startDownload> apk had download finish, and start install.");
        } else {
            LogUtil.info(TAG, "<func: startDownload> apk had not download finish, and delete apk.");
            UpdateManager.getInstance().deleteOldFiles(getActivity());
            progressBar.setVisibility(View.VISIBLE);
            upgradeButton.setEnabled(false);
            upgradeButton.setText("请稍候...");
            UpdateManager.getInstance().attachCallback(getActivity(), new DownloadListener() {
                @Override
                public void onNoSpace() {
                }

                @Override
                public void onFailed() {
                    // Failure returns the dialog to its initial state, so the update button can be
                    // tapped again.
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.INVISIBLE);
                    upgradeButton.setEnabled(true);
                    upgradeButton.setText("立即更新");
                }

                @Override
                public void onSuccess(String absolutePath) {
                    LogUtil.info(TAG, "<func: onSuccess> path : " + absolutePath);
                    // Success sets the bar to 100 and installs at once, without checking the
                    // package state again.
                    Message msg = handler.obtainMessage(1, 100, 0);
                    handler.sendMessage(msg);
                    installApk();
                }

                @Override
                public void onProgress(long current, long total) {
                    LogUtil.info(TAG, "<func: onProcessUpdate> current : " + current + "  total : " + total);
                    // Long arithmetic runs before the int cast: for example, 2,500,000 of
                    // 10,000,000 gives 250,000,000 / 10,000,000 = 25. A total of 0 throws
                    // ArithmeticException.
                    int percent = (int) (100 * current / total);
                    Message msg = handler.obtainMessage(1, percent, 0);
                    handler.sendMessage(msg);
                }
            });
        }
    }


    private void installApk() {
        LogUtil.info(TAG, "<func: installApk> enter.");
        // Without WRITE_EXTERNAL_STORAGE, the permission is requested with request code 0 and this
        // install attempt is abandoned, so the user has to start the update again after granting
        // it.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            LogUtil.info(TAG, "<func: installApk> the permission of write external is not granted.");
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            ToastUtil.show(getActivity(), "没有读写SDCard卡权限", Toast.LENGTH_SHORT);
            return;
        }
        try {
            LogUtil.info(TAG, "<func: installApk> start install apk.");
            UpdateManager.getInstance().installApk(getActivity());
        } catch (Exception e) {
            LogUtil.warn(TAG, "<install> exception: " + e.toString());
        }

    }

    @Override
    protected void initData() {
        // Forced updates hide the cancel icon but keep its space, because INVISIBLE views still
        // take layout room.
        cancelButton.setVisibility(force ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialogfragment_upgrade_layout;
    }

    @Override
    protected void initViews(View view) {
        context = BaseApplication.getInstance();
        versionNameView = findView(R.id.VersionNameDesc);
        upgradeDescView = findView(R.id.upgradeDesc);

        upgradeButton = findView(R.id.upgradeBtn);
        cancelButton = findView(R.id.ibCancel);

        versionNameView.setText(title);
        upgradeDescView.setText(desc);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        progressBar = findView(R.id.pbProgress);
        // The bar starts hidden and appears only when a download starts or a progress message
        // arrives.
        progressBar.setVisibility(View.INVISIBLE);
        getDialog().setOnKeyListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        desc = getArguments().getString("desc");
        force = getArguments().getBoolean("force");
        LogUtil.info(TAG, "<func: onCreate> mTitle: " + title + "  mForce : " + force);
    }

    @Override
    public void onDetach() {
        try {
            // Sets the platform Fragment's private mChildFragmentManager field to null by
            // reflection before the normal detach; a missing or inaccessible field is ignored.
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
        // Each resume resets the progress UI and re-enables the button, for example when returning
        // from the permission prompt; a later progress message hides the button text again behind
        // the percent and disables it.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
        upgradeButton.setEnabled(true);
        upgradeButton.setText("立即更新");
    }

    /**
     * Only message 1 is handled: each one shows the bar, disables the button, and writes arg1 as
     * the button text, so 37 becomes "37 %" and 0 shows the wait text.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                progressBar.setVisibility(View.VISIBLE);
                upgradeButton.setEnabled(false);
                int percent = msg.arg1;
                progressBar.setProgress(percent);
                if (percent == 0) {
                    upgradeButton.setText("请稍候...");
                } else {
                    upgradeButton.setText((percent + " %"));
                }
            }
        }
    };
}
