// Stand-in for the SmartRefreshLayout library's SmartRefreshLayout (not served by any registry): a ViewGroup around
// one content view (its first plain child). Pulling the content down past the header's height and letting go
// refreshes; pulling it up at its end past the footer's height loads more; finishRefresh/finishLoadmore end them.
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.impl.ClassicsText;
import com.scwang.smartrefresh.layout.impl.RefreshBottomWrapper;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout, RefreshKernel {

    boolean mIsBeingDragged;
    boolean mInnerRequestDisallowInterceptTouchEvent;
    Class<?> mSuperClassGroup = ViewGroup.class;
    RefreshKernel mRefreshKernel = this;
    RefreshState mState = RefreshState.None;
    OnRefreshListener mRefreshListener = DefaultRefreshListener.getInstance();
    OnLoadmoreListener mLoadmoreListener = DefaultLoadmoreListener.getInstance();
    RefreshHeader mRefreshHeader;
    RefreshFooter mRefreshFooter;
    View mRefreshContent;
    ValueAnimator mAnimator;
    /** Offset of the content: positive when pulled down, negative when pulled up. */
    int mSpinner;
    int mHeaderHeight;
    int mFooterHeight;
    int mTouchSlop;
    float mTouchY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = mFooterHeight = (int) (60 * getResources().getDisplayMetrics().density);
    }

    static RefreshHeader getDefaultRefreshHeaderCreater(Context context, RefreshLayout layout) {
        return new ClassicsText(context, true);
    }

    static RefreshFooter getDefaultRefreshFooterCreater(Context context, RefreshLayout layout) {
        return new ClassicsText(context, false);
    }

    /** What a refresh does while no listener is set: it ends at once. */
    static void defaultRefresh(RefreshLayout layout) {
        layout.finishRefresh();
    }

    static void defaultLoadmore(RefreshLayout layout) {
        layout.finishLoadmore();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RefreshHeader) {
                mRefreshHeader = (RefreshHeader) child;
            } else if (child instanceof RefreshFooter) {
                mRefreshFooter = (RefreshFooter) child;
            } else if (mRefreshContent == null) {
                mRefreshContent = child;
            } else {
                mRefreshFooter = new RefreshBottomWrapper(child);
            }
        }
        if (mRefreshHeader == null) {
            mRefreshHeader = DefaultHeaderFactory.getInstance().createRefreshHeader(getContext(), this);
            addView(mRefreshHeader.getView());
        }
        if (mRefreshFooter == null) {
            mRefreshFooter = DefaultFooterFactory.getInstance().createRefreshFooter(getContext(), this);
            addView(mRefreshFooter.getView());
        }
        mRefreshFooter.onInitialized(mRefreshKernel, mFooterHeight, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The content always gets the layout's full height here; the library measures it by
            // its own layout params.
            int h = child == mRefreshContent ? height
                    : child == mRefreshHeader.getView() ? mHeaderHeight : mFooterHeight;
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    /** The header sits just above the content and the footer just below; the spinner moves all of them. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int top = child == mRefreshContent ? 0 : child == mRefreshHeader.getView() ? -mHeaderHeight : b - t;
            child.layout(0, top, r - l, top + child.getMeasuredHeight());
        }
    }

    /**
     * A vertical move past the touch slop that the content cannot scroll (down at its top, up at its end) becomes a
     * pull: the content gets a cancel and the following moves drag the spinner until the finger lifts.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouchY = e.getY();
        } else if (action == MotionEvent.ACTION_MOVE && !mIsBeingDragged && mState == RefreshState.None) {
            float dy = e.getY() - mTouchY;
            if (Math.abs(dy) > mTouchSlop && !mRefreshContent.canScrollVertically(dy > 0 ? -1 : 1)) {
                mIsBeingDragged = true;
                MotionEvent cancel = MotionEvent.obtain(e);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
        }
        if (!mIsBeingDragged) {
            return super.dispatchTouchEvent(e);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            moveSpinnerInfinitely(e.getY() - mTouchY);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIsBeingDragged = false;
            overSpinner();
        }
        return true;
    }

    /** Follows the finger at half its distance, with no limit, in a direction the content cannot scroll. */
    void moveSpinnerInfinitely(float dy) {
        if (mRefreshContent.canScrollVertically(dy > 0 ? -1 : 1)) {
            dy = 0;
        }
        // The library damps the pull toward a maximum drag height; here the offset keeps growing
        // at half the finger's travel, so a 300 px pull gives a spinner of 150.
        moveSpinner((int) (dy / 2), false);
    }

    /** One frame of an animation of the spinner. */
    void animSpinner(float spinner) {
        moveSpinner(Math.round(spinner), true);
    }

    /** Places the spinner; a drag (not an animation) also sets the pull state from the distance. */
    void moveSpinner(int spinner, boolean isAnimator) {
        mSpinner = spinner;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(spinner);
        }
        if (!isAnimator) {
            setState(spinner > 0
                    ? (spinner < mHeaderHeight ? RefreshState.PullDownToRefresh : RefreshState.ReleaseToRefresh)
                    : spinner < 0
                    ? (-spinner < mFooterHeight ? RefreshState.PullUpToLoad : RefreshState.ReleaseToLoad)
                    : RefreshState.None);
        }
        if (spinner <= 0) {
            float percent = -spinner / (float) mFooterHeight;
            if (isAnimator) {
                mRefreshFooter.onPullReleasing(percent, -spinner, mFooterHeight, 0);
            } else {
                mRefreshFooter.onPullingUp(percent, -spinner, mFooterHeight, 0);
            }
        }
    }

    /** The finger is up: refresh or load when pulled far enough, else spring back. */
    void overSpinner() {
        if (mState == RefreshState.ReleaseToRefresh) {
            setState(RefreshState.Refreshing);
            startSpinnerAnimator(mHeaderHeight);
            mRefreshListener.onRefresh(this);
        } else if (mState == RefreshState.ReleaseToLoad) {
            setState(RefreshState.Loading);
            startSpinnerAnimator(-mFooterHeight);
            mRefreshFooter.onStartAnimator(this, mFooterHeight, 0);
            mLoadmoreListener.onLoadmore(this);
        } else {
            resetStatus();
            startSpinnerAnimator(0);
        }
    }

    void resetStatus() {
        setState(RefreshState.None);
    }

    @Override
    public void startSpinnerAnimator(int endSpinner) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mSpinner, endSpinner);
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(AnimatorUpdateCallback.create(this));
        mAnimator.start();
    }

    @Override
    public void setState(RefreshState state) {
        RefreshState old = mState;
        if (old != state) {
            mState = state;
            mRefreshHeader.onStateChanged(this, old, state);
            mRefreshFooter.onStateChanged(this, old, state);
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadmoreListener(OnLoadmoreListener listener) {
        mLoadmoreListener = listener;
    }

    /** Ends a refresh: the spinner goes back once the caller has returned. Outside a refresh it does nothing. */
    @Override
    public void finishRefresh() {
        if (mState == RefreshState.Refreshing) {
            resetStatus();
            post(KernelRunnable.create(this));
        }
    }

    @Override
    public void finishLoadmore() {
        if (mState == RefreshState.Loading) {
            mRefreshFooter.onFinish(this);
            resetStatus();
            post(KernelRunnable.create(this));
        }
    }
}
