/*
 * Drives HomeActivity under Robolectric against the in-process server held in the inherited server
 * field. It checks the account summary and membership line for each user pack, D-pad focus and the
 * intent each tile starts, the click guard and the double-back exit, the start-up version checks,
 * and the forced logout on code 20003. Tests sign in through AppTest helpers and then open Home
 * with home(), which drops the cached user info so that each Home fetches the account again. The
 * SessionCache singleton, the pantv.baseUrl property and the server's per-user settings carry
 * state between steps, so tests reset fields on them before reopening a screen.
 */
package com.cyveto.pantv;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveto.pantv.activity.HomeActivity;
import com.cyveto.pantv.activity.MyRecentActivity;
import com.cyveto.pantv.activity.TVSettingActivity;
import com.valvavia.analytics.android.sdk.ValvaviaDataAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;

/** Issue 4, Home jobs: the account summary and tiles, the start-up checks, the forced logout. */
public class HomeJobsTest extends AppTest {

    // ---- job 4 ----
    @Test
    public void homeShowsTheAccountAndEachTileOpensItsSection() throws Exception {
        signIn("10001");
        HomeActivity home = home();
        // Harness.visibleText writes one line per TextView, so the nickname and the membership
        // line are joined by a newline; the expiry is today plus 365 days.
        assertTrue(Harness.visibleText(home).contains("云上小舟\n超级会员 " + LocalDate.now().plusDays(365) + " 到期"));
        // icon() compares the resource id that Robolectric records for the drawable, not its
        // pixels.
        assertEquals(R.mipmap.icon_svip_member, icon(home, R.id.iv_member_level));
        // Both images arrive asynchronously, so the fake clock runs until both have drawables and
        // only then is the mark checked.
        Harness.waitFor("the avatar and the mark", () -> image(home, R.id.iv_user_head_pic).getDrawable() != null
                && image(home, R.id.iv_privileged_mark).getDrawable() != null);
        assertTrue(home.findViewById(R.id.iv_privileged_mark).isShown());

        View recent = home.findViewById(R.id.rl_recent);
        View setting = home.findViewById(R.id.rl_setting);
        // LEFT puts focus on the settings tile. The 300 ms that follow let the scale settle, so
        // the focused tile is at 1 and the recent tile at 0.8977.
        Harness.key(home, KEYCODE_DPAD_LEFT, 300);
        assertTrue(setting.isFocused());
        assertEquals(1f, setting.getScaleX(), 0.001f);
        assertEquals(0.8977f, recent.getScaleX(), 0.001f);
        Harness.key(home, KEYCODE_DPAD_RIGHT);
        assertTrue(recent.isFocused());

        // Each row pairs the activity that a centre press must start with the BUNDLE_FILE_TYPE
        // extra it must carry, in the order RIGHT visits the tiles from recent. -1 is the
        // getIntExtra default, so the settings row needs the extra absent or -1.
        Object[][] sections = {{MyRecentActivity.class, 1}, {MyRecentActivity.class, 19}, {MyRecentActivity.class, 18},
                {TVSettingActivity.class, -1}};
        for (Object[] section : sections) {
            // Presses within 500 ms of wall time are ignored, and the fake clock leaves wall time
            // alone, so the stored click time is aged before each press.
            Harness.waitOutClickGuard();
            Harness.key(home, KEYCODE_DPAD_CENTER);
            // getNextStartedActivity removes the intent it returns, so each row sees only what its
            // own press started.
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) section[0]).getName(), intent.getComponent().getClassName());
            assertEquals(section[1], intent.getIntExtra("BUNDLE_FILE_TYPE", -1));
            Harness.key(home, KEYCODE_DPAD_RIGHT);
        }
    }

    @Test
    public void theNameFallsBackAndTheMembershipLineFollowsEachPack() throws Exception {
        // Blanks 10001's nickname and gives that user a 30-day standard membership. It also blanks
        // the other bound phone, which the closing sign-in as 10002 relies on.
        restartServer(stockData()
                .replace("\"nickName\": \"云上小舟\", \"phoneBind\": \"138****6601\"", "\"nickName\": \"\", \"phoneBind\": \"138****6601\", \"vipDays\": 30")
                .replace("\"phoneBind\": \"139****0202\"", "\"phoneBind\": \"\""));
        signIn("10001");
        String pack = LocalDate.now().plusDays(365) + " 到期", vip = LocalDate.now().plusDays(30) + " 到期";
        // Each case gives the pack set on the server, the expected privilege line, the level icon
        // and whether the privileged mark shows. The century line lists the pack and then the
        // 30-day membership, separated by six spaces.
        Object[][] cases = {
            {"vip", "标准会员 " + pack, R.mipmap.icon_vip_member, true},
            {"century", "世纪会员 " + pack + "      标准会员 " + vip, R.mipmap.icon_century_member, true},
            {"privileged", "特权用户 " + pack, R.mipmap.icon_svip_member, false},
            {"none", "暂未开通会员", R.mipmap.icon_not_member, false}};
        for (Object[] c : cases) {
            // home() opens a fresh Home that fetches again, so each case sees the pack that was
            // just set.
            server.setUserPack("10001", (String) c[0]);
            HomeActivity home = home();
            // With the nickname empty, the passport line shows the bound phone.
            assertEquals("138****6601", text(home, R.id.tv_passport));
            assertEquals(c[1], text(home, R.id.tv_privilege));
            assertEquals(c[2], icon(home, R.id.iv_member_level));
            assertEquals(c[3], home.findViewById(R.id.iv_privileged_mark).isShown());
            assertEquals(c[0].equals("privileged"), home.findViewById(R.id.iv_privileged_user).isShown());
        }
        // Drops the saved session and QR code so that signing in as 10002 starts from nothing.
        SessionCache.getInstance().clearRegisterInfo();
        SessionCache.getInstance().qrCodeInfo = null;
        signIn("10002");
        // With 10002's phone blanked, the passport line falls back to pan_lu.
        assertEquals("pan_lu", text(home(), R.id.tv_passport));
    }

    @Test
    public void withoutUserInfoAClickRefetchesAndOnlyTwoBacksWithinOneAndAHalfSecondsExit() throws Exception {
        signIn("10001");
        HomeActivity home = home();
        // With the user info gone, a tile press toasts, starts nothing and fetches again; the test
        // waits for that fetch.
        SessionCache.getInstance().userInfo = null;
        Harness.waitOutClickGuard();
        Harness.key(home, KEYCODE_DPAD_CENTER);
        assertEquals("用户信息异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        Harness.waitFor("the user info again", () -> SessionCache.getInstance().userInfo != null);

        Harness.key(home, KEYCODE_BACK);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // The first BACK only toasts. Ageing its stored time by 1600 ms puts it outside the 1.5 s
        // window, so the second BACK only arms the exit again, and the third, inside the window,
        // finishes Home and kills the process.
        Harness.wallTimePasses(home, "lastBackPressTime", 1600);
        Harness.key(home, KEYCODE_BACK);
        assertFalse(home.isFinishing());
        Harness.key(home, KEYCODE_BACK);
        assertTrue(home.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // ---- job 5 ----
    @Test
    public void startUpChecksSaveTheFileTypesUnderTheirOwnKeyAndShowAForcedUpdate() throws Exception {
        server.setVersionCase("forced");
        signIn("10001");
        HomeActivity home = home();
        Harness.waitFor("the update dialog", () -> Harness.visibleText(home).contains("发现新版本1.4.0.0"));

        // Clearing the singleton by reflection makes getInstance rebuild it, which shows that the
        // file types and the register info were stored and not only held in memory.
        clearStatic("com.cyveto.pantv.SessionCache", "instance");
        assertTrue(SessionCache.getInstance().getSystemFileTypeInfo().getData().isVideoEnable("mkv"));
        assertEquals(10001L, SessionCache.getInstance().getRegisterInfo().getData().getUser_id());
    }

    @Test
    public void aBigUpdateShowsUntilSkippedAndNoOrASmallUpdateShowsNothingOnHome() throws Exception {
        signIn("10001");
        server.setVersionCase("big");
        HomeActivity home = home();
        Harness.waitFor("the update dialog", () -> Harness.visibleText(home).contains("发现新版本1.4.0.0"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // LEFT then centre presses the dialog's left button, which must close it.
        Harness.key(dialog, KEYCODE_DPAD_LEFT);
        Harness.key(dialog, KEYCODE_DPAD_CENTER);
        assertFalse(dialog.isShowing());

        // A fresh Home must show no dialog for another big update, for none or for small.
        // versionInfo is nulled so each Home fetches the version again, and the extra 100 ms gives
        // any dialog time to appear.
        for (String versionCase : new String[] {"big", "none", "small"}) {
            server.setVersionCase(versionCase);
            SessionCache.getInstance().versionInfo = null;
            HomeActivity again = home();
            Harness.waitFor("the version", () -> SessionCache.getInstance().versionInfo != null);
            Harness.idle(100);
            assertFalse(versionCase, Harness.visibleText(again).contains("发现新版本"));
        }
    }

    // ---- job 6 ----
    @Test
    public void aListAnsweredWith20003ReturnsToLoginWithTheSessionClearedAndNoOldScreen() throws Exception {
        signIn("10001");
        HomeActivity home = home();
        // The server ends this session, so later requests from it are refused.
        signInElsewhere("10001");
        Harness.key(home, KEYCODE_DPAD_RIGHT);
        Harness.waitOutClickGuard();
        Harness.key(home, KEYCODE_DPAD_CENTER);
        // Robolectric records started activities without launching them, so the documents screen
        // is built from the recorded intent.
        MyRecentActivity docs = Robolectric.buildActivity(MyRecentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Harness.waitFor("the forced logout", docs::isFinishing);
        assertEquals("账号已在其它设备登录", ShadowToast.getTextOfLatestToast());
        assertFreshLogin(shadowOf(docs).getNextStartedActivity());
        assertNull(SessionCache.getInstance().getRegisterInfo());
        // The analytics SDK's last event must be a logout of 10001.
        List<String[]> events = ValvaviaDataAPI.sharedInstance().getEvents();
        assertArrayEquals(new String[] {"logout", "10001"}, events.get(events.size() - 1));
    }

    @Test
    public void homeAnsweredWith20003ReturnsToLogin() {
        signIn("10001");
        signInElsewhere("10001");
        // Home's own account fetch hits the ended session, so it returns to login without any
        // press.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Harness.waitFor("the forced logout", home::isFinishing);
        assertFreshLogin(shadowOf(home).getNextStartedActivity());
        assertNull(SessionCache.getInstance().getRegisterInfo());
    }

    // ---- helpers ----

    /** Home as the app opens it after login: no user info yet, so it fetches it. */
    private static HomeActivity home() {
        SessionCache.getInstance().userInfo = null;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The wait ends once the privilege line has text, that is, once the fetched account has
        // been applied.
        Harness.waitFor("the account", () -> text(home, R.id.tv_privilege).length() > 0);
        return home;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ImageView image(Activity a, int id) {
        return a.findViewById(id);
    }

    private static int icon(Activity a, int id) {
        return shadowOf(image(a, id).getDrawable()).getCreatedFromResId();
    }
}
