/*
 * Shows the operation log of one meter in a pull-to-refresh list. On creation, and again on each
 * pull, getAmmeterOperateLog sends a POST to the configured server URL with the emCode passed in
 * the starting Intent. It then flattens the nested JSON reply into rows for an
 * AmmeterOperateAdapter. Each path through the request clears the list's refreshing state. A 410
 * status sends the user back to login with the stored token cleared.
 */
package com.jalsavel.business.ammeter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmmeterOperateListActivity extends BaseActivity  implements View.OnClickListener {

    /**
     * Shows the results through a new AmmeterOperateAdapter on every successful reply, and its
     * refresh spinner must be ended by onRefreshComplete on every outcome.
     */
    MyListView operateListView;

    /**
     * Created lazily on the first request that passes the network check and stopped in onDestroy,
     * so pending callbacks are not delivered after the screen is gone.
     */
    RequestQueue requestQueue;

    SharedPreferences userPrefs;

    /**
     * Read from preferences in initView, falling back to MyEntity.jalsavelUrl, so every request of
     * this screen goes to the same endpoint.
     */
    String serverUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operate_list);
        initView();

    }

    private void initTitleBar(){
        ActionBarUtil.initBindActionBar(getSupportActionBar());
        RelativeLayout backBtn =  (RelativeLayout)findViewById(R.id.backBtn);
        TextView mTitleTxt = (TextView) findViewById(R.id.propertyNumber);
        mTitleTxt.setText("操作记录");
        backBtn.setOnClickListener(this);
    }

    /**
     * The listener must be installed before beginToRefresh. The first load is started directly,
     * without waiting for a pull.
     */
    private void initView(){
        initTitleBar();
        userPrefs = getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);
        serverUrl = userPrefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
        operateListView = (MyListView)findViewById(R.id.operateListView);
        RelativeLayout backBtn =  (RelativeLayout)findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        initRefreshListener();
        operateListView.beginToRefresh(this);
        getAmmeterOperateLog();
    }

    private void initRefreshListener() {
        operateListView.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only the call to getAmmeterOperateLog runs off the main thread; the request
                // itself is queued, and Volley delivers its callbacks on the main thread.
                AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            getAmmeterOperateLog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                };
                task.execute();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backBtn:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }


    /**
     * Blanks the token rather than removing the key, so later reads of "token" return an empty
     * string. It opens LoginActivity but leaves this activity on the back stack.
     */
    public void tokenOverduWork(){
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("token", "");
        editor.commit();
        Intent intent = new Intent();
        intent.putExtra("isTokenOverdue", true);
        intent.setClass(AmmeterOperateListActivity.this, LoginActivity.class);
        startActivity(intent);
        AmmeterOperateListActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Volley calls this through getParams while it builds the POST body, so the userId and token
     * are read at send time, not when the request is created.
     */
    public Map<String, String> getAmmeterOperateLogParam(){
        Map<String, String> map = new HashMap<String, String>();
        map.put("op", "YEmeterOpLog");
        map.put("emCode", getIntent().getStringExtra("emCode"));
        map.put("userId", userPrefs.getString("userId", ""));
        map.put("token", userPrefs.getString("token", ""));
        // 分页需要用到的参数
        map.put("offset", "0");
        // Requests the first 5000 entries in one page, starting at offset 0; pulling to refresh
        // reloads this same range.
        map.put("limit", "5000");
        Log.d("mapppp111", map.toString());
        return map;
    }
    public void getAmmeterOperateLog(){
        try {
            // This can run on the AsyncTask thread during a refresh, so the toast and the end of
            // the refresh are posted to the UI thread.
            if (!MyUtil.isNetworkAvailable(this)) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        CustomToast.showToast(AmmeterOperateListActivity.this, "网络异常，请确保网络通畅");
                        operateListView.onRefreshComplete();
                    }
                });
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
                        Log.d("operateList`", jsonData);
                        // The spinner is stopped before parsing, so it also ends when the reply
                        // reports an error status.
                        operateListView.onRefreshComplete();

                        JSONObject jsonObject = new JSONObject(jsonData);
                        int status = jsonObject.getInt("status");
                        // Any status other than 200 shows the server's message and leaves the
                        // current list as it was; 410 also forces a new login.
                        if(status != 200){
                            String message = jsonObject.getString("message");
                            CustomToast.showToast(AmmeterOperateListActivity.this, message);
                            if(status == 410){
                                tokenOverduWork();
                            }
                            return;
                        }
                        // 子项以 JSONArray 形式返回，我们将子项分别封装为一个 Map 放到列表 listData 中
                        List<Map<String, String>> listData = new ArrayList<Map<String, String>>();
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // "data" is an array of arrays of objects. For example,
                        // [[{a:1},{b:2}],[{c:3}]] yields five rows: normal a, normal b, other,
                        // normal c, other.
                        for(int i = 0; i < jsonArray.length(); i++) {
                            //读取信息
                            JSONArray jsonSubArray = jsonArray.getJSONArray(i);
                            for(int j = 0; j < jsonSubArray.length(); j++){
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("operateType", "normal");
                                try {
                                    // Each key overwrites operateKey and operateValue, so a row
                                    // holds the last key/value pair the iterator returned. An
                                    // object that fails to read is skipped, and its group is still
                                    // kept.
                                    Iterator<String> iterator = jsonSubArray.getJSONObject(j).keys();
                                    while(iterator.hasNext()){
                                        String key = "" + iterator.next();
                                        map.put("operateKey", key);
                                        map.put("operateValue", jsonSubArray.getJSONObject(j).getString(key));
                                    }

                                    listData.add(map);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            //如果读取完多条信息，插一条
                            final Map<String, String> map = new HashMap<String, String>();
                            map.put("operateType","other");
                            listData.add(map);
                        }

                        // A new adapter replaces the old one on every successful load, so a
                        // refresh rebuilds the whole list.
                        final AmmeterOperateAdapter adapter = new AmmeterOperateAdapter(AmmeterOperateListActivity.this, listData);
                        AmmeterOperateListActivity.this.operateListView.setAmmeterOperateAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        operateListView.onRefreshComplete();
                        CustomToast.showToast(AmmeterOperateListActivity.this, "解析服务器数据出错");
                    }
                }
            };

            // 创建 request 的错误回调：Response.ErrorListener
            Response.ErrorListener tErrorLis = new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // A transport failure or timeout only shows a toast; the list keeps whatever
                    // it showed before.
                    Log.e("AmmeterOperate", error.getMessage(), error);
                    operateListView.onRefreshComplete();
                    CustomToast.showToast(AmmeterOperateListActivity.this, "接口访问出错");
                }
            };

            StringRequest request = new StringRequest(Request.Method.POST, serverUrl, tListener, tErrorLis)
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return getAmmeterOperateLogParam();
                }
            };
            // 30-second timeout, zero retries and a backoff multiplier of 1, so a slow server
            // fails after one attempt.
            request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
            requestQueue.add(request);
        } catch (Exception e) {
            // Exceptions thrown while building or queueing the request are only logged, and the
            // refresh spinner is left as it is.
            e.printStackTrace();
        }
    }
}
