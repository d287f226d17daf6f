package com.jaldafen.weather.live.forecast.weather.customview;

import android.support.v4.view.ViewPager;

import com.jaldafen.weather.live.forecast.adapter.AddressPagerAdapter;
import com.jaldafen.weather.live.forecast.custom.CustomViewPager;
import com.jaldafen.weather.live.forecast.models.location.Address;

import java.util.ArrayList;

/**
 * Shows the selected page's place as the page changes: its page sets the toolbar title and the
 * background, and loads its weather.
 */
public class IndicatorPageListener implements ViewPager.OnPageChangeListener {

    private final AddressPagerAdapter adapter;

    public IndicatorPageListener(CustomViewPager pager, AddressPagerAdapter adapter, ArrayList<Address> addresses) {
        this.adapter = adapter;
    }

    @Override
    public void onPageSelected(int position) {
        adapter.updatePage(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
