/*
 * Shows one smoke detector as two tabs, basic information and event records, in a ViewPager linked
 * to a TabLayout. initViews reads code and luId from the intent and builds the two titles and two
 * fragments in matching order. It also gives both fragments the same argument bundle.
 * setupViewPager then wraps the lists in SmokeAlarmAdapter and links the tabs to the pager.
 */
package com.jalsavel.business.smoke;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;

import java.util.ArrayList;
import java.util.List;

public class SmokeAlarmInfoActivity extends BaseActivity implements View.OnClickListener {
    RelativeLayout backButton;
    ViewPager viewPager;
    TabLayout tabLayout;
    /**
     * This list and fragments run in parallel: the title at index i labels the fragment at index
     * i, so they must be filled in the same order.
     */
    List<String> titles = new ArrayList<>();
    List<Fragment> fragments = new ArrayList<>();
    String code;
    String luId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smoke_info);
        initViews();
        // Must follow initViews, which fills both lists and finds the pager and tab views used
        // here.
        setupViewPager();
    }

    private void setupViewPager() {
        SmokeAlarmAdapter smokeAlarmAdapter = new SmokeAlarmAdapter(getSupportFragmentManager(), titles, fragments);
        viewPager.setAdapter(smokeAlarmAdapter);
        // Creates one tab per adapter page, labelled from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(smokeAlarmAdapter);
    }

    private void initViews() {
        ActionBarUtil.initNormalActionbar(getSupportActionBar());
        backButton = ((RelativeLayout) findViewById(R.id.backBtn));
        backButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.titleTv)).setText("烟雾报警器信息");
        ((TextView) findViewById(R.id.btnRight)).setVisibility(View.GONE);
        tabLayout = (TabLayout) findViewById(R.id.smoke_tabs);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        code = getIntent().getStringExtra("code");
        luId = getIntent().getStringExtra("luId");
        titles.add("基本信息");
        titles.add("事件记录");
        SmokeInfoFragment infoFragment = new SmokeInfoFragment();
        SmokeEventFragment eventFragment = new SmokeEventFragment();
        Bundle infoFragmentBundle = new Bundle();
        infoFragmentBundle.putString("code", code);
        infoFragmentBundle.putString("luId", luId);
        // Both fragments get the same Bundle object, so each reads the same code and luId from its
        // arguments.
        eventFragment.setArguments(infoFragmentBundle);
        infoFragment.setArguments(infoFragmentBundle);
        fragments.add(infoFragment);
        fragments.add(eventFragment);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.backBtn) {
            this.finish();
        }
    }
}
