/*
 * Shows a paged list of ID-card entries for the intent's "number" extra and lets the user cancel
 * one of them, using POST requests to MyEntity.jalsavelUrl with op YGetIdcardList and YDelIdcard.
 * The constructor finds the views, builds the adapter over the shared items list, then init wires
 * the refresh and load-more callbacks and starts the first fetch. A refresh empties the list and
 * asks from offset 0, while load-more asks from the current item count, and both append the parsed
 * entries and notify the adapter. Confirming a cancel in the dialog posts YDelIdcard, and success
 * triggers a full refresh. A status of 410 in either response blanks the stored token and opens
 * the login screen.
 */
package com.jalsavel.business.taskmanage.idcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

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
import com.jalsavel.business.view.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the refresh layout's refresh and load-more listener and as the adapter's click listener,
 * so all three callbacks end up in fetchList or clickListener.
 */
public class IdCardListHelper implements OnLoadmoreListener, OnRefreshListener, IdCardListAdapter.MyClickListener {
    Context context;
    Activity activity;
    RecyclerView recyclerView;
    IdCardListAdapter adapter;
    SmartRefreshLayout refreshLayout;
    SharedPreferences prefs;
    RequestQueue requestQueue;
    /**
     * Sent as the "offset" parameter. fetchList sets it to "0" on refresh or to the item count on
     * load-more, and buildListParams reads it.
     */
    String offset = "0";
    /**
     * The adapter holds this same list object, so it is changed in place and never replaced, and
     * notifyDataSetChanged then shows the current contents.
     */
    List<IdCardItemInfo> items = new ArrayList<IdCardItemInfo>();

    /**
     * The context must be an Activity whose layout has rc_content and refresh, because both views
     * are looked up here. The adapter is built before init because setupViews attaches it.
     */
    public IdCardListHelper(Context context) {
        this.context = context;
        this.activity = (Activity) context;
        this.recyclerView = (RecyclerView) activity.findViewById(R.id.rc_content);
        refreshLayout = (SmartRefreshLayout) activity.findViewById(R.id.refresh);
        prefs = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        adapter = new IdCardListAdapter(items, this);
        init();
    }

    private void init() {
        setupViews(items);
        fetchList(true);
    }

    /**
     * With refresh true it restarts from the first page, and otherwise it appends the next page.
     * Either way it finishes the matching refresh or load-more indicator when a response or error
     * arrives.
     */
    private void fetchList(final boolean refresh) {
        if (refresh) {
            // The list is emptied and the adapter notified before the request goes out, so old
            // rows disappear at once even if the request fails.
            items.clear();
            adapter.notifyDataSetChanged();
            offset = "0";
        } else {
            // Example: with 40 items loaded, load-more asks for offset "40" and buildListParams
            // adds limit "20", giving items 40 to 59.
            offset = String.valueOf(items.size());
        }
        // Created on first use and then shared with cancelAuthorization.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    Log.d("返回结果", response);
                    JSONObject res = JSON.parseObject(response);
                    int status = res.getIntValue("status");
                    // For any status other than 200 the indicator is finished and the server's
                    // message is shown.
                    if (status != 200) {
                        if (refresh) {
                            refreshLayout.finishRefresh();
                        } else {
                            refreshLayout.finishLoadmore();
                        }
                        CustomToast.showToast(context, res.getString("message"));
                        // 410 clears the stored token and starts LoginActivity with isTokenOverdue
                        // set, without finishing this activity.
                        if (status == 410) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", "");
                            editor.commit();
                            Intent intent = new Intent();
                            intent.putExtra("isTokenOverdue", true);
                            intent.setClass(context, LoginActivity.class);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    } else {
                        JSONObject data = res.getJSONObject("data");
                        JSONArray array = data.getJSONArray("ldnList");
                        // An empty ldnList adds nothing, so load-more past the last page leaves
                        // the list unchanged but still finishes the indicator.
                        if (array.size() > 0) {
                            for (int i = 0; i < array.size(); i++) {
                                // Each array element is turned back into a JSON string and mapped
                                // onto IdCardItemInfo by fastjson.
                                IdCardItemInfo info = JSONObject.parseObject(array.getJSONObject(i).toString(), IdCardItemInfo.class);
                                items.add(info);
                            }
                        }
                        if (refresh) {
                            refreshLayout.finishRefresh();
                        } else {
                            refreshLayout.finishLoadmore();
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    CustomToast.showToast(context, "服务器返回数据格式错误");
                    e.printStackTrace();
                }
            }
        };

        // Finishes the indicator that started this request, then tells a timeout apart from any
        // other Volley failure.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (refresh) {
                    refreshLayout.finishRefresh();
                } else {
                    refreshLayout.finishLoadmore();
                }
                if (error instanceof TimeoutError) {
                    CustomToast.showToast(context, "请求超时");
                } else {
                    CustomToast.showToast(context, "请求数据失败！");
                }
            }
        };
        StringRequest request = new StringRequest(Request.Method.POST, MyEntity.jalsavelUrl, responseListener,
                errorListener) {
            // Volley calls this when it builds the request body, so the params reflect the offset
            // field at that moment.
            protected Map<String, String> getParams() throws AuthFailureError {
                return buildListParams();
            }
        };

        // A 15-second timeout with 0 retries, so a timed-out request is reported and not sent
        // again.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    private void setupViews(List<IdCardItemInfo> items) {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadmoreListener(this);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * "number" comes from the hosting activity's intent, and getStringExtra gives null if that
     * extra is absent. userId and token default to "" when nothing is stored.
     */
    private Map<String, String> buildListParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("op", "YGetIdcardList");
        params.put("number", activity.getIntent().getStringExtra("number"));
        params.put("userId", prefs.getString("userId", ""));
        params.put("token", prefs.getString("token", ""));
        params.put("offset", offset);
        // Page size, and the step by which load-more offsets grow as items arrive.
        params.put("limit", "20");
        // the token is kept out of the log
        Map<String, String> logParams = new HashMap<String, String>(params);
        logParams.remove("token");
        Log.d("YGetIdcardList", logParams.toString());
        return params;
    }

    @Override
    public void clickListener(final int dnId) {
        ConfirmDialog confirmDialog = new ConfirmDialog(context, new ConfirmDialog.Callback() {
            @Override
            public void callback(int flag) {
                switch (flag) {
                    case 1:
                        cancelAuthorization(dnId);
                        break;
                    default:
                        break;
                }
            }
        });
        confirmDialog.setTitileGone();
        confirmDialog.setConfirmText("是");
        confirmDialog.setCancelText("否");
        confirmDialog.setContent("确定取消授权吗");

        // Tapping outside and the back key cannot close the dialog, so it ends only through its
        // own buttons.
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * Posts YDelIdcard for the given id using the same status handling as fetchList, except that
     * there is no refresh indicator to finish.
     */
    private void cancelAuthorization(final int id) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    Log.d("返回结果", response);
                    JSONObject res = JSON.parseObject(response);
                    int status = res.getIntValue("status");
                    if (status != 200) {
                        CustomToast.showToast(context, res.getString("message"));
                        if (status == 410) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", "");
                            editor.commit();
                            Intent intent = new Intent();
                            intent.putExtra("isTokenOverdue", true);
                            intent.setClass(context, LoginActivity.class);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    } else {
                        // On success the list is reloaded from offset 0 so that the cancelled
                        // entry is no longer shown.
                        fetchList(true);
                    }
                } catch (JSONException e) {
                    CustomToast.showToast(context, "服务器返回数据格式错误");
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError) {
                    CustomToast.showToast(context, "请求超时");
                } else {
                    CustomToast.showToast(context, "取消授权失败！");
                }
            }
        };
        StringRequest request = new StringRequest(Request.Method.POST, MyEntity.jalsavelUrl, responseListener,
                errorListener) {
            protected Map<String, String> getParams() throws AuthFailureError {
                return buildCancelParams(id);
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * The id is sent as its decimal string, e.g. 37 becomes "37", together with the same number,
     * userId and token as the list request.
     */
    private Map<String, String> buildCancelParams(int id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("op", "YDelIdcard");
        params.put("number", activity.getIntent().getStringExtra("number"));
        params.put("userId", prefs.getString("userId", ""));
        params.put("token", prefs.getString("token", ""));
        params.put("dnId", id + "");
        // the token is kept out of the log
        Map<String, String> logParams = new HashMap<String, String>(params);
        logParams.remove("token");
        Log.d("YDelIdcard", logParams.toString());
        return params;
    }

    @Override
    public void onRefresh(RefreshLayout refreshlayout) {
        fetchList(true);
    }

    @Override
    public void onLoadmore(RefreshLayout refreshlayout) {
        fetchList(false);
    }
}
