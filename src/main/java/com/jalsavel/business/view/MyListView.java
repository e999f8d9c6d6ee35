/*
 * A ListView with a pull-to-refresh header that is measured up front, added above the rows and
 * hidden by a negative top padding equal to its height. onScroll tracks the first visible
 * position. onTouchEvent uses it to record a drag only at the top of the list, moves headerState
 * between 1 (pull), 0 (release), 2 (refreshing) and 3 (done), and slides the header down by a
 * third of the finger travel. changeHeaderViewByState redraws the header for each state. Releasing
 * in state 0 enters state 2 and calls the listener, and onRefreshComplete returns to state 3. The
 * adapter setters keep a typed reference to each adapter, but only the last one set is shown.
 */
package com.jalsavel.business.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsavel.business.R;
import com.jalsavel.business.ammeter.AmmeterAdapter;
import com.jalsavel.business.ammeter.AmmeterOperateAdapter;
import com.jalsavel.business.ammeter.AmmeterTimingAdapter;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.gateway.LockAdapter;
import com.jalsavel.business.property.thirdparty.PropertyAdapter;
import com.jalsavel.business.property.jalsavel.PropertyJalsavelAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class MyListView extends ListView implements AbsListView.OnScrollListener {

    // 刷新监听接口
    public interface OnRefreshListener {
        /**
         * Called once each time a drag is released past the threshold. onRefreshComplete must
         * follow, since the header stays in state 2 and ignores pulls until then.
         */
        public void onRefresh();
    }

    SharedPreferences userPrefs;
    private View headView;
    PropertyAdapter propertyAdapter;
    PropertyJalsavelAdapter propertyJalsavelAdapter;
    LockAdapter lockAdapter;
    AmmeterOperateAdapter ammeterOperateAdapter;
    AmmeterAdapter ammeterAdapter;
    AmmeterTimingAdapter ammeterTimingAdapter;

    private TextView lastUpdatedText;
    private TextView tipsText;
    private ProgressBar progressBar;
    private ImageView arrowImage;

    private int headerWidth;
    private int headerHeight;
    /**
     * 0 release to refresh, 1 pull to refresh, 2 refreshing, 3 done; changeHeaderViewByState has a
     * case for each.
     */
    private int headerState;// 头部的状态
    /**
     * Y of the touch at which recording began; every pull distance is measured from it.
     */
    private int touchStartY;// 下拉时候的坐标
    /**
     * Set on entering state 0 so that a later drop back to state 1 plays the reverse arrow
     * animation; cleared on release.
     */
    private boolean pastThreshold;// 记录是否到了松开转状态的位置
    private boolean pullEnabled;// 是否允许下拉

    private RotateAnimation flipUpAnim;// 向上的动画
    private RotateAnimation flipDownAnim;// 向下的动画
    private LayoutInflater inflater;// 这是布局填充器
    private OnRefreshListener refreshListener;// 刷新接口的监听
    /**
     * The header is item 0, so 0 here means the list is scrolled to its top.
     */
    private int firstVisibleItem; // 当前的第一个子View
    /**
     * Reset on each ACTION_UP, so every gesture records its own start point.
     */
    private boolean recordingTouch;// 记录当前的ListView是否可以下拉，当处于顶部的时候可以下拉

    public MyListView(Context context) {
        super(context);
        init(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // 添加headView布局，箭头，进度条初始化　、动画初始化、并且开始进入刷新状态
    private void init(Context context) {
        userPrefs = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        setCacheColorHint(context.getResources().getColor(R.color.transparent));
        inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the header normally has no layout params and measureView
        // supplies defaults.
        headView = (LinearLayout) inflater.inflate(R.layout.refresh_head, null);
        arrowImage = (ImageView) headView.findViewById(R.id.head_arrowImageView);

        arrowImage.setMinimumWidth(70);
        arrowImage.setMinimumHeight(50);
        progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
        tipsText = (TextView) headView.findViewById(R.id.head_tipsTextView);
        lastUpdatedText = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

        // Measuring before layout gives headerHeight now, and the hidden position, thresholds and
        // padding all depend on it.
        measureView(headView);
        headerHeight = headView.getMeasuredHeight();
        headerWidth = headView.getMeasuredWidth();
        headView.setPadding(0, -1 * headerHeight, 0, 0);// 开始的时候隐藏headerView
        headView.invalidate();
        Log.v("size", "width:" + headerWidth + " height:" + headerHeight);
        // The false flag makes the header row non-selectable.
        addHeaderView(headView, null, false);
        setOnScrollListener(this);
        // Turns the arrow half a turn about its centre, and fillAfter keeps the end angle;
        // flipDownAnim turns it back.
        flipUpAnim = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnim.setInterpolator(new LinearInterpolator());
        flipUpAnim.setDuration(250);
        flipUpAnim.setFillAfter(true);
        // 构造下拉时候的动画
        flipDownAnim = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnim.setInterpolator(new LinearInterpolator());
        flipDownAnim.setDuration(200);
        flipDownAnim.setFillAfter(true);

        // Starting in state 2 shows the header fully with the progress bar. Touches ignore pulls
        // in that state, so the list stays there until onRefreshComplete, and the listener is not
        // called here.
        beginToRefresh(context);

    }

    // 开始刷新
    public void beginToRefresh(Context context) {
        headerState = 2;
        pullEnabled = true;
        changeHeaderViewByState();
        ArrayList<Map<String, String>> propertyList = new ArrayList<Map<String, String>>();
        ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // Users without a stored code get the jalsavel property adapter.
        String code = userPrefs.getString("code", "jalsavel");
        if (code.equals("jalsavel"))
            setPropertyJalsavelAdapter(new PropertyJalsavelAdapter(context, rows));
        else
            setPropertyAdapter(new PropertyAdapter(context, rows));
        // setAdapter replaces the previous adapter and this call runs last, so the list displays
        // the lock adapter while the property adapter is only stored.
        setLockAdapter(new LockAdapter(context, propertyList));
    }

    // 滑动监听
    public void onScroll(AbsListView view, int firstViewItem, int visibleItemCount, int totalItemCount) {
        firstVisibleItem = firstViewItem;
    }

    // 滚动状态改变
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    // 需要对ontouch时间进行重写
    public boolean onTouchEvent(MotionEvent event) {
        if (pullEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Recording starts only at the top of the list, and recordingTouch keeps a
                    // later down event from moving the start point.
                    if (firstVisibleItem == 0 && !recordingTouch) {
                        recordingTouch = true;
                        touchStartY = (int) event.getY();
                        Log.v("listview", "在down时候记录当前位置‘");
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A release during a refresh changes nothing.
                    if (headerState != 2 && headerState != 4) {
                        int oldState = headerState;
                        // Released before the threshold: the header hides with no refresh.
                        if (headerState == 1) {
                            headerState = 3;
                            changeHeaderViewByState();
                            Log.v("listview", "由下拉刷新状态，到done状态");
                        }
                        // Released past the threshold: the header snaps fully open and the
                        // listener is called once.
                        if (headerState == 0) {
                            headerState = 2;
                            changeHeaderViewByState();
                            triggerRefresh();
                            Log.v("listview", "由松开刷新状态，到done状态");
                        }
                    }
                    recordingTouch = false;
                    pastThreshold = false;
                    break;

                case MotionEvent.ACTION_MOVE:

                    int currY = (int) event.getY();
                    // Covers a drag that began lower in the list; the start point is taken when
                    // the top is first reached.
                    if (!recordingTouch && firstVisibleItem == 0) {
                        Log.v("listview", "在move时候记录下位置");
                        recordingTouch = true;
                        touchStartY = currY;
                    }

                    if (headerState != 2 && recordingTouch && headerState != 4) {
                        if (headerState == 0) {

                            // Keeps the list pinned at its top while the header is pulled, so the
                            // drag moves the header instead of scrolling rows.
                            setSelection(0);

                            // Distances are divided by 3, so a 60 px header needs 180 px of finger
                            // travel. Sliding back under that returns to state 1, and moving above
                            // the start point hides the header.
                            if ((currY - touchStartY) / 3 < headerHeight && currY - touchStartY > 0) {
                                headerState = 1;
                                changeHeaderViewByState();
                                Log.v("listview", "由松开刷新状态转变到下拉刷新状态");
                            } else if (currY - touchStartY <= 0) {
                                headerState = 3;
                                changeHeaderViewByState();
                                Log.v("listview", "由松开刷新状态转变到done状态");
                            }
                        }

                        // Also runs after the block above on the same event, but with the same
                        // distance it cannot go back to 0, which needs the distance at or above
                        // the height.
                        if (headerState == 1) {
                            setSelection(0);
                            if ((currY - touchStartY) / 3 >= headerHeight) {
                                headerState = 0;

                                pastThreshold = true;
                                changeHeaderViewByState();
                                Log.v("listview", "由done或者下拉刷新状态转变到松开刷新");
                            }

                            else if (currY - touchStartY <= 0) {
                                headerState = 3;
                                changeHeaderViewByState();
                                Log.v("listview", "由DOne或者下拉刷新状态转变到done状态");
                            }
                        }

                        // A new downward drag from done, including the first one after a refresh,
                        // enters state 1 here and gets its padding below in the same event.
                        if (headerState == 3 && currY - touchStartY > 0) {
                            headerState = 1;
                            changeHeaderViewByState();
                        }

                        if (headerState == 1) {
                            // Padding goes from -headerHeight at the start point to 0 at the
                            // threshold; with a 60 px header and a 90 px drag it is -60 + 30 =
                            // -30.
                            headView.setPadding(0, -1 * headerHeight + (currY - touchStartY) / 3, 0, 0);

                        }

                        if (headerState == 0) {
                            // The same formula past the threshold turns positive and adds space
                            // above the header; a 240 px drag on a 60 px header gives 80 - 60 =
                            // 20.
                            headView.setPadding(0, (currY - touchStartY) / 3 - headerHeight, 0, 0);
                        }
                    }
                    break;
            }
        }
        // Always forwarded, so normal scrolling and clicks still work.
        return super.onTouchEvent(event);
    }

    // 当状态改变时候，调用该方法，以更新界面
    public void changeHeaderViewByState() {
        switch (headerState) {
            case 0:// 松开刷新
                arrowImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                tipsText.setVisibility(View.VISIBLE);
                lastUpdatedText.setVisibility(View.VISIBLE);
                // The running flip is cleared first so its angle does not carry into the new one.
                arrowImage.clearAnimation();
                arrowImage.startAnimation(flipUpAnim);
                tipsText.setText("松开刷新");
                Log.v("listview", "当前状态，松开刷新");
                break;

            case 1:// 下拉刷新
                progressBar.setVisibility(View.GONE);
                tipsText.setVisibility(View.VISIBLE);
                lastUpdatedText.setVisibility(View.VISIBLE);
                arrowImage.clearAnimation();
                arrowImage.setVisibility(VISIBLE);
                // 是由松开刷新状态转变过来的
                if (pastThreshold) {
                    pastThreshold = false;
                    arrowImage.clearAnimation();
                    arrowImage.startAnimation(flipDownAnim);
                    tipsText.setText("下拉刷新");
                } else {
                    tipsText.setText("下拉刷新");
                }
                Log.v("listview", "当前状态，下拉刷新");
                break;

            case 2:// 刷新中...
                Log.d("oooooo", "beginRefresh-------");
                // Zero padding shows the header at full height while refreshing.
                headView.setPadding(0, 0, 0, 0);
                progressBar.setVisibility(View.VISIBLE);
                arrowImage.clearAnimation();
                arrowImage.setVisibility(View.GONE);
                tipsText.setText("正在刷新...");
                lastUpdatedText.setVisibility(View.VISIBLE);
                Log.v("listview", "当前状态,正在刷新...");
                break;

            case 3:
                // Case 3 never sets the arrow's visibility, so after a refresh the arrow stays
                // gone until case 1 shows it.
                headView.setPadding(0, -1 * headerHeight, 0, 0);
                progressBar.setVisibility(View.GONE);
                arrowImage.clearAnimation();
                arrowImage.setBackgroundResource(R.drawable.arrow);
                tipsText.setText("下拉刷新");
                lastUpdatedText.setVisibility(View.VISIBLE);
                Log.v("listview", "当前状态，done");
                break;

            default:
                break;
        }
    }

    // 估算headView的width以及height
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Width gets no size from a parent. Height is exact when the params give a positive
        // height, otherwise unspecified, so the header takes its content height.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    // 设置刷新监听
    public void setonRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
        // Setting a listener also enables pulling.
        pullEnabled = true;
    }

    // 刷新完毕，通知Listview恢复初始状态
    public void onRefreshComplete() {
        // Stamps the update time and hides the header.
        headerState = 3;
        lastUpdatedText.setText("最近更新:" + new Date().toLocaleString());
        changeHeaderViewByState();
    }

    // 调用接口的onrefresh方法
    private void triggerRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }


    /**
     * Each setter casts to its own adapter type, so passing another BaseAdapter throws
     * ClassCastException. It then stamps the update time and replaces the displayed adapter.
     */
    public void setPropertyAdapter(BaseAdapter adapter) {
        propertyAdapter = (PropertyAdapter) adapter;
        lastUpdatedText.setText("最近更新:" + new Date().toLocaleString());
        super.setAdapter(adapter);
    }

    public void setPropertyJalsavelAdapter(BaseAdapter adapter) {
        propertyJalsavelAdapter = (PropertyJalsavelAdapter) adapter;
        lastUpdatedText.setText("最近更新:" + new Date().toLocaleString());
        super.setAdapter(adapter);
    }

    public void setLockAdapter(BaseAdapter adapter) {
        lockAdapter = (LockAdapter) adapter;
        lastUpdatedText.setText("最近更新:" + new Date().toLocaleString());
        super.setAdapter(adapter);
    }

    public void setAmmeterOperateAdapter(BaseAdapter adapter) {
        ammeterOperateAdapter = (AmmeterOperateAdapter) adapter;
        lastUpdatedText.setText("最近更新:" + new Date().toLocaleString());
        super.setAdapter(adapter);
    }

    public void setAmmeterAdapter(BaseAdapter adapter) {
        ammeterAdapter = (AmmeterAdapter) adapter;
        lastUpdatedText.setText("最近更新:" + new Date().toLocaleString());
        super.setAdapter(adapter);
    }

    public void setAmmeterTimingAdapter(BaseAdapter adapter) {
        ammeterTimingAdapter = (AmmeterTimingAdapter) adapter;
        lastUpdatedText.setText("最近更新:" + new Date().toLocaleString());
        super.setAdapter(adapter);
    }

}
