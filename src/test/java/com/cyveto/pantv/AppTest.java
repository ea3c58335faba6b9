package com.cyveto.pantv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.cyveto.pantv.activity.HomeActivity;
import com.cyveto.pantv.activity.LoginActivity;
import com.cyveto.pantv.activity.TVSettingActivity;
import com.cyveto.pantv.api.QRCodeRequest;
import com.cyveto.pantv.api.QrCodeLoginRequest;
import com.cyveto.pantv.support.ConfirmDialog;
import com.cyveto.pantv.support.PrivacyPolicyDialog;
import com.cyveto.pantv.support.UpgradeDialog;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import panstub.PanServer;

/**
 * Base of the job tests: a fresh stand-in server per test on a free port, the app's process-wide
 * singletons cleared (Robolectric keeps static fields between tests), and a sign-in through the
 * app's own QR requests with the phone's part done on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public abstract class AppTest {
    protected PanServer server;

    @Before
    public void startServer() throws Exception {
        clearStatic("com.cyveto.pantv.SessionCache", "instance");
        // FileProvider caches its roots, which are this test's app directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The click guard's last time, and the dialogs that the singletons built over an earlier
        // test's activity.
        Harness.waitOutClickGuard();
        for (Object single : new Object[]{PrivacyPolicyDialog.getInstance(), ConfirmDialog.getInstance(),
                UpgradeDialog.getInstance()}) {
            Field dialog = single.getClass().getDeclaredField("dialog");
            dialog.setAccessible(true);
            dialog.set(single, null);
        }
        server = Harness.server(null);
        // A TV has no touch screen: focus moves with the D-pad.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void clearStatic(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Accepts the privacy policy and logs in as the user through the QR requests. */
    protected void signIn(String userId) {
        PrivacyPolicyDialog.savePrivacyVersion(1);
        Handler handler = new Handler(Looper.getMainLooper());
        new QRCodeRequest().execute(handler);
        Harness.waitFor("a QR code", () -> SessionCache.getInstance().qrCodeInfo != null);
        long code = SessionCache.getInstance().qrCodeInfo.getData().getCode();
        server.scanQr(code, userId);
        server.confirmQr(code);
        new QrCodeLoginRequest(code, 10411).start(handler);
        Harness.waitFor("the session", () -> SessionCache.getInstance().getRegisterInfo() != null);
    }

    /** Another TV signs the same user in through the app's QR request; the server ends this session. */
    protected void signInElsewhere(String userId) {
        long before = server.lastQrCode();
        new QRCodeRequest().execute(new Handler(Looper.getMainLooper()));
        Harness.waitFor("another QR code", () -> server.lastQrCode() != before);
        server.scanQr(server.lastQrCode(), userId);
        server.confirmQr(server.lastQrCode());
    }

    /** The stand-in server's stock data, stubs/pan-data.json. */
    protected static String stockData() throws IOException {
        return Files.readString(Path.of("stubs/pan-data.json"));
    }

    /** Stops this test's server and starts another on the given data. */
    protected void restartServer(String dataJson) throws IOException {
        Path data = Files.createTempFile("pan-data", ".json");
        data.toFile().deleteOnExit();
        Files.writeString(data, dataJson);
        server.stop();
        server = Harness.server(data.toString());
    }

    /** A URL of this machine where nothing listens. */
    protected String deadUrl() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return server.baseUrl().replace(":" + server.port(), ":" + s.getLocalPort());
        }
    }

    /** Signs in, opens Home and presses OK on its settings tile; returns the settings screen. */
    protected TVSettingActivity openSettings(String userId) {
        signIn(userId);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Harness.waitFor("Home's user info", () -> SessionCache.getInstance().userInfo != null);
        // Focus starts on the first tile; left wraps round to the settings tile.
        Harness.key(home, KeyEvent.KEYCODE_DPAD_LEFT, 100);
        Harness.key(home, KeyEvent.KEYCODE_DPAD_CENTER, 100);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(TVSettingActivity.class.getName(), next.getComponent().getClassName());
        TVSettingActivity settings = Robolectric.buildActivity(TVSettingActivity.class, next).setup().get();
        Harness.waitFor("the account pane", () -> ((TextView) settings.findViewById(R.id.tv_passport)).length() > 0);
        return settings;
    }

    /**
     * OK on the shown dialog's confirm button. A TV has config_defaultInTouchMode false, so the
     * button that the dialog focuses before it is attached keeps focus; Robolectric's framework
     * says true, so focus lands on the first button: RIGHT reaches confirm in both cases.
     */
    protected static Dialog confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Harness.key(dialog, KeyEvent.KEYCODE_DPAD_RIGHT, 100);
        Harness.key(dialog, KeyEvent.KEYCODE_DPAD_CENTER, 100);
        return dialog;
    }

    /** The login screen, started so that no screen of the old session stays behind it. */
    protected static void assertFreshLogin(Intent intent) {
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(clear, intent.getFlags() & clear);
    }

    /** The box's storage has room for a download. */
    protected static void giveFreeStorage() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000);
    }
}
