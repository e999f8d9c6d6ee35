/*
 * Tracks one refresh and one load at a time with two flags. A pull released past the header's
 * height, or a call to beginRefresh, sets refreshing. A footer tap, or an idle scroll ending on
 * the footer, sets loading. onRefreshComplete clears both. onScroll records the first visible
 * position, so the touch handler starts a pull only while the header row is on top. The listener
 * is called only on these transitions, never while a refresh or a load is already marked.
 */
package com.jalsavel.business.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.business.R;
import com.jalsavel.business.property.jalsavel.PropertyJalsavelAdapter;

import java.util.Date;

/**
 * ListView with pull-down refresh and a "load more" footer. The header is refresh_head, as in
 * MyListView: hidden by a negative top padding, it follows a third of the drag, and a release past
 * its height calls onRefresh. The footer row calls onLoadMore when tapped or when a scroll ends on
 * it. Header and footer count as list positions, so row n is at position n + 1.
 * onRefreshComplete ends both a refresh and a load.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private final View headView;
    private final View arrowImage;
    private final View progressBar;
    private final TextView tipsText;
    private final TextView lastUpdatedText;
    private final TextView footText;
    /**
     * Measured once with unspecified specs, so this is the header's natural height; a top padding
     * of -headerHeight hides it exactly.
     */
    private final int headerHeight;
    /**
     * -1 while no pull is tracked; otherwise the y where the current pull began.
     */
    private int touchStartY = -1;
    /**
     * Kept up to date by onScroll; 0 means the header row is at the top.
     */
    private int firstVisibleItem;
    private boolean pullRefresh = true;
    private boolean pullLoad;
    private boolean refreshing;
    private boolean loading;
    private IXListViewListener listener;
    private PropertyJalsavelAdapter propertyJalsavelAdapter;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headView = LayoutInflater.from(context).inflate(R.layout.refresh_head, null);
        arrowImage = headView.findViewById(R.id.head_arrowImageView);
        progressBar = headView.findViewById(R.id.head_progressBar);
        tipsText = (TextView) headView.findViewById(R.id.head_tipsTextView);
        lastUpdatedText = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
        // The header has not been laid out yet, so it is measured here by hand to know how far to
        // hide it.
        headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = headView.getMeasuredHeight();
        showHeader(-headerHeight, "下拉刷新");
        // Added as not selectable, so the header row never takes a click or a selection.
        addHeaderView(headView, null, false);

        // The text sits in a frame so that hiding it leaves a footer row of no height.
        FrameLayout foot = new FrameLayout(context);
        footText = new TextView(context);
        footText.setGravity(Gravity.CENTER);
        // 15 dp converted to pixels, e.g. 45 px at density 3.0.
        int pad = (int) (15 * getResources().getDisplayMetrics().density);
        footText.setPadding(0, pad, 0, pad);
        footText.setVisibility(GONE);
        footText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        foot.addView(footText);
        // The footer frame stays in the list while its text is gone, so header and footer always
        // take positions 0 and getCount() - 1.
        addFooterView(foot, null, false);
        setOnScrollListener(this);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefresh = enable;
    }

    /** Shows the footer ("查看更多") or hides it; while hidden no load starts. */
    public void setPullLoadEnable(boolean enable) {
        pullLoad = enable;
        footText.setVisibility(enable ? VISIBLE : GONE);
        // While a load runs, the footer keeps "正在加载..."; onRefreshComplete resets it.
        if (!loading) {
            footText.setText("查看更多");
        }
    }

    public void setPropertyJalsavelAdapter(PropertyJalsavelAdapter adapter) {
        propertyJalsavelAdapter = adapter;
        // The ListView wraps this adapter together with the header and footer views.
        setAdapter(adapter);
    }

    public PropertyJalsavelAdapter getPropertyJalsavelAdapter() {
        return propertyJalsavelAdapter;
    }

    /** Shows the refreshing header; the caller has started the load itself. */
    public void beginRefresh() {
        refreshing = true;
        arrowImage.clearAnimation();
        arrowImage.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        showHeader(0, "正在刷新...");
        // Scrolls to the header so the refreshing state can be seen.
        setSelection(0);
    }

    /** Ends a refresh and a load: hides the header and resets the footer. */
    public void onRefreshComplete() {
        refreshing = false;
        loading = false;
        progressBar.setVisibility(GONE);
        arrowImage.setVisibility(VISIBLE);
        arrowImage.setRotation(0);
        showHeader(-headerHeight, "下拉刷新");
        lastUpdatedText.setText("最近更新:" + new Date().toLocaleString());
        footText.setText("查看更多");
    }

    private void showHeader(int topPadding, String tips) {
        headView.setPadding(0, topPadding, 0, 0);
        tipsText.setText(tips);
    }

    private void startLoadMore() {
        if (pullLoad && !loading && !refreshing && listener != null) {
            loading = true;
            footText.setText("正在加载...");
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pullRefresh && !refreshing) {
            int y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A pull is tracked only if the press starts with the header row on top;
                    // otherwise tracking stays at -1 until a move reaches the top.
                    touchStartY = firstVisibleItem == 0 ? y : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A drag that scrolls the list back to its top starts the pull from the
                    // current y, so the header grows only from that point.
                    if (touchStartY < 0 && firstVisibleItem == 0) {
                        touchStartY = y;
                    }
                    // Only a third of the finger's travel moves the header. With a 60 px header,
                    // the finger must move 180 px past the start before "松开刷新" shows.
                    int pull = (y - touchStartY) / 3;
                    if (touchStartY >= 0) {
                        if (pull > 0) {
                            // Keeps the list pinned at the header while the header is pulled open,
                            // so the rows do not scroll along.
                            setSelection(0);
                        }
                        arrowImage.setRotation(pull >= headerHeight ? 180 : 0);
                        // Top padding runs from -headerHeight (hidden) through 0 (fully shown) and
                        // beyond, so the header keeps growing as the finger goes on.
                        showHeader(Math.max(pull, 0) - headerHeight, pull >= headerHeight ? "松开刷新" : "下拉刷新");
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The threshold is recomputed at the release point, so a pull that passed the
                    // height and was pushed back before release does not refresh; CANCEL never
                    // refreshes.
                    if (touchStartY >= 0 && (y - touchStartY) / 3 >= headerHeight
                            && event.getAction() == MotionEvent.ACTION_UP) {
                        beginRefresh();
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        showHeader(-headerHeight, "下拉刷新");
                    }
                    touchStartY = -1;
                    break;
            }
        }
        // The event always goes on to the ListView as well, so normal scrolling and row clicks
        // still work.
        return super.onTouchEvent(event);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A scroll that ends with the footer in view loads more; a list that cannot scroll loads by tap.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
                && canScrollVertically(-1)) {
            startLoadMore();
        }
    }
}
