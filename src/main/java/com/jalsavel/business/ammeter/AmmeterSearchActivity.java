/*
 * Finds a meter's Wi-Fi hotspot and extracts the meter's serial id from its SSID, then opens the
 * Wi-Fi setup screen. A tap on the search button registers a one-shot scan receiver and starts a
 * scan. When results arrive, getAmmeterName asks the server for the hotspot name prefix and
 * password, or uses the cached prefix when offline, and matches it against the scan results.
 * showSuccess and showFailure end each attempt, restore the button after a delay and re-enable
 * tapping. The prefix and password are cached in preferences for later offline searches.
 */
package com.jalsavel.business.ammeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valteto.MyUtil;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmmeterSearchActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Set in init to the most recently created instance, and never cleared in the code shown.
     */
    public static AmmeterSearchActivity instance;
    TextView statusText;
    ImageView searchButton;//扫描按钮
    ImageView loadingImage;
    private final String logTag = "AmmeterSearch";
    WifiAdmin wifiAdmin;
    /**
     * Written just before showSuccess and read by the delayed runnable that starts
     * AmmeterWifiSetActivity.
     */
    String ammeterSerialId;
    SharedPreferences userPrefs;
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ammeter_search);
        init();
    }

    //初始化
    private void init() {
        instance = this;
        wifiAdmin = new WifiAdmin(this);
        initToolbar();
        statusText = (TextView) findViewById(R.id.ammeterSearchTv);//提示文字
        userPrefs = getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);
    }

    //注册广播
    private void registerScanReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver is registered for each search and unregisters itself on the first
        // scan-results broadcast, so each tap handles exactly one result set.
        registerReceiver(scanResultReceiver, intentFilter);
        Log.d(logTag, "注册广播");
    }

    //token过期更新账户信息并跳回登录页面
    public void tokenOverduWork(){
        // Blanks the token and opens LoginActivity with isTokenOverdue set; this activity is not
        // finished.
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("token", "");
        editor.commit();
        Intent intent = new Intent();
        intent.putExtra("isTokenOverdue", true);
        intent.setClass(AmmeterSearchActivity.this, LoginActivity.class);
        startActivity(intent);
        AmmeterSearchActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    //获取电表热点名前缀，并在扫描到的热点中匹配出电表序列号
    public void getAmmeterName(){
        // Runs from the scan receiver on the main thread. Every path ends in showSuccess or
        // showFailure, except for a request that is still pending, whose callbacks do the same.
        try {
            if (!MyUtil.isNetworkAvailable(this)) {
                // Offline, the scan is matched against the apName cached from an earlier
                // successful server reply. Without a cached name, the search fails.
                if(userPrefs.contains("apName")){
                    // WifiAdmin supplies the scan results; a null list is treated as finding no
                    // meter.
                    final List<ScanResult> scanResultList = wifiAdmin.getWifiList();
                    if(scanResultList == null){
                        Log.d("AmmeterSearchActivity", "list == null");
                        showFailure("请给电表上电后长按蓝色按钮，待液晶屏显示AP-on后重新设置");
                        return;
                    }
                    Log.d("AmmeterSearchActivity", "list.size():" + scanResultList.size());
                    for(ScanResult scanResult : scanResultList){
                        // For example, a prefix "P" and an SSID "P123" match, because the prefix
                        // sits at index 0, and give the serial id "123".
                        String apName = userPrefs.getString("apName", "");
                        Log.d("AmmeterSearchActivity", "apName:" + apName + ", " + userPrefs.getString("apPwd", "")+", scanResult.SSID:"+scanResult.SSID);
                        if(scanResult.SSID.indexOf(apName) == 0){
                            // The serial id is the SSID after the apName prefix (the setup
                            // screen joins apName + serial).
                            ammeterSerialId = scanResult.SSID.substring(apName.length());
                            showSuccess();
                            return;
                        }
                    }
                    // No SSID in the list starts with the cached prefix.
                    showFailure("请给电表上电后长按蓝色按钮，待液晶屏显示AP-on后重新设置");
                }else{
                    // Offline with no cached prefix, the search cannot match anything.
                    showFailure("网络异常，请确保网络通畅");
                }
                return;
            }

            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }

            // 请求成功的回调
            Response.Listener<String> tListener = new Response.Listener<String>()
            {
                @Override
                public void onResponse(final String jsonData)
                {
                    parseResponse(jsonData);
                }
                public void parseResponse(String jsonData){
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        int status = jsonObject.getInt("status");
                        // An error status ends the search with the server's message; 410 also
                        // clears the token and opens login.
                        if(status != 200){
                            String message = jsonObject.getString("message");
                            showFailure(message);
                            if(status == 410){
                                tokenOverduWork();
                            }
                            return;
                        }
                        Log.d("AmmeterSearchActivity",jsonObject.toString());
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // Only the first element of "data" is used. An empty array raises a
                        // JSONException, which lands in the generic failure below.
                        String apName = jsonArray.getJSONObject(0).getString("apName");
                        String apPwd = jsonArray.getJSONObject(0).getString("apPwd");
                        // Caching the pair here is what makes the offline branch above work on
                        // later searches.
                        SharedPreferences.Editor editor = userPrefs.edit();
                        editor.putString("apName", apName);
                        editor.putString("apPwd", apPwd);
                        editor.commit();

                        // Matches the same scan results the receiver reacted to, using the prefix
                        // the server just returned.
                        final List<ScanResult> scanResultList = wifiAdmin.getWifiList();
                        if(scanResultList == null){
                            showFailure("请给电表上电后长按蓝色按钮，待液晶屏显示AP-on后重新设置");
                            return;
                        }
                        Log.d("AmmeterSearchActivity",scanResultList.size() + "----");
                        for(ScanResult scanResult : scanResultList){
                            Log.d("AmmeterSearchActivity",scanResult.SSID);
                            // The first SSID that starts with the prefix wins; any later matches
                            // are ignored.
                            if(scanResult.SSID.indexOf(apName) == 0){
                                ammeterSerialId = scanResult.SSID.substring(apName.length());
                                showSuccess();
                                return;
                            }
                        }
                        Log.d("AmmeterSearchActivity", "apName:"+apName+", "+userPrefs.getString("apPwd", ""));
                        showFailure("请给电表上电后长按蓝色按钮，待液晶屏显示AP-on后重新设置");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showFailure("请给电表上电后长按蓝色按钮，待液晶屏显示AP-on后重新设置");
                    }
                }
            };

            // 创建 request 的错误回调：Response.ErrorListener
            Response.ErrorListener tErrorLis = new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    Log.e("GetEmeterApName", error.getMessage(), error);
                    // A network error or timeout ends the search with the same hint to put the
                    // meter into AP mode.
                    showFailure("请给电表上电后长按蓝色按钮，待液晶屏显示AP-on后重新设置");
                }
            };

            // This uses MyEntity.jalsavelUrl directly, not the "jalsavelUrl" override stored in
            // preferences.
            StringRequest request = new StringRequest(Request.Method.POST, MyEntity.jalsavelUrl, tListener, tErrorLis)
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return getAmmeterNameParam();
                }
            };
            // 30-second timeout, zero retries and a backoff multiplier of 1.
            request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
            requestQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
            showFailure("请给电表上电后长按蓝色按钮，待液晶屏显示AP-on后重新设置");
        }
    }

    /**
     * Volley reads this when it sends the request, so the current userId and token are posted.
     */
    public Map<String, String> getAmmeterNameParam(){
        Map<String, String> map = new HashMap<String, String>();
        map.put("op", "GetEmeterApName");
        map.put("userId", userPrefs.getString("userId", ""));
        map.put("token", userPrefs.getString("token", ""));
        return map;
    }


    //初始化标题
    private void initToolbar() {
        ActionBarUtil.initBindActionBar(getSupportActionBar());

        RelativeLayout backBtn =  (RelativeLayout)findViewById(R.id.backBtn);
        TextView mTitleTxt = (TextView) findViewById(R.id.propertyNumber);
        mTitleTxt.setText("搜索电表");
        backBtn.setOnClickListener(this);

        searchButton = (ImageView) findViewById(R.id.searchBtn);
        searchButton.setOnClickListener(this);

        loadingImage = (ImageView) findViewById(R.id.circleImg);
    }

    //点击事件
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.backBtn:
                this.finish();
                break;
            case R.id.searchBtn:
                WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
                // The search is refused while Wi-Fi is off; in that case the animation is not
                // started and the button stays clickable.
                if (!wifiManager.isWifiEnabled()) {
                    CustomToast.showToast(AmmeterSearchActivity.this, "请打开手机wifi");
                    return;
                }

                MyUtil.startAnima(loadingImage, this);

                // A new single-thread executor is created for each tap, and it only registers the
                // receiver and starts the scan.
                ExecutorService exec = Executors.newSingleThreadExecutor();
                exec.execute(new Runnable() {
                    @Override
                    public void run() {
                        registerScanReceiver();
                        wifiAdmin.startScan();
                    }
                });
                // Detaching the click listener blocks a second search while one is running;
                // showFailure and showSuccess attach it again after their delays.
                searchButton.setOnClickListener(null);
                break;
        }
    }

    /**
     * Created when the activity object is constructed on the main thread, and used only for
     * postDelayed, so the delayed UI resets run on the main thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    //失败结果
    private void showFailure(final String message){
        // Posted through runOnUiThread so it can be called from any thread the search runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyUtil.stopAnima(AmmeterSearchActivity.this.loadingImage);
                CustomToast.showToast(AmmeterSearchActivity.this, message);
                AmmeterSearchActivity.this.searchButton.setBackgroundResource(R.drawable.btn_sousuoshibai_nor);
                AmmeterSearchActivity.this.statusText.setTextColor(getResources().getColor(R.color.failtv));
                // After 3 seconds the button, its background and the text colour return to the
                // idle state, and a new search is allowed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AmmeterSearchActivity.this.searchButton.setOnClickListener(AmmeterSearchActivity.this);
                        AmmeterSearchActivity.this.searchButton.setBackgroundResource(R.drawable.search_gw_selector);
                        AmmeterSearchActivity.this.statusText.setTextColor(getResources().getColor(R.color.nortv));
                    }
                },3000);
            }
        });
    }

    //成功结果
    private void showSuccess(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyUtil.stopAnima(AmmeterSearchActivity.this.loadingImage);
                AmmeterSearchActivity.this.searchButton.setBackgroundResource(R.drawable.btn_sousuochenggong_nor);
                AmmeterSearchActivity.this.statusText.setTextColor(getResources().getColor(R.color.succtv));
                // The success state is shown for 1 second. After that the button is reset and the
                // setup screen opens with the matched serial id.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AmmeterSearchActivity.this.searchButton.setOnClickListener(AmmeterSearchActivity.this);
                        AmmeterSearchActivity.this.searchButton.setBackgroundResource(R.drawable.search_gw_selector);
                        AmmeterSearchActivity.this.statusText.setTextColor(getResources().getColor(R.color.nortv));

                        Intent intent = new Intent();
                        intent.putExtra("ammeterSerialId", ammeterSerialId);
                        intent.setClass(AmmeterSearchActivity.this, AmmeterWifiSetActivity.class);
                        AmmeterSearchActivity.this.startActivity(intent);
                        AmmeterSearchActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
                    }
                },1000);
            }
        });
    }

    // 搜索功能在扫描结束后接收
    private BroadcastReceiver scanResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(logTag, "action: "+action);
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Unregistering before matching keeps later scan broadcasts from starting another
                // lookup for the same tap.
                AmmeterSearchActivity.this.unregisterReceiver(scanResultReceiver);
                getAmmeterName();
            }
        }
    };
}
