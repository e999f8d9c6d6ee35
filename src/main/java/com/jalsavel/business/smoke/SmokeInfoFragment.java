/*
 * Loads and shows the details of one smoke detector and sends a silence command once the user
 * confirms. onViewCreated calls bindViews first, because it finds the views the reply listener
 * fills and opens the preferences file the parameter builders read. Only then does it call
 * initArguments, which reads "code" and "luId" and starts the details request. Both requests share
 * one Volley queue, created on first use and cancelled and stopped in onDestroy. Both handle
 * replies the same way: status 200 is success, 410 clears the saved token and opens the login
 * screen, and any other status shows the server's "message".
 */
package com.jalsavel.business.smoke;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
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
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.dialog.ConfirmDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one smoke detector's details and lets the user silence it after confirming. Both requests
 * POST to MyEntity.jalsavelUrl with the same userId, token, luId and code fields and differ only in
 * "op".
 */
public class SmokeInfoFragment extends Fragment {

    /**
     * Inflated view kept so bindViews can look up child views after onCreateView returns.
     */
    View rootView;
    /**
     * Detector identifiers from the fragment arguments, sent unchanged as the "code" and "luId"
     * POST fields of both requests.
     */
    String code;
    String luId;
    TextView numText,isLineText,stateText,powerText,userStateText,versionText,addTimeText,surviveTimeText,stateTimeText;
    ImageButton clearVoiceButton;

    /**
     * Created on first use by whichever request runs first, then reused by the other.
     */
    RequestQueue requestQueue;
    /**
     * Opened in bindViews; the parameter builders read userId and token from it, and the 410
     * handling clears the token in it.
     */
    SharedPreferences preferences;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflating with no parent means layout_ attributes on the layout's root element are not
        // applied.
        rootView = inflater.inflate(R.layout.fragment_smoke_info, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come before initArguments: the details reply writes into these views, and the
        // request parameters read the preferences opened here.
        bindViews();
        initArguments();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Replies still under way are dropped: their callbacks need the context, which is gone once
        // the fragment is detached.
        if (requestQueue != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    // Matching every request empties the whole queue, the silence request
                    // included.
                    return true;
                }
            });
            requestQueue.stop();
        }
    }

    private void initArguments() {
        Bundle bundle = getArguments();
        // Needs an arguments Bundle; a fragment created without one fails here with a
        // NullPointerException.
        code = bundle.getString("code");
        luId = bundle.getString("luId");
        requestSmokeInfo();
    }

    private void bindViews() {
        numText = (TextView) rootView.findViewById(R.id.tv_num);
        isLineText = (TextView) rootView.findViewById(R.id.tv_isline);
        stateText = (TextView) rootView.findViewById(R.id.tv_state);
        powerText = (TextView) rootView.findViewById(R.id.tv_power);
        userStateText = (TextView) rootView.findViewById(R.id.tv_user_state);
        versionText = (TextView) rootView.findViewById(R.id.tv_ver);
        addTimeText = (TextView) rootView.findViewById(R.id.tv_add_time);
        surviveTimeText = (TextView) rootView.findViewById(R.id.tv_survive_time);
        stateTimeText = (TextView) rootView.findViewById(R.id.tv_state_time);

        clearVoiceButton = (ImageButton) rootView.findViewById(R.id.clearVoiceImg);
        preferences = getActivity().getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        clearVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only item 1 from the dialog sends the silence request; any other value does
                // nothing.
                ConfirmDialog confirmDialog = new ConfirmDialog(getContext(), new ConfirmDialog.Callback() {
                    @Override
                    public void callback(int item) {
                        switch (item) {
                            case 1:
                                sendClearVoiceRequest();
                                break;
                            default:
                                break;
                        }
                    }
                });
                confirmDialog.setTitle("消音确认");
                confirmDialog.setConfirmText("确定");
                confirmDialog.setCancelText("取消");
                confirmDialog.setContent("您确定要消音吗？");
                confirmDialog.setCanceledOnTouchOutside(false);//屏蔽周围点击
                confirmDialog.setCancelable(false);//屏蔽返回键
                confirmDialog.show();
            }
        });
    }

    private void sendClearVoiceRequest() {
        // Lazy creation means the queue exists only after the first request from either method.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getContext());

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("返回结果", response);
                    JSONObject jsonObject = JSON.parseObject(response);
                    // getIntValue gives 0 when "status" is absent, so such a reply takes the error
                    // branch and shows whatever "message" holds.
                    int status = jsonObject.getIntValue("status");
                    if (status == 200) {
                        CustomToast.showToast(getContext(), "消音操作成功!");
                    } else {
                        CustomToast.showToast(getContext(), jsonObject.getString("message"));
                        // 410 comes after the message toast, so the user sees the server's text
                        // before the login screen opens.
                        if (status == 410) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("token", "");
                            // commit writes synchronously, so the empty token is stored before
                            // LoginActivity starts; SplashActivity treats an empty token as logged
                            // out on the next launch.
                            editor.commit();
                            //token已过期
                            Intent intent = new Intent();
                            intent.putExtra("isTokenOverdue", true);
                            intent.setClass(getContext(), LoginActivity.class);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);//切换动画
                        }
                    }

                } catch (JSONException e) {
                    // Only a reply body that fastjson cannot parse reaches this branch; a body
                    // that parses but has unexpected fields does not.
                    CustomToast.showToast(getContext(), "服务器返回数据格式错误");
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With the retry policy below, a timeout means the single attempt got no answer
                // within 15 seconds.
                if (error instanceof TimeoutError) {
                    CustomToast.showToast(getContext(), "请求超时");
                } else {
                    CustomToast.showToast(getContext(), "消音操作失败！");
                }
            }
        };
        // setRetryPolicy returns Request<?>, hence the cast; the policy gives a 15000 ms timeout,
        // 0 retries and a backoff of 1.0, so the request is sent once.
        StringRequest stringRequest = (StringRequest) new StringRequest(Request.Method.POST, MyEntity.jalsavelUrl, listener, errorListener) {
            // 重写getParams()方法，设置post请求的参数
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // 在这里设置需要post的参数
                return buildClearVoiceParams();
            }
        }.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1.0f)); // 设置超时时间

        requestQueue.add(stringRequest);
    }

    /**
     * Volley calls this through getParams when it builds the request body, not when the request is
     * queued. A missing userId or token is sent as an empty string.
     */
    private Map<String, String> buildClearVoiceParams() {
        Map<String, String> map = new HashMap<>();
        map.put("op", "YErasureVoice");
        map.put("userId", preferences.getString("userId", ""));
        map.put("token", preferences.getString("token", ""));
        map.put("luId", luId);
        map.put("code", code);

        // 日志中不输出token
        Map<String, String> logged = new HashMap<>(map);
        // Only the copy loses the token, so the returned map still carries it.
        logged.remove("token");
        Log.d("YErasureVoice", logged.toString());
        return map;
    }

    private void requestSmokeInfo() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getContext());

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("返回结果", response);
                    JSONObject jsonObject = JSON.parseObject(response);
                    int status = jsonObject.getIntValue("status");
                    if (status == 200) {
                        // The details are read from the "data" field as a JSON string and then
                        // mapped onto SmokeInfo.
                        String data = jsonObject.getString("data");
                        SmokeInfo smokeInfo = JSONObject.parseObject(data, SmokeInfo.class);

                        numText.setText(smokeInfo.getCode());
                        // 1 counts as online; any other value turns the text red and shows "离线",
                        // e.g. 0 gives red "离线".
                        if (smokeInfo.getOnline() != 1) {
                            isLineText.setTextColor(Color.RED);
                        }
                        isLineText.setText(smokeInfo.getOnline() == 1 ? "在线" : "离线");
                        // Same rule for the detector state: anything but 1 is drawn red, while the
                        // text comes from the server's state name.
                        if (smokeInfo.getSState() != 1) {
                            stateText.setTextColor(Color.RED);
                        }
                        stateText.setText(smokeInfo.getSStateName());
                        // Battery is shown as a percentage, e.g. 85 becomes "85%".
                        powerText.setText(smokeInfo.getBattery() + "%");
                        // Same red-unless-1 rule for the user-facing state.
                        if (smokeInfo.getSelfState() != 1) {
                            userStateText.setTextColor(Color.RED);
                        }
                        userStateText.setText(smokeInfo.getSelfStateName());
                        versionText.setText(smokeInfo.getRom());
                        addTimeText.setText(smokeInfo.getCreateTime());
                        surviveTimeText.setText(smokeInfo.getActiveTime());
                        stateTimeText.setText(smokeInfo.getStateUpdateTime());
                    } else {
                        // Non-200 replies leave the views as they were inflated and only show the
                        // server's message.
                        CustomToast.showToast(getContext(), jsonObject.getString("message"));
                        if (status == 410) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("token", "");
                            editor.commit();
                            //token已过期
                            Intent intent = new Intent();
                            intent.putExtra("isTokenOverdue", true);
                            intent.setClass(getContext(), LoginActivity.class);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);//切换动画
                        }
                    }

                } catch (JSONException e) {
                    CustomToast.showToast(getContext(), "服务器返回数据格式错误");
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError) {
                    CustomToast.showToast(getContext(), "请求超时");
                } else {
                    CustomToast.showToast(getContext(), "请求数据失败！");
                }
            }
        };
        // Same one-attempt, 15-second policy as the silence request.
        StringRequest stringRequest = (StringRequest) new StringRequest(Request.Method.POST, MyEntity.jalsavelUrl, listener, errorListener) {
            // 重写getParams()方法，设置post请求的参数
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // 在这里设置需要post的参数
                return buildSmokeInfoParams();
            }
        }.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1.0f)); // 设置超时时间

        requestQueue.add(stringRequest);
    }

    /**
     * Identical to buildClearVoiceParams except for "op", so the two requests differ only in that
     * field.
     */
    private Map<String, String> buildSmokeInfoParams() {
        Map<String, String> map = new HashMap<>();
        map.put("op", "YSDetectorInfo");
        map.put("userId", preferences.getString("userId", ""));
        map.put("token", preferences.getString("token", ""));
        map.put("luId", luId);
        map.put("code", code);

        // 日志中不输出token
        Map<String, String> logged = new HashMap<>(map);
        logged.remove("token");
        Log.d("YSDetectorInfo", logged.toString());
        return map;
    }
}
