/*
 * Robolectric tests for app parts reached by direct calls rather than through a screen: stored
 * night mode and restart, UTF-8 normalising, the test screen's loading layer, the click debouncer,
 * URL parameter reading and the focus styling of the recent list's sort row. Each test starts on
 * the fresh server and cleared singletons that AppTest sets up.
 */
package com.cyveto.pantv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.cyveto.pan.util.NightModeUtil;
import com.cyveto.pantv.activity.LoginActivity;
import com.cyveto.pantv.activity.MyRecentActivity;
import com.cyveto.pantv.activity.RecentFocusListener;
import com.cyveto.pantv.activity.TestActivity;
import com.cyveto.pantv.support.DebouncedClickListener;
import com.cyveto.pantv.support.FileUtils;

import app.config.ProtoBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Issue 8: the app's own parts no screen reaches, each through its own calls. */
public class AppPartsTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void nightModeAppliesTheStoredChoiceAndRestarts() {
        // With system mode off, the stored night choice sets the default mode and the app reads as
        // night.
        NightModeUtil.setSystemMode(false);
        NightModeUtil.setNightMode(true);
        NightModeUtil.initNightMode();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(NightModeUtil.isNightModeActive(app));
        // System mode on wins over the stored choice; this configuration is not night, so the
        // check reads false.
        NightModeUtil.setSystemMode(true);
        NightModeUtil.initNightMode();
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertFalse(NightModeUtil.isNightModeActive(app));
        // Resets the process-wide default so later tests in this process start unspecified.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        Activity screen = Robolectric.setupActivity(Activity.class);
        // Robolectric records the start rather than running it, so the restart shows as the next
        // started intent, aimed at the login screen.
        NightModeUtil.restartApp(screen);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void normalizeUtf8KeepsEveryLetter() {
        // Accented Latin and CJK letters pass through unchanged.
        assertEquals("café 中文", ProtoBase.normalizeUtf8("café 中文"));
    }

    @Test
    public void testActivityShowsAndHidesItsLoadingLayer() {
        TestActivity screen = Robolectric.setupActivity(TestActivity.class);
        View loading = screen.findViewById(R.id.loadingLayout);
        assertFalse(loading.isShown());
        screen.showLoading();
        assertTrue(loading.isShown());
        screen.hideLoading();
        assertFalse(loading.isShown());
    }

    @Test
    public void debouncedClicksDropQuickRepeatsOnTheSameView() {
        List<View> got = new ArrayList<>();
        DebouncedClickListener listener = new DebouncedClickListener() {
            public void onDebouncedClick(View view) { got.add(view); }
        };
        View a = new View(app), b = new View(app);
        a.setId(1);
        b.setId(2);
        a.setOnClickListener(listener);
        b.setOnClickListener(listener);
        // Trace: the second click on a comes at once and is dropped; b is another view and goes
        // through, and so does a after b, giving a, b, a.
        a.performClick();
        a.performClick();
        b.performClick();
        a.performClick();
        assertEquals(List.of(a, b, a), got);
    }

    @Test
    public void urlParametersReadUpToTheNextAmpersandOrTheEnd() {
        // a's value stops at the ampersand; b's runs to the end of the string.
        assertEquals("1", FileUtils.extractParam("a=1&b=2", "a="));
        assertEquals("2", FileUtils.extractParam("a=1&b=2", "b="));
    }

    @Test
    public void recentFocusListenerStylesTheTimeSortRow() {
        // The recent screen needs a signed-in session before it can be built.
        signIn("10001");
        Intent open = new Intent().putExtra(MyRecentActivity.FILE_TYPE_EXTRA, 1);
        MyRecentActivity recent = Robolectric.buildActivity(MyRecentActivity.class, open).setup().get();
        TextView title = new TextView(recent);
        ImageView time = new ImageView(recent), name = new ImageView(recent), size = new ImageView(recent);
        View row = new LinearLayout(recent);
        RecentFocusListener listener = new RecentFocusListener(recent, title, time, name, size);
        // Gaining focus whitens the title, shows the time image and hides the name image; losing
        // it greys the title and hides the time image.
        listener.onFocusChange(row, true);
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.INVISIBLE, name.getVisibility());
        listener.onFocusChange(row, false);
        assertEquals(Color.parseColor("#B0B0B0"), title.getCurrentTextColor());
        assertEquals(View.INVISIBLE, time.getVisibility());
    }
}
