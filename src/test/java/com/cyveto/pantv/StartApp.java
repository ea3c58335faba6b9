/*
 * Boots the app's login activity under Robolectric at a 1920×1080 landscape size and walks its
 * first screens. For each screen it prints the visible text and the result of a screenshot.
 * Harness.server(null) runs before the login activity is built, so the server side is in place
 * when login starts. The steps run in a fixed order: boot, wait for the QR code area, let five
 * seconds of idle time pass, then press OK on the latest dialog.
 */
package com.cyveto.pantv;

import android.app.Activity;
import android.view.KeyEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cyveto.pantv.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): the stand-in server and the launcher activity under Robolectric. Prints the
 * visible text of each screen it reaches and writes a PNG of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Harness.server(null);
        // Leaving touch mode makes focus behave as with a remote, which the key navigation relies
        // on.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        show(login, "1-boot");
        Harness.waitFor("the QR code", () -> login.findViewById(R.id.ll_main).isShown());
        show(login, "2-login");
        Harness.idle(5000);
        // The key goes to whichever dialog was shown last, the one the third step's name calls
        // privacy.
        Harness.key(ShadowDialog.getLatestDialog(), KeyEvent.KEYCODE_DPAD_CENTER);
        show(login, "3-privacy-accepted");
    }

    /**
     * Each block starts with the step name and the activity's simple class name, then the visible
     * text, then "->" and whatever Harness.screenshot returns for the image.
     */
    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")\n"
                + Harness.visibleText(activity) + "-> " + Harness.screenshot(activity, name));
    }
}
