package com.galberia.onerefoisimenes;

import android.content.Context;
import android.content.res.Configuration;

/** Screen size queries. */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** True when the screen layout size is large or more. */
    public static boolean isLargeScreen(Context context) {
        // Masking keeps only the size bits. The size constants rise from small to xlarge, so ">=
        // large" also accepts xlarge.
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
