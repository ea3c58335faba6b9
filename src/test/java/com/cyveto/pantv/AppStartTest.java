/*
 * Starts the app as the launcher would and checks its first screen: the boot layer with its
 * version text and the privacy dialog together, then the QR login layout once the code comes from
 * the test server.
 */
package com.cyveto.pantv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start: the launcher shows the boot screen, the privacy policy and the server's QR code. */
public class AppStartTest extends AppTest {
    @Test
    public void launcherShowsBootThenPrivacyPolicyOverTheServersQrCode() throws Exception {
        // The class comes from the manifest's launcher entry, not from a name in the test.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.cyveto.pantv");
        Activity login = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(login.findViewById(R.id.rl_boot).isShown());
        assertTrue(Harness.visibleText(login).contains("V1.3.6.0"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The QR image must encode the server's base URL, the scan path and the code the server
        // handed out last.
        Harness.waitFor("the QR code", () -> login.findViewById(R.id.ll_main).isShown());
        assertFalse(login.findViewById(R.id.rl_boot).isShown());
        assertEquals(server.baseUrl() + "/stub/qr/scan?code=" + server.lastQrCode(),
                Harness.qrText(login.findViewById(R.id.qrcode_login_image)));
    }
}
