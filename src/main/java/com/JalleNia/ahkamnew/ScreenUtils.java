/*
 * Tells tablets from phones by smallest width and turns a fixed phone width in dp into pixels. For
 * example, 360 dp at density 2 gives 720 pixels.
 */
package com.JalleNia.ahkamnew;

import android.content.Context;

/**
 * Screen measures that ColumnGridLayoutManager sizes its columns by.
 */
public final class ScreenUtils
{
    /**
     * A screen whose smallest width reaches this many dp is a tablet's.
     */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    /**
     * The width of a phone screen in dp; at density 1 it is the 360 of computeSpanCount's example.
     */
    private static final int PHONE_WIDTH_DP = 360;

    private ScreenUtils()
    {
    }

    public static boolean isTablet(
            Context context)
    {
        // The smallest width is the smaller of the two screen sides, so the answer doesn't change
        // on rotation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }

    /**
     * The phone width in pixels at this screen's density.
     */
    public static int getPhoneWidth(
            Context context)
    {
        // Rounded, so that fractional densities such as 1.5 give a whole pixel count, here 540.
        return Math.round(PHONE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
