package com.cyveto.pantv;

import android.os.Handler;
import android.os.Looper;

import com.cyveto.pantv.activity.BaseActivity;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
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
        // The click debounce's last time, and the dialogs that the singletons built over an
        // earlier test's activity.
        Field click = BaseActivity.class.getDeclaredField("lastClickTime");
        click.setAccessible(true);
        click.setLong(null, 0);
        for (Object single : new Object[]{PrivacyPolicyDialog.getInstance(), ConfirmDialog.getInstance(),
                UpgradeDialog.getInstance()}) {
            Field dialog = single.getClass().getDeclaredField("dialog");
            dialog.setAccessible(true);
            dialog.set(single, null);
        }
        server = Harness.server();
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
}
