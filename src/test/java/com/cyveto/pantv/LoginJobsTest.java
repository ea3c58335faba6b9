/*
 * Drives LoginActivity under Robolectric through privacy consent, QR login polling, refresh after
 * a cancelled, expired or failed code, and polling across a stop and restart. It also covers the
 * saved-session shortcut, a session the server ended, an unreachable server, and the analytics
 * login and crash report. shownCode decodes the screen's QR image as a camera would, checks that
 * the URL starts at the current base URL and returns its number for the server's scan, confirm and
 * cancel calls. Setting pantv.baseUrl to a dead URL and back takes the network away mid-test.
 * clearStatic resets SessionCache, so later reads come only from what was stored.
 */
package com.cyveto.pantv;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Process;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.cyveto.pantv.activity.HomeActivity;
import com.cyveto.pantv.activity.LoginActivity;
import com.cyveto.pantv.support.PrivacyPolicyDialog;
import com.valvavia.analytics.android.sdk.ValvaviaDataAPI;
import com.valvavia.base.util.CookiePrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Issue 4, login jobs: privacy consent, QR login, the saved session, the analytics stand-in. */
public class LoginJobsTest extends AppTest {

    // ---- job 1 ----
    @Test
    public void privacyPolicyShowsTheServersAgreementAndOkAcceptsItAfterTheCountDown() throws Exception {
        // With no consent saved, login opens the privacy dialog, and its web view loads the
        // server's agreement page.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(server.baseUrl() + "/agreement.html",
                shadowOf((WebView) dialog.findViewById(R.id.webView_privacy)).getLastLoadedUrl());
        Button ok = dialog.findViewById(R.id.btn_confirm);
        // OK is still disabled at 4.5 s and enabled and focused by 5.1 s, so the countdown ends
        // between those two times.
        Harness.idle(4500);
        assertFalse(ok.isEnabled());
        Harness.idle(600);
        assertTrue(ok.isEnabled() && ok.isFocused());
        Harness.key(dialog, KEYCODE_DPAD_CENTER);
        assertFalse(dialog.isShowing());
        assertTrue(PrivacyPolicyDialog.isPrivacyAccepted());
        Harness.waitFor("the QR code", () -> login.findViewById(R.id.ll_main).isShown());

        // A second login screen opens no new dialog: the latest dialog is still the one already
        // accepted.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void declinedPrivacyPolicyExitsTheApp() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // LEFT moves from OK to the other button; pressing it finishes login, kills the process
        // and saves no consent.
        Harness.key(dialog, KEYCODE_DPAD_LEFT);
        Harness.key(dialog, KEYCODE_DPAD_CENTER);
        assertTrue(login.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(PrivacyPolicyDialog.isPrivacyAccepted());
    }

    // ---- job 2 ----
    @Test
    public void qrLoginPollsUntilThePhoneConfirmsThenSavesTheSessionAndOpensHome() throws Exception {
        // Marks consent as given, so no dialog blocks the QR code.
        PrivacyPolicyDialog.savePrivacyVersion(1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        long code = shownCode(login);
        server.scanQr(code, "10002");
        // At 1.9 s no poll has run yet. The next 200 ms pass the 2 s poll, and settle then runs
        // the queued tasks without moving the clock, so the overlay must come from that first
        // poll.
        Harness.idle(1900);
        assertFalse(login.findViewById(R.id.ll_qr_scan_success).isShown());
        Harness.idle(200);                                  // the poll every 2 s
        Harness.settle("the scan success overlay", () -> login.findViewById(R.id.ll_qr_scan_success).isShown());

        server.confirmQr(code);
        Harness.waitFor("Home", () -> login.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Rebuilding the singleton shows that 10002's session was stored.
        clearStatic("com.cyveto.pantv.SessionCache", "instance");
        assertEquals(10002L, SessionCache.getInstance().getRegisterInfo().getData().getUser_id());
    }

    @Test
    public void cancelledAndExpiredCodesOfferRefreshWhichShowsANewCode() throws Exception {
        // A 2 s code lifetime lets the second code expire within the test's waits.
        restartServer(stockData().replace("\"qrTtlSeconds\": 120", "\"qrTtlSeconds\": 2"));
        PrivacyPolicyDialog.savePrivacyVersion(1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        long first = shownCode(login);
        // A scan with no user followed by a cancel must both succeed; the app then shows the
        // cancel message with refresh focused.
        assertTrue(server.scanQr(first, null) && server.cancelQr(first));
        Harness.waitFor("the cancel message", () -> Harness.visibleText(login).contains("您已在手机上取消登录"));
        assertTrue(login.findViewById(R.id.btn_refresh_no_svip).isFocused());

        Harness.key(login, KEYCODE_DPAD_CENTER);
        // Done once the server has issued a different code and the status overlay is gone; the
        // codes are compared as long values.
        Harness.waitFor("a new code", () -> server.lastQrCode() != first && !login.findViewById(R.id.rl_qr_status).isShown());
        long second = shownCode(login);
        assertEquals(server.lastQrCode(), second);
        // The second code is left alone until its 2 s lifetime ends and the expired overlay asks
        // for a refresh.
        Harness.waitFor("the expired overlay", () -> Harness.visibleText(login).contains("二维码已过期，请刷新"));

        Harness.key(login, KEYCODE_DPAD_CENTER);
        Harness.waitFor("a third code", () -> server.lastQrCode() != second && !login.findViewById(R.id.rl_qr_status).isShown());
        assertEquals(server.lastQrCode(), shownCode(login));
    }

    @Test
    public void networkErrorWhilePollingOffersRefresh() throws Exception {
        PrivacyPolicyDialog.savePrivacyVersion(1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        long code = shownCode(login);
        String live = System.getProperty("pantv.baseUrl");
        // The next poll fails against the dead URL; the live one is restored before refresh, so
        // the new code can be fetched.
        System.setProperty("pantv.baseUrl", deadUrl());
        Harness.waitFor("the network error", () -> "网络异常，请重试一次！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.findViewById(R.id.btn_refresh).isShown());

        System.setProperty("pantv.baseUrl", live);
        Harness.key(login, KEYCODE_DPAD_CENTER);
        Harness.waitFor("a new code", () -> server.lastQrCode() != code && !login.findViewById(R.id.rl_qr_status).isShown());
    }

    @Test
    public void pollingGoesOnAfterTheScreenComesBackFromTheBackground() throws Exception {
        PrivacyPolicyDialog.savePrivacyVersion(1);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        long code = shownCode(controller.get());
        // While stopped, five seconds pass with no overlay, so polling halts; after resume it must
        // pick up the scan.
        controller.pause().stop();
        server.scanQr(code, null);
        Harness.idle(5000);
        assertFalse(controller.get().findViewById(R.id.ll_qr_scan_success).isShown());
        controller.restart().start().resume();
        Harness.waitFor("the scan success overlay", () -> controller.get().findViewById(R.id.ll_qr_scan_success).isShown());
    }

    // ---- job 3 ----
    @Test
    public void savedSessionSkipsTheQrCodeAndOpensHome() throws Exception {
        signIn("10001");
        long code = server.lastQrCode();
        // Rebuilding the cache from storage and then opening login goes straight to Home, and
        // since no new QR code was issued, lastQrCode stays the same.
        clearStatic("com.cyveto.pantv.SessionCache", "instance");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Harness.waitFor("Home", () -> login.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("10001", SessionCache.getInstance().userInfo.getData().getUserId());
        assertEquals(code, server.lastQrCode());
    }

    @Test
    public void aSessionTheServerEndedIsClearedAndANewQrCodeShows() throws Exception {
        signIn("10001");
        // The saved session is refused, so login toasts, clears it and falls back to a fresh QR
        // code.
        signInElsewhere("10001");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Harness.waitFor("the toast", () -> "账号已在其它设备登录！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(SessionCache.getInstance().getRegisterInfo());
        Harness.waitFor("a new QR code", () -> login.findViewById(R.id.ll_main).isShown() && !login.isFinishing());
        long code = shownCode(login);
        assertEquals(server.lastQrCode(), code);

        // Logging in again: Home fetches the user afresh, not the ended session's answer.
        server.scanQr(code, "10001");
        server.confirmQr(code);
        Harness.waitFor("Home", () -> login.isFinishing());
        // Home is built from login's recorded intent and must show 10001's nickname line.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        Harness.waitFor("the account", () -> Harness.visibleText(home).contains("云上小舟\n超级会员 "));
    }

    @Test
    public void unreachableServerOffersRetryWhichFetchesAgainAndCancelExits() throws Exception {
        signIn("10001");
        String live = System.getProperty("pantv.baseUrl");
        System.setProperty("pantv.baseUrl", deadUrl());
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Harness.waitFor("the retry dialog", () -> Harness.visibleText(first).contains("获取用户信息失败，是否重试？"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // LEFT then centre picks the dialog's cancel button, which exits the app.
        Harness.key(dialog, KEYCODE_DPAD_LEFT);
        Harness.key(dialog, KEYCODE_DPAD_CENTER);
        assertTrue(first.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The wait is for a newly shown dialog, not the first one.
        Harness.waitFor("the retry dialog", () -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        System.setProperty("pantv.baseUrl", live);
        // With the live URL back, RIGHT then centre picks retry, which fetches again and opens
        // Home.
        Harness.key(ShadowDialog.getLatestDialog(), KEYCODE_DPAD_RIGHT);
        Harness.key(ShadowDialog.getLatestDialog(), KEYCODE_DPAD_CENTER);
        Harness.waitFor("Home", () -> second.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- job 7 ----
    @Test
    public void analyticsKeepsTheLoginAndReportsACrashOnTheNextStart() {
        signIn("10001");
        ValvaviaDataAPI analytics = ValvaviaDataAPI.sharedInstance();
        // Signing in sets the analytics login id and records a login event for 10001.
        assertEquals("10001", analytics.getLoginId());
        List<String[]> events = analytics.getEvents();
        assertArrayEquals(new String[] {"login", "10001"}, events.get(events.size() - 1));

        // Calls the app's default handler as a crash would, which must kill the process.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        analytics.logout(); // the SDK of the next process starts without the login
        ((PanTVApplication) RuntimeEnvironment.getApplication()).onCreate();
        // Rerunning the application's onCreate reports the stored crash: the last event is an
        // exception whose fourth field holds the message. The login id is restored and the stored
        // crash entry is removed.
        events = analytics.getEvents();
        String[] crash = events.get(events.size() - 1);
        assertEquals("exception", crash[0]);
        assertTrue(crash[3].contains("IllegalStateException: boom"));
        assertEquals("10001", analytics.getLoginId());
        assertNull(new CookiePrefs(RuntimeEnvironment.getApplication()).getString("SP_KEY_APP_CRASH_EXCEPTION"));
    }

    // ---- helpers ----

    /** Waits for the QR code on the login screen and reads it as a phone would: the code of its URL. */
    static long shownCode(Activity login) throws Exception {
        ImageView image = login.findViewById(R.id.qrcode_login_image);
        Harness.waitFor("the QR code", () -> login.findViewById(R.id.ll_main).isShown() && image.getDrawable() != null);
        String url = Harness.qrText(image);
        // The URL must start at the current base URL, so a code from a stale server fails here.
        assertTrue(url, url.startsWith(System.getProperty("pantv.baseUrl") + "/stub/qr/scan?code="));
        // The number follows "code=", whose five characters are skipped, so a URL ending in
        // code=42 gives 42.
        return Long.parseLong(url.substring(url.indexOf("code=") + 5));
    }
}
