/*
 * Drives an activity's property-list screen. It reads the stored user fields and server address,
 * posts a task-list query through Volley, stores the raw reply under the user id, and rebuilds the
 * list through LoadData.loadPropertyList. The checkbox decides whether only properties with tasks
 * are shown or all of them, and the search text then narrows that list. The same user preferences
 * feed logout and token expiry, and both of these blank the token and open the login activity. Two
 * update checks share one confirm dialog: one goes through PgyUpdateManager, and the other sends a
 * GET to a fixed URL and limits automatic prompts with a stored timestamp. The constructor needs
 * an Activity context and finishes that activity when no login has been recorded.
 */
package com.jalsavel.business.property.thirdparty;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valteto.MyUtil;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.manager.LoadData;
import com.jalsavel.business.property.MyEditText;
import com.jalsavel.business.property.VersionInfoBean;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.util.LoadingService;
import com.jalsavel.business.util.SystemTool;
import com.jalsavel.business.util.ToastUtil;
import com.jalsavel.business.view.MyListView;
import com.jalsavel.business.view.dialog.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProperty {
    /**
     * Written only by MyReceive: it becomes true after a loading broadcast and false after
     * loading_over, and any other action leaves it unchanged.
     */
    private boolean loading;
    private Context context;
    /**
     * Holds the signed-in user's fields read here (userId, deviceId, code, token, realName,
     * jalsavelUrl, hadLogin); logout and token expiry blank the token in it.
     */
    private SharedPreferences userPrefs;
    /**
     * Receives the raw task-list reply, one entry per user id.
     */
    private SharedPreferences propertyPrefs;
    /**
     * Set only when the user confirms the dialog built in versionUpdate; startDownload reads it,
     * so it must be assigned first.
     */
    private VersionInfoBean versionInfo;
    /**
     * Endpoint for both the task-list query and the logout post. A URL stored under jalsavelUrl
     * takes priority over MyEntity.jalsavelUrl, and the value is read only once, in the
     * constructor.
     */
    String jalsavelUrl;
    /**
     * Its checked state decides, everywhere below, whether the task-only view or the full view is
     * rebuilt.
     */
    CheckBox checkBox;

    private SharedPreferences agreementPrefs;
    /**
     * Epoch milliseconds when versionUpdate last showed its prompt, or -1 when no time was ever
     * recorded.
     */
    private long agreementTime;
    /**
     * The watcher currently attached to the search box, kept so the next searchProperty call can
     * detach it before adding its own.
     */
    private MyTextWatcher searchWatcher;

    /**
     * The context is cast to Activity, so only an activity may be passed, and R.id.checkbox must
     * already be in its layout for findViewById to find it. When no login has been recorded, the
     * activity is finished and the login screen started, but construction still completes and the
     * caller still gets an object.
     */
    public MyProperty(Context context) {
        //app属性文件
        propertyPrefs = context.getSharedPreferences(MyEntity.PropertyFile, Context.MODE_PRIVATE);
        //用户属性文件
        userPrefs = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        //上下文
        this.context = context;
        //得到url
        jalsavelUrl = userPrefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
        agreementPrefs = context.getSharedPreferences("data_agreemen", Context.MODE_PRIVATE);
        agreementTime = this.agreementPrefs.getLong("is_agreemen", -1);
        final Activity activity = (Activity) context;
        checkBox = (CheckBox) activity.findViewById(R.id.checkbox);
        Log.d("判断hadLogin", "--" + userPrefs.contains("hadLogin"));
        // Only the presence of the key counts, not its value.
        if (!userPrefs.contains("hadLogin")) {
            Log.d("判断hadLogin", "没有");
            activity.finish();
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }


    /**
     * 函数名称 : drawerLayoutListenerInit
     * 功能描述 : 启动页管理系统页面 左上角动态更换头像
     * 参数及返回 :
     */
    public void drawerLayoutListenerInit(DrawerLayout parent, final ImageView iv) {
        // addDrawerListener adds a listener rather than replacing one, so each call stacks
        // another. The icon shows one drawable while the drawer is open and another once it
        // closes.
        parent.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                iv.setBackgroundResource(R.drawable.pop_icon_wo_nor);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                iv.setBackgroundResource(R.drawable.nav_icon_wo_nor);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    /**
     * Runs only after a reply with status 200. The reply is committed first, then the view
     * matching the checkbox is rebuilt.
     */
    private void refreshList(String msg, MyListView listView, MyEditText editText) throws JSONException {
        savePropertyList(msg);
        Log.d("check---1", checkBox.isChecked() + "--");
        if (checkBox.isChecked()) {
            showPropertyHasTask(listView, editText);
        } else {
            showAllProperty(listView, editText);
        }
    }

    /**
     * 函数名称 : queryProperyList
     * 功能描述 : 查询物业列表
     * 参数及返回 :
     */

    RequestQueue requestQueue;
    /**
     * Built once by whichever update check first finds a newer version, then reused, so later
     * calls keep the first callback and the download details it captured.
     */
    private ConfirmDialog updateDialog;

    /**
     * Every outcome ends by showing the list rebuilt through showPropertyHasTask or
     * showAllProperty, so the screen still shows stored data when the network is off, the request
     * fails or the reply is malformed.
     */
    public void queryProperyList(final Context context, final MyListView listView, final MyEditText editText) {
        try {
            // When offline, no request is sent; the toast, the list rebuild and the end of the
            // refresh are posted to the activity's UI thread.
            if (!MyUtil.isNetworkAvailable(context)) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomToast.showToast(context, "请求失败，请检查网路是否正常");
                        if (checkBox.isChecked()) {
                            showPropertyHasTask(listView, editText);
                        } else {
                            showAllProperty(listView, editText);
                        }
                        listView.onRefreshComplete();
                    }
                });
                return;
            }
            // Created on first use and shared with versionUpdate, which applies the same null
            // check.
            if (requestQueue == null) {
                //Instantiate the RequestQueue.
                requestQueue = Volley.newRequestQueue(context);
            }
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("MyProperty-物业列表" , response);
                    try {
                        JSONObject jo = new JSONObject(response);
                        int status = jo.getInt("status");
                        // Any status other than 200 ends the pull refresh and shows the server
                        // message over the list rebuilt from stored data. Status 410 also blanks
                        // the token and opens the login screen first.
                        if (status != 200) {
                            listView.onRefreshComplete();
                            if (status == 410) {
                                tokenOverduWork((Activity) context);
                            }
                            CustomToast.showToast(context, jo.getString("message"));
                            if (checkBox.isChecked()) {
                                showPropertyHasTask(listView, editText);
                            } else {
                                showAllProperty(listView, editText);
                            }
                            return;
                        }
                        // Only a status-200 reply is stored and shown.
                        refreshList(response, listView, editText);
                    } catch (JSONException e) {
                        // A reply that is not JSON, or that lacks status or message, leaves the
                        // stored list displayed and ends the refresh.
                        if (checkBox.isChecked()) {
                            showPropertyHasTask(listView, editText);
                        } else {
                            showAllProperty(listView, editText);
                        }
                        listView.onRefreshComplete();
                        e.printStackTrace();
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                //当请求出现服务器异常等时回调
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (checkBox.isChecked()) {
                        showPropertyHasTask(listView, editText);
                    } else {
                        showAllProperty(listView, editText);
                    }
                    listView.onRefreshComplete();
                    // Volley's TimeoutError gets its own message; every other failure shares one.
                    if (error instanceof TimeoutError) {
                        CustomToast.showToast(context, "请求超时");
                    } else {
                        CustomToast.showToast(context, "请求出错");
                    }
                }
            };
            //创建一个请求实例，
            StringRequest request = (StringRequest) new StringRequest(Request.Method.POST, jalsavelUrl, responseListener, errorListener) {
                // The form fields come from getPropertyParam when Volley builds the body. The
                // retry policy allows 15000 ms per attempt with 0 retries, so a slow server fails
                // after a single try.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return getPropertyParam();
                }
            }.setRetryPolicy(new DefaultRetryPolicy(15 * 1000,
                    0, 1f));
            //开始访问
            requestQueue.add(request);
        } catch (Exception e) {
            // Exceptions thrown while building or queuing the request are only printed.
            e.printStackTrace();
        }
    }

    /**
     * Each user field falls back to an empty string when it is missing from the user preferences.
     */
    public Map<String, String> getPropertyParam() {
        Map<String, String> params = new HashMap<>();
        params.put("op", "YTaskList");
        params.put("userId", userPrefs.getString("userId", ""));
        params.put("deviceId", userPrefs.getString("deviceId", ""));
        params.put("code", userPrefs.getString("code", ""));
        params.put("token", userPrefs.getString("token", ""));
        // Offset 0 with limit 1000 asks for a single page of at most 1000 entries.
        params.put("offset", "0");
        params.put("limit", "1000");
        return params;
    }

    /**
     * 函数名称 : savePropertyList
     * 功能描述 : 保存类表到Y系统目录
     * 参数及返回 :
     */
    public void savePropertyList(String str) {
        SharedPreferences.Editor editor = propertyPrefs.edit();
        // Keyed by the current user id, so each account on the device keeps its own reply. commit
        // writes synchronously, before refreshList rebuilds the view.
        editor.putString(userPrefs.getString("userId", ""), str);
        editor.commit();
    }

    /**
     * 函数名称 : getVersion
     * 功能描述 : 获取当前版本号
     * 参数及返回 :
     */
    public String getVersion() {
        // Reads this package's versionName from the package manager; if the lookup throws, the
        // fixed fallback string is returned instead.
        String ver;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            ver = pi.versionName;
            Log.d("Version" , ver);
        } catch (Exception e) {
            e.printStackTrace();
            ver = "v1.1.1";
        }
        return ver;
    }

    /**
     * Returns the stored realName, or an empty string when none is stored.
     */
    public String getRealName() {
        String realName;
        try {
            realName = userPrefs.getString("realName", "");
        } catch (Exception e) {
            e.printStackTrace();
            realName = "v1.1.1";
        }
        return realName;
    }

    public void logout(final Activity activity) {
        // Must run before the token is blanked below, because getLogoutParam copies the token into
        // the request parameters at call time.
        requestLogout(activity);
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("Password", "");
        editor.putString("token", "");
        editor.commit();
        activity.finish();
        // The current activity is finished before the login screen starts, so back navigation does
        // not return to it.
        activity.startActivity(new Intent(activity, LoginActivity.class));
        ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Unlike logout, only the token is blanked: the password stays stored, no logout request is
     * sent and the current activity is not finished. The login screen receives isTokenOverdue=true
     * in its extras.
     */
    public void tokenOverduWork(Activity activity) {
        //用户信息保存信息
        SharedPreferences.Editor editor = userPrefs.edit();
        //用户token
        editor.putString("token", "");
        //保存用户资料
        editor.commit();
        //代码跳转
        Intent intent = new Intent();
        intent.putExtra("isTokenOverdue", true);
        intent.setClass(activity, LoginActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    private void requestLogout(final Activity activity) {
        // The parameters are read synchronously here, which is what lets logout clear the token
        // right after this call.
        final Map<String, String> params = getLogoutParam(activity);
        //Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(context);
        // The reply is parsed but not used; the local logout goes ahead whatever the server
        // answers.
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
            }
        };
        // Posts to the same endpoint as the list query, with a 10000 ms timeout and no retries, on
        // a queue created for this one call.
        StringRequest request = (StringRequest) new StringRequest(Request.Method.POST, jalsavelUrl, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        }.setRetryPolicy(new DefaultRetryPolicy(10*1000,
                0,1f));
        queue.add(request);
    }


    private Map<String, String> getLogoutParam(Activity activity) {
        Map<String, String> params = new HashMap<>();
        params.put("op", "YLogout");
        params.put("userId", userPrefs.getString("userId", ""));
        params.put("deviceId", userPrefs.getString("deviceId", ""));
        params.put("code", userPrefs.getString("code", ""));
        params.put("token", userPrefs.getString("token", ""));
        // token不写入日志
        Map<String, String> logParams = new HashMap<>(params);
        // The logged copy drops the token, while the returned map keeps it for the request.
        logParams.remove("token");
        Log.d("MyProperty" , logParams.toString());
        return params;
    }


    /**
     * 判断当前版本是否是最新
     */
    public void versionPgyUpdate() {
        // The callbacks toggle the versionNew badge in the activity layout. When an update exists,
        // the parsed bean is stored in the static PropertyActivity.appBean, and the dialog's
        // button later reads its download URL from there.
        PgyUpdateManager.register((Activity) context, new UpdateManagerListener() {
            @Override
            public void onNoUpdateAvailable() {
                Log.d("蒲公英", "nooooooooo");
                ((ImageView) ((Activity) context).findViewById(R.id.versionNew)).setVisibility(View.GONE);
            }

            @Override
            public void onUpdateAvailable(String appStr) {
                Log.d("蒲公英", "hassssssss");
                ((ImageView) ((Activity) context).findViewById(R.id.versionNew)).setVisibility(View.VISIBLE);
                PropertyActivity.appBean = getAppBeanFromString(appStr);
                if (null == updateDialog) {
                    updateDialog = new ConfirmDialog(context, new ConfirmDialog.Callback() {
                        @Override
                        public void callback(int which) {
                            // Only which == 1 starts a download; any other value does nothing
                            // here.
                            switch (which) {
                                case 1://立即更新
                                    ToastUtil.showToast("更新");
                                    startDownloadTask(
                                            (Activity) context,
                                            PropertyActivity.appBean.getDownloadURL());
                                    break;
                                default:
                                    break;
                            }
                        }
                    });

                    updateDialog.setTitle(context.getString(R.string.update_app_title));

                    updateDialog.setContent("发现新版本");
                    // With both settings off, neither the back key nor a touch outside dismisses
                    // the dialog.
                    updateDialog.setCanceledOnTouchOutside(false);
                    updateDialog.setCancelable(false);
                }
                updateDialog.show();
            }
        });
    }


    /**
     * isClick marks a check the user started. Only then are failures and the no-update case
     * reported, and only then is the daily limit bypassed.
     */
    public void versionUpdate(final boolean isClick) {
        if (requestQueue == null) {
            //Instantiate the RequestQueue.
            requestQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    // A non-200 status stops the check; a message is shown only for a user-started
                    // check.
                    if (jo.getInt("status") != 200) {
                        if (isClick) {
                            ToastUtil.showToast("检查新版本网络请求错误！");
                        }
                        return;
                    }
                    // The installed version code is compared with data.last_version_code. All four
                    // data fields must be present; if one is missing, the JSONException ends the
                    // check without any message.
                    int appVersionCode = SystemTool.getAppVersionCode(context);
                    Log.d("appVersionCode:", appVersionCode + "");
                    final int code = jo.getJSONObject("data").getInt("last_version_code");
                    final String versionName = jo.getJSONObject("data").getString("last_version_name");
                    final String url = jo.getJSONObject("data").getString("url");
                    final String description = jo.getJSONObject("data").getString("description");
                    Log.d("code:", code + "---" + url + "-----" + description);
                    if (appVersionCode < code) {
                        // A prompt is shown when no time was recorded, when the user asked, or
                        // when the count of whole days elapsed exceeds 1. The divisions are
                        // integer: 47 hours (169200000 ms) gives 169200 s, then 2820 min, then 47
                        // h, then 1 day, which is not above 1, so prompting resumes only once 48
                        // hours have passed.
                        if (agreementTime == -1 || (System.currentTimeMillis() - agreementTime) / 1000 / 60 / 60 / 24 > 1 || isClick) {
                            // The callback built here captures url, versionName and description
                            // from this reply. Because the dialog is reused, later replies do not
                            // change what it downloads.
                            if (null == updateDialog) {
                                updateDialog = new ConfirmDialog(context, new ConfirmDialog.Callback() {
                                    @Override
                                    public void callback(int which) {
                                        switch (which) {
                                            case 1://立即更新
                                                ToastUtil.showToast("更新");
                                                // The APK path is the external cache directory plus
                                                // the server's version name; for last_version_name
                                                // 2.0 it ends in /2.0.apk.
                                                versionInfo = new VersionInfoBean(getVersion(), url, description, context.getExternalCacheDir() + "/" + versionName + ".apk");
                                                Log.d("path:", versionInfo.getPath());
                                                SharedPreferences data = context.getSharedPreferences("data", Context.MODE_PRIVATE);
                                                // The download URL and the target path are committed
                                                // to the data preferences before startDownload runs.
                                                data.edit().putString("url", versionInfo.getDownloadUrl()).commit();
                                                data.edit().putString("path", versionInfo.getPath()).commit();
                                                // versionInfo was assigned just above, and
                                                // startDownload depends on it.
                                                startDownload();
                                                break;
                                            default:

                                                break;
                                        }
                                    }
                                });
                                updateDialog.setTitle(context.getString(R.string.update_app_title));
                                updateDialog.setContent(description);
                                updateDialog.setCanceledOnTouchOutside(false);
                                updateDialog.setCancelable(false);
                            }
                            updateDialog.show();
                            // The time is recorded for user-started checks too, so a manual check
                            // also restarts the daily window. The field is updated as well,
                            // because this instance read agreementTime only in its constructor.
                            agreementPrefs.edit().putLong("is_agreemen", System.currentTimeMillis()).apply();
                            agreementTime = System.currentTimeMillis();
                        }
                    } else {
                        // When the installed version is current, only a user-started check is told
                        // so.
                        if (isClick) {
                            CustomToast.showToast(context, "未发现新版本");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Automatic checks fail silently; a user-started check distinguishes a timeout
                // from other errors.
                if (isClick) {
                    if (error instanceof TimeoutError) {
                        CustomToast.showToast(context, "检查新版本超时");
                    } else {
                        CustomToast.showToast(context, "检查新版本资源不存在");
                    }
                }
            }
        };
        // A GET to MyEntity.updateAppUrl with no parameters, allowing 15000 ms per attempt and no
        // retries.
        StringRequest request = (StringRequest) new StringRequest(Request.Method.GET, MyEntity.updateAppUrl, responseListener, errorListener) {
        }.setRetryPolicy(new DefaultRetryPolicy(15 * 1000,
                0, 1f));
        requestQueue.add(request);
    }


    public void checkBleEnable(Activity activity) {
        // Asks the system to show its prompt for turning Bluetooth on; the answer reaches the
        // activity's onActivityResult with the request code given here.
        Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(i, 999);
    }

    /**
     * 函数名称 : setDrawerlayoutListener
     * 功能描述 : 监听抽屉的开关状态 关闭软键盘
     * 参数及返回 :
     */
    public void setDrawerlayoutListener(DrawerLayout drawerLayout, final Context mContext) {
        // Sliding and opening both hide the soft keyboard using the drawer view's window token, so
        // the keyboard closes as soon as the drawer starts to move.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // A clickable drawer view consumes touches itself, so taps on empty drawer space
                // do not reach the content underneath.
                drawerView.setClickable(true);
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    /**
     * 函数名称 : searchProperty
     * 功能描述 : 列表转换成list
     * 参数及返回 :
     */
    public void searchProperty(List<Map<String, Object>> list, MyListView homeList, MyEditText keyWord) {
        // The current text filters only what is drawn now; the watcher added below searches the
        // full task list.
        String key = keyWord.getText().toString();//关键字
        // shownList holds the task properties that match the current text and backs the adapter.
        // taskPropertyList holds every task property, whatever the text, and is handed to the
        // watcher.
        List<Map<String, Object>> shownList = new ArrayList<>();
        List<Map<String, Object>> taskPropertyList = new ArrayList<>();
        // Each map must carry gateTaskList, roomTaskList, mac, isAdmin, propertyNumber and
        // propertyAddress. A JSONException from one entry drops only that entry.
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            try {
                JSONArray gateTaskList = new JSONArray(map.get("gateTaskList").toString());
                JSONArray roomTaskList = new JSONArray(map.get("roomTaskList").toString());
                boolean hasGateTask = false;
                // A property counts as having a gate task when its mac is non-empty, when it
                // carries a hasBindPrivilege key, or when it lists at least one gate task.
                if (!map.get("mac").equals("") || map.containsKey("hasBindPrivilege"))
                    hasGateTask = true;
                if (map.get("isAdmin").toString().equals("1") && !map.get("mac").equals(""))
                    hasGateTask = true;
                if (gateTaskList.length() > 0) {
                    hasGateTask = true;
                }
                Log.d("hasTask", "hasGateTask--" + list.get(i).get("propertyNumber") + hasGateTask);
                //获取当前房间是否有打卡任务
                boolean hasRoomTack = false;
                // Stops at the first room that either has a non-empty mac while the property's
                // isAdmin is 1, or holds a non-empty tasks array.
                for (int j = 0; j < roomTaskList.length(); j++) {
                    JSONObject roomTask = roomTaskList.getJSONObject(j);
                    // A room without tasks may carry "tasks": null, as showPropertyHasTask allows.
                    JSONArray taskList = roomTask.optJSONArray("tasks");
                    if (map.get("isAdmin").toString().equals("1") && !roomTask.get("mac").equals("")) {
                        hasRoomTack = true;
                        break;
                    }
                    if (taskList != null && taskList.length() > 0) {
                        hasRoomTack = true;
                        break;
                    }
                }
                Log.d("hasTask", "hasRoomTask--" + list.get(i).get("propertyNumber") + hasRoomTack);
                if (!hasGateTask && !hasRoomTack) {
                    continue;
                } else
                    taskPropertyList.add(map);
                // The text is matched against propertyNumber and propertyAddress joined with no
                // separator, so for A12 and Main St the key 2Ma also matches.
                if ((list.get(i).get("propertyNumber").toString() + list.get(i).get("propertyAddress").toString()).contains(key)) {
                    shownList.add(list.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A new adapter replaces the old one each time. The click listener gets the same
        // shownList, so a tapped position indexes the list that is actually drawn.
        PropertyAdapter homeListAdapter = new PropertyAdapter(context, shownList);
        homeList.setPropertyAdapter(homeListAdapter);
        homeListAdapter.notifyDataSetChanged();
        homeList.setOnItemClickListener(new MyItemClickListener(shownList, context));
        // The watcher of the list shown before is replaced, so typing filters only this list.
        keyWord.removeTextChangedListener(searchWatcher);
        searchWatcher = new MyTextWatcher(context, taskPropertyList, homeList, keyWord);
        keyWord.addTextChangedListener(searchWatcher);
        // Ends the pull-to-refresh state, so the success path of queryProperyList does not need to
        // end it separately.
        homeList.onRefreshComplete();
    }

    /**
     * 函数名称 : showPropertyHasTask
     * 功能描述 : 显示有任务的物业
     * 参数及返回 :
     */
    public void showPropertyHasTask(MyListView homeList, MyEditText keyWord) {
        // Keeps only properties with a non-empty gateTaskList, or with at least one room whose
        // tasks array is non-empty. searchProperty's broader test keeps all of these, so a
        // property with only a mac or a bind privilege is dropped here but shown by
        // showAllProperty.
        try {
            List<Map<String, Object>> list = new ArrayList<>();
            List<Map<String, Object>> propertyList = LoadData.loadPropertyList(context);
            for (int i = 0; i < propertyList.size(); i++) {
                String gateTaskList = propertyList.get(i).get("gateTaskList").toString();
                JSONArray taskList = new JSONArray(gateTaskList);
                if (taskList.length() > 0) {
                    list.add(propertyList.get(i));
                    continue;
                }
                String roomTaskList = propertyList.get(i).get("roomTaskList").toString();
                taskList = new JSONArray(roomTaskList);
                for (int j = 0; j < taskList.length(); j++) {
                    JSONObject roomTask = (JSONObject) taskList.get(j);
                    // A JSON null under tasks is read as JSONObject.NULL, whose toString gives
                    // "null", so it is the string check that skips those rooms.
                    if (roomTask.get("tasks") == null || roomTask.get("tasks").toString().equals("null")) {
                        continue;
                    } else {
                        if (((JSONArray) roomTask.get("tasks")).length() > 0) {
                            list.add(propertyList.get(i));
                            break;
                        }
                    }
                }
            }
            Log.d("有任务", list.size() + "----");
            searchProperty(list, homeList, keyWord);
        } catch (Exception e) {
            // Any failure, including a missing key, leaves the list view as it was.
            e.printStackTrace();
        }
    }

    /**
     * 函数名称 : showAllProperty
     * 功能描述 : 显示所有物业任务
     * 参数及返回 :
     */
    public void showAllProperty(MyListView homeList, MyEditText keyWord) {
        try {
            // The whole loaded list goes to searchProperty, which still drops entries with no gate
            // or room task, so this view shows every task-bearing property rather than every
            // stored one.
            searchProperty(LoadData.loadPropertyList(context), homeList, keyWord);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 函数名称 : startDownload
     * 功能描述 : 下载最新的app应用
     * 参数及返回 :
     */
    private void startDownload() {
        // Any file already at the target path is deleted, so no earlier file remains under that
        // name when the download starts.
        if (new File(versionInfo.getPath()).exists()) {
            new File(versionInfo.getPath()).delete();
        }
        Toast.makeText(context, "开始下载...", Toast.LENGTH_SHORT).show();
        // startApkDownload receives only the context; the caller wrote the URL and path to the
        // data preferences just before.
        LoadingService.startApkDownload(context);
    }

    //接收下载状态广播
    public class MyReceive extends BroadcastReceiver {
        /**
         * As an inner class it writes the enclosing instance's loading flag; actions are compared
         * as literal strings.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.loading_over".equals(action)) {
                loading = false;
            } else if ("android.intent.action.loading".equals(action)) {
                loading = true;
            }
        }
    }
}
