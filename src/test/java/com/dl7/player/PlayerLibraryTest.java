/*
 * Tests the player library's widgets and adapters outside the player screen, each built directly
 * and driven through its own public calls. shown puts lists on screen in a plain activity and lays
 * them out, so rows can be read and clicked by child index. Adapters report choices through a
 * handler whose messages land in messages, and tests read what and obj there. The rulers are
 * measured at fixed sizes and fed synthetic touch events. A listener records each ruler callback
 * as a string, so the order of events is compared as one list.
 */
package com.dl7.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyveto.pantv.Harness;
import com.dl7.player.adapter.MainMenuAdapter;
import com.dl7.player.adapter.MediaQualityAdapter;
import com.dl7.player.adapter.PlaySwitchAdapter;
import com.dl7.player.adapter.SubtitleAdapter;
import com.dl7.player.listener.RulerListener;
import com.dl7.player.media.AspectRatioMeasurer;
import com.dl7.player.media.MainMenuItem;
import com.dl7.player.model.AudioTrackItem;
import com.dl7.player.model.SubtitleItem;
import com.dl7.player.widgets.MainMenuItemDecoration;
import com.dl7.player.widgets.RulerViewHorizontal;
import com.dl7.player.widgets.RulerViewVertical;
import com.dl7.player.widgets.ShareDialog;
import com.dl7.player.widgets.SpeedPlayDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvavia.base.entity.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Issue 8: the com.dl7.player widgets and adapters the player screen doesn't reach, each through its own calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayerLibraryTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Message> messages = new ArrayList<>();
    /**
     * Harness.recorder gathers what this handler receives into messages, which the adapter tests
     * read in arrival order.
     */
    private final Handler handler = Harness.recorder(messages);

    /** A laid-out vertical list on screen. */
    private static RecyclerView shown(RecyclerView.Adapter<?> adapter, RecyclerView.ItemDecoration decoration) {
        // Each list gets a fresh activity, so lists from different calls stay apart.
        Activity a = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(new LinearLayoutManager(a));
        // A null decoration means none is added, as the adapter tests use.
        if (decoration != null) list.addItemDecoration(decoration);
        list.setAdapter(adapter);
        a.setContentView(list);
        // A short idle lets the layout pass run, so getChildAt returns rows.
        Harness.idle(10);
        return list;
    }

    private static CheckBox box(RecyclerView list, int row) {
        // Rows are found by child index, which matches the item position only while every row is
        // on screen, as with the short lists here.
        return list.getChildAt(row).findViewById(R.id.listview_item_checkbox);
    }

    private static ArrayList<FileItem> episodes() {
        // Three episodes named 第1集 to 第3集 with ids r1 to r3.
        ArrayList<FileItem> items = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            FileItem f = new FileItem();
            f.setName("第" + i + "集");
            f.setResourceId("r" + i);
            items.add(f);
        }
        return items;
    }

    private static RulerListener record(List<String> got) {
        return new RulerListener() {
            // Value changes are recorded as range:value:fromUser, so a value set in code and a
            // dragged one differ in the last field.
            public void onValueChanged(int range, int value, boolean fromUser) { got.add(range + ":" + value + ":" + fromUser); }
            public void onDragStart() { got.add("start"); }
            public void onDragging() { got.add("drag"); }
            public void onDragEnd() { got.add("end"); }
        };
    }

    private static void drag(View ruler, float x0, float y0, float x1, float y1) {
        // All three events carry time 0, so no velocity builds up and the ruler stops without a
        // fling.
        swipe(ruler, 0, x0, y0, x1, y1);
    }

    /** Down, a move ms later, then up: ms 0 is a slow release, 10 a fling. */
    private static void swipe(View ruler, long ms, float x0, float y0, float x1, float y1) {
        // The up event repeats the move's position, so the whole distance comes from the move.
        ruler.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        ruler.onTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_MOVE, x1, y1, 0));
        ruler.onTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static int exactly(int px) {
        return MeasureSpec.makeMeasureSpec(px, MeasureSpec.EXACTLY);
    }

    @Test
    public void shareDialogShowsScreenshotAndReportsShare() {
        FragmentActivity a = Robolectric.setupActivity(FragmentActivity.class);
        Bitmap shot = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        List<Object> got = new ArrayList<>();
        ShareDialog d = new ShareDialog();
        d.setScreenshot(shot);
        d.setShareLabel(true);
        d.setClickListener((bitmap, uri) -> got.add(bitmap));
        d.setDismissListener(() -> got.add("dismissed"));
        d.show(a.getSupportFragmentManager(), "share");
        // Executing the pending transactions shows the dialog at once, so getView is not null
        // below.
        a.getSupportFragmentManager().executePendingTransactions();
        ImageView photo = d.getView().findViewById(R.id.iv_screenshot_photo);
        assertSame(shot, ((BitmapDrawable) photo.getDrawable()).getBitmap());
        TextView share = d.getView().findViewById(R.id.btn_share);
        assertEquals("分享", share.getText().toString());
        share.performClick();
        // The click listener receives the screenshot before the dismiss listener runs.
        assertEquals(List.of(shot, "dismissed"), got);
    }

    @Test
    public void speedPlayDialogShowsAndUpdatesItsStatus() {
        Activity a = Robolectric.setupActivity(Activity.class);
        // The dialog is driven only through static calls, with the activity given once when it is
        // shown.
        SpeedPlayDialog.showStatusHint(a);
        assertTrue(SpeedPlayDialog.isShowing());
        assertEquals("加速播放中，松开按键恢复正常速度", Harness.visibleText(a).trim());
        SpeedPlayDialog.updateStatusText("3.0X 快进中");
        assertEquals("3.0X 快进中", Harness.visibleText(a).trim());
        SpeedPlayDialog.hideDialog();
        assertFalse(SpeedPlayDialog.isShowing());
    }

    @Test
    public void horizontalRulerReportsSetAndDraggedValues() {
        RulerViewHorizontal ruler = new RulerViewHorizontal(app);
        List<String> got = new ArrayList<>();
        ruler.setRuleListener(record(got));
        // The size is fixed before any value is set, and the values reported below depend on it.
        ruler.measure(exactly(1080), exactly(200));
        ruler.scrollToValue(1950);
        drag(ruler, 500, 50, 400, 50);
        // Dragging 100 px left moves 1950 to 1952; the resting tests below show 50 px of scroll
        // per step of value.
        assertEquals(List.of("118:1950:false", "start", "118:1952:true", "drag", "end"), got);
    }

    @Test
    public void verticalRulerReportsSetAndDraggedValues() {
        RulerViewVertical ruler = new RulerViewVertical(app);
        List<String> got = new ArrayList<>();
        ruler.setRuleListener(record(got));
        ruler.measure(exactly(200), exactly(1020));
        ruler.setValue(170);
        drag(ruler, 50, 500, 50, 400);
        // Vertically, dragging 100 px up likewise moves 170 to 172.
        assertEquals(List.of("150:170:false", "start", "150:172:true", "drag", "end"), got);
    }

    @Test
    public void horizontalRulerRestsInRangeOnTheChosenValue() {
        RulerViewHorizontal ruler = new RulerViewHorizontal(app);
        ruler.measure(exactly(1080), exactly(200));
        // One value step is 50 px: 1900 sits at -500, so 1950 is at 2000 and, after the 100 px
        // drag, 1952 at 2100.
        assertEquals("1900 before a value is set", -500, ruler.getScrollX());
        ruler.scrollToValue(1950);
        drag(ruler, 500, 50, 400, 50);
        assertEquals("1952 without a listener", 2100, ruler.getScrollX());
        ruler.forceLayout();
        ruler.measure(exactly(1080), exactly(200));
        assertEquals("a relayout keeps it", 2100, ruler.getScrollX());
        List<String> got = new ArrayList<>();
        ruler.setRuleListener(record(got));
        // Dragging 3000 px right would give 2100 - 3000 = -900, past -500, so the ruler stops on
        // its first tick, 1900.
        drag(ruler, 500, 50, 3500, 50);
        assertEquals("past the first tick: 1900", -500, ruler.getScrollX());
        assertEquals(List.of("118:1900:true", "end"), got.subList(got.size() - 2, got.size()));
    }

    @Test
    public void verticalRulerRestsInRangeOnTheChosenValue() {
        RulerViewVertical ruler = new RulerViewVertical(app);
        ruler.measure(exactly(200), exactly(1020));
        // Vertically 100 sits at -500 and 172 at 3100: 72 steps of 50 px.
        assertEquals("100 before a value is set", -500, ruler.getScrollY());
        ruler.setValue(170);
        drag(ruler, 50, 500, 50, 400);
        assertEquals("172 without a listener", 3100, ruler.getScrollY());
        ruler.forceLayout();
        ruler.measure(exactly(200), exactly(1020));
        assertEquals("a relayout keeps it", 3100, ruler.getScrollY());
        List<String> got = new ArrayList<>();
        ruler.setRuleListener(record(got));
        // 3100 - 4000 = -900 would pass the first tick, so the ruler rests at -500, value 100.
        drag(ruler, 50, 500, 50, 4500);
        assertEquals("past the first tick: 100", -500, ruler.getScrollY());
        assertEquals(List.of("150:100:true", "end"), got.subList(got.size() - 2, got.size()));
    }

    @Test
    public void rulersStopOnceAFlingHasSettled() {
        RulerViewHorizontal h = new RulerViewHorizontal(app);
        RulerViewVertical v = new RulerViewVertical(app);
        h.measure(exactly(1080), exactly(200));
        v.measure(exactly(200), exactly(1020));
        List<String> got = new ArrayList<>();
        h.setRuleListener(record(got));
        v.setRuleListener(record(got));
        // A move 10 ms after the down gives the release a velocity, so both rulers fling.
        swipe(h, 10, 500, 50, 400, 50);
        swipe(v, 10, 50, 500, 50, 400);
        // Ten seconds of idle time outlast the fling; three computeScroll calls, one frame each,
        // then let the rulers take their final position.
        Harness.idle(10000);
        for (int i = 0; i < 3; i++) {   // a frame each
            h.computeScroll();
            v.computeScroll();
        }
        // Only callbacks after settling are checked: a settled ruler reports nothing more.
        got.clear();
        h.computeScroll();
        v.computeScroll();
        assertEquals(List.of(), got);
    }

    @Test
    public void menuDecorationSpacesRowsByTheDividerHeight() {
        PlaySwitchAdapter adapter = new PlaySwitchAdapter(app, handler);
        adapter.setItems(episodes());
        RecyclerView list = shown(adapter, new MainMenuItemDecoration(Color.WHITE));
        assertEquals(0, list.getChildAt(0).getTop());
        // The decoration leaves nothing above the first row and 6 px between consecutive rows.
        assertEquals(6, list.getChildAt(1).getTop() - list.getChildAt(0).getBottom());
        assertEquals(6, list.getChildAt(2).getTop() - list.getChildAt(1).getBottom());
    }

    @Test
    public void aspectRatioMeasurerFitsAndFillsTheVideo() {
        AspectRatioMeasurer m = new AspectRatioMeasurer(new View(app));
        m.setVideoSize(1920, 1080);
        m.measure(exactly(1000), exactly(1000));
        // 1920×1080 fitted to 1000 wide gives 1000 × 1080 / 1920 = 562.5, kept as 562.
        assertEquals(1000 + "x" + 562, m.getMeasuredWidth() + "x" + m.getMeasuredHeight());
        int atMost = MeasureSpec.makeMeasureSpec(1080, MeasureSpec.AT_MOST);
        m.measure(atMost, atMost);
        // With at most 1080 each way, width is the limit: 1080 × 1080 / 1920 = 607.5, kept as 607.
        assertEquals("1080x607", m.getMeasuredWidth() + "x" + m.getMeasuredHeight());
        m.setScaleMode(1);
        m.measure(atMost, atMost);
        // Scale mode 1 reports the video's own 1920×1080 rather than a size fitted to the 1080
        // limit.
        assertEquals("1920x1080", m.getMeasuredWidth() + "x" + m.getMeasuredHeight());
    }

    @Test
    public void playSwitchAdapterChecksTheSelectedEpisodeAndSendsTheChosenOne() {
        PlaySwitchAdapter adapter = new PlaySwitchAdapter(app, handler);
        ArrayList<FileItem> items = episodes();
        adapter.setItems(items);
        // The selection is set before the list is shown, so the first bind already checks that
        // row.
        adapter.setSelectedItem(items.get(0));
        RecyclerView list = shown(adapter, null);
        assertEquals("第1集", box(list, 0).getText().toString());
        assertTrue(box(list, 0).isChecked());
        assertFalse(box(list, 1).isChecked());
        box(list, 1).performClick();
        Harness.idle(10);
        // Clicking an episode sends what 10090 carrying the same FileItem instance that was passed
        // in.
        assertEquals(10090, messages.get(0).what);
        assertSame(items.get(1), messages.get(0).obj);
    }

    @Test
    public void mainMenuSelectionSurvivesAShorterList() {
        MainMenuAdapter adapter = new MainMenuAdapter(app, handler);
        adapter.setItems(new ArrayList<>(List.of(new MainMenuItem("清晰度", "超清"), new MainMenuItem("倍速", "正常"),
                new MainMenuItem("字幕", "暂无"), new MainMenuItem("音轨", "音轨1"))));
        // Focusing the fourth row makes it the selected item.
        shown(adapter, null).getChildAt(3).requestFocus();
        assertEquals("音轨", adapter.getSelectedItem().getLabel());
        adapter.setItems(new ArrayList<>(List.of(new MainMenuItem("清晰度", "超清"), new MainMenuItem("倍速", "正常"),
                new MainMenuItem("字幕", "暂无"))));
        // The shorter list has no fourth item, so the selection falls back to the first.
        assertEquals("清晰度", adapter.getSelectedItem().getLabel());
    }

    @Test
    public void subtitleAdapterMovesTheCheckAndSendsTheChosenSubtitle() {
        // Gson reads the unquoted names and single-quoted strings here; only the first subtitle is
        // marked checked.
        ArrayList<SubtitleItem> subs = new Gson().fromJson("[{name:'中文',id:'s1',checked:true},{name:'English',id:'s2'}]",
                new TypeToken<ArrayList<SubtitleItem>>() {}.getType());
        SubtitleAdapter adapter = new SubtitleAdapter(app, handler);
        adapter.setItems(subs);
        RecyclerView list = shown(adapter, null);
        assertTrue(box(list, 0).isChecked());
        box(list, 1).performClick();
        Harness.idle(10);
        // A subtitle click sends what 10089 with the chosen item as obj.
        assertEquals(10089, messages.get(0).what);
        assertEquals("s2", ((SubtitleItem) messages.get(0).obj).getId());
        assertTrue(box(list, 1).isChecked());
        assertFalse(box(list, 0).isChecked());
        // The check moves between rows on screen, while the chosen item's own checked field stays
        // false.
        assertFalse(subs.get(1).isChecked());
    }

    @Test
    public void mediaQualityAdapterNamesAudioTracks() {
        AudioTrackItem unknown = new AudioTrackItem(), english = new AudioTrackItem();
        // Each track is given only a language and, for the second, a selected flag.
        unknown.setLanguage("und");
        english.setLanguage("eng");
        english.setSelected(true);
        MediaQualityAdapter adapter = new MediaQualityAdapter(app, List.of(unknown, english));
        FrameLayout parent = new FrameLayout(app);
        TextView first = adapter.getView(0, null, parent).findViewById(R.id.tv_media_quality_name);
        View row = adapter.getView(1, null, parent);
        TextView second = row.findViewById(R.id.tv_media_quality_name);
        // A track whose language is und shows as 音轨1 here, while eng shows as given.
        assertEquals("音轨1", first.getText().toString());
        assertFalse(first.isSelected());
        assertEquals("eng", second.getText().toString());
        // The selected track's name view is itself selected, and the member marker is gone from
        // that row.
        assertTrue(second.isSelected());
        assertEquals(View.GONE, row.findViewById(R.id.tv_member).getVisibility());
    }
}
