/*
 * Pages its children horizontally, sizing and placing each child to fill the whole view, and moves
 * between pages by scrolling the container. snapToScreen clamps the page, records it in mCurScreen
 * and starts a Scroller run that mScrollStep advances once per animation frame through scrollTo.
 * When no scroll is running, onLayout snaps the scroll position to the current page. A page chosen
 * before the first layout, or kept across a size change, therefore still lands in the right place.
 */
package bsn.com.walkpass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分屏容器：每个子 View 占满一屏，从左到右排开。snapToScreen 平滑滚到第 n 屏（Scroller 驱动，
 * 每帧由 postOnAnimation 推进，不依赖绘制）。
 */
public class ScrollLayout extends ViewGroup {

    private final Scroller mScroller;
    /**
     * Clamped by snapToScreen to at least 0 and at most the last child index.
     */
    private int mCurScreen = 0;

    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                // Reposts itself until the Scroller reports the run finished; the last frame lands
                // exactly on the target.
                postOnAnimation(this);
            }
        }
    };

    public ScrollLayout(Context context) {
        this(context, null);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
    }

    /**
     * 手指拖动切屏没有做（DisplayTV 总是传 false），只由 snapToScreen 切屏。
     */
    public void setIsScroll(boolean isScroll) {
    }

    /**
     * 平滑滚到第 whichScreen 屏（超出范围时取最近的一屏），每像素 2 ms。
     */
    public void snapToScreen(int whichScreen) {
        // Example: with 3 children, 5 becomes 2 and -1 becomes 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        mCurScreen = whichScreen;
        // Example: at width 1080, moving from page 0 to page 2 gives a delta of 2160 and a 4320 ms
        // scroll.
        int delta = whichScreen * getWidth() - getScrollX();
        // Cancels any run in progress, so two step loops never drive the Scroller at once.
        removeCallbacks(mScrollStep);
        mScroller.forceFinished(true);
        if (delta != 0) {
            mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
            postOnAnimation(mScrollStep);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children get no page slot, and the next visible child moves into their place.
            if (child.getVisibility() != View.GONE) {
                child.layout(left, 0, left + width, b - t);
                left += width;
            }
        }
        // snapToScreen 可能在第一次布局前就被调用（宽度还是 0），布局后直接停在当前屏
        if (mScroller.isFinished()) {
            scrollTo(mCurScreen * width, 0);
        }
    }
}
