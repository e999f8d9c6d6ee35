/*
 * Shows the locks attached to one gateway, fetched from a server with a form POST. onCreate reads
 * the server URL and user values from shared prefs, binds the views and pull-to-refresh, then runs
 * the first query. queryLockList queues a Volley request whose form fields come from getLockParam
 * at send time. A reply with status 200 goes to showLockList, which fills the list. Any other
 * status shows the server message, and 410 also clears the token and opens the login screen. The
 * success, error and parse-failure paths each call onRefreshComplete so the refresh indicator
 * stops.
 */
package com.jalsavel.business.gateway;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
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

public class ChakanPeizhiJieguoActivity extends BaseActivity implements View.OnClickListener{

    /**
     * One preference file holds the server URL, deviceName, userId and token; tokenOverduWork
     * writes to it too.
     */
    SharedPreferences prefs;
    MyListView listView;
    RelativeLayout backBtn;
    String serverUrl;
    /**
     * Created on the first query and reused by every later refresh.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chakan_peizhi_jieguo);
        prefs = getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);
        // The server URL saved in prefs wins; MyEntity.jalsavelUrl is only the default.
        serverUrl = prefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
        ButterKnife.bind(this);
        ActionBarUtil.initTaskActionBar(getSupportActionBar());

        TextView titleTv = (TextView) findViewById(R.id.titleTv);
        // The title shows the stored "deviceName"; gwMac is sent reversed, as MyGwConfig sends it.
        titleTv.setText("网关(" + prefs.getString("deviceName", "") + ")");

        listView = (MyListView) findViewById(R.id.listView);
        backBtn = (RelativeLayout) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        // The listener is set before the first query, so a pull during the first load triggers
        // another query.
        initRefreshListener();
        queryLockList();
    }

    private void initRefreshListener() {
        listView.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The request is only queued here, so doInBackground returns once it is added;
                // exceptions are printed and otherwise dropped.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            queryLockList();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                }.execute();

            }
        });
    }

    /**
     * Empties the stored token, so getLockParam sends "" until login stores a new one; the
     * isTokenOverdue extra tells LoginActivity why it was opened.
     */
    public void tokenOverduWork() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("token", "");
        // commit writes synchronously, so the cleared token is saved before LoginActivity starts.
        ed.commit();
        Intent intent = new Intent();
        intent.putExtra("isTokenOverdue", true);
        intent.setClass(ChakanPeizhiJieguoActivity.this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }


    public void queryLockList() {
        try{
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }

            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject obj=new JSONObject(response);
                        int status=obj.getInt("status");
                        // Any status other than 200 is a failure. For example, status 410 shows
                        // the message, clears the token, opens login, then ends the refresh.
                        if(status!=200){
                            CustomToast.showToast(ChakanPeizhiJieguoActivity.this, obj.getString("message"));
                            if (status == 410) {
                                tokenOverduWork();
                            }
                            listView.onRefreshComplete();
                            return;
                        }
                        // The raw string is passed on and parsed again in showLockList.
                        showLockList(response, listView);
                    } catch (JSONException e) {
                        listView.onRefreshComplete();
                        e.printStackTrace();
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listView.onRefreshComplete();
                    Log.e("YQueryGwLockList", error.getMessage(), error);
                }
            };
            // getParams runs when Volley sends the request, so the prefs values are read at that
            // moment, not when the request is built.
            StringRequest request = new StringRequest(Request.Method.POST, serverUrl, responseListener, errorListener) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return getLockParam();
                }

            };
            // A 10000 ms timeout, 0 retries and a multiplier of 1.0 give one attempt per query.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
            requestQueue.add(request);
        }catch (Exception e){
            listView.onRefreshComplete();
            e.printStackTrace();
        }
    }

    /**
     * The op value is fixed. gwMac is derived from deviceName through reverseMac, and missing
     * prefs become empty strings.
     */
    public Map<String, String> getLockParam() {
        Map<String, String> map = new HashMap<String, String>();
        Log.d("jalsavelUrl", serverUrl);
        map.put("op", "YQueryGwLockList");
        map.put("gwMac", new MyGwConfig(this).reverseMac(prefs.getString("deviceName", "")));
        map.put("userId", prefs.getString("userId", ""));
        map.put("token", prefs.getString("token", ""));

        // the token is kept out of the log
        Map<String, String> logged = new HashMap<String, String>(map);
        // Only the copy loses the token, so the map that is sent still carries it.
        logged.remove("token");
        Log.d("mapppp", logged.toString());
        return map;
    }

    /**
     * Builds one row per element of data.lockList: lockName from mac, lockAddress from
     * propertyNumber, lockStatus from status and rssi. A missing key throws inside the try, so the
     * list is left unchanged and the refresh simply ends.
     */
    private void showLockList(String response, MyListView listview) throws JSONException {
        try{
            JSONObject jsonObject = new JSONObject(response);
            List<Map<String, String>> lockList = new ArrayList<Map<String, String>>();

            JSONObject dataList = jsonObject.getJSONObject("data");
            Log.d("dataList", dataList.toString());
            JSONArray lockListArray = dataList.getJSONArray("lockList");
            for (int i = 0; i < lockListArray.length(); i++) {
                Map<String, String> item = new HashMap<String, String>();
                JSONObject lockObj = lockListArray.getJSONObject(i);
                Log.d("状态", lockObj.toString());
                item.put("lockName", lockObj.getString("mac"));
                item.put("lockAddress", lockObj.getString("propertyNumber"));
                // For example, status 1 with rssi -60 gives "在线(-60db)"; any other status gives
                // the padded offline text.
                item.put("lockStatus", lockObj.getInt("status") == 1 ? "在线(" + lockObj.get("rssi").toString() + "db)" : "离线       ");
                lockList.add(item);
            }

            // A new adapter replaces the old one on each load, so the rows always show the latest
            // reply.
            LockAdapter myAdapter = new LockAdapter(ChakanPeizhiJieguoActivity.this, lockList);
            listview.setAdapter(myAdapter);
            myAdapter.notifyDataSetChanged();
            listview.onRefreshComplete();
        }catch (Exception e){
            listview.onRefreshComplete();
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // Only backBtn registers this listener, so any other id is ignored.
        if (v.getId() == R.id.backBtn) {
            finish();
        }
    }
}
