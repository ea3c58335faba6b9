/*
 * Runs a TV login screen that shows a one-second boot splash, then a QR code the user scans on a
 * phone, and polls the login status until it is confirmed, expired or refused. Two flags, started
 * and qrFetched, gate the display, so the code appears only after both the splash timer and the QR
 * fetch reply have come in, in either order. Poll replies come back to handleMessage as numeric
 * codes, and each code either reschedules the poll or switches the status overlay. Users who are
 * already registered skip the QR path: a user-info request reports to loginHandler, which can open
 * HomeActivity or restart the QR flow. The poll arguments survive a trip to the background and are
 * reused on resume.
 */
package com.cyveto.pantv.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyveto.pantv.PanTVApplication;
import com.cyveto.pantv.R;
import com.cyveto.pantv.SessionCache;
import com.cyveto.pantv.api.ErrorLogger;
import com.cyveto.pantv.api.QRCodeRequest;
import com.cyveto.pantv.api.QrCodeLoginRequest;
import com.cyveto.pantv.api.UserInfoRequest;
import com.cyveto.pantv.support.CacheManager;
import com.cyveto.pantv.support.PrivacyPolicyDialog;
import com.cyveto.pantv.support.QrCodeEncoder;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.ToastUtil;

public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Handled in handleMessage, which moves to HomeActivity only when SessionCache already holds
     * register info; otherwise the message does nothing.
     */
    public static final int MSG_CHECK_LOGIN = 0x1223;

    private ImageView qrCodeImage;
    private TextView appVersionText;
    /**
     * Holds the last encoded QR image, replaced on each successful loadQrCode call.
     */
    private Bitmap qrBitmap;

    private static final int MSG_START_SEQUENCE = 0x12345678;  // 开机画面结束，显示二维码
    private static final int MSG_POLL_QR = 0x22345678;

    /**
     * Used both as the poll interval and as the wait before restarting the QR flow after
     * loginHandler clears the session.
     */
    public static final int RETRY_DELAY_MS = 2000;

    private RelativeLayout bootLayout;
    private LinearLayout mainLayout;
    private ImageView dangbeiLogo;
    private RelativeLayout qrStatusLayout;
    private TextView hintText;
    private LinearLayout scanSuccessLayout, exceptionLayout, noSvipLayout;
    private Button refreshButton, refreshNoSvipButton;
    private TextView noSvipTopText;

    /**
     * Built lazily by showLoginErrorDialog and set back to null on dismiss, so the next call
     * inflates a fresh dialog.
     */
    private Dialog errorDialog;
    private View errorDialogView;

    /**
     * started and qrFetched must both be true before showQrIfReady does anything.
     */
    private boolean started;      // 开机画面已结束
    private boolean qrFetched;    // 二维码获取结果已回来

    /**
     * These are local selectors for showStatusView only, not codes received from requests.
     */
    private static final int STATUS_FETCH_FAILED = 0x1111;
    private static final int STATUS_QR_EXPIRED = 0x1112;
    private static final int STATUS_SCAN_ERROR = 0x1113;
    private static final int STATUS_SCAN_SUCCESS = 0x1222;     // 扫描成功进入待确认状态

    /**
     * The first onResume runs the splash and the login decision; later resumes only restart a
     * pending poll.
     */
    private boolean firstResume = true;
    /**
     * -1 means no poll has been scheduled yet; onResume restarts polling only when this is 0 or
     * more.
     */
    private long pendingCode = -1;    // 轮询参数，APP进入后台时保留，恢复时重启轮询
    /**
     * -1 for a plain poll, or 10411 after a scan is waiting for confirmation; passed unchanged
     * into QrCodeLoginRequest.
     */
    private int pendingType = -1;

    private void updateDangbeiLogo() {
        // The match ignores case, so any capitalization of that channel name shows the logo; every
        // other channel hides it.
        if (PanTVApplication.getInstance().getChannel().equalsIgnoreCase("dangbei")) {
            dangbeiLogo.setVisibility(View.VISIBLE); //盒子渠道包，显示当贝logo
        } else {
            dangbeiLogo.setVisibility(View.GONE);
        }
    }

    /**
     * The poll arguments are saved before queueing so onResume can restart the same poll. Every
     * poll runs 2000 ms after it is scheduled, in place of any still queued, so a reply that
     * arrives after onResume restarted the poll does not start a second chain.
     */
    private void schedulePoll(long code, int type) {
        pendingCode = code;
        pendingType = type;
        handler.removeMessages(MSG_POLL_QR);
        handler.sendEmptyMessageDelayed(MSG_POLL_QR, RETRY_DELAY_MS);
    }

    /**
     * 获取二维码
     */
    private void fetchQrCode() {
        // Reset so that showQrIfReady waits for this request's reply; qrCodeHandler sets the flag
        // again when the reply arrives.
        qrFetched = false;
        new QRCodeRequest().execute(qrCodeHandler);
    }

    public static void setVersionText(TextView view) {
        // Prefixes the package versionName with "V", so a versionName of 1.2.3 displays as V1.2.3.
        view.setText("V" + PanTVApplication.getInstance().getPackageInfo().versionName);
    }

    // 开机画面已结束且二维码结果已回来以后，才可以显示
    private void showQrIfReady() {
        // Called both when the splash ends and when the QR reply lands, and only the second call
        // gets past this check. Example: if the splash ends at 1000 ms and the reply arrives at
        // 1500 ms, the first call returns here and the second one shows the code.
        if (!started || !qrFetched) return;
        loadingLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
        // When the reply left no usable data in SessionCache, the fetch-failed panel is shown and
        // no poll is started.
        if (SessionCache.getInstance().qrCodeInfo == null || SessionCache.getInstance().qrCodeInfo.getData() == null) {
            showStatusView(STATUS_FETCH_FAILED, "");
            return;
        }
        qrStatusLayout.setVisibility(View.GONE);
        loadQrCode(SessionCache.getInstance().qrCodeInfo.getData().getUrl());
        // Starts a plain poll with type -1 for the code just displayed; it runs 2000 ms later.
        schedulePoll(SessionCache.getInstance().qrCodeInfo.getData().getCode(), -1);
    }

    /**
     * The three panels inside qrStatusLayout are mutually exclusive: each case shows one and hides
     * the other two. The error cases move focus to a refresh button so the remote lands on it.
     * message is used only by the scan-error case.
     */
    private void showStatusView(int status, String message) {
        qrStatusLayout.setVisibility(View.VISIBLE);
        switch (status) {
            case STATUS_FETCH_FAILED:
                exceptionLayout.setVisibility(View.VISIBLE);
                scanSuccessLayout.setVisibility(View.GONE);
                noSvipLayout.setVisibility(View.GONE);
                qrStatusLayout.setBackgroundColor(getResources().getColor(R.color.black2));
                loadingLayout.setVisibility(View.GONE);
                hintText.setText(getString(R.string.get_qr_code_fail));
                refreshButton.requestFocus();
                refreshButton.setFocusable(true);
                break;
            case STATUS_QR_EXPIRED:
                exceptionLayout.setVisibility(View.VISIBLE);
                scanSuccessLayout.setVisibility(View.GONE);
                noSvipLayout.setVisibility(View.GONE);
                qrStatusLayout.setBackgroundColor(getResources().getColor(R.color.black_90));
                hintText.setText(getString(R.string.qr_code_expire));
                refreshButton.requestFocus();
                refreshButton.setFocusable(true);
                break;
            case STATUS_SCAN_ERROR:
                noSvipLayout.setVisibility(View.VISIBLE);
                scanSuccessLayout.setVisibility(View.GONE);
                exceptionLayout.setVisibility(View.GONE);
                qrStatusLayout.setBackgroundColor(getResources().getColor(R.color.black2));
                noSvipTopText.setText(message);
                loadingLayout.setVisibility(View.GONE);
                refreshNoSvipButton.requestFocus();
                refreshNoSvipButton.setFocusable(true);
                break;
            case STATUS_SCAN_SUCCESS:
                qrStatusLayout.setBackgroundColor(getResources().getColor(R.color.black_90));
                scanSuccessLayout.setVisibility(View.VISIBLE);
                exceptionLayout.setVisibility(View.GONE);
                noSvipLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 获取二维码结果的消息处理回调
     */
    Handler qrCodeHandler = new Handler() {
        public void handleMessage(Message msg) {
            LogUtil.info(TAG, "mGetQRCodeHandle <handleMessage> msg.what:0x" + Integer.toHexString(msg.what));
            // Marked before branching, so a failed fetch also counts as a reply.
            qrFetched = true;
            // Only the code 0x40000000 goes on to showQrIfReady; any other code shows the
            // fetch-failed panel at once.
            if (msg.what != 0x40000000) {
                showStatusView(STATUS_FETCH_FAILED, "");
                LogUtil.info(TAG, "mGetQRCodeHandle:未知错误");
            } else {
                hintText.setText(getString(R.string.qr_code_expire));
                showQrIfReady();
            }
        }
    };

    /**
     * 获取用户信息结果的消息处理回调
     */
    Handler loginHandler = new Handler() {
        public void handleMessage(Message msg) {
            String errorText;
            LogUtil.info(TAG, "mGetQRCodeHandle <handleMessage> msg.what:0x" + Integer.toHexString(msg.what));
            // The loading layer is hidden for every reply, unknown codes included.
            loadingLayout.setVisibility(View.GONE);
            switch (msg.what) {
                case 536870915:
                    // Shows the reply's own text when msg.obj carries one, and the fixed fallback
                    // message otherwise.
                    errorText = msg.obj != null ? msg.obj.toString() : null;
                    if (errorText != null) {
                        ToastUtil.show(LoginActivity.this, errorText, 0);
                    } else {
                        ToastUtil.show(LoginActivity.this, "获取用户信息失败！", 0);
                    }
                    break;
                case 536870914:
                    // If the privacy policy has not been accepted, the screen stays as it is and
                    // nothing else happens.
                    if (PrivacyPolicyDialog.isPrivacyAccepted()) {
                        startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                        finish();
                    }
                    break;
                case 536870994:
                    // Clears the stored session, then after 2000 ms replays the unregistered path
                    // from onResume: the splash-end message plus a QR fetch, joined in
                    // showQrIfReady.
                    SessionCache.getInstance().clearRegisterInfo();
                    SessionCache.getInstance().userInfo = null;
                    ToastUtil.show(LoginActivity.this, "账号已在其它设备登录！", 0);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(MSG_START_SEQUENCE);
                            fetchQrCode();
                        }
                    }, RETRY_DELAY_MS);
                    break;
                default:
                    // The retry dialog is offered only when ErrorLogger.logErrorCode returns true;
                    // other codes are only logged.
                    if (ErrorLogger.logErrorCode(TAG, msg.what)) {
                        showLoginErrorDialog();
                        break;
                    } else {
                        LogUtil.info(TAG, "未知错误");
                        break;
                    }
            }
        }
    };

    private void trimCacheIfLarge() {
        // The limit is 50 × 1024 × 1024 = 52,428,800 bytes; above it the whole cache is cleared,
        // not trimmed.
        if (CacheManager.getInstance().getCacheSize(this) > 50 * 1024 * 1024) {
            CacheManager.getInstance().clearAllCache(this);
        }
    }

    private void dismissErrorDialog() {
        // A dialog that is not showing keeps its reference, so showLoginErrorDialog reuses it
        // instead of building another.
        if (errorDialog != null && errorDialog.isShowing()) {
            LogUtil.debug(TAG, "closeModifyRemarkDialog");
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * 二维码图片加载处理函数
     *
     * @param url 地址
     */
    private void loadQrCode(final String url) {
        LogUtil.info(TAG, "<Func: getCode>enter  url: " + url);
        try {
            // Encodes at the ImageView's current pixel size; if encoding throws, the stack trace
            // is printed and the previous image stays.
            qrBitmap = QrCodeEncoder.encodeQrCode(url, qrCodeImage.getWidth(), qrCodeImage.getHeight());
            qrCodeImage.setImageBitmap(qrBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Must run after setContentView, and initListeners relies on the two refresh buttons bound
     * here.
     */
    private void bindViews() {
        loadingLayout = findViewById(R.id.loadingLayout);
        qrCodeImage = findViewById(R.id.qrcode_login_image);
        bootLayout = findViewById(R.id.rl_boot);
        dangbeiLogo = findViewById(R.id.iv_dangbei_logo);
        appVersionText = findViewById(R.id.tv_boot_appversion);
        refreshButton = findViewById(R.id.btn_refresh);
        mainLayout = findViewById(R.id.ll_main);
        qrStatusLayout = findViewById(R.id.rl_qr_status);
        hintText = findViewById(R.id.tv_hint);
        scanSuccessLayout = findViewById(R.id.ll_qr_scan_success);
        exceptionLayout = findViewById(R.id.ll_qr_exception);
        noSvipLayout = findViewById(R.id.ll_qr_no_svip);
        refreshNoSvipButton = findViewById(R.id.btn_refresh_no_svip);
        noSvipTopText = findViewById(R.id.tv_qr_no_svip_top);

        // 版本号显示
        setVersionText(appVersionText);
        //盒子渠道显示当贝logo
        updateDangbeiLogo();

        // Shown on every create until the policy is accepted, with the activity's handler passed
        // to the dialog.
        if (!PrivacyPolicyDialog.isPrivacyAccepted()) {
            PrivacyPolicyDialog.getInstance().showPrivacyDialog(this, handler);
        }
    }

    public void showLoginErrorDialog() {
        if (errorDialog == null) {
            errorDialog = new Dialog(this, R.style.dialog);
            errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            errorDialog.setCancelable(true);
            errorDialog.setCanceledOnTouchOutside(false);

            LayoutInflater inflater = LayoutInflater.from(this);
            errorDialogView = inflater.inflate(R.layout.dialog_login_error, null);
            Button btnCancel = errorDialogView.findViewById(R.id.btn_cancel);
            Button btnConfirm = errorDialogView.findViewById(R.id.btn_confirm);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissErrorDialog();
                    // Retries the user-info request; the loading layer stays visible until
                    // loginHandler hides it.
                    new UserInfoRequest().start(loginHandler);
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissErrorDialog();
                    // Cancel leaves the screen and then exits the whole application.
                    onBackPressed();
                    PanTVApplication.getInstance().exitApp();
                }
            });
            btnCancel.setOnFocusChangeListener(focusListener);
            btnConfirm.setOnFocusChangeListener(focusListener);
            btnConfirm.requestFocus();
            btnCancel.clearFocus();
            // Cancel starts out green because Confirm holds the focus; focusListener swaps the
            // colours from then on.
            btnCancel.setTextColor(getResources().getColor(R.color.green1));
            errorDialog.setContentView(errorDialogView);
            WindowManager.LayoutParams lp = errorDialog.getWindow().getAttributes();
            lp.width = (int) getResources().getDimension(R.dimen.w_1000);
            lp.gravity = Gravity.CENTER;
            // These later calls override the earlier setCanceledOnTouchOutside(false), so touching
            // outside the dialog also dismisses it.
            errorDialog.setCancelable(true);
            errorDialog.setCanceledOnTouchOutside(true);
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the reference on any dismissal, back key included, makes the next
                    // showLoginErrorDialog build a new dialog.
                    if (errorDialog != null) {
                        LogUtil.debug(TAG, "closeModifyRemarkDialog");
                        errorDialog = null;
                    }
                }
            });
        }
        errorDialog.show();
    }

    /*
     * 焦点变化时切换按钮文字颜色
     * */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The focused button gets white text and the unfocused one green.
            if (hasFocus) {
                ((Button) v).setTextColor(getResources().getColor(R.color.bhu_real_white));
            } else {
                ((Button) v).setTextColor(getResources().getColor(R.color.green1));
            }
        }
    };

    @Override
    protected void initListeners() {
        // The activity itself is the listener; onClick sends both button ids to the same refresh
        // path.
        refreshButton.setOnClickListener(this);
        refreshNoSvipButton.setOnClickListener(this);
    }

    @Override
    protected void initContent(Bundle bundle) {
        // The layout must be set before bindViews calls findViewById.
        setContentView(R.layout.activity_login);
        bindViews();

    }

    @Override
    public boolean handleMessage(Message msg) {
        LogUtil.info(TAG, "<handleMessage> msg.what:0x" + Integer.toHexString(msg.what));
        switch (msg.what) {
            case MSG_CHECK_LOGIN:
                if (SessionCache.getInstance().getRegisterInfo() != null) {
                    Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case MSG_START_SEQUENCE: // 开机画面结束，显示二维码
                // Marks the splash as done; the loading layer stays until showQrIfReady hides it,
                // which happens in this same call if the QR reply has already arrived.
                started = true;
                bootLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                showQrIfReady();
                break;
            case MSG_POLL_QR: // 查询二维码登录状态
                // Uses the arguments saved by schedulePoll; the request's reply comes back to this
                // method as another code.
                new QrCodeLoginRequest(pendingCode, pendingType).execute(handler);
                break;
            case 10411: // 已扫码，等待确认
                showStatusView(STATUS_SCAN_SUCCESS, "");
                // Keeps polling with type 10411, so the next request carries the scanned state. It
                // reads the code from SessionCache again rather than from pendingCode.
                schedulePoll(SessionCache.getInstance().qrCodeInfo.getData().getCode(), 10411);
                break;
            case 10413:
            case 10415:
            case 10500:
                // Each of these codes reschedules a plain poll with type -1 two seconds later, and
                // the overlay is left unchanged.
                schedulePoll(SessionCache.getInstance().qrCodeInfo.getData().getCode(), -1);
                break;
            case 1073741826:
                startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                finish();
                break;
            case 1073741827:
                // msg.obj is cast to String and shown as the top text of the scan-error panel.
                showStatusView(STATUS_SCAN_ERROR, (String) msg.obj);
                break;
            case 10412: // 二维码已过期
                // No poll is scheduled here, so the chain stops until a refresh button fetches a
                // new code.
                showStatusView(STATUS_QR_EXPIRED, "");
                break;
            default:
                LogUtil.info(TAG, "default");
                // Codes that ErrorLogger recognizes get a toast and the fetch-failed panel, and
                // polling stops because nothing is rescheduled.
                if (ErrorLogger.logErrorCode(TAG, msg.what)) {
                    ToastUtil.show(LoginActivity.this, getString(R.string.http_communication_error), 0);
                    showStatusView(STATUS_FETCH_FAILED, "");
                } else {
                    LogUtil.info(TAG, "未知错误");
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_refresh:
            case R.id.btn_refresh_no_svip:
                // started is already true by now, so showQrIfReady displays the new code as soon
                // as the fetch reply arrives.
                fetchQrCode();
                loadingLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            // Hides the main layout behind the boot splash until MSG_START_SEQUENCE or the
            // user-info path replaces it.
            mainLayout.setVisibility(View.INVISIBLE);
            bootLayout.setVisibility(View.VISIBLE);
            if (SessionCache.getInstance().getRegisterInfo() == null) {
                // For unregistered users, the splash ends after 1000 ms while the QR fetch runs at
                // the same time.
                handler.sendEmptyMessageDelayed(MSG_START_SEQUENCE, 1000);
                fetchQrCode();
            } else {
                // 已注册，拉取用户信息接口，用户更多信息补充
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(View.VISIBLE);
                        new UserInfoRequest().start(loginHandler);
                    }
                }, 1000);
            }
            firstResume = false;
            // The cache size is checked only once, on the first resume.
            trimCacheIfLarge();
        } else if (pendingCode >= 0) {
            // 业务页返回：去重后继续轮询
            handler.removeMessages(MSG_POLL_QR);
            // Restarts the saved poll 2000 ms after returning to the foreground, with the same
            // code and type as before.
            schedulePoll(pendingCode, pendingType);
        }

    }

}
