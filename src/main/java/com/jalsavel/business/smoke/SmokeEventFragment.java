/*
 * Shows a smoke detector's event history as a paged list with pull-to-refresh and load-more. The
 * detector's code and luId arrive as fragment arguments. The events list is shared by reference
 * with SmokeEventItemAdapter, so rows appended by the response listener appear after
 * notifyDataSetChanged. Index 0 of that list holds a header row built here, and paging offsets
 * count only the rows after it. Each page request is a Volley POST for up to 20 events. Its
 * listeners stop the refresh or load-more spinner, and a 410 reply clears the saved token and
 * opens the login screen.
 */
package com.jalsavel.business.smoke;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmokeEventFragment extends Fragment implements OnLoadmoreListener, OnRefreshListener {
    RecyclerView recyclerView;
    SmartRefreshLayout refreshLayout;
    View rootView;
    SmokeEventItemAdapter eventAdapter;
    /**
     * The adapter holds this same list object, so it is cleared and appended to, never replaced; a
     * new list would no longer reach the adapter.
     */
    List<SmokeEventItemInfo> events = new ArrayList<>();
    SharedPreferences userPrefs;
    RequestQueue requestQueue;
    /**
     * Kept as a string because it goes straight into the form parameters. onRefresh resets it to
     * "0" and onLoadmore recomputes it.
     */
    String offset = "0";
    String code;
    String luId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_smoke_event, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first, because the request started by initData uses refreshLayout,
        // userPrefs and eventAdapter, which are set up there.
        initViews();
        initData();
    }

    private void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_event_content);
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.refresh);
        userPrefs = getContext().getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false));
        eventAdapter = new SmokeEventItemAdapter(events);
        recyclerView.setAdapter(eventAdapter);
        // This fragment receives both the pull-down and the pull-up gesture, which reach onRefresh
        // and onLoadmore.
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadmoreListener(this);
    }

    private void initData() {
        Bundle bundle = getArguments();
        // Needs arguments holding code and luId, which SmokeAlarmInfoActivity supplies before the
        // fragment is shown.
        code = bundle.getString("code");
        luId = bundle.getString("luId");
        Log.d("SmokeEventFragment", "code:" + code + "--uid:" + luId);
        // The header row uses the same item type and layout as the events, so the adapter draws
        // the column labels as row 0.
        SmokeEventItemInfo topTitleItem = new SmokeEventItemInfo();
        topTitleItem.setEventType("事件类型");
        topTitleItem.setEventTime("上报时间");
        events.add(topTitleItem);
        // The first load goes through the refresh path, so its reply calls finishRefresh, and the
        // offset is still its initial "0".
        requestEvents(true);
    }

    /**
     * isRefresh only chooses which spinner to stop. New rows are appended the same way on both
     * paths, so clearing old rows before a refresh is done by onRefresh.
     */
    private void requestEvents(final boolean isRefresh) {
        if (requestQueue == null) {
            // Created once per fragment and reused by every page request until onDestroy.
            requestQueue = Volley.newRequestQueue(getContext());
        }
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("返回结果", response);
                    JSONObject resultObject = JSON.parseObject(response);
                    int status = resultObject.getIntValue("status");
                    if (status != 200) {
                        // Each branch ends the spinner that started this request, so a failure
                        // reply does not leave the layout in its loading state.
                        if (isRefresh) {
                            refreshLayout.finishRefresh();
                        } else {
                            refreshLayout.finishLoadmore();
                        }
                        CustomToast.showToast(getContext(), resultObject.getString("message"));
                        if (status == 410) {
                            SharedPreferences.Editor editor = userPrefs.edit();
                            editor.putString("token", "");
                            editor.commit();
                            Intent intent = new Intent();
                            intent.putExtra("isTokenOverdue", true);//要传递的参数，token过期
                            intent.setClass(getContext(), LoginActivity.class);
                            getContext().startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    } else {
                        // A 200 reply is read as data.list. Each element is turned back into text
                        // and bound to SmokeEventItemInfo by property name, so its eventType and
                        // eventTime keys fill the row.
                        JSONObject dataObject = resultObject.getJSONObject("data");
                        JSONArray dataArray = dataObject.getJSONArray("list");
                        // An empty list adds no rows but still ends the spinner below, as when
                        // load-more runs past the last event.
                        if (dataArray.size() > 0) {
                            for (int index = 0; index < dataArray.size(); index++) {
                                JSONObject itemObject = dataArray.getJSONObject(index);
                                SmokeEventItemInfo itemInfo = JSONObject.parseObject(itemObject.toString(), SmokeEventItemInfo.class);
                                events.add(itemInfo);
                            }
                        }
                        if (isRefresh) {
                            refreshLayout.finishRefresh();
                        } else {
                            refreshLayout.finishLoadmore();
                        }
                        // Redraws the whole list, header included, after all new rows are
                        // appended.
                        eventAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    CustomToast.showToast(getContext(), "服务器返回数据格式错误");
                    e.printStackTrace();
                }
            }
        };
        // Called for timeouts and other network or HTTP failures; it ends the spinner the same way
        // the reply path does.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isRefresh) {
                    refreshLayout.finishRefresh();
                } else {
                    refreshLayout.finishLoadmore();
                }
                if (error instanceof TimeoutError) {
                    CustomToast.showToast(getContext(), "请求超时");
                } else {
                    CustomToast.showToast(getContext(), "请求数据失败！");
                }
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, MyEntity.jalsavelUrl, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return buildParams();
            }
        };
        // With no retries, a page request that timed out fails at once, and the user can pull
        // again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));//表示超时时间为 15s
        requestQueue.add(stringRequest);
    }

    private Map<String, String> buildParams() {
        Map<String, String> map = new HashMap<>();
        map.put("op", "YSDetectorEvent");
        map.put("userId", userPrefs.getString("userId", ""));
        map.put("token", userPrefs.getString("token", ""));
        map.put("luId", luId);
        map.put("code", code);
        // Asks for at most 20 events starting at offset.
        map.put("offset", offset);
        map.put("limit", "20");
        // the token is kept out of the log
        Map<String, String> logMap = new HashMap<>(map);
        logMap.remove("token");
        Log.d("YGetIdcardList", logMap.toString());
        return map;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Replies still under way are dropped: their callbacks need the context, which is gone once
        // the fragment is detached.
        if (requestQueue != null) {
            // The filter returns true for every request, so all of this queue's pending requests
            // are cancelled before the queue is stopped.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
        }
    }

    @Override
    public void onRefresh(RefreshLayout refreshlayout) {
        // Old rows are dropped and the header rebuilt before the request is sent, so index 0 stays
        // the header and paging starts again at offset zero.
        events.clear();
        SmokeEventItemInfo topTitleItem = new SmokeEventItemInfo();
        topTitleItem.setEventType("事件类型");
        topTitleItem.setEventTime("上报时间");
        events.add(topTitleItem);
        this.offset = "0";
        requestEvents(true);
    }

    @Override
    public void onLoadmore(RefreshLayout refreshlayout) {
        // The next page starts after the event rows already loaded (the header row not counted).
        this.offset = String.valueOf(events.size() - 1);
        // With the header plus 40 loaded events, size is 41, so this request asks for up to 20
        // events from offset 40.
        requestEvents(false);
    }
}
