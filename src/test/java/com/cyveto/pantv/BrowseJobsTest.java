/*
 * Robolectric tests that drive the file lists from Home with remote keys: recent files, documents
 * with folder breadcrumbs, sorting, favourites, the MENU favourite dialog, file icons and failure
 * paths. BrowseTest supplies the steps: sign in, open a tile, build each started activity and wait
 * for its loading layer to go, move focus row by row, and read names, icons and stars from the
 * laid-out rows. Tests that need many rows swap in a server built by useManyPhotos.
 */
package com.cyveto.pantv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyveto.pantv.activity.HomeActivity;
import com.cyveto.pantv.activity.MyRecentActivity;
import com.cyveto.pantv.api.FileTypesRequest;
import com.cyveto.pantv.support.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 5: recent files, my documents, sorting, favourites and file kinds, from Home. */
public class BrowseJobsTest extends BrowseTest {

    @Test
    public void recentFilesNewestFirstThenNextPageAtTheLastRow() throws Exception {
        // 35 photos make a first page of 30 and a second page of 5.
        useManyPhotos(35);
        MyRecentActivity recent = openFromHome("10001", RECENT);
        assertTrue(Harness.visibleText(recent).startsWith("最近浏览\np01.jpg"));
        // The observer is added after the first page has loaded, so it records only inserts made
        // by paging, as start and count pairs.
        List<Integer> inserted = new ArrayList<>();
        ((RecyclerView) recent.findViewById(R.id.recycler_view_my_docs)).getAdapter()
                .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeInserted(int start, int count) {
                        inserted.addAll(List.of(start, count));
                    }
                });
        // Walking down all 35 rows yields p01 to p35 in order with no gap or repeat at the page
        // boundary; the insert seen is 5 rows at position 30.
        assertEquals(seq(1, 35), namesWhileMovingDown(recent, 35));
        assertEquals("the next page's rows are new rows", List.of(30, 5), inserted);
    }

    @Test
    public void myDocumentsOpenFoldersUnderTheirBreadcrumbTitle() throws Exception {
        MyRecentActivity docs = openFromHome("10001", DOCS);
        assertEquals("我的文档", title(docs));
        // Folders come first and the plain file last; the system folder has its own icon.
        assertEquals(Arrays.asList("文档", "视频", "照片", "我的应用数据", "readme.txt"), rowNames(docs));
        assertEquals(R.mipmap.file_type_text, iconOf(docs, "readme.txt"));
        assertEquals(R.mipmap.system_folder, iconOf(docs, "我的应用数据"));
        // Each opened folder's title joins the root name and every folder on the way with " > ".
        MyRecentActivity photos = openRow(docs, "照片");
        assertEquals("全部文件 > 照片", title(photos));
        MyRecentActivity family = openRow(photos, "家人");
        assertEquals("全部文件 > 照片 > 家人", title(family));
        assertEquals(Arrays.asList("生日.jpg", "合影.jpg"), rowNames(family));
    }

    @Test
    public void sortByNameReloadsTheSameFieldFlipsAnotherStartsDescendingAndTheChoiceIsKept() throws Exception {
        MyRecentActivity docs = openFromHome("10001", DOCS);
        // Row 1 of the sort popup is the name field; the header text changes and the rows reload
        // in that order.
        chooseSort(docs, 1);
        assertEquals("按名称排序", ((TextView) docs.findViewById(R.id.tv_sort_desc)).getText().toString());
        assertEquals(Arrays.asList("视频", "照片", "文档", "我的应用数据", "readme.txt"), rowNames(docs));
        // Picking the same field again reverses the four folders while readme.txt stays after
        // them.
        chooseSort(docs, 1);                                // the same field again
        assertEquals(Arrays.asList("我的应用数据", "文档", "照片", "视频", "readme.txt"), rowNames(docs));
        // A new screen with the same extra shows the same list, so the sort choice outlives the
        // screen that made it.
        MyRecentActivity again = open(MyRecentActivity.class, new Intent().putExtra("BUNDLE_FILE_TYPE", 19));
        assertEquals("按名称排序", ((TextView) again.findViewById(R.id.tv_sort_desc)).getText().toString());
        assertEquals(rowNames(docs), rowNames(again));
        // Row 2 is the size field; a field not yet in use starts descending, and a subfolder
        // opened afterwards keeps that order with its folder first.
        chooseSort(again, 2);                               // another field: descending
        assertEquals("按大小排序", ((TextView) again.findViewById(R.id.tv_sort_desc)).getText().toString());
        MyRecentActivity photos = openRow(again, "照片");
        assertEquals(Arrays.asList("家人", "海边.jpg", "森林.jpg", "日落.png"), rowNames(photos));
    }

    @Test
    public void favouritesListAndMenuRemovesTheStarAsTheServerAnswers() throws Exception {
        MyRecentActivity favs = openFromHome("10001", FAVOURITES);
        assertEquals("我的收藏", title(favs));
        assertEquals(Arrays.asList("照片", "海边.jpg", "产品说明书.pdf", "海洋纪录片.mp4"), rowNames(favs));
        assertTrue(starShown(favs, "照片"));
        // MENU on the focused first row, a favourite, asks to remove the star.
        Harness.key(favs, KeyEvent.KEYCODE_MENU, 600);
        assertTrue(Harness.visibleText(favs).contains("确认取消收藏该文件吗？"));
        confirm();
        // The star goes only when the server has answered, so the check polls instead of reading
        // once.
        Harness.waitFor("the star to go", () -> !starShown(favs, "照片"));
        // A fresh favourites screen no longer lists the removed folder.
        MyRecentActivity again = open(MyRecentActivity.class, new Intent().putExtra("BUNDLE_FILE_TYPE", 18));
        assertEquals(Arrays.asList("海边.jpg", "产品说明书.pdf", "海洋纪录片.mp4"), rowNames(again));
    }

    @Test
    public void fileKindsOpenPreviewPlayOrToast() throws Exception {
        MyRecentActivity docs = openFromHome("10001", DOCS);
        MyRecentActivity documents = openRow(docs, "文档");
        focusRow(documents, "产品说明书.pdf");
        // The OK that opened this folder is recent, so the guard is waited out or this OK would be
        // dropped.
        Harness.waitOutClickGuard();
        Harness.key(documents, KeyEvent.KEYCODE_DPAD_CENTER, 600);
        // The pdf gives a toast and starts no activity.
        assertEquals("当前文件暂不支持预览", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(documents).getNextStartedActivity());
    }

    // ---- rules and error paths ----

    @Test
    public void documentsAndFavouritesPageOnFromTheLastRowsCursor() throws Exception {
        // Both lists show p35 down to p01; each next page must start after the last loaded row, or
        // the boundary would repeat or skip names.
        useManyPhotos(35);
        MyRecentActivity docs = openFromHome("10001", DOCS);
        List<String> desc = seq(1, 35);
        java.util.Collections.reverse(desc);
        assertEquals(desc, namesWhileMovingDown(docs, 35));
        MyRecentActivity favs = open(MyRecentActivity.class, new Intent().putExtra("BUNDLE_FILE_TYPE", 18));
        assertEquals(desc, namesWhileMovingDown(favs, 35));
    }

    @Test
    public void emptyListsShowTheirHintAndMenuOnThemIsHarmless() throws Exception {
        // User 10002 has no files in this store.
        useManyPhotos(35);
        MyRecentActivity recent = openFromHome("10002", RECENT);
        assertTrue(Harness.visibleText(recent).contains("暂无浏览记录"));
        MyRecentActivity favs = open(MyRecentActivity.class, new Intent().putExtra("BUNDLE_FILE_TYPE", 18));
        assertTrue(Harness.visibleText(favs).contains("暂无收藏记录"));
        // MENU with no row to act on opens no dialog.
        Harness.key(favs, KeyEvent.KEYCODE_MENU, 600);
        assertFalse(Harness.visibleText(favs).contains("收藏该文件"));
        assertNoDialog();
    }

    @Test
    public void menuAddsAFavouriteButSkipsSystemFolders() throws Exception {
        MyRecentActivity docs = openFromHome("10001", DOCS);
        // A system folder gets no favourite prompt; an ordinary folder does, and once confirmed it
        // gets its star and leads the favourites list.
        focusRow(docs, "我的应用数据");
        Harness.key(docs, KeyEvent.KEYCODE_MENU, 600);
        assertFalse(Harness.visibleText(docs).contains("收藏该文件"));
        assertNoDialog();
        focusRow(docs, "文档");
        Harness.key(docs, KeyEvent.KEYCODE_MENU, 600);
        assertTrue(Harness.visibleText(docs).contains("确认收藏该文件吗？"));
        confirm();
        Harness.waitFor("the star", () -> starShown(docs, "文档"));
        MyRecentActivity favs = open(MyRecentActivity.class, new Intent().putExtra("BUNDLE_FILE_TYPE", 18));
        assertEquals("文档", rowNames(favs).get(0));
    }

    @Test
    public void menuDialogComesUpOverTheListInFrontAfterAListWentAwayUnderItsDialog() throws Exception {
        MyRecentActivity docs = openFromHome("10001", DOCS);
        // A second documents screen opens its MENU dialog and is then destroyed under it.
        ActivityController<MyRecentActivity> gone = Robolectric.buildActivity(MyRecentActivity.class, docs.getIntent()).setup();
        Harness.waitFor("the list", () -> !rowNames(gone.get()).isEmpty());
        Harness.key(gone.get(), KeyEvent.KEYCODE_MENU, 600);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        gone.pause().stop().destroy();
        Harness.key(docs, KeyEvent.KEYCODE_MENU, 600);
        // The next MENU on the first screen must build its dialog over that screen, checked
        // through the dialog context's base context.
        assertSame(docs, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void fileIconsFollowTheServersFileTypesOverTheBuiltInTable() throws Exception {
        signIn("10001");
        // Before any file-type request, setFileIcon falls back to the built-in table for each
        // extension.
        ImageView icon = new ImageView(RuntimeEnvironment.getApplication());
        String[] exts = {"3gp", "rmvb", "log", "docx"};
        int[] builtIn = {R.mipmap.file_type_video_disable, R.mipmap.file_type_video, R.mipmap.file_type_plaintext,
                R.mipmap.file_type_word};
        int[] server = {R.mipmap.file_type_video, R.mipmap.file_type_video_disable, R.mipmap.file_type_text,
                R.mipmap.file_type_word};                  // not in the server's lists: the built-in table
        for (int i = 0; i < exts.length; i++) {
            FileUtils.setFileIcon(exts[i], icon);
            assertEquals(exts[i], builtIn[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Once the server's file types are stored, its lists decide: 3gp and rmvb swap icons, log
        // gets the text icon, and docx keeps the built-in one.
        new FileTypesRequest().execute(new android.os.Handler(android.os.Looper.getMainLooper()));
        Harness.waitFor("the file types", () -> SessionCache.getInstance().getSystemFileTypeInfo() != null);
        for (int i = 0; i < exts.length; i++) {
            FileUtils.setFileIcon(exts[i], icon);
            assertEquals(exts[i], server[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aFailedListToastsTheServersMessage() throws Exception {
        signIn("10001");
        // A folder id the server rejects ends in a toast of the server's message.
        MyRecentActivity docs = open(MyRecentActivity.class, new Intent().putExtra("BUNDLE_FILE_TYPE", 19).putExtra("BUNDLE_DIR_ID", "404"));
        assertEquals("文件夹不存在", ShadowToast.getTextOfLatestToast());
        // A mouse drags the empty list: the scroll settles at its end, with no page to go on from.
        View list = docs.findViewById(R.id.recycler_view_my_docs);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; the drag
        // moves up 200 pixels, from y 300 to y 100.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 100, 0));
        Harness.idle(1000);
        // After the drag settles, the loading layer stays hidden, so no next-page load was
        // started.
        assertFalse(docs.findViewById(R.id.loadingLayout).isShown());
    }
}

/** Opening the lists from Home, keys as the remote sends them, and reading the rows. */
abstract class BrowseTest extends AppTest {
    /**
     * Each value is the number of RIGHT presses from Home's first tile.
     */
    static final int RECENT = 0, DOCS = 1, FAVOURITES = 2;

    /** Signs in, opens Home and presses OK on the tile (0 recent, 1 documents, 2 favourites). */
    MyRecentActivity openFromHome(String user, int tile) {
        signIn(user);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home fetches the account after sign-in; keys sent before it arrives could meet a screen
        // not yet ready.
        Harness.waitFor("the account", () -> SessionCache.getInstance().userInfo != null);
        for (int i = 0; i < tile; i++) Harness.key(home, KeyEvent.KEYCODE_DPAD_RIGHT, 600);
        // Waits out the click guard so the OK is not dropped as a quick repeat.
        Harness.waitOutClickGuard();
        Harness.key(home, KeyEvent.KEYCODE_DPAD_CENTER, 600);
        return next(home, MyRecentActivity.class);
    }

    /** Builds the activity its caller started, and waits for its first load. */
    <T extends Activity> T next(Activity from, Class<T> cls) {
        // Robolectric only records started intents; the class is checked and the activity is built
        // here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(cls, intent);
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        View loading = a.findViewById(R.id.loadingLayout);
        // Returns once the loading layer is no longer visible, taken as the first load being done.
        Harness.waitFor("the load", () -> loading.getVisibility() != View.VISIBLE);
        return a;
    }

    static void assertNoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Passes when no dialog was ever shown or the latest one has been dismissed.
        assertTrue(dialog == null || !dialog.isShowing());
    }

    static View focused(Activity a) {
        return a.getWindow().getDecorView().findFocus();
    }

    static String focusedName(Activity a) {
        View row = focused(a);
        // null when nothing has focus or the focused view has no tv_file_name, as with the sort
        // header.
        TextView name = row == null ? null : row.findViewById(R.id.tv_file_name);
        return name == null ? null : name.getText().toString();
    }

    /** The names of the rows as the focus moves down past the last one, pages loading on the way. */
    static List<String> namesWhileMovingDown(MyRecentActivity a, int rows) {
        View loading = a.findViewById(R.id.loadingLayout);
        List<String> names = new ArrayList<>();
        // rows + 3 presses, 38 for 35 rows, carry focus past the last row so a pending page can
        // load and the end is reached.
        for (int i = 0; i < rows + 3; i++) {
            // A name is added only when it differs from the last one, so presses that leave focus
            // in place add no repeats.
            if (focusedName(a) != null && (names.isEmpty() || !focusedName(a).equals(names.get(names.size() - 1)))) {
                names.add(focusedName(a));
            }
            Harness.key(a, KeyEvent.KEYCODE_DPAD_DOWN, 600);
            // Each press may trigger a page load, which must finish before the next press.
            Harness.waitFor("the next page", () -> loading.getVisibility() != View.VISIBLE);
        }
        return names;
    }

    static List<String> rowNames(Activity a) {
        androidx.recyclerview.widget.RecyclerView list = a.findViewById(R.id.recycler_view_my_docs);
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, that is the rows on screen, not the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_file_name)).getText().toString());
        }
        return names;
    }

    static View row(Activity a, String name) {
        androidx.recyclerview.widget.RecyclerView list = a.findViewById(R.id.recycler_view_my_docs);
        return list.getChildAt(rowNames(a).indexOf(name));
    }

    static int iconOf(Activity a, String name) {
        // The resource id the icon's drawable was created from, read through its Robolectric
        // shadow.
        return shadowOf(((ImageView) row(a, name).findViewById(R.id.iv_file_type)).getDrawable()).getCreatedFromResId();
    }

    static boolean starShown(Activity a, String name) {
        // isShown is also false when the row itself is hidden.
        return row(a, name).findViewById(R.id.iv_collected).isShown();
    }

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_title)).getText().toString();
    }

    /** Moves the focus up or down to the named row. */
    static void focusRow(Activity a, String name) {
        // Direction comes from the two child indexes: target 0 with focus on 3 gives UP; with no
        // focused row indexOf gives -1, so DOWN.
        int key = rowNames(a).indexOf(name) < rowNames(a).indexOf(focusedName(a)) ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN;
        // At most 40 presses, then the assert reports a row that was never reached.
        for (int i = 0; i < 40 && !name.equals(focusedName(a)); i++) Harness.key(a, key, 600);
        assertEquals(name, focusedName(a));
    }

    MyRecentActivity openRow(MyRecentActivity a, String name) {
        focusRow(a, name);
        Harness.waitOutClickGuard();
        Harness.key(a, KeyEvent.KEYCODE_DPAD_CENTER, 600);
        return next(a, MyRecentActivity.class);
    }

    /** Up to the sort header, OK, the popup's row (0 time, 1 name, 2 size) from its top, OK; waits for the reload. */
    void chooseSort(MyRecentActivity docs, int downs) {
        // Presses UP until the sort header has focus, at most 40 times.
        for (int i = 0; i < 40 && focused(docs).getId() != R.id.ll_sort_head; i++) Harness.key(docs, KeyEvent.KEYCODE_DPAD_UP, 600);
        Harness.waitOutClickGuard();
        Harness.key(docs, KeyEvent.KEYCODE_DPAD_CENTER, 600);
        // The sort popup is read from the latest popup window recorded by Robolectric.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // A TV opens the popup on the current field; Robolectric's framework defaults to touch mode, so
        // a focus requested before the window shows is lost there and it opens on the top row.
        Harness.key(popup, KeyEvent.KEYCODE_DPAD_UP, 600);
        // Two UPs bring focus to the top row from any of the three rows, so downs counts from the
        // top.
        Harness.key(popup, KeyEvent.KEYCODE_DPAD_UP, 600);
        for (int i = 0; i < downs; i++) Harness.key(popup, KeyEvent.KEYCODE_DPAD_DOWN, 600);
        // An array so the anonymous observer can set the flag.
        boolean[] reloaded = {false};
        ((androidx.recyclerview.widget.RecyclerView) docs.findViewById(R.id.recycler_view_my_docs)).getAdapter()
                .registerAdapterDataObserver(new androidx.recyclerview.widget.RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeInserted(int start, int count) {
                        reloaded[0] = true;                 // the rows of the new first page
                    }
                });
        Harness.key(popup, KeyEvent.KEYCODE_DPAD_CENTER, 600);
        // The sort counts as done only when the popup has closed and the new first page's rows
        // have been inserted.
        Harness.waitFor("the sorted list", () -> !popup.isShown() && reloaded[0]);
        Harness.idle(100);                                  // its layout
    }

    static List<String> seq(int from, int to) {
        List<String> l = new ArrayList<>();
        // Zero-padded names: 1 gives p01.jpg, matching the names useManyPhotos writes.
        for (int i = from; i <= to; i++) l.add(String.format("p%02d.jpg", i));
        return l;
    }

    /** A store where user 10001 has n photos in the root, each viewed and a favourite, and 10002 none. */
    void useManyPhotos(int n) throws Exception {
        StringBuilder files = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            // Photo i gets size 1000 times i, viewed i and minute i in its time field: i = 7 gives
            // p07.jpg, size 7000, viewed 7.
            files.append(i > 1 ? "," : "").append(String.format("{\"name\":\"p%02d.jpg\",\"size\":%d,\"viewed\":%d,"
                    + "\"fav\":true,\"time\":\"2024-01-01 00:%02d:00\"}", i, 1000 * i, i, i));
        }
        // restartServer writes this JSON to a temporary file and starts a new server on it; only
        // jpg counts as a photo type.
        restartServer("{\"photoTypes\":[\"jpg\"],\"users\":["
                + "{\"userId\":\"10001\",\"nickName\":\"a\",\"root\":{\"name\":\"全部文件\",\"children\":[" + files + "]}},"
                + "{\"userId\":\"10002\",\"nickName\":\"b\",\"root\":{\"name\":\"全部文件\",\"children\":[]}}]}");
    }
}
