package com.obneren.Mouh_Milano_2019;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Extension of GridLayoutManager that automatically compute span count to the most suitable to spanCount.
 * @see {@link android.support.v7.widget.GridLayoutManager}
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * One-shot listener: it removes itself before recomputing, so later layout passes do not
     * trigger it again.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView mView = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) mView.getLayoutManager();
            // Reads the outer spanCount at layout time, not when the listener was created, and
            // applies the result without making it the column count the next computation starts
            // from.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    protected int spanCount; //< the column count
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * The result is never below spanCount. spanCount must be at least 1, since it is used as a
     * divisor.
     */
    protected final int computeSpanCount(int spanCount) {
        // Checks that the recyclerView reference is still valid.
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null)
            return spanCount;

        // If the width of the recyclerView is still 0 (the view has not been yet initialized)
        // then create an OnGlobalLayoutListener to wait the rendering and then update the span count.
        if (recyclerView.getWidth() == 0) {
            // A zero width means the view has not been laid out. The count is recomputed once on
            // the next global layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }

        // Get the context of the recyclerView
        final Context context = recyclerView.getContext();

        // On wide screens, pick the span count whose column width is closest to the
        // reference column width.
        if (DisplayUtils.isWideScreen(context)) {
            int width = recyclerView.getWidth();
            // Example: reference width 1200 and spanCount 3 give cardWidth 400. For width 1800,
            // counts 3, 4, 5 and 6 give diffs 200, 50, 40 and 100, so 5 is returned.
            int cardWidth = DisplayUtils.getReferenceWidth(context) / spanCount;

            int optimalSpanCount = spanCount;
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;

            // At most nine counts are tried, from spanCount to spanCount + 8.
            for (int i = 0; i < 9; i++) {
                int newSpanCount = spanCount + i;
                int newCardWidth = width / newSpanCount;
                int diff = Math.abs(newCardWidth - cardWidth);

                // On a tie the smaller count found first is kept.
                if (diff < minDiff) {
                    optimalSpanCount = newSpanCount;
                    minDiff = diff;
                } else if (diff > lastDiff) {
                    // If the difference is getting bigger, stop looping and return.
                    return optimalSpanCount;
                }
                lastDiff = diff;
            }

            return optimalSpanCount;
        }

        int width = recyclerView.getWidth();
        // On narrow screens the count stays unchanged.
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // A weak reference, so the manager does not keep a detached view alive. It is cleared in
        // onDetachedFromWindow.
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the field equal to the count asked for, so each computeSpanCount starts from it.
        this.spanCount = spanCount;
    }
}
