package com.veltebex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button of the navigation bar.
 */
public class NaviBarImageButton extends ImageButton {

    public NaviBarImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
