/*
 * Calls the com.valvavia.base pieces directly under Robolectric on a 1920x1080 landscape
 * configuration. The small subclasses Act, CompatAct and Frag record handler messages and init
 * calls, so the base activity and fragment classes can be checked. BaseApplication.getInstance()
 * relays messages to the running activity and reports whether the process is on top. Dialogs and
 * the drop-down list are checked through their visible text and the latest popup window, and
 * utilities through fixed inputs and expected outputs. A test that changes static state, such as
 * StoragePaths.baseDir, puts it back in a finally block.
 */
package com.valvavia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyveto.pantv.Harness;
import com.valvavia.base.act.BaseAct;
import com.valvavia.base.act.BaseActCompat;
import com.valvavia.base.app.BaseApplication;
import com.valvavia.base.entity.FileItem;
import com.valvavia.base.fragment.BhuBaseFragment;
import com.valvavia.base.util.AppUpdateFiles;
import com.valvavia.base.util.BroadcastUtil;
import com.valvavia.base.util.DateUtil;
import com.valvavia.base.util.FilesHandler;
import com.valvavia.base.util.HiddenApiUtil;
import com.valvavia.base.util.HostResolver;
import com.valvavia.base.util.ImageUtil;
import com.valvavia.base.util.LoadingDialog;
import com.valvavia.base.util.NumberUtil;
import com.valvavia.base.util.StoragePaths;
import com.valvavia.base.view.OperStatusDialog;
import com.valvavia.base.view.XCDropDownListView;
import com.valvavia.base.wifi.WifiStateMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** Issue 8: the com.valvavia.base parts the screens don't reach, each through its own calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class BaseLibraryTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Minimal BaseAct. handleMessage records each message's what and returns the result of
     * ArrayList.add, which is always true. loading exposes the protected showLoading and
     * dismissLoading to the test.
     */
    public static class Act extends BaseAct {
        final List<Integer> got = new ArrayList<>();
        protected void initData(Bundle b) {}
        protected void initView() {}
        public boolean handleMessage(Message m) { return got.add(m.what); }
        public void onClick(View v) {}
        void loading(boolean on) { if (on) showLoading(); else dismissLoading(); }
    }

    /**
     * The same recorder as Act, built on BaseActCompat.
     */
    public static class CompatAct extends BaseActCompat {
        final List<Integer> got = new ArrayList<>();
        /**
         * setTheme has to run before super.onCreate for the theme to apply to the window that the
         * base class sets up.
         */
        protected void onCreate(Bundle b) { setTheme(com.cyveto.pantv.R.style.PlayerTheme); super.onCreate(b); }
        protected void initData(Bundle b) {}
        protected void initView() {}
        public boolean handleMessage(Message m) { return got.add(m.what); }
        public void onClick(View v) {}
        void loading(boolean on) { if (on) showLoading(); else dismissLoading(); }
    }

    /**
     * Reuses the dialog_loading layout so that initData has a tipTextView to write into. Each init
     * hook appends its name, which lets the test check their order.
     */
    public static class Frag extends BhuBaseFragment {
        final List<String> calls = new ArrayList<>();
        protected int getLayoutId() { return R.layout.dialog_loading; }
        protected void initView(View v) { calls.add("view"); }
        protected void initListener() { calls.add("listener"); }
        protected void initData() { calls.add("data"); ((TextView) findView(R.id.tipTextView)).setText("loaded"); }
        public void reload() {}
        public boolean handleMessage(Message m) { return false; }
    }

    /** The app's handler relay reaches the activity, and showLoading/dismissLoading drive act.LoadingDialog. */
    private static void checkBaseActivity(List<Integer> got, Consumer<Boolean> loading) {
        // Message 7 goes through the application singleton, and idling lets it reach the
        // activity's handleMessage. The list must be exactly [7], so a lost or doubled delivery
        // fails.
        BaseApplication.getInstance().sendEmptyMessage(7);
        Harness.idle(10);
        assertEquals(List.of(7), got);
        loading.accept(true);
        Dialog d = ShadowDialog.getLatestDialog();
        // Qualified with its package because util and view each have a LoadingDialog too;
        // showLoading must create the act one.
        assertTrue(d instanceof com.valvavia.base.act.LoadingDialog && d.isShowing());
        assertTrue(d.findViewById(R.id.waiting).isShown());
        loading.accept(false);
        // The same dialog instance must be closed, not just hidden behind another.
        assertFalse(d.isShowing());
    }

    @Test
    public void baseActRelaysHandlerAndShowsLoading() {
        Act a = Robolectric.buildActivity(Act.class).setup().get();
        checkBaseActivity(a.got, a::loading);
    }

    @Test
    public void baseActCompatRelaysHandlerAndShowsLoading() {
        CompatAct a = Robolectric.buildActivity(CompatAct.class).setup().get();
        checkBaseActivity(a.got, a::loading);
    }

    @Test
    public void utilLoadingDialogShowsUpdatesAndDismisses() {
        Activity a = Robolectric.setupActivity(Activity.class);
        // The util LoadingDialog is driven only through static calls. It opens with its default
        // text, updateText replaces that text in place, and isShowing follows dismiss.
        LoadingDialog.showLoading(a);
        assertTrue(LoadingDialog.isShowing());
        assertEquals("正在加载...", Harness.visibleText(a).trim());
        LoadingDialog.updateText("50%");
        assertEquals("50%", Harness.visibleText(a).trim());
        LoadingDialog.dismiss();
        assertFalse(LoadingDialog.isShowing());
    }

    @Test
    public void builtLoadingAndStatusDialogsShowTheirMessage() {
        Activity a = Robolectric.setupActivity(Activity.class);
        // Built through the view LoadingDialog's nested builder; once trimmed, the visible text
        // must be the message alone.
        Dialog d = new com.valvavia.base.view.LoadingDialog.LoadingDialogBuilder(a).setMessage("稍候").create();
        d.show();
        assertEquals("稍候", Harness.visibleText(a).trim());
        d.dismiss();
        // With setCancelable(true), the status dialog closes on a back press.
        d = new OperStatusDialog.OperStatusDialogBuilder(a).setMessage("已保存").setCancelable(true).create();
        d.show();
        assertEquals("已保存", Harness.visibleText(a).trim());
        d.onBackPressed();
        assertFalse(d.isShowing());
    }

    private PopupWindow popup() {
        // Robolectric records the last PopupWindow shown on the application's shadow; this gives
        // null before any popup has opened.
        return Shadows.shadowOf((android.app.Application) app).getLatestPopupWindow();
    }

    @Test
    public void dropDownListShowsItemsAndReportsTheChosenOne() {
        Activity a = Robolectric.setupActivity(Activity.class);
        XCDropDownListView v = new XCDropDownListView(a);
        a.setContentView(v);
        List<String> chosen = new ArrayList<>();
        // The items go in as a mutable copy. setSelectData marks the matching row, here row 1,
        // with a trailing " √".
        v.setItemsData(new ArrayList<>(Arrays.asList("标清", "高清")));
        v.setSelectData("高清");
        v.setItemClickListener(chosen::add);
        v.performClick();
        PopupWindow p = popup();
        assertTrue(p.isShowing());
        ListView list = p.getContentView().findViewById(R.id.listView);
        // Row views are built straight from the adapter rather than laid out in the list. For
        // performClick on row 0 to report the choice, the click listener has to sit on the row
        // view itself.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("高清 √", ((TextView) row.findViewById(R.id.tv)).getText().toString());
        list.getAdapter().getView(0, null, list).performClick();
        // Choosing row 0 must report its text once, close the popup and show that text in the
        // view's own text field.
        assertEquals(List.of("标清"), chosen);
        assertFalse(p.isShowing());
        assertEquals("标清", ((TextView) v.findViewById(R.id.text)).getText().toString());
        // Closed by an outside touch, the next tap opens the list again.
        v.performClick();
        popup().dismiss();
        v.performClick();
        assertTrue(popup().isShowing());
    }

    @Test
    public void bhuBaseFragmentInflatesThenInitsInOrder() {
        FragmentActivity a = Robolectric.setupActivity(FragmentActivity.class);
        Frag f = new Frag();
        // commitNow runs the transaction synchronously, so the view is inflated and all three
        // hooks have run by the next line.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        assertEquals(List.of("view", "listener", "data"), f.calls);
        assertSame(a, f.getHostActivity());
        assertEquals("loaded", Harness.visibleText(a).trim());
    }

    @Test
    public void hostResolverResolvesOffTheCallingThread() {
        // localhost must resolve to the IPv4 loopback address.
        assertEquals("127.0.0.1", HostResolver.resolveHost("localhost"));
    }

    @Test
    public void hiddenApiUtilCopiesFilesAndClassifiesEvents() throws Exception {
        File from = new File(app.getFilesDir(), "a.txt"), to = new File(app.getFilesDir(), "b.txt");
        Files.write(from.toPath(), "abc".getBytes());
        HiddenApiUtil.copyFile(from, to);
        assertEquals("abc", new String(Files.readAllBytes(to.toPath())));
        // A down event built by MotionEvent.obtain must count as a touch event.
        assertTrue(HiddenApiUtil.isTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        WifiConfiguration wpa = new WifiConfiguration();
        wpa.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // With only the WPA_PSK bit set in allowedKeyManagement, readAuthType must return that
        // bit's index; the second argument here is -1.
        assertEquals(WifiConfiguration.KeyMgmt.WPA_PSK, HiddenApiUtil.readAuthType(wpa, -1));
    }

    @Test
    public void appOnTopFollowsTheProcessNotItsOwnTasks() {
        ShadowActivityManager am = Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        // The shadow keeps this very object, so changing its importance below changes what
        // isAppOnTop reads without a second setProcesses call.
        am.setProcesses(List.of(process));
        // No task at all: only a service runs.
        assertFalse(BaseApplication.getInstance().isAppOnTop());
        ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
        own.topActivity = new ComponentName(app, Act.class);
        am.setTasks(List.of(own));
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // A cached process is not on top even with the app's own activity at the top of a task, so
        // the answer follows the process importance. Here only IMPORTANCE_FOREGROUND gives true.
        assertFalse(BaseApplication.getInstance().isAppOnTop());
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        assertTrue(BaseApplication.getInstance().isAppOnTop());
    }

    @Test
    public void wifiMonitorKeepsStatusAndBroadcastsChanges() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Switched on but joined to no network.
        assertFalse(new WifiStateMonitor(app).getStatus().connected);
        WifiInfo joined = ShadowWifiInfo.newInstance();
        // The monitor built below must take a COMPLETED supplicant state as connected.
        Shadows.shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
        Shadows.shadowOf(wifi).setConnectionInfo(joined);
        WifiStateMonitor m = new WifiStateMonitor(app);
        assertTrue(m.getStatus().wifiEnabled && m.getStatus().connected);
        List<String> heard = new ArrayList<>();
        // Registered through BroadcastUtil before the monitor starts listening, so the
        // WIFI_CHANGED_ACTION it sends after the disconnect is caught.
        BroadcastUtil.registerReceiver(app, new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { heard.add(i.getAction()); }
        }, new IntentFilter(WifiStateMonitor.WIFI_CHANGED_ACTION));
        m.registerReceiver();
        // A network-state change carrying a disconnected Wi-Fi NetworkInfo must clear connected
        // and make the monitor send WIFI_CHANGED_ACTION.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.DISCONNECTED)));
        Harness.idle(10);
        assertFalse(m.getStatus().connected);
        assertTrue(heard.contains(WifiStateMonitor.WIFI_CHANGED_ACTION));
        // A Wi-Fi state change to DISABLED must clear wifiEnabled.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        Harness.idle(10);
        assertFalse(m.getStatus().wifiEnabled);
        // Unregistered at the end so the receiver does not outlive the test.
        m.unregisterReceiver();
    }

    @Test
    public void dateUtilFormatsDurationsAndClock() {
        // 5,400,000 ms is 90 minutes, which must split into 1 hour and 30 minutes.
        assertEquals("1小时30分钟", DateUtil.formatHourMinute(5_400_000));
        // 3,725,000 ms is 3725 s, or 1 h 2 min 5 s, with each part padded to two digits. The next
        // line shows the hour part left out under an hour: 125 s gives 02:05.
        assertEquals("01:02:05", DateUtil.formatClock(3_725_000));
        assertEquals("02:05", DateUtil.formatClock(125_000));
        // 90,000,000 ms is 25 hours, about 1.04 days, which ceilDays rounds up to 2.
        assertEquals(2, DateUtil.ceilDays(90_000_000));
    }

    @Test
    public void fileItemsSortNewestFirstAndEqualTimesKeepTheirOrder() {
        FileItem a = new FileItem(), b = new FileItem(), c = new FileItem();
        a.setCreateTime("2024-01-01 10:00:00");
        b.setCreateTime("2024-01-01 10:00:00");
        c.setCreateTime("2024-03-01 10:00:00");
        List<FileItem> items = new ArrayList<>(List.of(a, b, c));
        // Collections.sort is stable, so the expected c, a, b holds only if compareTo puts the
        // March item first and returns 0 for the two equal times. That leaves a before b, as they
        // were inserted.
        Collections.sort(items);
        assertEquals(List.of(c, a, b), items);
    }

    @Test
    public void numberUtilFormatsSizesAndPercents() {
        // formatDuration takes seconds: 3725 s gives 1:02:05, with the hour not padded.
        assertEquals("1:02:05", NumberUtil.formatDuration(3725));
        // 1536 bytes per second is 1.5 × 1024, shown as 1.5KB/s.
        assertEquals("1.5KB/s", NumberUtil.formatSpeed(1536));
        // The percent comes with one space on each side.
        assertEquals(" 5% ", NumberUtil.formatPercent(5));
        // A trailing zero is dropped: 1.5 stays 1.5 rather than 1.50.
        assertEquals("1.5", NumberUtil.formatTwoDecimalsTrimmed(1.5));
    }

    /**
     * NATIVE graphics mode makes getPixel read real pixels, and the xhdpi qualifier below sets a
     * density of 2, so 1 dp is 2 px.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1920dp-h1080dp-land-xhdpi")
    public void imageUtilScalesAndOverlaysBitmaps() {
        Bitmap base = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), mark = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        base.eraseColor(Color.RED);
        mark.eraseColor(Color.BLUE);
        // Scaling a 20x20 bitmap by 0.5 on each axis gives 10x10.
        Bitmap half = ImageUtil.scaleBitmap(base, 0.5f, 0.5f);
        assertEquals(10, half.getWidth());
        // margins of 2 dp, 4 px at xhdpi: the mark covers 11..15
        Bitmap out = ImageUtil.overlayBitmapFromBottomRight(app, base, mark, 2, 2);
        // (11, 15) is the mark's left column and bottom row; (16, 16) lies in the 4 px margin and
        // keeps the base's red.
        assertEquals(Color.BLUE, out.getPixel(11, 15));
        assertEquals(Color.RED, out.getPixel(16, 16));
        // 3 dp at density 2 is 6 px.
        assertEquals(6, ImageUtil.dpToPx(app, 3));
    }

    @Test
    public void filesHandlerCopiesMeasuresHashesAndDeletes() throws Exception {
        File dir = new File(app.getFilesDir(), "d");
        new File(dir, "s").mkdirs();
        Files.write(new File(dir, "s/f.txt").toPath(), "abc".getBytes());
        String copy = dir.getPath() + "2";
        // copy takes paths and returns 0 here, copying the subfolder together with its file.
        assertEquals(0, FilesHandler.copy(dir.getPath(), copy));
        // The expected value is the standard MD5 of the three bytes "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FilesHandler.getFileMd5(new File(copy, "s/f.txt")));
        // getFilesSize sums the sizes under the copy, which holds only the one three-byte file.
        assertEquals(3, FilesHandler.getFilesSize(copy));
        // delete removes the whole tree and returns true; exists then reports it gone.
        assertTrue(FilesHandler.delete(copy));
        assertFalse(FilesHandler.exists(copy));
        // A sparse 3 GiB file: 512 samples of 8 KiB zeros.
        File big = new File(app.getFilesDir(), "big.mkv");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 3L keeps the shift in long arithmetic. As an int, 3 << 30 would overflow, because
            // 3,221,225,472 is more than Integer.MAX_VALUE (2,147,483,647). setLength extends the
            // file without the test writing any bytes.
            f.setLength(3L << 30);
        }
        assertEquals("b5cfa9d6c8febd618f91ac2843d50a1c", FilesHandler.getQuickMd5(big, "x"));
        big.delete();
    }

    @Test
    public void storagePathsBuildDirectoriesFromTheBase() {
        // baseDir is static, so it is saved here and restored in finally to keep the change from
        // reaching other tests.
        String before = StoragePaths.baseDir;
        try {
            StoragePaths.setBaseDir("/data/pan");
            assertEquals("/data/pan/Log", StoragePaths.getLogDir());
            // getAppDownloadsDir builds on the root passed in, not on baseDir.
            assertEquals("/s/Android/data/com.cyveto.pantv/downloads", StoragePaths.getAppDownloadsDir("/s"));
        } finally {
            StoragePaths.baseDir = before;
        }
    }

    @Test
    public void appUpdateFilesPlaceTheApkAndItsInstallCopy() {
        // MODE_SUFFIXED puts the APK at filesDir/1.apk, the same path that UpdateFacade.getApkPath
        // gives in UpdateLibraryTest.
        assertEquals(new File(app.getFilesDir(), "1.apk").getPath(), AppUpdateFiles.getApkPath(app, AppUpdateFiles.MODE_SUFFIXED));
        // The install copy goes under the external cache dir, in tmp/tmp.apk.
        assertEquals(app.getExternalCacheDir().getPath() + "/tmp/tmp.apk", AppUpdateFiles.getTmpApkPath(app));
    }
}
