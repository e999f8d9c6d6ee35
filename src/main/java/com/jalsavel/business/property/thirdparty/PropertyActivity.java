/*
 * Main screen after login: a property list with a search box and a has-task filter, plus a side
 * drawer. The drawer buttons open the password, device list, gateway search and ammeter search
 * screens, and also log out and run the app update. List work, drawer listeners and the name and
 * version text come from a MyProperty helper created in initViews. onCreate runs initViews before
 * initRefreshListener, because the refresh listener is attached to the listView that initViews
 * assigns. Pressing Back twice within two seconds ends the whole process.
 */
package com.jalsavel.business.property.thirdparty;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pgyersdk.javabean.AppBean;
import com.pgyersdk.update.PgyUpdateManager;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.ammeter.AmmeterSearchActivity;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.fujinmensuo.device.DeviceListActivity;
import com.jalsavel.business.gateway.SearchGwActivity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.permission.Constance;
import com.jalsavel.business.permission.PermissionManager;
import com.jalsavel.business.property.MyEditText;
import com.jalsavel.business.pwd.PwdModifyActivity;
import com.jalsavel.business.service.DataUploadService;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.util.ToastUtil;
import com.jalsavel.business.view.MyListView;

public class PropertyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static handle to the last created instance; set in onCreate once the views exist, and never
     * cleared in this class.
     */
    public static PropertyActivity instance;
    /**
     * This field and the next two stay null until ButterKnife.bind runs at the start of initViews.
     */
    @BindView(R.id.drawerlayout)
    DrawerLayout drawerlayout;
    @BindView(R.id.username)
    TextView username;
    @BindView(R.id.version)
    TextView version;
    MyEditText searchEditText;
    ImageView menuImage;
    ImageButton logoutButton;
    ImageButton modifyButton;
    ImageButton deviceButton;
    ImageButton updateButton;
    ImageButton gatewayConfigButton;
    ImageButton ammeterConfigButton;
    CheckBox hasTaskCheckBox;
    TextView scrwText;
    RelativeLayout searchLayout;
    RelativeLayout modifyPwdLayout;
    SharedPreferences userPrefs;
    MyProperty myProperty;
    /**
     * Static update info; while null, the update button only shows a toast and does not call the
     * update routine.
     */
    public static AppBean appBean;
    private MyListView listView;
    /**
     * Time of the last hint-showing Back press in milliseconds; starting at 0 makes the first
     * press always show the hint.
     */
    private long lastBackPressTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.property);
        initViews();
        initRefreshListener();
        instance = this;
        // First list load; myProperty, listView and searchEditText all come from initViews, so
        // this must stay after it.
        myProperty.queryProperyList(PropertyActivity.this, listView, searchEditText);
        // Requests the dangerous permissions only when checkPermission returns false.
        if (!PermissionManager.checkPermission(this, Constance.PERMS_DANGER)) {
            PermissionManager.requestPermission(this, Constance.DANGER_PERMISSION_TIP, Constance.DANGER_PERMISSION_CODE, Constance.PERMS_DANGER);
        }
    }


    @Override
    public void onClick(View v) {
        // The menu icon and every drawer button share this listener; any other id does nothing.
        switch (v.getId()) {
            case R.id.woImg:
                drawerlayout.openDrawer(Gravity.START);
                break;
            case R.id.logoutBtn:
                myProperty.logout(this);
                break;
            case R.id.modifyBtn:
                // Each screen launch applies the same enter/exit animation pair right after
                // startActivity.
                Intent intentModify = new Intent(PropertyActivity.this, PwdModifyActivity.class);
                startActivity(intentModify);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            case R.id.fjmsBtn:
                Intent intentDevice = new Intent(PropertyActivity.this, DeviceListActivity.class);
                startActivity(intentDevice);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            case R.id.updateBtn:
                // return instead of break: with no update info, nothing else in this case runs.
                if (appBean == null) {
                    CustomToast.showToast(this, "未发现新版本");
                    return;
                }
                myProperty.versionPgyUpdate();
                break;
            case R.id.gwCfgBtn:
                Intent intentSearch = new Intent(PropertyActivity.this, SearchGwActivity.class);
                startActivity(intentSearch);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            case R.id.ammeterCfgBtn:
                Intent intentCfg = new Intent(PropertyActivity.this, AmmeterSearchActivity.class);
                startActivity(intentCfg);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            default:
                break;
        }
    }

    private void initViews() {
        // Must come first, because drawerlayout, username and version are used further down this
        // method.
        ButterKnife.bind(this);
        ActionBarUtil.initProperytActionBar(getSupportActionBar());

        userPrefs = getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);
        menuImage = (ImageView) findViewById(R.id.woImg);
        menuImage.setOnClickListener(this);
        scrwText = (TextView) findViewById(R.id.scrwTv);

        logoutButton = (ImageButton) findViewById(R.id.logoutBtn);
        logoutButton.setOnClickListener(this);
        modifyButton = (ImageButton) findViewById(R.id.modifyBtn);
        modifyButton.setOnClickListener(this);
        modifyPwdLayout = (RelativeLayout) findViewById(R.id.modifyPwdRel);
        // The password entry is shown only when the stored code is "jalsavel". A missing code reads
        // as empty and hides it.
        String code = userPrefs.getString("code", "");
        if (code.equals("jalsavel")) {
            modifyPwdLayout.setVisibility(View.VISIBLE);
        } else {
            modifyPwdLayout.setVisibility(View.GONE);
        }
        deviceButton = (ImageButton) findViewById(R.id.fjmsBtn);
        deviceButton.setOnClickListener(this);
        updateButton = (ImageButton) findViewById(R.id.updateBtn);
        updateButton.setOnClickListener(this);
        gatewayConfigButton = (ImageButton) findViewById(R.id.gwCfgBtn);
        gatewayConfigButton.setOnClickListener(this);
        ammeterConfigButton = (ImageButton) findViewById(R.id.ammeterCfgBtn);
        ammeterConfigButton.setOnClickListener(this);

        hasTaskCheckBox = (CheckBox) findViewById(R.id.checkbox);
        // Checked shows only properties with tasks and unchecked shows all; both read the listView
        // field when toggled, so assigning it later in this method is enough.
        hasTaskCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    myProperty.showPropertyHasTask(listView, searchEditText);
                } else {
                    myProperty.showAllProperty(listView, searchEditText);
                }
            }
        });
        searchLayout = (RelativeLayout) findViewById(R.id.searchRel);
        searchEditText = (MyEditText) findViewById(R.id.searchView);

        // The helper is built only after searchEditText and menuImage are found, and before the
        // drawer text is filled.
        myProperty = new MyProperty(this);
        myProperty.drawerLayoutListenerInit(drawerlayout, menuImage);

        username.setText(myProperty.getRealName());
        version.setText(myProperty.getVersion());
        // Same update routine as the update button, but here it runs on every creation without the
        // appBean test.
        myProperty.versionPgyUpdate();

        listView = (MyListView) findViewById(R.id.listView);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A phone without Bluetooth has no default adapter; the list still opens.
        if (bluetoothAdapter != null) {
            // enable() switches Bluetooth on directly when the phone has an adapter.
            bluetoothAdapter.enable();
        }

        myProperty.setDrawerlayoutListener(drawerlayout, this);

        // Same rule as the password entry: the layout is visible only for code "jalsavel".
        RelativeLayout btnCheckLayout = (RelativeLayout) findViewById(R.id.btnCheck);
        String userCode = userPrefs.getString("code", "");
        if (userCode.equals("jalsavel")) {
            btnCheckLayout.setVisibility(View.VISIBLE);
        } else {
            btnCheckLayout.setVisibility(View.GONE);
        }
    }

    private void initRefreshListener() {
        listView.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The work runs on a background thread: it starts the upload service, then reloads
                // the list.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            final Intent intent = new Intent(PropertyActivity.this, DataUploadService.class);
                            startService(intent);
                            myProperty.queryProperyList(PropertyActivity.this, listView, searchEditText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats from a held key skip this block and go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Example: a press at 10,000 ms shows the hint and stores 10,000. A second press at
            // 11,500 gives 1,500, which is not above 2,000, so the app exits. A press at 12,500
            // instead would give 2,500, show the hint again and store 12,500.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                // Before exiting, stop the update manager and finish the login screen if it is
                // still alive; System.exit then ends the process.
                PgyUpdateManager.unregister();
                if (LoginActivity.instance != null) {
                    LoginActivity.instance.finish();
                }
                System.exit(0);
            }
            // Back is consumed in both branches, so the default handler never sees it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a fixed toast for any broadcast it gets and reads nothing from the intent.
     */
    public class DownloadAppReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ToastUtil.showToast("XIA ZAI  WAN  CHENG");
        }

    }
}
