/*
 * Opens a photo from the folder 照片 in the documents of user 10001 and checks the preview it
 * starts, with Robolectric drawing the bitmaps natively so that real pixels can be read. openPhoto
 * drives the list by keys and returns the preview activity. colour reads the centre pixel of the
 * shown bitmap, and landscape compares the drawable's sides. The two together tell which photo is
 * showing and whether it has been turned. The photos sit in the order forest, sunset, sea.
 */
package com.cyveto.pantv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import com.cyveto.pantv.activity.MyRecentActivity;
import com.cyveto.pantv.activity.PhotoPreviewActivity;
import com.valvavia.base.view.PhotoView.PhotoView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Issue 5, job 5: the photo preview, drawn for real so the server's PNG bytes can be checked. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPreviewTest extends BrowseTest {
    // the colours stubs/pan-data.json gives the photos of the folder 照片
    static final int SEA = 0xff2e86c1, SUNSET = 0xffe67e22, FOREST = 0xff27ae60;

    @Test
    public void okOnAPhotoShowsTheImageAtTheServersUrl() throws Exception {
        // The preview is expected to greet the user with a toast about rotating by OK.
        PhotoPreviewActivity preview = openPhoto("海边.jpg");
        PhotoView photo = preview.findViewById(R.id.vpf_photo);
        assertEquals("按确定键旋转图片", ShadowToast.getTextOfLatestToast());
        // The URL is printed as the assertion message, so a failure shows where the view actually
        // loads from.
        assertTrue(photo.getPhotoUrl(), photo.getPhotoUrl().startsWith(server.baseUrl() + "/img/view/"));
        // The loaded bitmap must carry the sea colour, which proves the server's image bytes
        // reached the view.
        Harness.waitFor("the sea photo", () -> colour(photo) == SEA);
    }

    @Test
    public void stepsStopAtEitherEndAndOkTurnsTheImageAQuarter() throws Exception {
        PhotoPreviewActivity preview = openPhoto("海边.jpg");             // the last photo of 森林, 日落, 海边
        PhotoView photo = preview.findViewById(R.id.vpf_photo);
        Harness.waitFor("the sea photo", () -> colour(photo) == SEA);
        // RIGHT on the last photo cannot move on, so only the end-of-list toast is expected.
        Harness.key(preview, KeyEvent.KEYCODE_DPAD_RIGHT, 600);
        assertEquals("已经是最后一张了！", ShadowToast.getTextOfLatestToast());
        Harness.key(preview, KeyEvent.KEYCODE_DPAD_LEFT, 600);
        Harness.key(preview, KeyEvent.KEYCODE_DPAD_LEFT, 600);
        // Two LEFT presses from the sea pass the sunset and reach the forest, the first photo.
        Harness.waitFor("the forest photo", () -> colour(photo) == FOREST);
        Harness.key(preview, KeyEvent.KEYCODE_DPAD_LEFT, 600);
        assertEquals("已经是第一张了！", ShadowToast.getTextOfLatestToast());
        // Until it is rotated, the forest photo is wider than tall.
        assertTrue(landscape(photo));
        Harness.key(preview, KeyEvent.KEYCODE_DPAD_CENTER, 600);
        // A quarter turn swaps the drawable's sides, so the photo is no longer landscape while
        // still showing forest.
        Harness.waitFor("the turned photo", () -> !landscape(photo) && colour(photo) == FOREST);
        Harness.key(preview, KeyEvent.KEYCODE_DPAD_RIGHT, 600);
        // Stepping to the next photo shows it unrotated, so the rotation does not carry over to
        // another photo.
        Harness.waitFor("the next photo upright", () -> landscape(photo) && colour(photo) == SUNSET);
    }

    PhotoPreviewActivity openPhoto(String name) {
        MyRecentActivity photos = openRow(openFromHome("10001", DOCS), "照片");
        focusRow(photos, name);
        Harness.waitOutClickGuard();
        Harness.key(photos, KeyEvent.KEYCODE_DPAD_CENTER, 600);
        return next(photos, PhotoPreviewActivity.class);
    }

    static int colour(PhotoView photo) {
        Drawable d = photo.getDrawable();
        // With no bitmap this returns 0, which has a zero alpha and so can never equal any of the
        // opaque photo colours.
        if (!(d instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // Only the centre pixel is sampled, for example (50, 30) for a 100×60 bitmap.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static boolean landscape(PhotoView photo) {
        Drawable d = photo.getDrawable();
        // A missing drawable, or a square one, counts as not landscape.
        return d != null && d.getIntrinsicWidth() > d.getIntrinsicHeight();
    }
}
