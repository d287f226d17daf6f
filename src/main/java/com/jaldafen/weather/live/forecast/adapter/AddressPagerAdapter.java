package com.jaldafen.weather.live.forecast.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;

import com.jaldafen.weather.live.forecast.fragments.WeatherHomeFragment;
import com.jaldafen.weather.live.forecast.models.location.Address;

import java.util.ArrayList;

/**
 * The home screen's pages over MainActivity's list of places, whose last entry is the ad entry:
 * page 0 shows the ad entry, page p the place at index p - 1.
 */
public class AddressPagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Address> addresses;
    private final SparseArray<Fragment> pages = new SparseArray<>();
    /** Pages asked to show their place before their view existed. */
    private final SparseBooleanArray pendingPages = new SparseBooleanArray();

    public AddressPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
    }

    public int getAddressIndex(int position) {
        return position == 0 ? addresses.size() - 1 : position - 1;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    /** The live page at this position, or a new one when none is alive. */
    @Override
    public Fragment getItem(int position) {
        Fragment page = pages.get(position);
        if (page != null) {
            return page;
        }
        // The first place's page is the home page, whose weather the lock screen shows.
        return WeatherHomeFragment.newInstance(addresses.get(getAddressIndex(position)), position == 1, position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = (Fragment) super.instantiateItem(container, position);
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (pages.get(position) == object) {
            pages.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    /** Shows the page's place (title, background, weather), once the page's view exists. */
    public void updatePage(int position) {
        Fragment page = pages.get(position);
        if (page == null || page.getView() == null) {
            pendingPages.put(position, true);
        } else {
            ((WeatherHomeFragment) page).updateAddress(addresses.get(getAddressIndex(position)), position == 1);
        }
    }

    /** Fetches the page's weather again. */
    public void refreshPage(int position) {
        Fragment page = pages.get(position);
        if (page != null && page.getView() != null) {
            ((WeatherHomeFragment) page).onRefresh();
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        for (int i = pendingPages.size() - 1; i >= 0; i--) {
            int position = pendingPages.keyAt(i);
            Fragment page = pages.get(position);
            if (page != null && page.getView() != null) {
                pendingPages.removeAt(i);
                updatePage(position);
            }
        }
    }
}
