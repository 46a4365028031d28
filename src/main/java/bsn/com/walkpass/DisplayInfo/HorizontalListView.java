/*
 * Lays out an adapter's items left to right at their measured widths, starting at x = 0, with no
 * scrolling or selection. The data set observer only marks the children stale and requests layout.
 * onLayout then removes every child and asks the adapter for fresh views, passing no old view to
 * reuse, before placing them. setAdapter takes the same path, so a new adapter, or a null one, is
 * picked up on the next layout pass.
 */
package bsn.com.walkpass.DisplayInfo;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向列表（电视屏的历史记录条）：adapter 的每一项从左到右依次排开，不滚动。
 * 数据变化（notifyDataSetChanged）后，下一次布局时重新向 adapter 取全部子 View。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Set by the observer and by setAdapter, and cleared in onLayout; while it is false, layout
     * only repositions the existing children.
     */
    private boolean mDataChanged = false;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // Forces a rebuild even when the new adapter is null, so the old children are removed on
        // the next layout.
        mObserver.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mDataChanged) {
            mDataChanged = false;
            removeAllViewsInLayout();
            // A null adapter gives a count of 0, which leaves the view empty.
            int count = mAdapter == null ? 0 : mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                View child = mAdapter.getView(i, null, this);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                // Views inflated without a parent carry no params; ViewGroup's defaults are
                // WRAP_CONTENT in both directions, which keeps lp.width and lp.height readable
                // below.
                if (params == null) {
                    params = generateDefaultLayoutParams();
                }
                // Adding in layout with preventRequestLayout true avoids requesting another layout
                // from inside onLayout.
                addViewInLayout(child, -1, params, true);
            }
        }
        int height = bottom - top;
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Each child is measured against this view's full width and height as exact limits
            // with no padding, so a MATCH_PARENT child takes the whole width. Example: three
            // children 100 px wide land at x 0, 100 and 200, and anything past the right edge is
            // clipped.
            child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), 0, lp.width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, lp.height));
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }
}
