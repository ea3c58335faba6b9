/*
 * Tests the update path from settings. Each test calls check to open settings, set the server's
 * version case and press OK on the check-updates row, then acts on the upgrade dialog or the toast
 * that follows. update grants storage permissions and confirms the dialog. reported waits for an
 * error toast and checks that the dialog is back on its buttons with no installer started. A
 * successful run must end with an install intent for the downloaded APK, whose md5 equals the one
 * in the cached version info.
 */
package com.cyveto.pantv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cyveto.pantv.activity.TVSettingActivity;
import com.telritra.update.UpdateFacade;
import com.telritra.update.UpdateUtils;
import com.valvavia.base.util.FilesHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Issue 7 job 4: the version, the update check, UpgradeDialog, the download, its md5 and the install. */
public class UpdateTest extends AppTest {
    /**
     * Set by check and read by update, reported and the tests, so check must run first in each
     * test.
     */
    private TVSettingActivity settings;

    @Before
    public void boxWithFreeStorage() {
        // Runs before every test, so each update has free storage arranged.
        giveFreeStorage();
    }

    /** Opens settings, then OK on "check for updates" while the server offers the given case. */
    private void check(String versionCase) {
        settings = openSettings("10001");
        // The version case is chosen after settings opens and before the check is triggered.
        server.setVersionCase(versionCase);
        Harness.key(settings, KeyEvent.KEYCODE_DPAD_RIGHT, 100);
        Harness.key(settings, KeyEvent.KEYCODE_DPAD_DOWN, 100);
        // Right, down, right walks from the account pane to the check-upgrade row.
        Harness.key(settings, KeyEvent.KEYCODE_DPAD_RIGHT, 100);
        assertTrue(settings.findViewById(R.id.rl_check_upgrade).isFocused());
        Harness.key(settings, KeyEvent.KEYCODE_DPAD_CENTER, 100);
        View loading = settings.findViewById(R.id.loadingLayout);
        // The check is over when its loading layout hides again.
        Harness.waitFor("the version check", () -> !loading.isShown());
    }

    /** The user allows storage, then presses the dialog's update button. */
    private Dialog update() {
        // Both storage permissions are granted before the button press, so the update starts with
        // storage access already in place.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return confirm();
    }

    /** A failed update is told, the buttons come back and nothing is installed. */
    private void reported(Dialog dialog, String toast) {
        Harness.waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // A short idle lets the dialog swap its progress bar back for the buttons after the toast.
        Harness.idle(200);
        assertTrue(dialog.findViewById(R.id.ll_upgrade_optional).isShown());
        assertFalse(dialog.findViewById(R.id.ll_upgrade_progress).isShown());
        // No queued activity start means no installer intent was sent.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void updateFromSettingsDownloadsChecksMd5AndInstalls() throws Exception {
        check("small");
        String text = Harness.visibleText(settings);
        assertTrue(text, text.contains("检查更新\nV1.3.6.0\n发现新版本1.4.0.0\n1. 播放器支持多音轨切换\n2. 修复若干问题\n跳过\n立即更新"));
        assertTrue(settings.findViewById(R.id.iv_new_version).isShown());
        Dialog dialog = update();
        Harness.waitFor("the progress bar", () -> dialog.findViewById(R.id.pbProgress).isShown());
        // peek leaves the intent queued, so getNextStartedActivity below still receives it.
        Harness.waitFor("the installer", () -> shadowOf(settings).peekNextStartedActivity() != null);

        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK reaches the installer through the app's file provider as tmp/tmp.apk, with read
        // permission as the only flag.
        assertEquals("content://com.cyveto.pantv.fileprovider/tmp/tmp.apk", install.getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
        String md5 = SessionCache.getInstance().versionInfo.getData().getMd5();
        // The md5 the server announced must match both the file at UpdateFacade's APK path and the
        // copy in the external cache.
        assertEquals(md5, FilesHandler.getFileMd5(new File(UpdateFacade.getApkPath(settings))));
        assertEquals(md5, FilesHandler.getFileMd5(new File(settings.getExternalCacheDir(), "tmp/tmp.apk")));
    }

    @Test
    public void upToDateCheckToastsAndShowsNoDialog() {
        check("none");
        // An up-to-date answer gives only this toast: no dialog and no new-version marker.
        assertEquals("赞哦，您当前使用的是最新版本！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(settings.findViewById(R.id.iv_new_version).isShown());
    }

    @Test
    public void forcedUpdateOffersNoSkipAndBackLeavesTheApp() {
        check("forced");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.btn_force_upgrade).isShown());
        assertFalse(dialog.findViewById(R.id.btn_cancel).isShown());
        // ACTION_OUTSIDE stands for a tap outside the window; the forced dialog must stay open.
        dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue("a tap outside leaves it", dialog.isShowing());
        // Back keeps the dialog showing but finishes settings and kills the process, so a forced
        // update cannot be left inside the app.
        Harness.key(dialog, KeyEvent.KEYCODE_BACK, 100);
        assertTrue(dialog.isShowing());
        assertTrue(settings.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void failedDownloadIsReported() {
        check("small");
        // Stopping the server after the check means the version info is known but the download
        // fails.
        server.stop();
        reported(update(), "更新失败，请重试一次！");
    }

    @Test
    public void md5MismatchIsReported() throws Exception {
        check("small");
        // a new build replaces the APK after the version info went out
        File rebuilt = File.createTempFile("rebuilt", ".apk");
        rebuilt.deleteOnExit();
        Files.write(rebuilt.toPath(), new byte[] {'P', 'K', 3, 4});
        server.setApk(rebuilt.getPath());
        reported(update(), "文件md5不匹配，请重新更新！");
    }

    @Test
    public void versionsCompareSegmentBySegmentAsNumbers() {
        // Segments compare as numbers, so 1.9 is older than 1.10 although "9" sorts after "1" as
        // text; the first argument counts as up to date when it is at least the second.
        assertFalse(UpdateUtils.isVersionUpToDate("1.9.0.0", "1.10.0.0"));
        assertTrue(UpdateUtils.isVersionUpToDate("1.4.0.0", "1.4.0.0"));
        // The first segment decides here: 2 is above 1, whatever follows.
        assertTrue(UpdateUtils.isVersionUpToDate("2.0.0.0", "1.10.9.9"));
    }
}
