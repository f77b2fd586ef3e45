/*
 * Adjusts a grid's column count on large screens so that columns come out about as wide as the
 * screen width divided by the requested count. The manager keeps a weak reference to the
 * RecyclerView it is attached to and recomputes the count on attach. If the view has no width yet,
 * a one-shot global-layout listener recomputes once layout has happened. Each setSpanCount call is
 * mirrored into spanCount, which is the starting count for every recomputation.
 */
package com.galberia.onerefoisimenes;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that uses ScreenUtils to determine number of columns to use.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so this manager does not keep the view alive. It is empty outside attachment, and then
     * computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * A non-static inner class, so it can reach computeSpanCount and spanCount. It removes itself
     * before recomputing, so each registration fires once.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView v = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)v.getLayoutManager()).setSpanCount(
                    computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int initialSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        }
        // Width 0 means the view has not been laid out yet. The initial count is used for now and
        // the listener corrects it after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));
            return initialSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (ScreenUtils.isLargeScreen(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            final int screenWidth = ScreenUtils.getScreenWidth(context);
            // Integer division: for example a screen 1080 wide with 4 columns gives a target of
            // 270.
            final int targetColumnWidth = screenWidth / initialSpanCount;
            int lastDiff = Integer.MAX_VALUE;
            int newSpanCount = initialSpanCount;
            int smallestDiff = Integer.MAX_VALUE;
            // Tries counts from one up to eight above the initial one and stops once the
            // difference starts to grow. For example, with a screen 1200 wide, a view 800 wide and
            // an initial 3: the target is 400, which 2 gives exactly, so 2 is used.
            for (int possibleSpanCount = 1;
                            possibleSpanCount < initialSpanCount + 9;
                            ++possibleSpanCount) {
                int possibleColumnWidth = recyclerViewWidth / possibleSpanCount;
                int possibleDiff = Math.abs(possibleColumnWidth - targetColumnWidth);
                // Counts are tried in rising order and only a strictly smaller difference replaces
                // the best, so on a tie the smaller count wins.
                if (possibleDiff < smallestDiff) {
                    smallestDiff = possibleDiff;
                    newSpanCount = possibleSpanCount;
                } else if (possibleDiff > lastDiff) {
                    break;
                }
                lastDiff = possibleDiff;
            }

            return newSpanCount;

        } else {
            return initialSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Starts from the last count set, and the result is stored back through the override, so a
        // later attach starts from the adapted count.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors every set, including those from the layout listener, so spanCount always holds
        // the most recently requested value.
        this.spanCount = spanCount;
    }
}
