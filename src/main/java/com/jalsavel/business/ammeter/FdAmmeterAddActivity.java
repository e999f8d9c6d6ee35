/*
 * Adds a meter under the luId passed in the launching intent, as either a main meter or a
 * sub-meter tied to a main meter's serial. The user picks the kind in a spinner, then types or
 * scans the serial numbers; scan results come back through onActivityResult or onNewIntent. The
 * add button checks the fields and posts a YBindEmeter request to serverUrl with Volley, closing
 * the screen on success. Separately, each Wi-Fi scan-results broadcast posts a GetEmeterApName
 * request and stores the returned access point name and password in userPrefs. Either request
 * answering status 410 clears the saved token and opens the login screen.
 */
package com.jalsavel.business.ammeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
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
import com.jalsavel.business.bind.CaptureActivity;
import com.jalsavel.business.dialog.LoadingDialog;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.gateway.MyGwConfig;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FdAmmeterAddActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    EditText nameEdit;
    EditText subSerialEdit;
    EditText serialEdit;
    Spinner ammeterTypeSpinner;
    /**
     * Read once from the launching intent in initViews, sent as the luId parameter of the bind
     * request, and passed on to the scanner screen.
     */
    String luId;
    /**
     * Holds userId and token for every request, the server address, and the apName and apPwd that
     * getAmmeterName stores.
     */
    SharedPreferences userPrefs;
    SharedPreferences propertyPrefs;
    /**
     * Created lazily by whichever request method runs first and then shared by both.
     */
    RequestQueue requestQueue;
    String serverUrl;
    MyGwConfig gwConfig;
    RelativeLayout subMeterLayout;//子表
    public static AmmeterAddActivity instance = null;

    /* wifi */
    WifiAdmin wifiAdmin;
    List<String> wifiNameList;
    /**
     * Set only in onNewIntent, from the ammeterTypeZiBiao extra; true sends the scanned serial to
     * the sub-meter field.
     */
    Boolean subMeterFlag;

    /**
     * Created only when the add button passes its checks, so it stays null until then; the
     * GetEmeterApName callbacks null-check it for that reason.
     */
    LoadingDialog loadingDialog;
    /**
     * Reacts to scan results by fetching the access point name, and to Wi-Fi turning on by
     * starting a scan, whose results then come back through this same receiver.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                FdAmmeterAddActivity.this.getAmmeterName();
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra reads as 0 and matches neither state.
                switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
                    // Starting a scan here leads to a later SCAN_RESULTS_AVAILABLE_ACTION, which
                    // calls getAmmeterName.
                    case WifiManager.WIFI_STATE_ENABLED:
                        FdAmmeterAddActivity.this.wifiAdmin.startScan();
                        break;
                    default:
                        // Reads the extra a second time because the default branch covers every
                        // state other than enabled; only the disabled state is logged.
                        if (WifiManager.WIFI_STATE_DISABLED == intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0))
                            Log.d("TAG", "Wifi已关闭");
                        break;
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fd_ammeter_add);
        initViews();
    }

    private void initActionBar() {
        ActionBarUtil.initBindActionBar(getSupportActionBar());
        RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);
        TextView title = (TextView) findViewById(R.id.propertyNumber);
        title.setText(R.string.fd_ammeter_add_title);
        backBtn.setOnClickListener(this);
    }


    /**
     * Applies a scanned serial delivered to an already running instance; intents without the
     * ammeterTypeZiBiao extra change nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("ammeterTypeZiBiao")) {
            subMeterFlag = intent.getBooleanExtra("ammeterTypeZiBiao", false);
            if (subMeterFlag) {
                subSerialEdit.setText(intent.getStringExtra("ammeterSerialId"));
            } else {
                serialEdit.setText(intent.getStringExtra("ammeterSerialId"));
            }

        }
    }

    /**
     * Wires up the views, loads both preference files and the server address, fills the meter type
     * spinner, and turns Wi-Fi on so a scan can start.
     */
    private void initViews() {
        subMeterLayout = (RelativeLayout) findViewById(R.id.ziBiaoLayout);
        userPrefs = getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);
        propertyPrefs = getSharedPreferences(MyEntity.PropertyFile, MODE_PRIVATE);
        // The saved server address wins, and MyEntity.jalsavelUrl is used only when none is stored.
        serverUrl = userPrefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
        initActionBar();
        gwConfig = new MyGwConfig(this);
        wifiAdmin = new WifiAdmin(this);
        findViewById(R.id.btnAmmeterAdd).setOnClickListener(this);//添加电表

        nameEdit = (EditText) findViewById(R.id.ammeterNameEdit);//电表名称
        serialEdit = (EditText) findViewById(R.id.ammeterSerialEdit);//电表序列号
        subSerialEdit = (EditText) findViewById(R.id.ammeterZiBiaoSerialEdit);//子表序列号


        Intent intent = getIntent();
        luId = intent.getStringExtra("luId");

        //扫描--电表二维码
        findViewById(R.id.ammeterIdScan).setOnClickListener(this);//电表二维码控件
        findViewById(R.id.ammeterZbIdScan).setOnClickListener(this);//子表电表二维码控件

        //电表类型--spinner初始化
        ammeterTypeSpinner = (Spinner) findViewById(R.id.field_item_spinner_content);
        // The spinner is filled from the fdAmmeterTypeArr resource; the text checks below and in
        // onClick match items by their exact strings, so renaming an array entry changes which
        // branch runs.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item);

        String[] fdSpanItems = getResources().getStringArray(R.array.fdAmmeterTypeArr);
        for (int i = 0; i < fdSpanItems.length; i++) {
            adapter.add(fdSpanItems[i]);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ammeterTypeSpinner.setAdapter(adapter);

        ammeterTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The placeholder and main-meter items hide the sub-meter row and clear its
                // serial, so a sub-meter serial typed earlier is not kept after switching back.
                if (adapter.getItem(position).equals("请选择电表类型")) {
                    subMeterLayout.setVisibility(View.GONE);
                    subSerialEdit.setText("");
                    serialEdit.setHint("请输入电表序列号");
                    nameEdit.setHint("请输入电表名称");

                } else if (adapter.getItem(position).equals("主表")) {
                    subMeterLayout.setVisibility(View.GONE);
                    subSerialEdit.setText("");
                    serialEdit.setHint("请输入主表序列号");
                    nameEdit.setHint("请输入主表名称");


                } else {
                    // Every item other than the placeholder and "主表" shows the sub-meter row,
                    // keeping the main serial field for the parent meter and the name field for
                    // the sub-meter.
                    serialEdit.setHint("请输入主表序列号");
                    nameEdit.setHint("请输入子表名称");
                    subSerialEdit.setHint("请输入子表序列号");
                    subMeterLayout.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A scan is started only when OpenWifi reports true; otherwise the user is asked to turn
        // Wi-Fi on.
        if (wifiAdmin.OpenWifi()) {
            wifiAdmin.startScan();
        } else {
            CustomToast.showToast(this, "请打开WiFi");
        }


    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backBtn:
                finish();
                break;

            case R.id.btnAmmeterAdd://添加电表
                // The placeholder item blocks the request; for a sub-meter, the main serial, name
                // and sub serial must all be non-empty, and for a main meter, the serial and name.
                if (ammeterTypeSpinner.getSelectedItem().toString().equals("请选择电表类型")) {
                    CustomToast.showToast(this, "请选择电表类型");
                    return;
                }


                // An item that is neither "子表" nor "主表" skips these checks and is sent as a main
                // meter by getAmmeterAddParam.
                if (ammeterTypeSpinner.getSelectedItem().toString().equals("子表")) {
                    if (serialEdit.getText().toString().equals("")) {
                        CustomToast.showToast(this, "请填写主表序列号");
                        return;
                    }
                    if (nameEdit.getText().toString().equals("")) {
                        CustomToast.showToast(this, "请填写主表名称");
                        return;
                    }
                    if (subSerialEdit.getText().toString().equals("")) {
                        CustomToast.showToast(this, "请填写子表序列号");
                        return;
                    }

                } else if (ammeterTypeSpinner.getSelectedItem().toString().equals("主表")) {

                    if (serialEdit.getText().toString().equals("")) {
                        CustomToast.showToast(this, "请填写主表序列号");
                        return;
                    }
                    if (nameEdit.getText().toString().equals("")) {
                        CustomToast.showToast(this, "请填写主表名称");
                        return;
                    }
                }

                // Connectivity is checked before the dialog is shown, so a missing network leaves
                // no dialog to dismiss.
                if (!MyUtil.isNetworkAvailable(this)) {
                    CustomToast.showToast(this, "网络异常，请确保网络通畅");
                    return;
                }
                // The dialog must exist before bindAmmeter runs, because its callbacks dismiss it
                // without a null check.
                loadingDialog = new LoadingDialog(this, "正在添加");
                loadingDialog.show();
                bindAmmeter();
                break;

            case R.id.ammeterIdScan:
                // Reuses the launching intent, so its extras go on to CaptureActivity; the flags
                // name the main meter and the sub-meter, both with request code 1.
                Intent intent = getIntent();
                intent.putExtra("ammeterAddFlag", MyEntity.FLAG_FENGDIAN_AMMETER_ADD);
                intent.putExtra("luId", luId);
                intent.setClass(this, CaptureActivity.class);
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            case R.id.ammeterZbIdScan:
                Intent intentZb = getIntent();
                intentZb.putExtra("ammeterAddFlag", MyEntity.FLAG_FENGDIAN_AMMETER_SON_ADD);
                intentZb.putExtra("luId", luId);
                intentZb.setClass(this, CaptureActivity.class);
                startActivityForResult(intentZb, 1);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                break;


        }

    }


    /**
     * Clears the token with a synchronous commit before opening LoginActivity, so the login screen
     * never reads the expired value; this screen itself stays open.
     */
    public void tokenOverduWork() {
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("token", "");
        editor.commit();

        Intent intent = new Intent();
        intent.putExtra("isTokenOverdue", true);
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }


    /**
     * Queues one POST to serverUrl; its parameters come from getAmmeterAddParam, which Volley
     * calls while building the body, so the fields are read at send time, not at queue time.
     */
    public void bindAmmeter() {
        try {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }

            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    handleResponse(response);
                }

                public void handleResponse(String response) {
                    try {

                        JSONObject jsonObject = new JSONObject(response);
                        // A body that is not JSON, or lacks status, throws JSONException, which is
                        // only printed.
                        int status = jsonObject.getInt("status");

                        // Any status other than 200 shows the server's message; for example 410
                        // also triggers tokenOverduWork before the dialog is dismissed.
                        if (status != 200) {
                            CustomToast.showToast(FdAmmeterAddActivity.this, jsonObject.getString("message"));
                            if (status == 410) {  //token过期
                                tokenOverduWork();
                            }
                            loadingDialog.dismiss();

                            return;
                        }
                        // The success dialog is dismissed and the screen finished right after,
                        // which returns to the caller.
                        loadingDialog.dimissSuc("添加成功");
                        finish();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }


            };


            // Network failures and timeouts land here; the dialog is closed as failed and the
            // screen stays open, so the user can retry.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("YQueryGwLockList", error.getMessage(), error);
                    loadingDialog.dimissFail("接口请求失败");

                }
            };


            StringRequest eRequest = new StringRequest(Request.Method.POST, serverUrl, responseListener, errorListener) {
                @Override
                protected Map<String, String> getParams()
                        throws AuthFailureError {
                    return getAmmeterAddParam();
                }
            };


            // 30 000 ms timeout with zero retries, so a slow server gives one failure instead of a
            // possibly duplicated bind.
            eRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f)); //关掉重试
            requestQueue.add(eRequest);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the YBindEmeter form; spaces are removed inside serials and the name is passed
     * through MyUtil.trimInnerSpaceStr.
     */
    public Map<String, String> getAmmeterAddParam() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("op", "YBindEmeter");
        params.put("luId", luId);
        params.put("userId", userPrefs.getString("userId", ""));//用户
        params.put("token", userPrefs.getString("token", ""));
        params.put("emName", MyUtil.trimInnerSpaceStr(nameEdit.getText().toString()));
        params.put("emPType", "fd");

        // A sub-meter sends the main serial as pEmCode and its own serial as emCode with emType
        // submeter; any other selection sends the main serial as emCode with emType summeter.
        if (ammeterTypeSpinner.getSelectedItem().toString().equals("子表")) {
            params.put("pEmCode", serialEdit.getText().toString().replace(" ", ""));//主序列号
            params.put("emCode", subSerialEdit.getText().toString().replace(" ", ""));//子序列号
            params.put("emType", "submeter");

        } else {
            params.put("emCode", serialEdit.getText().toString().replace(" ", ""));//电表序列号
            params.put("emType", "summeter");
        }
        // 日志中不输出token
        Map<String, String> loggedParams = new HashMap<String, String>(params);
        loggedParams.remove("token");
        // The copy without the token is what gets logged; the returned map still carries the token
        // for the request.
        Log.d("电表参数", loggedParams.toString());
        return params;

    }


    /**
     * Runs on each scan-results broadcast, so it can fire many times while the screen is open;
     * each call queues its own request.
     */
    public void getAmmeterName() {
        try {
            if (!MyUtil.isNetworkAvailable(this)) {
                CustomToast.showToast(this, "网络异常，请确保网络通畅");
                return;
            }

            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }

            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    handleResponse(response);
                }

                public void handleResponse(String response) {
                    try {

                        JSONObject jsonObject = new JSONObject(response);
                        int status = jsonObject.getInt("status");

                        if (status != 200) {
                            CustomToast.showToast(FdAmmeterAddActivity.this, jsonObject.getString("message"));
                            if (status == 410) {  //token过期
                                tokenOverduWork();
                            }
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }

                            return;
                        }

                        JSONArray dataArr;
                        // Only the first element of data is read, and an empty or missing array
                        // throws JSONException, which is only printed, leaving the stored values
                        // unchanged.
                        dataArr = jsonObject.getJSONArray("data");

                        String apname = dataArr.getJSONObject(0).getString("apName");
                        String apPwd = dataArr.getJSONObject(0).getString("apPwd");
                        // apName and apPwd are written together into userPrefs with a synchronous
                        // commit, replacing earlier values.
                        SharedPreferences.Editor editor = userPrefs.edit();
                        editor.putString("apName", apname);
                        editor.putString("apPwd", apPwd);
                        Log.d("AmmeterAddActivity", "apName:" + apname);
                        editor.commit();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            };


            // Before the add button is used no dialog exists, so a failure here is only logged.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("GetEmeterApName", error.getMessage(), error);
                    if (loadingDialog != null) {
                        loadingDialog.dimissFail("接口请求失败");
                    }
                }
            };


            StringRequest eRequest = new StringRequest(Request.Method.POST, serverUrl, responseListener, errorListener) {
                @Override
                protected Map<String, String> getParams()
                        throws AuthFailureError {
                    return getAmmeterNameParam();
                }
            };


            eRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f)); //关掉重试
            requestQueue.add(eRequest);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends only the op, userId and token; the answer depends on the user, not on the meter being
     * added.
     */
    public Map<String, String> getAmmeterNameParam() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("op", "GetEmeterApName");
        params.put("userId", userPrefs.getString("userId", ""));//用户
        params.put("token", userPrefs.getString("token", ""));

        return params;

    }


    /**
     * The filter lists only scan-results actions, so the Wi-Fi-state branch of wifiReceiver runs
     * only if that action is added here.
     */
    private void registerWifiReceiver() {//注册广播
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiReceiver, localIntentFilter);
        Log.d("SSID---注册", "注册广播");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("position", position + "----");
        serialEdit.setText(wifiNameList.get(position - 1));
    }


    /**
     * Registers the receiver each time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerWifiReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(wifiReceiver);
    }

    /**
     * Both scan buttons use request code 1, so the ammeterTypeZiBiao extra of the result, not the
     * request code, picks which serial field is filled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 2 is handled, and data is expected to be non-null whenever that code is
        // returned.
        if (resultCode == 2) {
            if (data.getBooleanExtra("ammeterTypeZiBiao", false)) {
                subSerialEdit.setText(data.getStringExtra("ammeterSerialId"));
            } else {
                serialEdit.setText(data.getStringExtra("ammeterSerialId"));
            }

        }
    }

}
