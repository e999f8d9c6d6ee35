/*
 * Helper for the gateway setup screens. It checks and stores Wi-Fi credentials in one preferences
 * file, and asks the server for the locks attached to a gateway. queryLockList posts the gateway
 * MAC together with the user id and token read from the user preferences file. Depending on the
 * response it fills the pull-to-refresh list, sends the user to login on status 410, or shows the
 * server message, and every path ends the list refresh. The short constructor sets only the
 * context, so only the Wi-Fi methods work with it; the lock query needs the prefs, list view and
 * server URL that the full constructor sets.
 */
package com.jalsavel.business.gateway;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jalsavel.lockprotocol.GateWayConnector;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGwConfig {
    Context context;
    String macAddress;
    /**
     * Preferences opened from MyEntity.UserFile, holding the server URL, user id, token and last
     * queried gateway; only the full constructor sets this.
     */
    SharedPreferences prefs;
    GateWayConnector gateWayConnector;
    MyListView lockListView;
    ImageView queryingImg;
    String serverUrl;
    /**
     * Created by the first queryLockList call and reused by later calls.
     */
    RequestQueue requestQueue;

    /**
     * 仅初始化Context
     */
    public MyGwConfig(Context context) {
        this.context = context;
    }

    /**
     * 初始化全部字段，使其具备完整功能
     */
    public MyGwConfig(Context context, String macAddress, ImageView queryingImg, MyListView lockListView, GateWayConnector gateWayConnector) {
        this.context = context;
        this.macAddress = macAddress;
        prefs = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        // If "jalsavelUrl" was never saved, serverUrl keeps its current value, which is still null
        // at this point.
        serverUrl = prefs.getString("jalsavelUrl", serverUrl);
        this.queryingImg = queryingImg;
        this.lockListView = lockListView;
        this.gateWayConnector = gateWayConnector;
    }

    /**
     * 校验WIFI账号不为空
     *
     * @return 返回验证是否成功的boolean值
     */
    public boolean wifiAccountCheck(EditText account) {
        // Only an empty string fails; an account made of spaces passes.
        if (account.getText().toString().equals("")) {
            CustomToast.showToast(context, "请填写WIFI账号");
        } else {
            return true;
        }
        return false;
    }

    /**
     * 校验WIFI密码不为空且不少于8位
     *
     * @return 返回验证是否成功的boolean值
     */
    public boolean wifiPwdCheck(EditText wifiPwd) {
        if (wifiPwd.getText().toString().equals("")) {
            CustomToast.showToast(context, "请填写WIFI密码");
        } else if (wifiPwd.getText().toString().length() < 8) {
            CustomToast.showToast(context, "WIFI密码不得小于8位");
        } else {
            return true;
        }
        return false;
    }

    /**
     * 保存WIFI名称及其密码
     */
    public void saveWifi(String wifiName, String wifiPwd) {
        // The key "wifiName" always holds the last saved network name, while each password is
        // stored under its own network name, so passwords of earlier networks stay readable
        // through getWifiPwd.
        SharedPreferences.Editor prefs = context.getSharedPreferences(MyEntity.WifiFile, Context.MODE_PRIVATE).edit();
        prefs.putString("wifiName", wifiName);
        prefs.putString(wifiName, wifiPwd);
        prefs.commit();
    }

    /**
     * 获得WIFI密码
     */
    public String getWifiPwd(String wifiName) {
        // An unknown network name gives an empty string.
        return context.getSharedPreferences(MyEntity.WifiFile, Context.MODE_PRIVATE).getString(wifiName, "");
    }

    /**
     * Reads the last saved network name, then the password stored under that name; with nothing
     * saved, both map entries are empty strings.
     */
    public Map<String, String> getWifi() {
        Map<String, String> map = new HashMap<String, String>();
        try {
            String wifiname = context.getSharedPreferences(MyEntity.WifiFile, Context.MODE_PRIVATE).getString("wifiName", "");
            String wifipwd = context.getSharedPreferences(MyEntity.WifiFile, Context.MODE_PRIVATE).getString(wifiname, "");
            map.put("wifiName", wifiname);
            map.put("wifiPwd", wifipwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Reverses the colon-separated segments and lowercases them, so "AA:BB:CC:DD:EE:FF" becomes
     * "ffeeddccbbaa"; a string without colons is only lowercased.
     */
    String reverseMac(String macAddress) {
        String macResult = "";  //网关MAC按段倒序并转小写
        for (String temp : macAddress.split(":")) {
            macResult = temp.toLowerCase() + macResult;
        }
        return macResult;
    }

    public void queryLockList(String macAddress) {
        // An empty MAC sends no request and only ends the list refresh.
        if (macAddress.equals("")) {
            lockListView.onRefreshComplete();
            return;
        }
        try {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context);
            }
            Response.Listener listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseLockList(response);
                }

                public void parseLockList(String response) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        // Status 200 fills the list and any status other than 200 or 410 shows the
                        // server message.
                        switch (jsonObj.getInt("status")) {
                            case 200:
                                Toast.makeText(context, "刷新成功", Toast.LENGTH_SHORT).show();
                                showLockList(response, lockListView);
                                break;
                            case 410:
                                // After clearing the token and opening login, control falls into
                                // default, so the server message is also shown and the refresh
                                // ends.
                                tokenOverduWork();
                            default:
                                CustomToast.showToast(context, jsonObj.getString("message"));
                                lockListView.onRefreshComplete();
                                break;
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON or has no integer status ends the refresh
                        // without a message.
                        lockListView.onRefreshComplete();
                        e.printStackTrace();
                    }

                }
            };
            Response.ErrorListener errListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors and timeouts end the refresh and show a generic failure
                    // toast.
                    lockListView.onRefreshComplete();
                    Log.d("volleyerror", String.valueOf(error.getMessage()));
                    CustomToast.showToast(context, "接口请求失败");
                }
            };
            StringRequest request = (StringRequest)
                    new StringRequest(StringRequest.Method.POST, serverUrl, listener, errListener) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // Volley calls this while sending the request, not when it is queued,
                            // so getLockParam's preference write happens at that point.
                            return getLockParam(macAddress);
                        }
                    }.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
            requestQueue.add(request);
        } catch (Exception e) {
            lockListView.onRefreshComplete();
            e.printStackTrace();
        }
    }

    /**
     * Besides building the POST fields, this stores the given MAC under deviceName in the user
     * preferences, the key SearchGwActivity checks before opening the configuration result screen.
     */
    public Map<String, String> getLockParam(String macAddress) {
        SharedPreferences.Editor prefs = this.prefs.edit();
        prefs.putString("deviceName", macAddress);
        prefs.commit();
        Map<String, String> map = new HashMap<String, String>();
        map.put("op", "YQueryGwLockList");
        map.put("gwMac", reverseMac(macAddress));
        map.put("userId", this.prefs.getString("userId", ""));
        map.put("token", this.prefs.getString("token", ""));
        // the user id and session token are left out of the log
        Map<String, String> logMap = new HashMap<String, String>(map);
        logMap.remove("userId");
        logMap.remove("token");
        Log.d("map...", logMap.toString());
        return map;
    }

    /**
     * Clears the stored token, then opens LoginActivity with isTokenOverdue set; the context must
     * be an Activity for the transition cast to work.
     */
    public void tokenOverduWork() {
        SharedPreferences.Editor prefs = this.prefs.edit();
        prefs.putString("token", "");
        prefs.commit();
        Intent intent = new Intent();
        intent.putExtra("isTokenOverdue", true);
        intent.setClass(context, LoginActivity.class);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    private void showLockList(String response, MyListView lockListView) throws JSONException {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(response);
            List<Map<String, String>> listResult = new ArrayList<>();
            JSONObject dataList = jsonObj.getJSONObject("data");
            Log.d("dataList", dataList.toString());
            JSONArray jsonArray = dataList.getJSONArray("lockList");
            for (int i = 0; i < jsonArray.length(); i++) {
                Map<String, String> map = new HashMap();
                JSONObject lockObj = jsonArray.getJSONObject(i);
                map.put("lockName", lockObj.getString("mac"));
                map.put("lockAddress", lockObj.getString("propertyNumber"));
                // Status 1 shows the online label with the rssi value, so rssi -60 is shown as
                // "(-60db)" after it; any other status shows the offline label.
                map.put("lockStatus", lockObj.getInt("status") == 1 ? "在线(" + lockObj.get("rssi").toString() + "db)" : "离线       ");
                listResult.add(map);
            }
            // A new adapter is built on each refresh, so the list is replaced, not appended to.
            LockAdapter adapter = new LockAdapter(context, listResult);
            lockListView.setLockAdapter(adapter);
            adapter.notifyDataSetChanged();
            lockListView.onRefreshComplete();
        } catch (Exception e) {
            // A missing key or wrong type in any lock ends the refresh and leaves the previous
            // adapter in place.
            lockListView.onRefreshComplete();
            e.printStackTrace();
        }
    }
}
