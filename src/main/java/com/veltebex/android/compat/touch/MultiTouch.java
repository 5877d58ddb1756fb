/*
 * Re-exports the platform's multi-touch action constants and forwards pointer count, pointer id
 * and per-pointer coordinates to the MotionEvent methods of the same name. It holds no state, and
 * its methods can be called in any order on any event.
 */
package com.veltebex.android.compat.touch;

import android.view.MotionEvent;

/**
 * Multi-touch access to MotionEvent, handed on to the platform's own methods and constants.
 */
public final class MultiTouch {
    public static final int ACTION_MASK = MotionEvent.ACTION_MASK;
    public static final int ACTION_POINTER_DOWN = MotionEvent.ACTION_POINTER_DOWN;
    public static final int ACTION_POINTER_UP = MotionEvent.ACTION_POINTER_UP;
    /**
     * The pointer index of a pointer-down or pointer-up action is (action &
     * ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT.
     */
    public static final int ACTION_POINTER_INDEX_MASK = MotionEvent.ACTION_POINTER_INDEX_MASK;
    public static final int ACTION_POINTER_INDEX_SHIFT = MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    public static int getPointerCount(MotionEvent event) {
        return event.getPointerCount();
    }

    /**
     * A finger keeps its id while it is down, but its index can shift as other fingers lift.
     */
    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }

    public static float getX(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
