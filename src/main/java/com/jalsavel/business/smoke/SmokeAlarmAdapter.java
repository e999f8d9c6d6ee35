/*
 * Supplies a ViewPager with fragments and tab titles from two lists handed in by the caller, kept
 * by reference and read by index. The page count is fragments.size(), so titles needs at least
 * that many entries, in the same order.
 */
package com.jalsavel.business.smoke;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class SmokeAlarmAdapter extends FragmentPagerAdapter {
    private List<String> titles;
    private List<Fragment> fragments;
    public SmokeAlarmAdapter(FragmentManager fm, List<String> titles, List<Fragment> fragments) {
        super(fm);
        this.titles = titles;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);//页卡标题
    }
}
