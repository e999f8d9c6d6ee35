/*
 * Home screen that lists properties in a pull-to-refresh XListView, with a side drawer holding
 * logout, update check, password change, gateway, device list and meter setup. A
 * MyPropertyJalsavel helper created in initViews handles loading, paging, task filtering and
 * drawer behaviour. Clicks, the task checkbox and the list's refresh and load-more callbacks all
 * call that helper with the shared listView. The activity publishes itself in a static instance
 * field, and two Back presses within two seconds end the process.
 */
package com.jalsavel.business.property.jalsavel;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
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
import com.jalsavel.business.ammeter.FdAmmeterWifiSetActivity;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.fujinmensuo.device.DeviceListActivity;
import com.jalsavel.business.gateway.SearchGwActivity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.permission.Constance;
import com.jalsavel.business.permission.PermissionManager;
import com.jalsavel.business.property.MyEditText;
import com.jalsavel.business.pwd.PwdModifyActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.xlistview.XListView;

import zhangphil.iosdialog.widget.ActionSheetDialog;

public class PropertyJalsavelActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {
    @BindView(R.id.drawerlayout)
    DrawerLayout drawerlayout;
    @BindView(R.id.username)
    TextView username;
    ImageView  woImg, searchImg;
    TextView scrwText;
    RelativeLayout searchLayout;
    MyEditText searchEditText;
    CheckBox hasTaskCheckBox;
    ImageButton logoutBtn, updateBtn, modifyBtn, gwCfgBtn, fjmsBtn, ammeterCfgBtn;
    /**
     * Read by the update button: null shows the "no new version" toast instead of starting an
     * update.
     */
    public static AppBean appBean;
    @BindView(R.id.version)
    TextView version;

    /**
     * Time in milliseconds of the last Back press that showed the exit toast. Starting at 0 means
     * the first press always shows the toast, because the current time is far more than 2000 ms
     * past 0.
     */
    private long lastBackTime = 0;
    SharedPreferences userPrefs;
    MyPropertyJalsavel myProperty;
    public static PropertyJalsavelActivity instance = null;
    private XListView listView;
    RelativeLayout modifyPwdLayout ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.property_jalsavel);
        // initViews must run first: it creates myProperty and finds listView, which the query on
        // the next line needs.
        initViews();
        instance = this;
        myProperty.queryProperyList(PropertyJalsavelActivity.this, listView);
        // Dangerous permissions are requested only when the check reports them missing, so a
        // second launch with permissions granted shows no prompt.
        if (!PermissionManager.checkPermission(this, Constance.PERMS_DANGER)) {
            PermissionManager.requestPermission(this, Constance.DANGER_PERMISSION_TIP, Constance.DANGER_PERMISSION_CODE, Constance.PERMS_DANGER);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.woImg:
                drawerlayout.openDrawer(GravityCompat.START);
                break;
            case R.id.sousuoImg:
                // Search resets paging to offset 0 with limit 9999, so one query fetches up to
                // 9999 entries from the start. beginRefresh then shows the list's refresh state.
                myProperty.setOffset(0);
                myProperty.setLimit(9999);
                myProperty.queryProperyList(PropertyJalsavelActivity.this, listView);
                listView.beginRefresh();
                break;
            case R.id.updateBtn:
                if (appBean != null) {
                    myProperty.versionPgyUpdate();
                } else {
                    CustomToast.showToast(PropertyJalsavelActivity.this, "未发现新版本");
                }
                break;
            case R.id.gwCfgBtn:
                Intent intentSearch = new Intent(this, SearchGwActivity.class);
                startActivity(intentSearch);
                drawerlayout.closeDrawers();
                overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            case R.id.ammeterCfgBtn:
                drawerlayout.closeDrawers();
                // Three meter types are offered. The first and third both open
                // FdAmmeterWifiSetActivity with isHome set to 1. The second opens
                // AmmeterSearchActivity with no extra. The drawer closes before the sheet appears.
                new ActionSheetDialog(PropertyJalsavelActivity.this).builder().setTitle("请选择电表类型")
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("APS智能电表",
                                ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        Intent intentCfg = new Intent(PropertyJalsavelActivity.this, FdAmmeterWifiSetActivity.class);
                                        intentCfg.putExtra("isHome", 1);
                                        startActivity(intentCfg);
                                        overridePendingTransition(R.anim.enter, R.anim.exit);
                                    }
                                })
                        .addSheetItem("榉树电表",
                                ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {


                                        Intent intentCfg = new Intent(PropertyJalsavelActivity.this, AmmeterSearchActivity.class);


                                        startActivity(intentCfg);
                                        overridePendingTransition(R.anim.enter, R.anim.exit);
                                    }
                                })
                        .addSheetItem("蜂电电表",
                                ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {

                                        Intent intentCfg = new Intent(PropertyJalsavelActivity.this, FdAmmeterWifiSetActivity.class);
                                        intentCfg.putExtra("isHome", 1);
                                        startActivity(intentCfg);
                                        overridePendingTransition(R.anim.enter, R.anim.exit);
                                    }
                                }).show();
                break;
            case R.id.modifyBtn:
                Intent intentModify = new Intent(this, PwdModifyActivity.class);
                startActivity(intentModify);
                drawerlayout.closeDrawers();
                overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            case R.id.fjmsBtn:
                Intent intentDevice = new Intent(this, DeviceListActivity.class);
                startActivity(intentDevice);
                drawerlayout.closeDrawers();
                overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            case R.id.logoutBtn:
                myProperty.logout(PropertyJalsavelActivity.this);
                break;
        }
    }

    /**
     * initialization
     */
    private void initViews() {
        // Binding must come before the uses of drawerlayout, username and version further down,
        // which are null until ButterKnife sets them.
        ButterKnife.bind(this);
        ActionBarUtil.initProperytActionBar(getSupportActionBar());
        myProperty = new MyPropertyJalsavel(PropertyJalsavelActivity.this);
        listView = (XListView) findViewById(R.id.listView);
        // Both pull directions are enabled, and this activity is the listener, so pulling down
        // calls onRefresh and pulling up calls onLoadMore.
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);

        searchImg = (ImageView) findViewById(R.id.sousuoImg);
        searchImg.setOnClickListener(this);
        userPrefs = getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        woImg = (ImageView) findViewById(R.id.woImg);
        woImg.setOnClickListener(this);
        scrwText = (TextView) findViewById(R.id.scrwTv);
        logoutBtn = (ImageButton) findViewById(R.id.logoutBtn);
        logoutBtn.setOnClickListener(this);
        modifyBtn = (ImageButton) findViewById(R.id.modifyBtn);
        modifyBtn.setOnClickListener(this);

        modifyPwdLayout = (RelativeLayout)findViewById(R.id.modifyPwdRel) ;
        // The password row shows only when the stored user code is "jalsavel". A missing code reads
        // as "" and hides it.
        if(userPrefs.getString("code","").equals("jalsavel")){

            modifyPwdLayout.setVisibility(View.VISIBLE);
        } else {
            modifyPwdLayout.setVisibility(View.GONE);
        }
        fjmsBtn = (ImageButton) findViewById(R.id.fjmsBtn);
        fjmsBtn.setOnClickListener(this);
        updateBtn = (ImageButton) findViewById(R.id.updateBtn);
        updateBtn.setOnClickListener(this);
        gwCfgBtn = (ImageButton) findViewById(R.id.gwCfgBtn);
        gwCfgBtn.setOnClickListener(this);
        ammeterCfgBtn = (ImageButton) findViewById(R.id.ammeterCfgBtn);
        ammeterCfgBtn.setOnClickListener(this);
        hasTaskCheckBox = (CheckBox) findViewById(R.id.checkbox);
        hasTaskCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows only properties with tasks. Unchecked shows all properties again.
                // Both act on the same listView.
                if (isChecked) {
                    myProperty.showPropertyHasTask(listView);
                } else {
                    myProperty.showAllProperty(listView);
                }
            }
        });

        searchLayout = (RelativeLayout) findViewById(R.id.searchRel);
        searchEditText = (MyEditText) findViewById(R.id.searchView);
        myProperty.drawerLayoutListenerInit(drawerlayout, woImg);
        username.setText(myProperty.getRealName());
        version.setText(myProperty.getVersion());
        myProperty.versionPgyUpdate();
        listView = (XListView) findViewById(R.id.listView);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A phone without Bluetooth has no default adapter; the list still opens.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
        }
        myProperty.setDrawerlayoutListener(drawerlayout, this);
        RelativeLayout rel = (RelativeLayout)findViewById(R.id.btnCheck) ;
        // The check-button row follows the same stored user code as the password row above:
        // "jalsavel" shows it, and any other or missing code hides it.
        if(userPrefs.getString("code","").equals("jalsavel")){

            rel.setVisibility(View.VISIBLE);
        } else {
            rel.setVisibility(View.GONE);
        }
    }

    // 捕获返回事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores the repeat events that holding the key produces, so only
        // distinct presses count. For a press at t, a second press at t+1500 ms exits, while one
        // at t+2500 ms shows the toast again and restarts the window.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (System.currentTimeMillis() - lastBackTime > 2000) {
                Toast toast = Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT);
                toast.show();
                lastBackTime = System.currentTimeMillis();
            } else {
                // Before killing the process, the update manager is unregistered and any live
                // LoginActivity is finished. Returning true keeps the system from handling this
                // Back press.
                PgyUpdateManager.unregister();
                if (null != LoginActivity.instance) {
                    LoginActivity.instance.finish();
                }
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh() {
        // Pull-down refresh resets to the first page with limit 100, which replaces the wider 9999
        // limit set by search.
        myProperty.setOffset(0);
        myProperty.setLimit(100);
        myProperty.queryProperyList(PropertyJalsavelActivity.this, listView);
    }

    @Override
    public void onLoadMore() {
        Log.d("刷新", "加载更多");
        // Load-more leaves offset and limit as they stand and passes them to the helper's query
        // unchanged.
        myProperty.queryProperyList(PropertyJalsavelActivity.this, listView);
    }
}
