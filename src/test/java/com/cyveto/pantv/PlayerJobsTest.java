/*
 * Drives video playback end to end in Robolectric. The flow runs from a list row through the
 * player activity, covering quota dialogs, positions saved on the server, seeking, the main menu
 * and sub menus, and the quality, speed, subtitle and audio choices together with their privilege
 * dialogs, plus network broadcasts. It finishes with unit-level checks of the starting quality,
 * master playlist parsing and the audio-track store. The helpers build on one another: docs signs
 * in and opens the list, ok focuses a row and presses OK, and play builds the player from the
 * intent the list started and waits until it plays. The tests share state through the SessionCache
 * singleton, whose fsVideo they clear and then poll for, and through the NoPrivilegeDialog
 * singleton.
 */
package com.cyveto.pantv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyveto.pantv.activity.IjkFullscreenActivity;
import com.cyveto.pantv.activity.MyRecentActivity;
import com.cyveto.pantv.api.UserInfoRequest;
import com.cyveto.pantv.api.video.VideoP1080Request;
import com.cyveto.pantv.api.video.VideoPlaylistParser;
import com.cyveto.pantv.entity.VideoAudioSelectInfo;
import com.cyveto.pantv.support.NoPrivilegeDialog;
import com.cyveto.pantv.support.VideoAudioSelectStore;
import com.dl7.player.media.IjkPlayerViewTV;
import com.dl7.player.media.IjkVideoView;
import com.google.gson.Gson;
import com.valvavia.base.entity.FSGetVideo;
import com.valvavia.base.entity.FileItem;
import com.valvavia.base.entity.VideoPlayListInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 6: video playback from a video row of the lists. */
public class PlayerJobsTest extends AppTest {

    @After
    public void closeDialogs() {
        // The dialog is a singleton, so a dialog still showing from one test would otherwise be
        // seen by the next.
        NoPrivilegeDialog.getInstance().dismissDialog();
    }

    /** Signs in, fetches user info as the login does, and opens my documents as Home does. */
    private MyRecentActivity docs(String userId) throws Exception {
        signIn(userId);
        new UserInfoRequest().start(new Handler(Looper.getMainLooper()));
        // The list's later OK handling reads this session state, so the test waits until the user
        // info is cached before opening the list.
        Harness.waitFor("user info", () -> SessionCache.getInstance().userInfo != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyRecentActivity.class);
        // This is the same file-type extra that Home passes when it opens my documents.
        intent.putExtra("BUNDLE_FILE_TYPE", 19);
        return list(intent);
    }

    private static MyRecentActivity list(Intent intent) {
        MyRecentActivity a = Robolectric.buildActivity(MyRecentActivity.class, intent).setup().get();
        RecyclerView rv = a.findViewById(R.id.recycler_view_my_docs);
        // Rows are laid out after setup, so the list only counts as ready once it has a first
        // child.
        Harness.waitFor("the list", () -> rv.getChildCount() > 0);
        return a;
    }

    /** Focuses the row of the list showing the name. */
    private static void focus(Activity a, String name) {
        RecyclerView rv = a.findViewById(R.id.recycler_view_my_docs);
        // Only laid-out children are searched, so the row must be on screen. A name that matches
        // nothing fails the test instead of pressing some other row.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (Harness.text(rv.getChildAt(i)).contains(name)) {
                rv.getChildAt(i).requestFocus();
                Harness.waitOutClickGuard();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Focuses the row showing the name and presses OK. */
    private static void ok(Activity a, String name) {
        focus(a, name);
        Harness.key(a, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** My documents of user 10001, then its folder 视频. */
    private MyRecentActivity videos() throws Exception {
        MyRecentActivity root = docs("10001");
        ok(root, "视频");
        // getNextStartedActivity consumes the intent, so the next call sees only activities
        // started after this one.
        return list(shadowOf(root).getNextStartedActivity());
    }

    @Test
    public void job1OpenVideoFromTheList() throws Exception {
        MyRecentActivity videos = videos();
        ok(videos, "旅行Vlog.mkv");
        // Neither of these two rows starts anything. One answers with its transcode state and the
        // other with the no-online-preview message.
        Harness.waitFor("the state toast", () -> "转码已暂停".equals(ShadowToast.getTextOfLatestToast()));
        ok(videos, "4K原片.mov");
        Harness.waitFor("the size toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("暂不支持在线预览"));
        assertNull(shadowOf(videos).getNextStartedActivity());

        ok(videos, "海洋纪录片.mp4");
        Harness.waitFor("the player", () -> shadowOf(videos).peekNextStartedActivity() != null);
        Intent player = shadowOf(videos).getNextStartedActivity();
        assertEquals(IjkFullscreenActivity.class.getName(), player.getComponent().getClassName());
        // The player receives the parsed playlist of three renditions and the title of the row.
        ArrayList<VideoPlayListInfo> playlist = (ArrayList<VideoPlayListInfo>) player.getSerializableExtra("playlist");
        assertEquals(3, playlist.size());
        assertEquals("海洋纪录片.mp4", player.getStringExtra("videoTitle"));

        // The playlist fetch fails: the server goes away once the transcode state has arrived, before
        // the list asks for the playlist; so no looper task runs between the press and the wait.
        SessionCache.getInstance().fsVideo = null;
        focus(videos, "海洋纪录片.mp4");
        videos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        videos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Harness.settle("the transcode state", () -> SessionCache.getInstance().fsVideo != null);
        // Stopping the server only after the state is cached makes the playlist fetch alone fail.
        server.stop();
        Harness.waitFor("the failure toast", () -> "播放失败，请重试一次！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(videos).getNextStartedActivity());
    }

    @Test
    public void job1NoPreviewQuotaLeftShowsTheDialog() throws Exception {
        MyRecentActivity docs = docs("10002");
        ok(docs, "周末电影.mp4");
        // For user 10002, the first open still starts the player. The second open gets the quota
        // dialog and no activity.
        Harness.waitFor("the player", () -> shadowOf(docs).getNextStartedActivity() != null);
        ok(docs, "周末电影.mp4");
        Harness.waitFor("the dialog", () -> Harness.visibleText(docs).contains("本月剩余视频预览次数为0"));
        assertNull(shadowOf(docs).getNextStartedActivity());

        // A list goes away under its dialog; another list then shows its own.
        NoPrivilegeDialog.getInstance().dismissDialog();
        // A second list is built on the same intent while the first is still alive, so both can
        // show dialogs.
        ActivityController<MyRecentActivity> gone = Robolectric.buildActivity(MyRecentActivity.class, docs.getIntent()).setup();
        Harness.waitFor("the list", () -> ((RecyclerView) gone.get().findViewById(R.id.recycler_view_my_docs)).getChildCount() > 0);
        ok(gone.get(), "周末电影.mp4");
        Harness.waitFor("its dialog", () -> dialogText().contains("本月剩余视频预览次数为0"));
        // This list is destroyed while its dialog may still be up. The next list must then get a
        // dialog of its own instead of the one tied to the destroyed activity.
        gone.pause().stop().destroy();
        MyRecentActivity again = list(docs.getIntent());
        ok(again, "周末电影.mp4");
        // A dialog's context wraps its activity, so unwrapping the base context shows which list
        // owns the latest dialog.
        Harness.waitFor("a dialog over the new list", () -> ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext() == again);
    }

    private static IjkPlayerViewTV view(Activity player) {
        return player.findViewById(R.id.ijkplayer);
    }

    private static String label(Activity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** OK on the video row, then the player from the intent the list started, until it plays. */
    private static ActivityController<IjkFullscreenActivity> play(MyRecentActivity list, String name) throws Exception {
        ok(list, name);
        // peek leaves the intent in place, and getNextStartedActivity then hands that same intent
        // to the builder.
        Harness.waitFor("the player intent", () -> shadowOf(list).peekNextStartedActivity() != null);
        ActivityController<IjkFullscreenActivity> c = Robolectric.buildActivity(IjkFullscreenActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        Activity p = c.get();
        // Playback counts as started only once the loading layout is gone and the view reports
        // playing.
        Harness.waitFor("playing", () -> p.findViewById(R.id.loadingLayout).getVisibility() == View.GONE && view(p).isPlaying());
        // The private subtitle list is read by reflection, and the wait lasts until it is set, so
        // that later menu checks see the subtitle row filled in.
        Field subtitles = IjkFullscreenActivity.class.getDeclaredField("subtitleList");
        subtitles.setAccessible(true);
        Harness.settle("the subtitle list", () -> {
            try {
                return subtitles.get(p) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return c;
    }

    @Test
    public void job2PlayPauseResumeSaveAndEnd() throws Exception {
        MyRecentActivity videos = videos();
        ActivityController<IjkFullscreenActivity> c = play(videos, "海洋纪录片.mp4");
        IjkFullscreenActivity p = c.get();
        int start = view(p).getCurPosition();
        // With 42 s saved, playback starts 7 s earlier, at 35 s, so any position from 35000 to
        // 35999 ms passes.
        assertTrue("starts 7 s before the saved 42 s: " + start, start >= 35000 && start < 36000);
        Harness.idle(4000);
        Harness.key(p, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(view(p).isPlaying());
        assertTrue(p.findViewById(com.dl7.player.R.id.ll_bottom_bar).isShown());
        // The expected values follow from the start: 35 s plus 4 s of playing gives 00:39. 01:35
        // is the 95 s length, and the seek bar counts whole seconds, so its progress is 39.
        assertEquals("00:39", label(p, com.dl7.player.R.id.tv_cur_time));
        assertEquals("01:35", label(p, com.dl7.player.R.id.tv_end_time));
        assertEquals(39, ((SeekBar) p.findViewById(com.dl7.player.R.id.player_seek)).getProgress());
        Harness.idle(3000);
        // After 3 s paused, the position is still 39 s.
        assertEquals("paused", 39, view(p).getCurPosition() / 1000);
        Harness.key(p, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(view(p).isPlaying());
        Harness.idle(11000);
        Harness.key(p, KeyEvent.KEYCODE_BACK);
        // The first BACK only warns with a toast, and the second BACK finishes the activity.
        assertEquals("再按一次退出播放", ShadowToast.getTextOfLatestToast());
        assertFalse(p.isFinishing());
        Harness.key(p, KeyEvent.KEYCODE_BACK);
        assertTrue(p.isFinishing());
        c.pause();
        int left = view(p).getCurPosition();   // what leaving saves
        c.stop().destroy();
        // The server must end up holding exactly the position the pause saw.
        Harness.settle("the position saved on leaving", () -> serverPosition() == left);

        c = play(videos, "海洋纪录片.mp4");
        p = c.get();
        int again = view(p).getCurPosition();
        // The resume again starts 7 s before the saved point, within a 300 ms tolerance.
        assertEquals("resumes 7 s before where it was left", left - 7000, again, 300);
        Harness.idle(10500);   // saved at 10 s, while still playing
        // Any change from left shows that the 10 s save reached the server.
        Harness.settle("the position saved at 10 s", () -> serverPosition() != left);
        p = play(videos, "海洋纪录片.mp4").get();
        // The 10 s save stored about again + 10000, so the next start lands 7 s before that, at
        // again + 3000.
        assertEquals("resumes 7 s before the position saved at 10 s", again + 3000, view(p).getCurPosition(), 500);
        // The third start is near 46 s (35 + 4 + 11 = 50 left, 43 again, about 53 saved), so 50 s
        // more passes the 95 s end.
        Harness.idle(50000);
        assertTrue("closes at the end", p.isFinishing());
    }

    @Test
    public void job3SeekWithLeftAndRight() throws Exception {
        // The test starts playing 周末电影 from 0. A LEFT press at 0 leaves it at 0 and shows the bar
        // with the seek bar focused.
        IjkFullscreenActivity p = play(docs("10002"), "周末电影.mp4").get();
        SeekBar bar = p.findViewById(com.dl7.player.R.id.player_seek);
        Harness.key(p, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(p.findViewById(com.dl7.player.R.id.ll_bottom_bar).isShown());
        assertTrue(bar.isFocused());
        Harness.idle(3000);
        // While the bar is up, the labels follow playback: 3 s of playing gives 00:03.
        assertEquals("the labels follow", "00:03", label(p, com.dl7.player.R.id.tv_cur_time));
        assertEquals(3, bar.getProgress());
        // Held: 21 s a step, 61 once held for more than 2 s; the player seeks on release.
        p.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        // A first press moves the bar one step of 21 s, from 3 to 24.
        assertEquals(24, bar.getProgress());
        // The test makes the hold appear longer than 2 s to the view's seekStartTime, so that the
        // larger steps apply.
        Harness.wallTimePasses(view(p), "seekStartTime", 2100);
        p.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1));
        p.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 2));
        // The two repeats add 21 and 61, bringing the bar to 106.
        assertEquals(106, bar.getProgress());
        // Playback has not moved while the key is held, because only the bar changed.
        assertEquals(3, view(p).getCurPosition() / 1000);
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        Harness.idle(20);
        // Releasing the key seeks the player to the bar's 106 s.
        assertEquals(106, view(p).getCurPosition() / 1000);
        Harness.key(p, KeyEvent.KEYCODE_DPAD_LEFT);
        // A single LEFT tap steps 21 s back: 106 − 21 = 85 s, shown as 01:25.
        assertEquals(85, view(p).getCurPosition() / 1000);
        assertEquals("01:25", label(p, com.dl7.player.R.id.tv_cur_time));
    }

    /** The rows of a menu list as their visible texts. */
    private static List<String> rows(Activity p, int recycler) {
        List<String> out = new ArrayList<>();
        RecyclerView rv = p.findViewById(recycler);
        for (int i = 0; i < rv.getChildCount(); i++) out.add(Harness.text(rv.getChildAt(i)));
        return out;
    }

    private static boolean mainMenuOpen(Activity p) {
        View menu = p.findViewById(com.dl7.player.R.id.fl_main_menu);
        // The main menu counts as open only when shown and fully slid in to translationX 0.
        return menu.isShown() && menu.getTranslationX() == 0;
    }

    private static boolean subMenuOpen(Activity p) {
        View menu = p.findViewById(com.dl7.player.R.id.fl_sub_menu);
        // The sub menu counts as open only when shown at full alpha, so a menu still fading does
        // not count.
        return menu.isShown() && menu.getAlpha() == 1;
    }

    @Test
    public void job4MainAndSubMenus() throws Exception {
        IjkFullscreenActivity p = play(videos(), "海洋纪录片.mp4").get();
        Harness.key(p, KeyEvent.KEYCODE_DPAD_DOWN, 400);
        assertTrue(mainMenuOpen(p));
        // Each row reads as its label and its value, each on its own line.
        assertEquals(Arrays.asList("清晰度\n超清\n", "倍速\n正常\n", "字幕\n海洋纪录片.chs.srt\n", "音轨\n音轨1\n"),
                rows(p, com.dl7.player.R.id.recycler_main_menu));
        RecyclerView main = p.findViewById(com.dl7.player.R.id.recycler_main_menu);
        for (int i = 0; i < main.getChildCount(); i++) {
            View row = main.getChildAt(i);
            assertTrue("the value right of its label, with or without the arrow",
                    row.findViewById(com.dl7.player.R.id.tv_value).getLeft() > row.findViewById(com.dl7.player.R.id.tv_key).getRight());
        }
        // RIGHT from a main row closes the main menu and opens that row's sub menu.
        Harness.key(p, KeyEvent.KEYCODE_DPAD_RIGHT, 1000);
        assertFalse(mainMenuOpen(p));
        assertTrue(subMenuOpen(p));
        assertEquals("清晰度", label(p, com.dl7.player.R.id.tv_sub_menu_title));
        Harness.key(p, KeyEvent.KEYCODE_DPAD_LEFT, 1000);
        assertFalse(subMenuOpen(p));
        assertTrue(mainMenuOpen(p));
        // OK on a main row opens its sub menu the same way RIGHT does.
        rowOf(p, com.dl7.player.R.id.recycler_main_menu, "倍速").requestFocus();
        Harness.key(p, KeyEvent.KEYCODE_DPAD_CENTER, 1000);
        assertTrue(subMenuOpen(p));
        assertEquals("倍速", label(p, com.dl7.player.R.id.tv_sub_menu_title));
        Harness.key(p, KeyEvent.KEYCODE_BACK, 1000);
        assertTrue(mainMenuOpen(p));
        // BACK closes the open menus one level at a time and does not finish the player.
        Harness.key(p, KeyEvent.KEYCODE_BACK, 400);
        assertFalse(mainMenuOpen(p));
        assertFalse(p.isFinishing());
        Harness.key(p, KeyEvent.KEYCODE_MENU, 400);
        assertTrue(mainMenuOpen(p));
        Harness.key(p, KeyEvent.KEYCODE_BACK, 400);
        // Once the menus are hidden, OK falls through to play and pause.
        Harness.key(p, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse("OK pauses once the menus are hidden", view(p).isPlaying());
        assertFalse(mainMenuOpen(p));
    }

    private static View rowOf(Activity p, int recycler, String key) {
        RecyclerView rv = p.findViewById(recycler);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Matching key plus a line break requires a whole line, so "蓝光" matches the row "蓝光\n"
            // and not a longer label that merely starts with it.
            if (Harness.text(rv.getChildAt(i)).contains(key + "\n")) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + key + " in " + rows(p, recycler));
    }

    /** MENU, the main row, RIGHT, the sub row, OK. */
    private static void choose(Activity p, String menu, String value) {
        Harness.key(p, KeyEvent.KEYCODE_MENU, 400);
        rowOf(p, com.dl7.player.R.id.recycler_main_menu, menu).requestFocus();
        // RIGHT opens the sub menu of the focused main row, and OK then picks the focused value.
        Harness.key(p, KeyEvent.KEYCODE_DPAD_RIGHT, 1000);
        rowOf(p, com.dl7.player.R.id.recycler_sub_menu, value).requestFocus();
        Harness.key(p, KeyEvent.KEYCODE_DPAD_CENTER, 1000);
    }

    private static void leave(ActivityController<IjkFullscreenActivity> c) {
        // finish comes first so that the lifecycle teardown runs as it does when the user leaves.
        c.get().finish();
        c.pause().stop().destroy();
    }

    /** The position the server keeps for the video last opened, read back through the app's own video request. */
    private static long serverPosition() {
        // Clearing fsVideo makes the settle wait for this request's answer instead of cached data.
        SessionCache.getInstance().fsVideo = null;
        // currentFile is the file last opened, so this reads back that video's viewOffsetMills.
        new VideoP1080Request(VideoP1080Request.currentFile).start(new Handler(Looper.getMainLooper()));
        Harness.settle("the video info", () -> SessionCache.getInstance().fsVideo != null);
        return SessionCache.getInstance().fsVideo.getData().getViewOffsetMills();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // This gives an empty string when no dialog exists or the latest one is no longer showing.
        return d != null && d.isShowing() ? Harness.text(d.getWindow().getDecorView()) : "";
    }

    @Test
    public void job5QualitySwitchIsKeptForTheNextOpen() throws Exception {
        MyRecentActivity videos = videos();
        ActivityController<IjkFullscreenActivity> c = play(videos, "海洋纪录片.mp4");
        IjkFullscreenActivity p = c.get();
        assertEquals("超清", label(p, com.dl7.player.R.id.tv_media_quality));
        Harness.key(p, KeyEvent.KEYCODE_DPAD_DOWN, 400);
        Harness.key(p, KeyEvent.KEYCODE_DPAD_RIGHT, 1000);
        // The sub menu lists every rendition of the playlist, highest quality first.
        assertEquals(Arrays.asList("蓝光\n", "超清\n", "标清\n"), rows(p, com.dl7.player.R.id.recycler_sub_menu));
        int before = view(p).getCurPosition();
        rowOf(p, com.dl7.player.R.id.recycler_sub_menu, "蓝光").requestFocus();
        Harness.key(p, KeyEvent.KEYCODE_DPAD_CENTER, 100);
        Harness.waitFor("playing again", () -> p.findViewById(R.id.loadingLayout).getVisibility() == View.GONE && view(p).isPlaying());
        assertEquals("蓝光", label(p, com.dl7.player.R.id.tv_media_quality));
        // Switching quality keeps the position within 2 s.
        assertTrue("the position stays", Math.abs(view(p).getCurPosition() - before) < 2000);
        leave(c);

        // Reopening the same video starts at the quality chosen last time.
        c = play(videos, "海洋纪录片.mp4");
        assertEquals("蓝光", label(c.get(), com.dl7.player.R.id.tv_media_quality));
    }

    @Test
    public void blueRayWithoutThePrivilege() throws Exception {
        MyRecentActivity videos = videos();
        ActivityController<IjkFullscreenActivity> c = play(videos, "海洋纪录片.mp4");
        choose(c.get(), "清晰度", "蓝光");
        Harness.waitFor("蓝光", () -> view(c.get()).isPlaying());
        leave(c);
        server.setUserPack("10001", "vip");
        new UserInfoRequest().start(new Handler(Looper.getMainLooper()));
        // After the pack change, the fresh user info must report no Blu-ray privilege before the
        // video is reopened.
        Harness.waitFor("user info", () -> !SessionCache.getInstance().userInfo.getData().getPrivilege().isCloudVideoBD());

        // The saved 蓝光 starts; the guard shows its dialog once and pauses.
        IjkFullscreenActivity p = play(videos, "海洋纪录片.mp4").get();
        Harness.waitFor("the guard", () -> dialogText().contains("蓝光播放为会员特权，请开通会员后观看"));
        assertFalse(view(p).isPlaying());
        Dialog guard = ShadowDialog.getLatestDialog();
        guard.findViewById(R.id.btn_confirm).requestFocus();
        // Confirming the guard's dialog lets playback go on.
        Harness.key(guard, KeyEvent.KEYCODE_DPAD_CENTER);
        Harness.waitFor("playing", () -> view(p).isPlaying());

        choose(p, "清晰度", "超清");
        Harness.waitFor("超清", () -> view(p).isPlaying() && p.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
        choose(p, "清晰度", "蓝光");
        // Choosing 蓝光 again without the privilege only shows the dialog, and the quality stays 超清.
        assertEquals("提示\n蓝光播放为会员特权\n我知道了\n", dialogText());
        assertEquals("超清", label(p, com.dl7.player.R.id.tv_media_quality));
    }

    @Test
    public void job6Speed() throws Exception {
        IjkFullscreenActivity p = play(videos(), "海洋纪录片.mp4").get();
        choose(p, "倍速", "1.5倍");
        assertEquals("1.5倍", label(p, com.dl7.player.R.id.tv_play_speed));
        assertEquals("1.5倍速已开启", ShadowToast.getTextOfLatestToast());
        int a = view(p).getCurPosition();
        Harness.idle(2000);
        // 2 s of time at 1.5× speed moves the position by 3000 ms, within 100 ms.
        assertEquals(3000, view(p).getCurPosition() - a, 100);
    }

    @Test
    public void speedAndSubtitlesWithoutThePrivilege() throws Exception {
        IjkFullscreenActivity p = play(docs("10002"), "周末电影.mp4").get();
        choose(p, "倍速", "2.0倍");
        // Without the privilege, the speed is not changed and the privilege dialog shows instead.
        assertEquals("提示\n倍速播放为会员特权\n我知道了\n", dialogText());
        assertEquals("正常", label(p, com.dl7.player.R.id.tv_play_speed));
        NoPrivilegeDialog.getInstance().dismissDialog();
        Harness.key(p, KeyEvent.KEYCODE_MENU, 400);
        rowOf(p, com.dl7.player.R.id.recycler_main_menu, "字幕").requestFocus();
        Harness.key(p, KeyEvent.KEYCODE_DPAD_RIGHT);
        // For subtitles, the dialog already shows on opening the sub menu, before any value is
        // picked.
        assertEquals("提示\n字幕加载为会员特权\n我知道了\n", dialogText());
    }

    @Test
    public void job7Subtitles() throws Exception {
        MyRecentActivity videos = videos();
        ActivityController<IjkFullscreenActivity> c = play(videos, "海洋纪录片.mp4");
        IjkFullscreenActivity p = c.get();
        TextView subtitle = p.findViewById(com.dl7.player.R.id.tv_subtitle);
        choose(p, "字幕", "关闭");
        // Turning subtitles off is stored as "0" in the session's video info.
        Harness.waitFor("off", () -> "0".equals(SessionCache.getInstance().fsVideo.getData().getSubtitlesSwitch()));
        choose(p, "字幕", "海洋纪录片.en.srt");
        Harness.waitFor("the toast", () -> "字幕加载成功".equals(ShadowToast.getTextOfLatestToast()));
        // Each step moves 21 s back and the position stops at 0, so five steps from the mid-30s
        // reach the start.
        for (int i = 0; i < 5; i++) Harness.key(p, KeyEvent.KEYCODE_DPAD_LEFT);   // back to the start, and once more there
        // The test idles until 1.5 s into the video, where the first cue is expected.
        Harness.idle(1500 - view(p).getCurPosition());
        Harness.settle("the first cue", () -> subtitle.isShown() && subtitle.getText().toString().equals("The blue ocean covers most of the Earth"));
        Harness.idle(2600);
        // After 2.6 s more, the first cue has ended and the text is hidden until the next one.
        assertFalse("hidden after the cue", subtitle.isShown());
        Harness.idle(1500);
        Harness.settle("the second cue", () -> subtitle.isShown() && subtitle.getText().toString().equals("Countless lives live in the sea"));
        Harness.key(p, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse("paused", view(p).isPlaying());
        choose(p, "字幕", "关闭");
        // Turning subtitles off hides the text at once, even while paused.
        assertFalse(subtitle.isShown());
        Harness.waitFor("off", () -> "0".equals(SessionCache.getInstance().fsVideo.getData().getSubtitlesSwitch()));
        leave(c);

        p = play(videos, "海洋纪录片.mp4").get();
        Harness.key(p, KeyEvent.KEYCODE_MENU, 400);
        // After leaving with subtitles off, the next open shows them as not turned on.
        assertEquals("字幕\n未开启\n", Harness.text(rowOf(p, com.dl7.player.R.id.recycler_main_menu, "字幕")));
    }

    @Test
    public void job8AudioTrackIsKeptPerFileAndUser() throws Exception {
        MyRecentActivity videos = videos();
        ActivityController<IjkFullscreenActivity> c = play(videos, "海洋纪录片.mp4");
        IjkFullscreenActivity p = c.get();
        // The audio label shows because this video has more than one audio track.
        assertTrue(p.findViewById(com.dl7.player.R.id.tv_media_audio).getVisibility() == View.VISIBLE);
        choose(p, "音轨", "音轨2");
        assertEquals("已切换至音轨2", ShadowToast.getTextOfLatestToast());
        assertEquals(2, audioTrack(p));
        leave(c);

        p = play(videos, "海洋纪录片.mp4").get();
        // The test idles briefly so that the saved track is applied before the menu is read.
        Harness.idle(100);
        Harness.key(p, KeyEvent.KEYCODE_MENU, 400);
        assertEquals("音轨\n音轨2\n", Harness.text(rowOf(p, com.dl7.player.R.id.recycler_main_menu, "音轨")));
        assertEquals(2, audioTrack(p));
    }

    /** The track that the player plays as audio, an index into [video, audio 1, audio 2]. */
    private static int audioTrack(Activity p) {
        return ((IjkVideoView) p.findViewById(com.dl7.player.R.id.video_view)).getSelectedTrack(2);
    }

    @Test
    public void job9NetworkBroadcastsReachThePlayer() throws Exception {
        IjkFullscreenActivity p = play(videos(), "海洋纪录片.mp4").get();
        connectivity(NetworkInfo.State.DISCONNECTED);
        assertEquals("网络已断开，请检查网络！", ShadowToast.getTextOfLatestToast());
        Harness.key(p, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(view(p).isPlaying());
        connectivity(NetworkInfo.State.CONNECTED);
        assertTrue(view(p).isPlaying());
        // The stream can no longer be opened: one reconnect poll, trying again every 3 s.
        server.stop();
        choose(p, "清晰度", "蓝光");
        Harness.waitFor("the interruption", () -> interruptions() > 0);
        // The test counts interruptions from the first one on, over the following 8 s.
        long before = interruptions(), end = SystemClock.uptimeMillis() + 8000;
        Harness.waitFor("8 s", () -> SystemClock.uptimeMillis() >= end);
        long retries = interruptions() - before;
        // Retrying every 3 s within 8 s allows two or three failures, depending on where the first
        // one falls.
        assertTrue("a failed retry every 3 s: " + retries, retries >= 2 && retries <= 3);
    }

    private static long interruptions() {
        // Only log lines of this exact message under this tag count.
        return ShadowLog.getLogsForTag("IjkPlayerViewTV").stream().filter(l -> l.msg.equals("status 331")).count();
    }

    private static void connectivity(NetworkInfo.State state) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The broadcast carries a wifi NetworkInfo in the given state, as the player's receiver
        // reads it from the extra.
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // A short idle lets the receivers run before the test checks the toast and the player.
        Harness.idle(50);
    }

    // ---- the rules the jobs rest on ----

    private VideoPlayListInfo rendition(String id, String name, long bandwidth, boolean isDefault) throws Exception {
        VideoPlayListInfo r = new VideoPlayListInfo();
        r.setId(id);
        r.setName(name);
        r.setBandwidth(bandwidth);
        r.setDefault(isDefault);
        // The URLs point to a dead host, so only the choice of rendition is tested, never the
        // stream.
        r.setUrl(deadUrl() + "/" + id + ".m3u8");
        return r;
    }

    /** The player as the list starts it, with the session's video info as the server sends it. */
    private static IjkFullscreenActivity start(String videoData, VideoPlayListInfo... renditions) {
        // The given data object is wrapped in the response envelope and cached as if the server
        // had sent it.
        SessionCache.getInstance().fsVideo = new Gson().fromJson("{\"code\":10200,\"data\":" + videoData + "}", FSGetVideo.class);
        FileItem file = new FileItem();
        file.setResourceId("100012");
        // The intent carries the title "v", the given renditions, user 10001 and a file whose
        // resource id is 100012.
        return Robolectric.buildActivity(IjkFullscreenActivity.class, IjkFullscreenActivity.createIntent(
                RuntimeEnvironment.getApplication(), "v", new ArrayList<>(Arrays.asList(renditions)), "10001", file)).setup().get();
    }

    @Test
    public void startingQualityAndResumeOffset() throws Exception {
        signIn("10001");
        VideoPlayListInfo bd = rendition("5", "蓝光", 6000000, true), hd = rendition("3", "超清", 2500000, false),
                sd = rendition("1", "标清", 800000, false);
        int quality = com.dl7.player.R.id.tv_media_quality;
        // The saved bitrate first, then the first rendition below the measured bandwidth, then the default.
        IjkFullscreenActivity p = start("{bitrateId:1,bandwidth:9000000,viewOffsetMills:60000,playDuration:1200}", bd, hd, sd);
        assertEquals("标清", label(p, quality));
        assertEquals("7 s before the saved offset", 53000, view(p).getCurPosition());
        // With no saved bitrate, the first rendition below 3,000,000 is 超清 at 2,500,000. An offset
        // of 7000 minus 7 s is 0.
        p = start("{bitrateId:0,bandwidth:3000000,viewOffsetMills:7000,playDuration:1200}", bd, hd, sd);
        assertEquals("超清", label(p, quality));
        assertEquals("an offset within the first 7 s starts at 0", 0, view(p).getCurPosition());
        // A bandwidth of 0 falls back to the default, 蓝光. 1199500 ms lies within the last second
        // of 1200 s, so playback starts at 0.
        p = start("{bitrateId:0,bandwidth:0,viewOffsetMills:1199500,playDuration:1200}", bd, hd, sd);
        assertEquals("蓝光", label(p, quality));
        assertEquals("an offset within the last second starts at 0", 0, view(p).getCurPosition());
        // Else the first of 原画, 标清, 高清, 超清, 蓝光 with a URL.
        bd.setDefault(false);
        // With no default set, the name order picks 标清 as the first rendition that has a URL.
        assertEquals("标清", label(start("{bitrateId:0,bandwidth:0}", bd, hd, sd), quality));
    }

    @Test
    public void masterPlaylistParsing() throws Exception {
        File m3u8 = File.createTempFile("master", ".m3u8");
        // The playlist has two streams in ascending bandwidth, and only the second carries SIZE
        // and DEFAULT.
        Files.write(m3u8.toPath(), ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,ID=1,NAME=标清\nhttp://h/1.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=6000000,RESOLUTION=1920x1080,ID=5,NAME=蓝光,SIZE=71250000,DEFAULT=TRUE\nhttp://h/5.m3u8\n")
                .getBytes(StandardCharsets.UTF_8));
        List<Message> got = new ArrayList<>();
        Handler handler = Harness.recorder(got);
        new VideoPlaylistParser(m3u8.toURI().toString()).fetch(handler);
        Harness.waitFor("the playlist", () -> got.size() == 1);
        // Success and failure arrive as different message codes, and the failure code is checked
        // below.
        assertEquals(536871002, got.get(0).what);
        List<VideoPlayListInfo> list = SessionCache.getInstance().videoPlayLists;
        // Streams are sorted by bandwidth from highest to lowest, so 蓝光 comes before 标清.
        assertEquals("highest bandwidth first", "蓝光", list.get(0).getName());
        assertEquals("5", list.get(0).getId());
        assertEquals(71250000, list.get(0).getSize());
        assertTrue(list.get(0).isDefault());
        assertEquals("http://h/5.m3u8", list.get(0).getUrl());
        // A stream without SIZE or DEFAULT reads as size 0 and not default.
        assertEquals("标清|1|640x360|0|false|http://h/1.m3u8", list.get(1).getName() + "|" + list.get(1).getId() + "|"
                + list.get(1).getResolution() + "|" + list.get(1).getSize() + "|" + list.get(1).isDefault() + "|" + list.get(1).getUrl());
        // A stream without BANDWIDTH, or a tag without its URL line, leaves the cached list as it was.
        Files.write(m3u8.toPath(), "#EXTM3U\n#EXT-X-STREAM-INF:ID=2,NAME=高清\nhttp://h/2.m3u8\n".getBytes(StandardCharsets.UTF_8));
        new VideoPlaylistParser(m3u8.toURI().toString()).fetch(handler);
        Harness.waitFor("the second", () -> got.size() == 2);
        // This tag has no URL line after it.
        Files.write(m3u8.toPath(), "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,NAME=高清".getBytes(StandardCharsets.UTF_8));
        new VideoPlaylistParser(m3u8.toURI().toString()).fetch(handler);
        Harness.waitFor("the third", () -> got.size() == 3);
        // Neither bad playlist replaced the cached list object.
        assertSame(list, SessionCache.getInstance().videoPlayLists);
        // A failed fetch reports the error.
        new VideoPlaylistParser(deadUrl() + "/master.m3u8").fetch(handler);
        Harness.waitFor("the error", () -> got.size() == 4);
        assertEquals(536871003, got.get(3).what);
        // Two streams of the same bandwidth keep their order.
        Files.write(m3u8.toPath(), ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,ID=1\nhttp://h/1.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1,ID=2\nhttp://h/2.m3u8\n").getBytes(StandardCharsets.UTF_8));
        new VideoPlaylistParser(m3u8.toURI().toString()).fetch(handler);
        Harness.waitFor("the fifth", () -> got.size() == 5);
        assertEquals("2", SessionCache.getInstance().videoPlayLists.get(1).getId());
    }

    @Test
    public void audioTrackIsKeptPerFileAndUser() {
        // The store is a shared singleton, so entries are keyed by file and user together.
        VideoAudioSelectStore store = VideoAudioSelectStore.getInstance();
        keep(store, "f1", "u1", 2);
        keep(store, "f1", "u2", 3);
        keep(store, "f2", "u1", 4);
        // Saving f1/u1 again replaces the earlier entry instead of adding a second one.
        keep(store, "f1", "u1", 1);
        assertEquals(1, store.query("f1", "u1").size());
        assertEquals(1, store.query("f1", "u1").get(0).getVideo_audio_index());
        assertEquals(3, store.query("f1", "u2").get(0).getVideo_audio_index());
        assertEquals(4, store.query("f2", "u1").get(0).getVideo_audio_index());
        // A file and user pair with no saved entry yields an empty result.
        assertTrue(store.query("f2", "u2").isEmpty());
    }

    private static void keep(VideoAudioSelectStore store, String file, String user, int track) {
        VideoAudioSelectInfo info = new VideoAudioSelectInfo();
        info.setFile_resource_id(file);
        info.setUser_id(user);
        info.setVideo_audio_index(track);
        store.save(info);
    }
}
