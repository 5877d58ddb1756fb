/*
 * An image button that keeps its own checked flag and shows it by tinting. setChecked stores the
 * flag and sets or clears a multiply colour filter, and toggle goes through setChecked so the flag
 * and the tint stay in step.
 */
package com.veltebex.android.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * A navigation bar image button with an on/off state; while on, its image is tinted.
 */
public class NaviBarImageToggleButton extends NaviBarImageButton implements Checkable {

    /**
     * Starts unchecked, with no filter set.
     */
    private boolean checked = false;

    public NaviBarImageToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;

        if (checked) {
            // MULTIPLY tints the button's image with the opaque colour while it is checked;
            // clearColorFilter brings back the plain image.
            setColorFilter(0xFF33B5E5, PorterDuff.Mode.MULTIPLY);
        } else {
            clearColorFilter();
        }
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the tint follows the new state.
        setChecked(!checked);
    }
}
