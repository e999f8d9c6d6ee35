/*
 * Backs a property-list screen hosted by an Activity. queryProperyList posts for one page of
 * properties to the server URL kept in user preferences. savePropertyList merges that page into a
 * JSON cache stored per user, and showAllProperty or showPropertyHasTask reload the list through
 * LoadData. searchProperty then builds the adapter, the click listener and the search watcher. The
 * offset field is shared state: it is sent as the paging start, decides whether a page replaces or
 * extends the cache, and decides whether a new adapter is made. The class also handles logout,
 * expired tokens, update prompts, Bluetooth enabling and drawer listeners.
 */
package com.jalsavel.business.property.jalsavel;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.jalsavel.business.view.dialog.ConfirmDialog;
import com.jalsavel.business.view.xlistview.XListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context passed in must be an Activity whose layout already holds searchView and checkbox,
 * because the constructor casts it and looks both views up at once.
 */
public class MyPropertyJalsavel {
    Context context;
    String serverUrl;
    /**
     * Merged server response for every page loaded so far. It starts as an empty object, so
     * appending a page at a non-zero offset fails until a first page has been stored.
     */
    JSONObject cachedPropertyData = new JSONObject();
    /**
     * Running count of items received, raised by each page's totalCount and sent as the paging
     * start. At zero, the next page replaces the cache and searchProperty builds a fresh adapter.
     */
    int offset = 0;
    /**
     * Page size sent with every list request.
     */
    int limit = 100;
    private SharedPreferences propertyPrefs, userPrefs, agreementPrefs;
    RequestQueue requestQueue;
    CheckBox taskCheckBox;
    MyEditText searchView;
    private ConfirmDialog confirmDialog;
    private VersionInfoBean versionInfo;
    /**
     * Time in milliseconds of the last update prompt, read from and written back to the agreement
     * preferences; -1 means no prompt was ever recorded.
     */
    private long agreementTime;
    /**
     * Set and cleared by MyReceive from loading broadcasts.
     */
    private boolean isLoading;
    /**
     * Watcher currently attached to searchView, kept so that searchProperty can detach it before
     * attaching a new one.
     */
    private MyTextWatcherJalsavel searchWatcher;

    public MyPropertyJalsavel(Context context){
        this.propertyPrefs = context.getSharedPreferences(MyEntity.PropertyFile,Context.MODE_PRIVATE);
        this.userPrefs = context.getSharedPreferences(MyEntity.UserFile,Context.MODE_PRIVATE);
        this.context = context;
        agreementPrefs = context.getSharedPreferences("data_agreemen", Context.MODE_PRIVATE);
        agreementTime = agreementPrefs.getLong("is_agreemen", -1);
        searchView = (MyEditText)((Activity)context).findViewById(R.id.searchView);
        this.serverUrl = userPrefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
        taskCheckBox = (CheckBox) ((Activity)context).findViewById(R.id.checkbox);

        Log.d("判断hadLogin","--"+ userPrefs.contains("hadLogin"));
        // Without the hadLogin key the screen finishes and the login screen opens, but the
        // constructor still returns normally with every field set.
        if(!userPrefs.contains("hadLogin")) {
            Log.d("判断hadLogin","没有");
            ((Activity) context).finish();
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }
    /**
     * Swaps the given image's background between two drawables as the drawer opens and closes; the
     * listener is added rather than set, so it runs alongside other drawer listeners.
     */
    public void drawerLayoutListenerInit(DrawerLayout drawerLayout, final ImageView imageView) {
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

                imageView.setBackgroundResource(R.drawable.pop_icon_wo_nor);
            }

            @Override
            public void onDrawerClosed(View drawerView) {

                imageView.setBackgroundResource(R.drawable.nav_icon_wo_nor);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    /**
     * Saves the page first, then redraws through a display method, which reloads the list via
     * LoadData.loadPropertyList rather than from this response. The checkbox picks whether only
     * properties with tasks are shown.
     */
    private void refreshPropertyList(final String response, XListView listView){
        savePropertyList(response);
        if (taskCheckBox.isChecked()){
            showPropertyHasTask(listView);
        }else{
            showAllProperty(listView);
        }
    }

    /**
     * Fetches one page and redraws the list. Every outcome (offline, non-200 status, bad JSON,
     * network error) still redraws from what is cached and ends the pull-to-refresh state.
     * Pull-to-load stays disabled while a request is in flight and is re-enabled on each
     * completion path.
     */
    public void queryProperyList(final Context context, final XListView listView) {
        try {
            // When offline, no request is sent; the cached list is shown on the UI thread with a
            // failure toast.
            if (!MyUtil.isNetworkAvailable(context)){
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomToast.showToast(context,"请求失败，请检查网路是否正常");
                        if (taskCheckBox.isChecked()){
                            showPropertyHasTask(listView);
                        }else{
                            showAllProperty(listView);
                        }
                        listView.onRefreshComplete();
                    }
                });
                return;
            }
            listView.setPullLoadEnable(false);
            // The queue is created once and then reused by later list and version requests.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context);
            }
            Response.Listener<String> stringListener =
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("response", response);
                            try {

                                JSONObject responseValue = new JSONObject(response);
                                int status = responseValue.getInt("status");
                                // Any status other than 200 shows the server's message; status 410
                                // first clears the token and opens the login screen.
                                if (status !=  200) {
                                    listView.onRefreshComplete();
                                    if(status == 410){
                                        tokenOverduWork((Activity)context);
                                    }
                                    CustomToast.showToast(context, responseValue.getString("message"));
                                    if (taskCheckBox.isChecked()){
                                        showPropertyHasTask(listView);
                                    }else{
                                        showAllProperty(listView);
                                    }
                                    listView.setPullLoadEnable(true);
                                    return;
                                }
                                // Order matters here. The page is saved and drawn while offset
                                // still holds its old value, so at zero it replaces the cache and
                                // gets a new adapter; only then does offset advance. For example,
                                // a first page with totalCount 100 is saved at offset 0, and
                                // offset becomes 100. The next page is appended, and offset moves
                                // to 100 plus that page's count.
                                refreshPropertyList(response,listView);
                                offset += responseValue.getJSONObject("data").getInt("totalCount");
                                listView.setPullLoadEnable(true);

                            } catch (JSONException e) {
                                // Unparsable replies fall back to the cached list, as the error
                                // path does.
                                if (taskCheckBox.isChecked()){
                                    showPropertyHasTask(listView);
                                }else{
                                    showAllProperty(listView);
                                }
                                listView.onRefreshComplete();
                                e.printStackTrace();
                                listView.setPullLoadEnable(true);
                            }
                        }
                    };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Timeouts and other failures differ only in the toast; both redraw from
                    // cache.
                    if (taskCheckBox.isChecked()){
                        showPropertyHasTask(listView);
                    }else{
                        showAllProperty(listView);
                    }
                    listView.onRefreshComplete();
                    if (error instanceof TimeoutError){
                        CustomToast.showToast(context,"请求超时");
                    }else {
                        CustomToast.showToast(context,"请求出错");
                    }
                    listView.setPullLoadEnable(true);
                }
            };

            // 15 second timeout with zero retries, so a slow server yields one TimeoutError rather
            // than repeated posts.
            StringRequest stringRequest = (StringRequest) new StringRequest(
                    Request.Method.POST, serverUrl, stringListener, errorListener) {

                @Override
                protected Map<String, String> getParams()
                        throws AuthFailureError {
                    Log.d("物业",serverUrl);
                    // Volley calls getParams when the request is sent, so offset and the search
                    // text are read at that moment, not when queryProperyList ran.
                    return getPropertyParam();
                }

            }.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1f));
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
            listView.setPullLoadEnable(true);
        }
    }

    /**
     * Form fields for the list operation: credentials from user preferences, the paging window and
     * the current search text. Missing preferences become empty strings.
     */
    public Map<String, String> getPropertyParam(){
        Map<String, String> map = new HashMap<String, String>();
        map.put("op", "YTaskListV2");
        map.put("userId",userPrefs.getString("userId",""));
        map.put("deviceId",userPrefs.getString("deviceId",""));
        map.put("code",userPrefs.getString("code",""));
        map.put("token",userPrefs.getString("token",""));
        map.put("offset",String.valueOf(offset));
        map.put("limit",String.valueOf(limit));
        map.put("searchContent",searchView.getText().toString());
        // the session token is left out of the log
        Map<String, String> logMap = new HashMap<String, String>(map);
        logMap.remove("token");
        Log.d("物业参数",logMap.toString());
        return map;
    }
    /**
     * Setting zero makes the next saved page replace the cache and makes searchProperty build a
     * new adapter.
     */
    public void setOffset(int offset){
        this.offset = offset;
    }
    public void setLimit(int limit){
        this.limit = limit;
    }

    /**
     * Merges a response into cachedPropertyData and persists it as a JSON string under the userId
     * key. A page with totalCount 0 only shows a toast and leaves both cache and preferences
     * untouched. Any parse failure is caught and nothing is written, including an append before
     * any first page exists.
     */
    public void savePropertyList(String response){
        JSONObject responseValue = null;
        try {
            responseValue = new JSONObject(response);
            if(responseValue.getJSONObject("data").getInt("totalCount") == 0){
                CustomToast.showToast(context,"没有更多数据了");
                return;
            }
            // After the first page only the new list items are appended; other fields of the
            // cached response, such as totalCount, keep the first page's values.
            if(offset != 0) {
                Log.i("数组offset",String.valueOf(offset));
                JSONArray srcArray = responseValue.getJSONObject("data").getJSONArray("list");
                JSONArray desArray = cachedPropertyData.getJSONObject("data").getJSONArray("list");
                Log.i("数组前长度",""+desArray.length());

                for(int i = 0;i < srcArray.length(); ++i) {
                    desArray.put((srcArray.get(i)));
                }
                Log.i("数组后长度",""+desArray.length());
            }
            else{
                cachedPropertyData = responseValue;
            }
            SharedPreferences.Editor editor = propertyPrefs.edit();
            editor.putString(userPrefs.getString("userId",""), cachedPropertyData.toString());
            // commit writes synchronously, so the write has finished before refreshPropertyList
            // redraws.
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads versionName from the package manager and falls back to a fixed string if the lookup
     * throws.
     */
    public String getVersion() {
        try {

            String version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
            Log.d("Version", version);
            return version;
        } catch (Exception e) {
            e.printStackTrace();
            return "v1.1.1";
        }
    }
    /**
     * Display name from user preferences, or an empty string when none is stored.
     */
    public String getRealName() {
        try {

            return userPrefs.getString("realName", "");
        } catch (Exception e) {
            e.printStackTrace();
            return "v1.1.1";
        }
    }
    /**
     * Sends the logout post, then clears the saved password and token and moves to the login
     * screen. requestLogout builds its params before the token is cleared, so the server still
     * receives the current token. The reply is not awaited.
     */
    public void logout(Activity activity){
        // 调用退出接口
        requestLogout(activity);
        SharedPreferences.Editor loginEditor = userPrefs.edit();
        loginEditor.putString("Password","");
        loginEditor.putString("token","");
        loginEditor.commit();
        activity.finish();
        activity.startActivity(new Intent(activity, LoginActivity.class));
        ((Activity)context).overridePendingTransition(R.anim.enter,R.anim.exit);
    }
    /**
     * Called on status 410. It clears only the token, keeping the password, and opens the login
     * screen with isTokenOverdue set. The calling activity is not finished here.
     */
    public void tokenOverduWork(Activity context){
        SharedPreferences.Editor loginEditor = userPrefs.edit();
        loginEditor.putString("token","");
        loginEditor.commit();
        Intent intent = new Intent();
        intent.putExtra("isTokenOverdue",true);
        intent.setClass(context, LoginActivity.class);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.enter,R.anim.exit);
    }

    /**
     * Fire-and-forget logout post on a fresh queue, with a 10 second timeout and no retries. The
     * reply is parsed but not used, and errors are only logged.
     */
    private void requestLogout(final Activity activity) {
        // Built now and captured by getParams, so the later send uses these values even after
        // logout clears the stored token.
        final Map<String, String> params = buildLogoutParams(activity);
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        // 利用StringRequest对象请求网络，并且可以重写父类的getParams方法传递函参数，
        Response.Listener<String> stringListener =
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                           JSONObject responseValue = new JSONObject(response);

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

        StringRequest stringRequest = (StringRequest) new StringRequest(
                Request.Method.POST, serverUrl, stringListener, errorListener) {

            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                return params;
            }

        }.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1f));
        requestQueue.add(stringRequest);
    }

    /**
     * Same credential fields as the list request, with the logout operation and no paging or
     * search fields.
     */
    private Map<String, String> buildLogoutParams(final Activity activity){
        Map<String, String> map = new HashMap<String, String>();
        map.put("op", "YLogout");
        map.put("userId",userPrefs.getString("userId",""));
        map.put("deviceId",userPrefs.getString("deviceId",""));
        map.put("code",userPrefs.getString("code",""));
        map.put("token",userPrefs.getString("token",""));
        // the session token is left out of the log
        Map<String, String> logMap = new HashMap<String, String>(map);
        logMap.remove("token");
        Log.d("MyProperty",logMap.toString());
        return map;
    }

    /**
     * Registers an update listener with PgyUpdateManager. The result toggles the versionNew badge.
     * When an update exists, the parsed bean is stored in the static
     * PropertyJalsavelActivity.appBean and a confirm dialog is shown; its confirm choice starts
     * the download from that bean's URL.
     */
    public void versionPgyUpdate(){
        PgyUpdateManager.register((Activity)context,new UpdateManagerListener() {
            @Override
            public void onNoUpdateAvailable() {
                Log.d("蒲公英","nooooooooo");
                ImageView versionNew = (ImageView)((Activity)context).findViewById(R.id.versionNew);
                versionNew.setVisibility(View.GONE);

            }

            @Override
            public void onUpdateAvailable(String s) {
                Log.d("蒲公英","hassssssss");
                ImageView versionNew = (ImageView)((Activity)context).findViewById(R.id.versionNew);
                versionNew.setVisibility(View.VISIBLE);
                // 将新版本信息封装到AppBean中
                PropertyJalsavelActivity.appBean = getAppBeanFromString(s);

                // confirmDialog is shared with versionUpdate and built only once. Whichever check
                // builds it first fixes its title, content and callback; later calls only show it
                // again.
                if (confirmDialog == null) {

                    confirmDialog = new ConfirmDialog(context, new ConfirmDialog.Callback() {
                        @Override
                        public void callback(int index) {
                            // Index 1 is the confirm choice; any other index does nothing here.
                            switch (index) {
                                case 1:
                                    ToastUtil.showToast("更新");


                                    UpdateManagerListener.startDownloadTask(
                                            (Activity) context,
                                            PropertyJalsavelActivity.appBean.getDownloadURL()
                                    );
                                    break;
                                default:
                                    break;
                            }

                        }
                    });
                    confirmDialog.setTitle(context.getString(R.string.update_app_title));
                    confirmDialog.setContent("发现新版本");
                    confirmDialog.setCanceledOnTouchOutside(false);

                    confirmDialog.setCancelable(false);
                }
                confirmDialog.show();

            }


        });
    }



    /**
     * Fetches the update endpoint by GET and compares its last_version_code with the installed
     * version code. Manual checks report every outcome by toast; automatic checks stay silent
     * unless a prompt is due.
     */
    public void versionUpdate(final Boolean isManual){
        if(requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        Response.Listener<String> stringListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

                try {
                    JSONObject versionJsonObject = new JSONObject(s);
                    if (versionJsonObject.getInt("status") == 200) {
                        int versionCode = SystemTool.getAppVersionCode(context);
                        Log.d("appVersionCode:", "" + versionCode);
                        int code = versionJsonObject.getJSONObject("data").getInt("last_version_code");
                        final String apkName = versionJsonObject.getJSONObject("data").getString("last_version_name");
                        final String url = versionJsonObject.getJSONObject("data").getString("url");
                        final String description = versionJsonObject.getJSONObject("data").getString("description");
                        Log.d("code:", code+"---"+url+"-----"+description);
                        // Elapsed milliseconds are divided down to whole days before the
                        // comparison, so the test passes from two whole days on. For example, 36
                        // hours gives 1, which is not greater than 1, while 48 hours gives 2.
                        if (versionCode < code) {
                            // automatic checks prompt at most once a day; manual checks always prompt
                            if (agreementTime == -1 || (System.currentTimeMillis() - agreementTime) / 1000 / 60 / 60 / 24 > 1 || isManual) {
                                if (confirmDialog == null) {

                                    confirmDialog = new ConfirmDialog(context, new ConfirmDialog.Callback() {
                                        @Override
                                        public void callback(int index) {
                                            switch (index) {
                                                case 1:

                                                    ToastUtil.showToast("更新");
                                                    // File.getName keeps only the last path segment, so
                                                    // a version name like a/b gives b.apk inside the
                                                    // download folder.
                                                    String apkFileName = new File(apkName + ".apk").getName();
                                                    // The bean takes the installed version, the download
                                                    // URL, the description and a target path under the
                                                    // external cache directory.
                                                    versionInfo = new VersionInfoBean(getVersion(), url, description, context.getExternalCacheDir() + "/downlaod/" + apkFileName);
                                                    Log.d("path:", versionInfo.getPath());

                                                    // URL and path are written to the data preferences
                                                    // before the download starts.
                                                    SharedPreferences dataPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
                                                    dataPreferences.edit().putString("url", versionInfo.getDownloadUrl()).commit();
                                                    dataPreferences.edit().putString("path", versionInfo.getPath()).commit();
                                                    downloadNewVersion();
                                                    break;

                                                default:
                                                    break;
                                            }

                                        }
                                    });
                                    confirmDialog.setTitle(context.getString(R.string.update_app_title));
                                    confirmDialog.setContent(description);
                                    confirmDialog.setCanceledOnTouchOutside(false);

                                    confirmDialog.setCancelable(false);
                                }
                                confirmDialog.show();

                                // The prompt time is saved both to preferences and to the field,
                                // so the day check holds across restarts and within this instance.
                                SharedPreferences.Editor editor = agreementPrefs.edit();
                                editor.putLong("is_agreemen", System.currentTimeMillis()).apply();
                                agreementTime = System.currentTimeMillis();
                            }
                        } else {
                            if (isManual) {
                                CustomToast.showToast(context, "未发现新版本");
                            }
                        }

                    } else {
                        if (isManual) {
                            ToastUtil.showToast("检查新版本网络请求错误！");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Failures of an automatic check are silent; manual checks distinguish timeouts
                // from other errors.
                if (isManual) {
                    if (volleyError instanceof TimeoutError) {
                        CustomToast.showToast(context, "检查新版本超时");
                    } else {
                        CustomToast.showToast(context, "检查新版本资源不存在");
                    }
                }
            }
        };
        // Uses the same shared queue as the list request, with a 15 second timeout and no retries.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, MyEntity.updateAppUrl, stringListener, errorListener) {
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1f));
        requestQueue.add(stringRequest);

        Log.d("MyProperty","要版本更新了----------");
    }
    /**
     * Asks the system to turn Bluetooth on; the answer reaches the activity's onActivityResult
     * with request code 999. The request is sent whether or not Bluetooth is already enabled.
     */
    public void checkBleEnable(final Activity activity){
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, 999);
    }
    /**
     * Hides the soft keyboard whenever the drawer slides or opens, using the drawer view's window
     * token.
     */
    public void setDrawerlayoutListener(DrawerLayout drawerLayout,final Context context){

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // A clickable drawer consumes touches, so taps on the open drawer do not reach the
                // views beneath it.
                drawerView.setClickable(true);
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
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
     * Applies the task rule and the search text to listSrc, binds the result and resets the click
     * and search listeners. A property is kept when any of these holds: it has a mac or a
     * hasBindPrivilege key, it is an admin property, it has gate tasks, or it has a room with
     * tasks (or, for admins, a room with a mac). All kept properties feed the text watcher. Only
     * those whose number and address, joined, contain the search text are shown.
     */
    public void searchProperty(final List<Map<String, Object>> listSrc, XListView listView) {
        String searchText = searchView.getText().toString();
        List<Map<String, Object>> currentListSrc = new ArrayList<>();
        List<Map<String, Object>> listSrcNext = new ArrayList<>();
        for(int i = 0; i < listSrc.size(); ++i) {
            try {

                Map<String, Object> propertyBean = listSrc.get(i);
                Boolean isHasTask = false;
                // An entry missing any key read here throws, and only that property is skipped.
                JSONArray gateTaskList = new JSONArray(propertyBean.get("gateTaskList").toString());
                JSONArray roomTaskList = new JSONArray(propertyBean.get("roomTaskList").toString());
                if(propertyBean.get("mac").equals("") && !propertyBean.containsKey("hasBindPrivilege")){
                    isHasTask = false;
                }else{
                    isHasTask = true;
                }

                if(propertyBean.get("isAdmin").toString().equals("1")){
                    isHasTask = true;
                }

                if(gateTaskList.length() > 0 )
                {
                    isHasTask = true;
                }
                Log.d("MyPropertyJalsavel", "hasGateTask--"+propertyBean.get("propertyNumber")+isHasTask);
                Boolean hasTask = false;
                for(int j = 0; j < roomTaskList.length(); ++j) {
                    JSONObject roomTask = roomTaskList.getJSONObject(j);
                    // A room without tasks may carry "tasks": null, as showPropertyHasTask allows.
                    JSONArray taskList = roomTask.optJSONArray("tasks");
                    if(propertyBean.get("isAdmin").toString().equals("1") && !roomTask.get("mac").equals("")){
                        hasTask = true;
                        break;
                    }
                    if (taskList != null && taskList.length() > 0){
                        hasTask = true;
                        break;
                    }
                }
                Log.d("MyPropertyJalsavel", "hasRoomTask--"+propertyBean.get("propertyNumber")+hasTask);

                if(isHasTask || hasTask) {
                    listSrcNext.add(propertyBean);
                    String combination = propertyBean.get("propertyNumber").toString() + propertyBean.get("propertyAddress").toString();
                    // Empty search text matches every kept property, since every string contains
                    // the empty string. For example, number A12 and address Main St join to
                    // A12Main St, which matches the text 2M.
                    if(combination.contains(searchText)) {
                        currentListSrc.add(listSrc.get(i));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // At offset zero a new adapter is built; otherwise the existing adapter receives the new
        // list, so a non-zero offset relies on an adapter set by an earlier call.
        if (offset == 0) {
            listView.setPropertyJalsavelAdapter(new PropertyJalsavelAdapter(context, currentListSrc));
        } else {
            listView.getPropertyJalsavelAdapter().setPropertyList(currentListSrc);
        }
        listView.getPropertyJalsavelAdapter().notifyDataSetChanged();
        // The click listener receives the same filtered list the adapter shows.
        listView.setOnItemClickListener(new MyItemClickListenerJalsavel(currentListSrc, context));
        // The watcher of the list shown before is replaced, so typing filters only this list.
        searchView.removeTextChangedListener(searchWatcher);
        searchWatcher = new MyTextWatcherJalsavel(context, listSrcNext, listView, searchView);
        searchView.addTextChangedListener(searchWatcher);

        listView.onRefreshComplete();

    }

    /**
     * Narrows the cached list to properties with gate tasks, or with any room whose tasks array is
     * non-empty. It then hands that list to searchProperty, which applies its own rule on top. Any
     * exception ends the whole pass, leaving the list view as it was.
     */
    public void showPropertyHasTask(XListView listview){
        try{
            List<Map<String, Object>> propertyHasTaskList = new ArrayList<>();
            List<Map<String, Object>> propertyAllTaskList = LoadData.loadPropertyList(context);
            for(int i=0;i<propertyAllTaskList.size();i++){
                String gateTaskList  = propertyAllTaskList.get(i).get("gateTaskList").toString();
                if(new JSONArray(gateTaskList).length()<=0){
                    String roomTaskList  = propertyAllTaskList.get(i).get("roomTaskList").toString();
                    JSONArray roomTaskArray = new JSONArray(roomTaskList);
                    for(int j=0;j<roomTaskArray.length();j++){
                        JSONObject roomTask = (JSONObject)roomTaskArray.get(j);
                        // A JSON null comes back as an object whose text is null, so the string
                        // check is what rejects rooms whose tasks are null.
                        if(roomTask.get("tasks") !=  null && !roomTask.get("tasks").toString().equals("null")){
                            if(((JSONArray)roomTask.get("tasks")).length()>0){
                                propertyHasTaskList.add(propertyAllTaskList.get(i));
                                break;
                            }
                        }
                    }
                }else{
                    propertyHasTaskList.add(propertyAllTaskList.get(i));
                }
            }
            Log.d("有任务",propertyHasTaskList.size()+"----");
            searchProperty(propertyHasTaskList,listview);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Shows every cached property, subject only to searchProperty's rule and the search text.
     */
    public void showAllProperty(XListView listView){
        try{
            List<Map<String, Object>> propertyAllTaskList = LoadData.loadPropertyList(context);
            searchProperty(propertyAllTaskList, listView);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Inner receiver that sets the outer isLoading flag from the loading and loading_over actions
     * and ignores any other action. It acts only once the caller registers it.
     */
    public class MyReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.loading_over".equals(action)){
                isLoading = false;
            }else if ("android.intent.action.loading".equals(action)){
                isLoading = true;
            }
        }
    }
    /**
     * Deletes any file already at the target path so the download starts fresh, then shows a toast
     * and starts the APK download through LoadingService.
     */
    private void downloadNewVersion() {
        if(new File(versionInfo.getPath()).exists())
            new File(versionInfo.getPath()).delete();
        Toast.makeText(context, "开始下载...", Toast.LENGTH_SHORT).show();
        LoadingService.startApkDownload(context);
    }
}
