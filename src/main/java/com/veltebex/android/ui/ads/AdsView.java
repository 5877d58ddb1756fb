package com.veltebex.android.ui.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Keeps the room for the ad banner: 90 dp on a screen that takes the 728×90 banner, 50 dp on
 * others, and no room at all while the ads are hidden.
 */
public class AdsView extends View {

    private final float density;

    /** Room in pixels; the 320×50 banner until the screen is known. */
    private int adHeight;

    public AdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        adHeight = Math.round(50 * density);
    }

    public int getAdHeight() {
        return adHeight;
    }

    /** A screen that takes the 728×90 banner. */
    public void setScreenSize(int width, int height) {
        adHeight = Math.round(90 * density);
        requestLayout();
    }

    /** A smaller screen keeps the room of the 320×50 banner; a 468×60 one makes its frame taller. */
    public void setScreenHeight(int height) {
        adHeight = Math.round(50 * density);
        requestLayout();
    }

    public void setAdsVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), adHeight);
    }
}
