/*
 * Lists one meter's timed power-off tasks. It sets up the action bar, the back and add buttons,
 * and an XListView with pull-to-refresh and load-more, and leaves all loading to
 * AmmeterTimingHelper. The first page is fetched on every resume, so coming back from the task
 * setting screen shows current data. Refresh reloads page one, and load-more appends the next
 * page.
 */
package com.jalsavel.business.ammeter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.view.xlistview.XListView;

public class AmmeterTimingListActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener{
    XListView listView;
    AmmeterTimingHelper helper;
    private final String logTag="TimingListActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timing_list);
        initViews();
    }

    private void initToolbarAndButtons(){
        ActionBarUtil.initTimingListActionbar(getSupportActionBar());
        ((RelativeLayout)findViewById(R.id.backBtn)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.timingTaskAddBtn)).setOnClickListener(this);
    }

    private void initViews(){
        initToolbarAndButtons();
        listView=(XListView)findViewById(R.id.timingListView);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        // The helper looks up timingListView in this layout, so it has to be created after
        // setContentView.
        helper=new AmmeterTimingHelper(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backBtn:
                finish();
                break;
            case R.id.timingTaskAddBtn:
                Intent intent=new Intent();
                // The meter code received by this screen is forwarded so the setting screen works
                // on the same meter.
                intent.putExtra("emCode",getIntent().getStringExtra("emCode"));
                intent.setClass(this,AmmeterTimingSetActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter,R.anim.exit);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        helper.getAmmeterTimingList(true);
    }

    @Override
    public void onRefresh() {
        helper.getAmmeterTimingList(true);
    }

    @Override
    public void onLoadMore() {
        helper.getAmmeterTimingList(false);
    }
}
