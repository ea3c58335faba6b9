package com.cyveto.pantv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;


import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** The start: the launcher shows the boot screen, the privacy policy and the server's QR code. */
public class AppStartTest extends AppTest {
    @Test
    public void launcherShowsBootThenPrivacyPolicyOverTheServersQrCode() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.cyveto.pantv");
        Activity login = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(login.findViewById(R.id.rl_boot).isShown());
        assertTrue(Harness.visibleText(login).contains("V1.3.6.0"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Harness.waitFor("the QR code", () -> login.findViewById(R.id.ll_main).isShown());
        assertTrue(!login.findViewById(R.id.rl_boot).isShown());
        Bitmap qr = ((BitmapDrawable) ((ImageView) login.findViewById(R.id.qrcode_login_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        assertEquals(server.baseUrl() + "/stub/qr/scan?code=" + server.lastQrCode(), text);
    }
}
