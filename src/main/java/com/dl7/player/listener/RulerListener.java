package com.dl7.player.listener;

/**
 * Hears a ruler view being dragged by touch and the value it points at.
 */
public interface RulerListener {
    /** range is maxValue - minValue; value is the one now under the indicator. */
    void onValueChanged(int range, int value, boolean fromUser);

    void onDragStart();

    void onDragging();

    void onDragEnd();
}
