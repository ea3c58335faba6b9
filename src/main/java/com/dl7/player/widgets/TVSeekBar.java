package com.dl7.player.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

/**
 * A SeekBar stepped with the remote: DPAD LEFT/RIGHT key down (repeats included) reports the start
 * of a key seek before the usual step, and key up reports its end. It keeps those keys at either
 * end too, so focus does not move on to a hidden menu beside it.
 */
public class TVSeekBar extends SeekBar {

    public interface KeySeekListener {
        void onKeyStartTrackingTouch();

        void onKeyStopTrackingTouch();
    }

    private KeySeekListener keySeekListener;

    public TVSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeySeekListener(KeySeekListener listener) {
        keySeekListener = listener;
    }

    private static boolean isSeekKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isSeekKey(keyCode) && isEnabled() && keySeekListener != null) {
            keySeekListener.onKeyStartTrackingTouch();
        }
        return super.onKeyDown(keyCode, event) || isSeekKey(keyCode) && isEnabled();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isSeekKey(keyCode) && isEnabled() && keySeekListener != null) {
            keySeekListener.onKeyStopTrackingTouch();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
