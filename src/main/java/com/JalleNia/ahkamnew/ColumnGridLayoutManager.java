package com.JalleNia.ahkamnew;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * RecyclerView grid layout manager that, on tablets, picks the span count whose column width is
 * closest to the column width on a phone.
 */
public class ColumnGridLayoutManager
        extends GridLayoutManager
{
    /**
     * A weak reference, so this manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * The span count most recently passed to setSpanCount. onAttachedToWindow feeds it back into
     * computeSpanCount, whose result goes to super.setSpanCount, so it never replaces this one.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(
            Context context,
            int spanCount)
    {
        super(context, spanCount);

    }

    @Override
    public void setSpanCount(
            int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(
            RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Set the desired span count to cause grid recalculation.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(
            RecyclerView view,
            RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * defaultSpanCount must be positive, otherwise the phone cell width division throws
     * ArithmeticException.
     */
    protected final int computeSpanCount(
            int defaultSpanCount)
    {
        int result = defaultSpanCount;
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView != null)
        {
            int width = recyclerView.getWidth();

            // A width of 0 means the view has not been laid out yet, so the computation is retried
            // once layout happens.
            if (width == 0)
            {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(
                        recyclerView));
            }
            else
            {
                final Context c = recyclerView.getContext();

                if (ScreenUtils.isTablet(c))
                {
                    // Tablets only: try up to nine span counts starting at the default and take
                    // the one whose column width is closest to the column width on a phone.
                    final int cellWidthOnPhone = ScreenUtils.getPhoneWidth(c) / defaultSpanCount;
                    int bestSpanCount = defaultSpanCount;
                    // Initialize with largest possible value.
                    int delta = Integer.MAX_VALUE;
                    int previousDelta = delta;

                    for (int i = 0; i < 9; ++i)
                    {
                        int spanCount = defaultSpanCount + i;
                        // Integer division. For example, phone width 360 with default 2 gives 180.
                        // A tablet width of 800 yields 400, 266, 200, 160 and 133 for spans 2 to
                        // 6, with diffs 220, 86, 20, 20 and 47. The loop stops at 47 and picks 4.
                        int cellWidth = width / spanCount;
                        int diff = Math.abs(cellWidth - cellWidthOnPhone);

                        if (diff < delta)
                        {
                            delta = diff;
                            bestSpanCount = spanCount;
                        }
                        else
                        {
                            // A diff that is equal to the previous one keeps scanning; only a
                            // rising diff ends the loop.
                            if (diff > previousDelta)
                            {
                                // We can assume we're passed the most similar value.  Small
                                // optimization.
                                break;
                            }
                        }

                        previousDelta = diff;
                    }

                    result = bestSpanCount;
                }
                else
                {
                    result = defaultSpanCount;
                }
            }
        }

        return result;
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out and then stops listening.
     */
    protected final class SpanCountListener
            implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountListener(
                RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // The listener removes itself first, so it fires only once.
            // removeGlobalOnLayoutListener is the method name before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(
                    spanCount));
        }
    }
}
