/*
 * A RecyclerView that removes its adapter whenever it is detached from a window.
 */
package com.galberia.onerefoisimenes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** Detaches the adapter when the view is detached. */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregisters this view from the old adapter and, because the flag is true, removes and
        // recycles the current item views; an adapter must be set again after reattaching.
        swapAdapter(null, true);
    }
}
