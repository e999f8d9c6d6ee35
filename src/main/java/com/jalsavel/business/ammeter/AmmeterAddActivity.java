/*
 * Lets the user bind an electricity meter to the unit passed in as the luId extra, then hands off
 * to FdAmmeterWifiSetActivity for the meter's WiFi setup. On creation it fills the meter-type
 * spinner, turns WiFi on through WifiAdmin and starts a scan. wifiReceiver is registered in
 * onResume and removed in onStop, and it answers each batch of scan results by calling
 * getAmmeterName. That method POSTs GetEmeterApName, stores the returned apName and apPwd, and
 * lists the scanned SSIDs that start with apName, so tapping one fills the serial field. The add
 * button validates the form and POSTs YBindEmeter through the same lazily created Volley queue and
 * baseUrl. A status of 410 from either request clears the stored token and opens LoginActivity.
 */
package com.jalsavel.business.ammeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.jalsavel.business.dialog.LoadingDialog;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.gateway.MyGwConfig;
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

public class AmmeterAddActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Static reference set to this activity in init, so it points at the most recently created
     * instance.
     */
    public static AmmeterAddActivity instance;
    Spinner typeSpinner;
    /**
     * Unit id taken from the luId intent extra and sent as the luId field when binding.
     */
    String unitId;

    EditText nameEdit;
    EditText serialEdit;

    RequestQueue requestQueue;
    SharedPreferences userPrefs;
    SharedPreferences propertyPrefs;

    /**
     * Pull-to-refresh list of scanned meter access points; its rows map to wifiNames with an
     * offset of one (see onItemClick).
     */
    MyListView ammeterListView;

    WifiAdmin wifiAdmin;
    /**
     * SSIDs from the last scan that matched the server's apName prefix, with the prefix removed;
     * rebuilt on every showWifiList call and read by onItemClick.
     */
    List<String> wifiNames;

    MyGwConfig gwConfig;
    /**
     * Created only in onClick once validation passes, so until the add button is used this is
     * null; the AP-name callbacks check for that before dismissing it.
     */
    LoadingDialog loadingDialog;
    String baseUrl;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ammeter_add);
        init();
    }

    /**
     * 初始化标题栏
     */
    private void initActionBar()
    {
        ActionBarUtil.initBindActionBar(getSupportActionBar());
        RelativeLayout backBtn = (RelativeLayout)findViewById(R.id.backBtn);
        TextView titleName = (TextView)findViewById(R.id.propertyNumber);
        titleName.setText(R.string.ammeter_add_title);

        backBtn.setOnClickListener(this);
    }

    private void init()
    {
        // Preferences and baseUrl are read before anything else here because both network requests
        // depend on them.
        instance = this;
        this.userPrefs = this.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        this.propertyPrefs = this.getSharedPreferences(MyEntity.PropertyFile, Context.MODE_PRIVATE);
        // Every request in this activity posts to this URL. It falls back to MyEntity.jalsavelUrl
        // when none is stored.
        this.baseUrl = userPrefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);

        initActionBar();

        gwConfig = new MyGwConfig(this);
        wifiAdmin = new WifiAdmin(this);

        findViewById(R.id.btnAmmeterAdd).setOnClickListener(this);

        nameEdit = (EditText)findViewById(R.id.ammeterNameEdit);
        serialEdit = (EditText)findViewById(R.id.ammeterSerialEdit);
        // Pre-fills the serial when the caller already passes it as the ammeterSerialId extra.
        String ammeterSerialId = this.getIntent().getStringExtra("ammeterSerialId");
        serialEdit.setText(ammeterSerialId);

        ammeterListView = (MyListView)findViewById(R.id.ammeterListView);
        ammeterListView.setOnItemClickListener(this);

        unitId = this.getIntent().getStringExtra("luId");

        this.typeSpinner = ((Spinner)this.findViewById(R.id.field_item_spinner_content));

        // Spinner entries come from R.array.ammeterTypeArr; the string 请选择电表类型 is treated as the
        // no-choice placeholder by onItemSelected and by onClick.
        ArrayAdapter spinnerAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item);
        String[] typeArr = getResources().getStringArray(R.array.ammeterTypeArr);
        for (int i=0; i<typeArr.length; i++)
        {
            spinnerAdapter.add(typeArr[i]);
        }
        spinnerAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(spinnerAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Picking a type copies its label into the name field as a default name, and
                // picking the placeholder clears the field instead.
                String fieldContent = (String)spinnerAdapter.getItem(position);
                if(fieldContent.equals("请选择电表类型"))
                {
                    nameEdit.setText("");
                }
                else
                {
                    nameEdit.setText((String) spinnerAdapter.getItem(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // The refresh listener is attached before the first scan starts, so a pull can trigger a
        // rescan at any time.
        bindRefreshListener();

        // 显示wifi列表
        if (wifiAdmin.OpenWifi())
        {
            // A scan starts only when WifiAdmin reports WiFi as on; its results come back through
            // wifiReceiver, which then calls getAmmeterName.
            wifiAdmin.startScan();
        }
        else
        {
            CustomToast.showToast(this, "请打开WiFi");
        }
    }
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.backBtn:
                this.finish();
                break;
            // Checks run in order and stop at the first failure: a real type, a non-empty name, a
            // non-empty serial, then the network. Only after all four pass is the loading dialog
            // created and the bind request sent; a name made only of spaces is not equal to "" and
            // passes.
            case R.id.btnAmmeterAdd:
                if(this.typeSpinner.getSelectedItem().toString().equals("请选择电表类型"))
                {
                    CustomToast.showToast(this, "请选择电表类型");
                    return;
                }
                if(this.nameEdit.getText().toString().equals(""))
                {
                    CustomToast.showToast(this, "请输入电表名称");
                    return;
                }
                if(this.serialEdit.getText().toString().equals(""))
                {
                    CustomToast.showToast(this, "请输入电表序列号");
                    return;
                }
                if(!MyUtil.isNetworkAvailable(this))
                {
                    CustomToast.showToast(this, "网络异常，请确保网络通畅");
                    return;
                }
                loadingDialog = new LoadingDialog(this, "正在添加");
                loadingDialog.show();
                bindAmmeter();
                break;
            default:
                break;
        }
    }
    // token过期后，跳到登录
    public void tokenOverduWork()
    {
        // commit() writes the blank token synchronously, so it is stored before LoginActivity
        // starts with isTokenOverdue set; this activity itself is not finished here.
        SharedPreferences.Editor editor = this.userPrefs.edit();
        editor.putString("token", "");
        editor.commit();

        Intent intent = new Intent();
        intent.putExtra("isTokenOverdue", true);
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    public void bindAmmeter()
    {
        // Sends the YBindEmeter POST whose fields come from getAmmeterAddParam. The queue is
        // created on first use and shared with getAmmeterName, and Volley delivers both listeners
        // on the main thread.
        try
        {
            if (!MyUtil.isNetworkAvailable(AmmeterAddActivity.this))
            {
                CustomToast.showToast(AmmeterAddActivity.this, "网络异常，请确保网络通畅");
            }
            else
            {
                if (requestQueue == null)
                {
                    requestQueue = Volley.newRequestQueue(AmmeterAddActivity.this);
                }
                Response.Listener<String> success = new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        parseBindResponse(response);
                    }
                    public void parseBindResponse(String response)
                    {
                        try
                        {
                            JSONObject user = new JSONObject(response);
                            // A reply that is not JSON or has no status throws JSONException,
                            // which is only printed, so the loading dialog stays open in that
                            // case.
                            int status = user.getInt("status");
                            // Any status other than 200 counts as failure: the server's message is
                            // shown, 410 also clears the token and opens the login screen, and the
                            // dialog is closed.
                            if (status != 200)
                            {
                                CustomToast.showToast(AmmeterAddActivity.this, user.getString("message"));
                                //处理token过期事件
                                if (status == 410)
                                {
                                    tokenOverduWork();
                                }
                                loadingDialog.dismiss();
                            } else
                            {
                                loadingDialog.dimissSuc("添加成功");
                                // The incoming intent is reused, so its extras such as luId and
                                // type carry over, with isHome set to 0 and the serial bound.
                                Intent intent = AmmeterAddActivity.this.getIntent();
                                intent.putExtra("isHome", 0);
                                intent.putExtra("ammeterSerialId", serialEdit.getText().toString().replace(" ",""));
                                intent.setClass(AmmeterAddActivity.this, FdAmmeterWifiSetActivity.class);
                                overridePendingTransition(R.anim.enter, R.anim.exit);
                                startActivity(intent);
                                AmmeterAddActivity.this.finish();
                            }
                        }
                        catch (JSONException jsonException)
                        {
                            jsonException.printStackTrace();
                        }
                    }
                };
                Response.ErrorListener error = new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e("YQueryGwLockList", error.getMessage(), error);
                        // Network or HTTP errors close the dialog with a failure message; no retry
                        // follows because the policy below allows none.
                        loadingDialog.dimissFail("接口请求失败");
                    }
                };
                StringRequest request = new StringRequest(Request.Method.POST, baseUrl, success, error)
                {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError
                    {
                        return getAmmeterAddParam();
                    }
                };
                // 30-second timeout with zero retries, so a bind POST is never resent
                // automatically; with no retries the backoff multiplier has no effect.
                request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(request);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the bind form fields. emCode is the serial with every space removed, e.g. 12 34 56
     * becomes 123456; emType is summeter only when the spinner shows 总表, and submeter for any
     * other choice.
     */
    public Map<String, String> getAmmeterAddParam()
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("op", "YBindEmeter");
        map.put("luId", this.unitId);
        // userId and token fall back to empty strings when absent from preferences;
        // getAmmeterNameParam sends the same pair.
        map.put("userId", this.userPrefs.getString("userId", ""));
        map.put("token", this.userPrefs.getString("token", ""));
        map.put("emCode", this.serialEdit.getText().toString().replace(" ",""));  // 电表序列号
        map.put("emName", MyUtil.trimInnerSpaceStr(this.nameEdit.getText()
                .toString()));  // 电表名称
        // This value is replaced below: emPType ends up as the intent's type extra when present,
        // and ytl otherwise.
        map.put("emPType", "ytl");
        if (this.typeSpinner.getSelectedItem().toString().equals("总表"))  //电表类型
        {
            map.put("emType", "summeter");
        }
        else
        {
            map.put("emType", "submeter");
        }
        if(this.getIntent().hasExtra("type"))
        {
            map.put("emPType", this.getIntent().getStringExtra("type"));
        }
        else
        {
            map.put("emPType", "ytl");
        }
        // only the keys are logged so that the token stays out of the log
        Log.d("mapppp", map.keySet().toString());
        return map;
    }

    // 获取电表ap名称，密码
    public void getAmmeterName()
    {
        // Runs after every scan-results broadcast, including rescans started by pull-to-refresh,
        // and fetches the access-point SSID prefix and password from the server; list filtering
        // has to wait for this reply because the prefix is only known from it.
        try
        {
            if (!MyUtil.isNetworkAvailable(AmmeterAddActivity.this))
            {
                CustomToast.showToast(AmmeterAddActivity.this, "网络异常，请确保网络通畅");
            }
            else
            {
                if (requestQueue == null)
                {
                    requestQueue = Volley.newRequestQueue(AmmeterAddActivity.this);
                }
                Response.Listener<String> success = new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        parseApNameResponse(response);
                    }

                    public void parseApNameResponse(String response)
                    {
                        try
                        {
                            JSONObject lock = new JSONObject(response);
                            int status = lock.getInt("status");
                            if (status != 200)
                            {
                                CustomToast.showToast(AmmeterAddActivity.this, lock.getString("message"));
                                //处理token过期事件
                                if (status == 410)
                                {
                                    tokenOverduWork();
                                }
                                // loadingDialog is still null unless the add button was pressed
                                // earlier, since only onClick creates it.
                                if (loadingDialog != null)
                                {
                                    loadingDialog.dismiss();
                                }
                            } else
                            {
                                // Only the first element of data is read; an empty array makes
                                // getJSONObject(0) throw JSONException, which is printed and
                                // leaves the list as it was.
                                JSONArray dataArray = lock.getJSONArray("data");

                                String apName = dataArray.getJSONObject(0).getString("apName");
                                String apPwd = dataArray.getJSONObject(0).getString("apPwd");

                                // The prefix and password are persisted in the user preferences
                                // under apName and apPwd before the list is rebuilt.
                                SharedPreferences.Editor editor = AmmeterAddActivity.this.userPrefs.edit();
                                editor.putString("apName", apName);
                                editor.putString("apPwd", apPwd);

                                Log.d("AmmeterAddActivity", "apName:" + apName);

                                editor.commit();

                                // 显示wifi列表
                                showWifiList(apName, apPwd);
                            }
                        }
                        catch (JSONException jsonException)
                        {
                            jsonException.printStackTrace();
                        }
                    }
                };
                Response.ErrorListener error = new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e("GetEmeterApName", error.getMessage(), error);
                        if (loadingDialog != null)
                        {
                            loadingDialog.dimissFail("接口请求失败");
                        }
                    }
                };
                StringRequest request = new StringRequest(Request.Method.POST, baseUrl, success, error)
                {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError
                    {
                        return getAmmeterNameParam();
                    }
                };
                request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(request);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Only op, userId and token are sent, so the reply does not depend on the unit or on anything
     * typed in the form.
     */
    public Map<String, String> getAmmeterNameParam()
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("op", "GetEmeterApName");
        map.put("userId", this.userPrefs.getString("userId", ""));
        map.put("token", this.userPrefs.getString("token", ""));
        return map;
    }

    private void showWifiList(String apName, String apPwd)
    {
        // Rebuilds wifiNames from the latest scan. Each SSID beginning with apName is kept without
        // that prefix: with apName AP- the SSID AP-0042 becomes 0042, and other networks are
        // dropped. An empty apName matches every SSID and keeps it whole.
        wifiNames = new ArrayList<String>();
        List<ScanResult> wifiList = wifiAdmin.getWifiList();
        for (ScanResult scanResult : wifiList)
        {
            if (scanResult.SSID.startsWith(apName))
            {
                // 显示去前缀的wifi名称
                wifiNames.add(scanResult.SSID.substring(apName.length()));
            }
        }

        // With no matches the list is hidden, and shown again once a scan finds some. Both
        // branches end the pull-to-refresh state.
        if(wifiNames.size() > 0)
        {
            // A fresh adapter is installed on each call instead of updating the previous one.
            AmmeterAdapter ammeterAdapter = new AmmeterAdapter(this, wifiNames);
            ammeterListView.setAmmeterAdapter(ammeterAdapter);
            ammeterAdapter.notifyDataSetChanged();
            ammeterListView.onRefreshComplete();
            ammeterListView.setVisibility(View.VISIBLE);
        }
        else
        {
            ammeterListView.setVisibility(View.GONE);
            ammeterListView.onRefreshComplete();
        }
    }

    private void bindRefreshListener()
    {
        // A pull only starts a new scan in the background; the rows change later, when the
        // scan-results broadcast leads through getAmmeterName to showWifiList.
        ammeterListView.setonRefreshListener(new MyListView.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        try
                        {
                            if(wifiAdmin.OpenWifi())
                            {
                                wifiAdmin.startScan();
                            }
                            else
                            {
                                CustomToast.showToast(AmmeterAddActivity.this, "请打开WiFi");
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            }
        });
    }

    /**
     * Each completed scan triggers getAmmeterName, and a WiFi-enabled state change starts a new
     * scan.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            {
                getAmmeterName(); // 扫描完毕再获取wifi列表
            }
            else if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState)
                {
                    case WifiManager.WIFI_STATE_ENABLING: // 正在打开
                        break;
                    case WifiManager.WIFI_STATE_ENABLED: // 已打开
                        wifiAdmin.startScan(); // 触发扫描
                        break;
                    case WifiManager.WIFI_STATE_DISABLING: // 正在关闭
                        break;
                    case WifiManager.WIFI_STATE_DISABLED: // 已关闭
                        Log.d("TAG", "Wifi已关闭");
                        break;
                }
            }
        };
    };

    // 注册监听wifi广播
    private void registerWifiReceiver()
    {
        // Called from onResume and paired with unregisterReceiver in onStop.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiReceiver, mFilter);
        Log.d("SSID---注册","注册广播");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id)
    {
        Log.d("position", position + "----");
        // Position 1 maps to wifiNames index 0, so tapping the row at position 3 fills the serial
        // field with the third stripped name.
        this.serialEdit.setText(wifiNames.get(position - 1));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registering here keeps scan results handled from onResume until the matching unregister
        // in onStop.
        registerWifiReceiver();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        unregisterReceiver(wifiReceiver);
    }
}
