/*
 * Calls five analytics-library pieces directly under Robolectric on a 1920x1080 landscape
 * configuration: the process lifecycle observer feeding HeartBeatManager, the ad-id listener
 * manager, DeviceUtil's Android id, OaidSerivceConnection's binder hand-over and the app-process
 * foreground flag. Each test sets its inputs on the singletons or static fields these pieces read,
 * such as AnalyticsStaticConstants, the getInstance objects and Settings.Secure. It then checks a
 * returned value, a list of callbacks, a private flag or a log line.
 */
package com.valvavia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Binder;
import android.provider.Settings;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.cyveto.pantv.Harness;
import com.valvavia.analytics.android.sdk.HeartBeatManager;
import com.valvavia.analytics.android.sdk.ProcessLifecycleOwnerManager;
import com.valvavia.analytics.android.sdk.SensorsAnalyticsAppProcessUtils;
import com.valvavia.analytics.android.sdk.SensorsDataActivityLifecycleCallbacks;
import com.valvavia.analytics.android.sdk.data.AnalyticsStaticConstants;
import com.valvavia.analytics.android.sdk.manager.GoogleAdJustIdListenerManager;
import com.valvavia.analytics.android.sdk.manager.IGoogleAdJustAllGetListener;
import com.valvavia.analytics.gzuliyujiang.oaid.honor.ads.identifier.OaidSerivceConnection;
import com.valvavia.analytics.gzuliyujiang.oaid.util.DeviceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Issue 8: the five analytics pieces nothing in the app calls, each through its own calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class AnalyticsLibraryTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads HeartBeatManager's private foreground field by reflection. Renaming or removing that
     * field makes this throw NoSuchFieldException instead of failing an assertion.
     */
    private static boolean heartBeatForeground() throws Exception {
        Field f = HeartBeatManager.class.getDeclaredField("foreground");
        f.setAccessible(true);
        return f.getBoolean(HeartBeatManager.getInstance());
    }

    @Test
    public void processObserverTurnsAppStartAndStopIntoHeartBeats() throws Exception {
        // What the lifecycle-process AAR's manifest entry does at start in a merged app.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ProcessLifecycleOwnerManager m = ProcessLifecycleOwnerManager.getInstance();
        // The second argument is passed as null, and a fresh SensorsDataActivityLifecycleCallbacks
        // is supplied before the observer is added.
        m.setDependSupportParams(app, null, new SensorsDataActivityLifecycleCallbacks());
        m.addProcessObserver();
        // setup drives the activity through create, start and resume, which ProcessLifecycleOwner
        // turns into the process start that the heartbeat must reflect at once.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(heartBeatForeground());
        screen.pause().stop();
        // ProcessLifecycleOwner delays its process stop by 700 ms after the last activity stops,
        // so 1000 ms of looper time is needed before the flag can turn false.
        Harness.idle(1000);
        assertFalse(heartBeatForeground());
    }

    @Test
    public void adIdListenersHearOnceBothIdsAreKnown() {
        List<String> heard = new ArrayList<>();
        IGoogleAdJustAllGetListener listener = (gaid, adjustId) -> heard.add(gaid + "/" + adjustId);
        GoogleAdJustIdListenerManager m = GoogleAdJustIdListenerManager.getInstance();
        m.addOnGoogleAdJustAllGetListener(listener);
        // The same listener is added twice, yet the final list holds one entry, so a duplicate add
        // must not lead to a second call.
        m.addOnGoogleAdJustAllGetListener(listener);
        AnalyticsStaticConstants.googleAdId = "g-1";
        AnalyticsStaticConstants.adJustAdId = null;
        m.notifyOnGoogleAdJustAllGetListener();
        // Nothing is heard while the adjust id is null, yet the listener stays registered: the
        // second notify, after both ids are set, still reaches it.
        assertTrue(heard.isEmpty());
        AnalyticsStaticConstants.adJustAdId = "a-1";
        m.notifyOnGoogleAdJustAllGetListener();
        assertEquals(List.of("g-1/a-1"), heard);
    }

    @Test
    public void deviceUtilReadsTheAndroidId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3c2f1a7b9e0d4c68");
        assertEquals("3c2f1a7b9e0d4c68", DeviceUtil.getAndroid(app));
        DeviceUtil.setAndroidId("0");
        // After setAndroidId("0") the value read must still be the one from Settings.Secure.
        assertEquals("3c2f1a7b9e0d4c68", DeviceUtil.getAndroid(app));
    }

    @Test
    public void oaidConnectionHandsOverTheBinderOnce() throws Exception {
        OaidSerivceConnection c = new OaidSerivceConnection();
        Binder binder = new Binder();
        // The component name is only passed through; what matters is that the binder given here is
        // the one returned.
        c.onServiceConnected(new ComponentName("com.hihonor.id", "AdvertisingIdService"), binder);
        assertSame(binder, c.takeBinder());
        // A second take throws IllegalStateException, so the binder can be taken at most once per
        // connection.
        assertThrows(IllegalStateException.class, c::takeBinder);
    }

    @Test
    public void appProcessUtilsRecordsTheForegroundFlag() {
        SensorsAnalyticsAppProcessUtils.setAnalyticsIsAppForeground(true);
        // Only the first entry under the AppProcessUtils tag is compared, so any earlier log under
        // that tag in the test would change what is checked.
        assertEquals("isAppForeground = true", ShadowLog.getLogsForTag("AppProcessUtils").get(0).msg);
    }
}
