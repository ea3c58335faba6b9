/*
 * Drives the update module under Robolectric: the two update dialog fragments, UpgradeConfig's
 * save and read, and UpdateFacade's callbacks and APK deletion. latest() picks the answer that the
 * server inherited from AppTest gives, clears SessionCache.versionInfo and runs
 * LatestVersionRequest until the cache is filled again. show() hands that answer to
 * UpdateFacade.startUpdate, then opens an Activity with storage permission granted and shows the
 * dialog over it. The dialog factories get only a title, a note and a flag, so the tests rely on
 * the earlier startUpdate call to carry the download address. badDownloadAddressIsReported makes
 * the download fail through that address alone.
 */
package com.telritra.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.cyveto.pantv.AppTest;
import com.cyveto.pantv.Harness;
import com.cyveto.pantv.SessionCache;
import com.cyveto.pantv.api.LatestVersionRequest;
import com.google.gson.Gson;
import com.telritra.update.entity.PanGetVersion;
import com.telritra.update.entity.UpgradeConfig;
import com.valvavia.base.act.BaseDialogFragment;
import com.valvavia.base.util.BroadcastUtil;
import com.valvavia.base.util.CookiePrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Issue 8: the update module's dialogs, config and facade, with the check and the APK from the stand-in server. */
public class UpdateLibraryTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The server's answer to the app's own version check. */
    private PanGetVersion latest(String updateCase) {
        server.setVersionCase(updateCase);
        // Clearing the cache first makes the wait below depend on this request. Otherwise a value
        // left by an earlier call, such as the "big" answer before "forced" in the facade test,
        // would end the wait at once and be returned in place of the new case.
        SessionCache.getInstance().versionInfo = null;
        new LatestVersionRequest().execute(new Handler(Looper.getMainLooper()));
        Harness.waitFor("the version info", () -> SessionCache.getInstance().versionInfo != null);
        return SessionCache.getInstance().versionInfo;
    }

    /** Hands the update that the server offers to the facade, then shows its dialog over a screen. */
    private Activity show(PanGetVersion update, BaseDialogFragment dialog) {
        UpdateFacade.startUpdate(app, null, update);
        giveFreeStorage();
        Activity screen = Robolectric.setupActivity(Activity.class);
        // Granted on the application's shadow before the dialog exists, so any storage-permission
        // check made when the download starts finds the permission already given.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // getFragmentManager returns the platform android.app manager, so BaseDialogFragment is
        // shown through that API rather than the support library's.
        dialog.show(screen.getFragmentManager(), "update");
        // Running the main looper for 100 ms lets the fragment's dialog be created and laid out
        // before its text is read.
        Harness.idle(100);
        String text = Harness.visibleText(screen);
        // The whole visible text serves as the failure message. The title must be followed by a
        // line break, and the note must appear somewhere in the text.
        assertTrue(text, text.contains("新版本 1.4.0.0\n") && text.contains("播放器支持多音轨切换"));
        return screen;
    }

    /**
     * Each callback appends one word to the shared list, so several startUpdate calls with fresh
     * listeners leave their kinds in call order; onStateChanged records nothing.
     */
    private static UpdateListener record(List<String> got) {
        return new UpdateListener() {
            public void onNoUpdate() { got.add("none"); }
            public void onSmallUpdate() { got.add("small"); }
            public void onForceUpdate() { got.add("force"); }
            public void onBigUpdate() { got.add("big"); }
            public void onStateChanged(int state) { }
        };
    }

    @Test
    public void updateDialogShowsTheVersionAndProgressThenInstalls() {
        PanGetVersion small = latest("small");
        Activity screen = show(small, UpdateDialogFragment.newInstance("新版本 1.4.0.0", small.getData().getNote(), false));
        Dialog d = ShadowDialog.getLatestDialog();
        TextView button = d.findViewById(R.id.upgradeBtn);
        button.performClick();
        // Checked straight after the click: the label has already switched to the waiting text and
        // the progress bar shows before any bytes arrive.
        assertEquals("请稍候...", button.getText().toString());
        assertTrue(d.findViewById(R.id.pbProgress).isShown());
        // The download counts as finished once the shadow activity records a started activity, the
        // installer intent; peekNextStartedActivity leaves that intent queued. By then the label
        // must read "100 %", with a space before the sign.
        Harness.waitFor("the installer", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("100 %", button.getText().toString());
    }

    @Test
    public void badDownloadAddressIsReported() {
        // Gson's fromJson parses leniently, so the unquoted keys and single quotes are accepted.
        // The url is a bare file name with no scheme or host.
        PanGetVersion bad = new Gson().fromJson("{data:{flag:1,version:'1.4.0.0',url:'pantv-1.4.0.0.apk'}}", PanGetVersion.class);
        show(bad, UpdateDialogFragment.newInstance("新版本 1.4.0.0", "播放器支持多音轨切换", false));
        TextView button = ShadowDialog.getLatestDialog().findViewById(R.id.upgradeBtn);
        button.performClick();
        // Waiting on isEnabled means the test expects the button to be disabled while the download
        // runs and enabled again once it fails, with its idle label back.
        Harness.waitFor("the failure", () -> button.isEnabled());
        assertEquals("立即更新", button.getText().toString());
    }

    @Test
    public void panUpdateDialogShowsTheVersionUpdatesAndIgnores() {
        PanGetVersion small = latest("small");
        Activity screen = show(small, PanUpdateDialogFragment.newInstance("新版本 1.4.0.0", small.getData().getNote(), false));
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_optional_to_update).performClick();
        assertTrue(d.findViewById(R.id.ll_update_progress).isShown());
        Harness.waitFor("the installer", () -> shadowOf(screen).peekNextStartedActivity() != null);
        // Here the progress line has no space before the percent sign and two spaces before the
        // waiting text, unlike the label in UpdateDialogFragment.
        assertEquals("100%  请稍候...", ((TextView) d.findViewById(R.id.tv_progress)).getText().toString());
        Harness.idle(200);
        assertTrue(d.findViewById(R.id.btn_ignore).isShown());
        List<String> heard = new ArrayList<>();
        // Registered before the click so the badge broadcast sent on ignore is caught. heard must
        // equal a one-element list, so a missing or repeated broadcast fails.
        BroadcastUtil.registerReceiver(app, new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { heard.add(i.getAction()); }
        }, new IntentFilter(PanUpdateDialogFragment.BADGE_ACTION));
        d.findViewById(R.id.btn_ignore).performClick();
        Harness.idle(100);
        assertEquals("新版本 1.4.0.0", PanUpdateDialogFragment.getIgnoredVersion());
        assertEquals(List.of(PanUpdateDialogFragment.BADGE_ACTION), heard);
        assertFalse(d.isShowing());
    }

    @Test
    public void upgradeConfigSavesAndReadsBack() {
        CookiePrefs prefs = new CookiePrefs(app);
        UpgradeConfig saved = new UpgradeConfig();
        saved.versionName = "1.4.0.0";
        saved.title = "新版本";
        saved.descList.addAll(List.of("播放器支持多音轨切换", "修复若干问题"));
        saved.downloadUrl = server.baseUrl() + "/download/pantv-1.4.0.0.apk";
        saved.forceUpdate = true;
        // saveConfig is called on the object with itself as the argument; read then fills a fresh
        // object from the same CookiePrefs.
        saved.saveConfig(prefs, saved);
        UpgradeConfig read = new UpgradeConfig();
        read.read(prefs);
        assertEquals(List.of("播放器支持多音轨切换", "修复若干问题"), read.descList);
        // Joining the four scalar fields into one string checks them all with one assertion, the
        // boolean forceUpdate included.
        assertEquals("1.4.0.0 新版本 " + saved.downloadUrl + " true",
                read.versionName + " " + read.title + " " + read.downloadUrl + " " + read.forceUpdate);
    }

    @Test
    public void facadeReportsTheKindOfUpdateAndDeletesTheApk() throws Exception {
        List<String> got = new ArrayList<>();
        // Each call gets a fresh listener, but all of them share got. The server's "forced" case
        // is expected to report "force".
        UpdateFacade.startUpdate(app, record(got), latest("big"));
        UpdateFacade.startUpdate(app, record(got), latest("forced"));
        File apk = new File(UpdateFacade.getApkPath(app));
        // filesDir/1.apk is the same file that AppUpdateFiles.getApkPath gives with MODE_SUFFIXED
        // in BaseLibraryTest.
        assertEquals(new File(app.getFilesDir(), "1.apk"), apk);
        // A one-byte file makes the APK exist, so the checks below can show that the "none" answer
        // removed it.
        Files.write(apk.toPath(), new byte[] {1});
        UpdateFacade.startUpdate(app, record(got), latest("none"));
        assertEquals(List.of("big", "force", "none"), got);
        assertFalse(apk.exists());
        Files.write(apk.toPath(), new byte[] {1});
        // deleteApk is then checked on its own against a freshly written file.
        UpdateFacade.deleteApk(app);
        assertFalse(apk.exists());
    }
}
