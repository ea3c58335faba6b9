package com.cyveto.pantv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveto.pantv.activity.BaseActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import panstub.PanServer;

/** Test helper: the stand-in server in-process, waiting on the main looper, keys, text and screen dumps. */
public final class Harness {
    private Harness() {
    }

    /** Starts a stand-in server on a free port on the data file (null: stubs/pan-data.json) and points the app at it. */
    public static PanServer server(String dataFile) {
        PanServer server = PanServer.start(0, dataFile);
        System.setProperty("pantv.baseUrl", server.baseUrl());
        return server;
    }

    /** Runs the main looper, in steps of 50 ms of the fake clock, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        until(what, condition, () -> {
            idle(50);
            pause();
        });
    }

    /** Runs the main looper's due tasks one at a time, without moving the fake clock, until the condition holds. */
    public static void settle(String what, BooleanSupplier condition) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        until(what, condition, () -> {
            if (main.isIdle()) pause();
            else main.runOneTask();
        });
    }

    private static void until(String what, BooleanSupplier condition, Runnable step) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
            step.run();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Advances the fake clock, running what falls due. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * As if millis had passed since the app stored System.currentTimeMillis() in the field (of the
     * object, or static in the class): the fake clock leaves that wall time alone.
     */
    public static void wallTimePasses(Object owner, String field, long millis) {
        boolean isStatic = owner instanceof Class;
        try {
            Field f = (isStatic ? (Class<?>) owner : owner.getClass()).getDeclaredField(field);
            f.setAccessible(true);
            f.setLong(isStatic ? null : owner, f.getLong(isStatic ? null : owner) - millis);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The user waits out the app's 500 ms click guard (BaseActivity.isCouldClick). */
    public static void waitOutClickGuard() {
        wallTimePasses(BaseActivity.class, "lastClickTime", 500);
    }

    /**
     * A remote's key, down then up, through the view root of the target's window (an activity, a
     * dialog, a window or a view in it), which hands it to the activity or dialog and moves the
     * focus when nothing takes it; the main looper runs each. A frame passes before the key comes
     * up, so a view that the key shows is laid out for it.
     */
    public static void key(Object target, int code) {
        View decor = target instanceof Activity ? ((Activity) target).getWindow().getDecorView()
                : target instanceof Dialog ? ((Dialog) target).getWindow().getDecorView()
                : target instanceof Window ? ((Window) target).getDecorView() : ((View) target).getRootView();
        ViewRootImpl root = decor.getViewRootImpl();
        if (!decor.hasWindowFocus()) ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(50);
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(0);
    }

    /** key(target, code), then thenMillis pass on the fake clock. */
    public static void key(Object target, int code, long thenMillis) {
        key(target, code);
        idle(thenMillis);
    }

    /** A main-looper handler that keeps a copy of each message it gets. */
    public static Handler recorder(List<Message> into) {
        return new Handler(Looper.getMainLooper(), m -> into.add(Message.obtain(m)));
    }

    /** The text of the QR code that the image shows, read as a phone would. */
    public static String qrText(ImageView image) throws Exception {
        Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                qr.getWidth(), qr.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** The visible text of the activity and of each dialog shown over it. */
    public static String visibleText(Activity activity) {
        StringBuilder sb = new StringBuilder(text(activity.getWindow().getDecorView()));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) sb.append(text(d.getWindow().getDecorView()));
        }
        return sb.toString();
    }

    /** The visible text of the view and of the views in it, a line each. */
    public static String text(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** Draws the activity with its dialogs centred over it into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            View dv = d.getWindow().getDecorView();
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
