/*
 * Shows the saved addresses as a list and lets the user switch automatic current-location
 * detection on or off, add places through SearchLocationActivity, and select and delete places in
 * edit mode. Saved addresses come from Preference.getAddressList and are held in the addresses
 * field. The adapter is built from that list and is rebuilt whenever the list object is replaced.
 * Each change (the toggle, an added place, a deletion) sets isChanged, then calls
 * WeatherUtils.onAddressListChanged and startNotificationService. Leaving the screen goes through
 * finishWithResult or onItemClick, which return RESULT_OK and add the KEY_ADDRESS_LIST_BE_CHANGED
 * extra when isChanged is set.
 */
package com.jaldafen.weather.live.forecast.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jaldafen.weather.live.forecast.AppConfig;
import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.adapter.LocationListAdapter;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.service.NotificationService;
import com.jaldafen.weather.live.forecast.util.AdHelper;
import com.jaldafen.weather.live.forecast.util.ScreenUtils;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.jaldafen.weather.live.forecast.weather.AdsManager;
import com.common.core.ActivityInitializer;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends ActivityHelper implements LocationListAdapter.OnItemClickListener, LocationListAdapter.OnAddressesChangedListener{

    /**
     * Set to this activity in onCreate; the toggle listener passes it to
     * PreferenceHelper.saveKeyWeatherDataCurAllChange.
     */
    private Context context;

    Toolbar toolbar;
    private LinearLayout llBanner;
    private LinearLayout llAddLocation;
    private ToggleButton toggleCurrentLocation;
    private ImageView ivEditLocation;
    private ImageView ivDeleteLocation;
    private RecyclerView recyclerView;
    private LocationListAdapter adapter;

    /**
     * Holds the first saved address when the list is non-empty; otherwise it stays null.
     */
    private Address selectedAddress;
    /**
     * The list the adapter shows. Reloads replace the object instead of changing it in place,
     * which is why the adapter is rebuilt after each replacement.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Becomes true when the edit icon is tapped and false when the delete icon is tapped with
     * nothing selected. Each new adapter is built with the current value.
     */
    private boolean isEditMode = false;
    private boolean currentLocationEnabled = false;

    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Set by the toggle, by a successful add and by onAddressesChanged, and never reset. Both exit
     * paths use it to add the KEY_ADDRESS_LIST_BE_CHANGED extra.
     */
    private boolean isChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityInitializer.initialize(MyLocationActivity.this);
        context = this;
        setContentView(R.layout.activity_history_location);
        // Makes the overlay view as tall as the system status bar, so the toolbar below it is not
        // covered.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.status_bar_overlay);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
        lp.height = ScreenUtils.getStatusBarHeight(this);
        linearLayout.setLayoutParams(lp);
        setupViews();

        // The banner loads only when ads are enabled in AppConfig and a network connection exists;
        // otherwise llBanner stays empty.
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            showBanner();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showBanner() {
        AdHelper.showAd(llBanner, AdsManager.bannerAd);
    }

    private void setupViews() {
        // A null or empty stored list becomes a fresh empty list, so the size checks and the
        // adapter below never see null.
        addresses = Preference.getAddressList(this);
        if (addresses == null || (addresses != null && addresses.size() == 0)) {
            addresses = new ArrayList<>();
        }
        if (addresses.size() > 0) {
            selectedAddress = addresses.get(0);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar_edit);
        llBanner = (LinearLayout) findViewById(R.id.ll_banner_edit);
        llAddLocation = (LinearLayout) findViewById(R.id.ll_add_location);
        toggleCurrentLocation = (ToggleButton) findViewById(R.id.tg_current_location);
        ivEditLocation = (ImageView) findViewById(R.id.iv_edit_location);
        ivDeleteLocation = (ImageView) findViewById(R.id.iv_delete_location);
        recyclerView = (RecyclerView) findViewById(R.id.rv_my_location);

        // This activity is passed twice, as the item-click listener and as the addresses-changed
        // listener.
        adapter = new LocationListAdapter(this, addresses, this.isEditMode, this, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The delete icon appears only in edit mode; enableEditMode shows it.
        ivDeleteLocation.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // START - CURRENT LOCATION INTEGRATION
        currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        toggleCurrentLocation.setChecked(currentLocationEnabled);
        final TextView autoDetectionText = (TextView) findViewById(R.id.auto_detection_text);

        // The label is white while detection is on and black while it is off; the toggle listener
        // keeps this rule on every change.
        if (currentLocationEnabled) {
            autoDetectionText.setTextColor(Color.WHITE);
        } else {
            autoDetectionText.setTextColor(Color.BLACK);
        }

        toggleCurrentLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any toggle counts as a change, even switching back to the value the screen
                // opened with.
                isChanged = true;

                if (isChecked) {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
                    currentLocationEnabled = true;
                    autoDetectionText.setTextColor(Color.WHITE);
                } else {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getContext());
                    currentLocationEnabled = false;
                    autoDetectionText.setTextColor(Color.BLACK);
                }
                // The new value is already saved when the refresh and the notification restart
                // run, so both read the updated setting.
                PreferenceHelper.saveKeyWeatherDataCurAllChange(context,3);
                WeatherUtils.onAddressListChanged(getContext());
                startNotificationService();
            }
        });

        // END - CURRENT LOCATION INTEGRATION
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        ivEditLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableEditMode();
            }
        });

        ivDeleteLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // Tapping delete with no rows selected leaves edit mode and swaps the icons
                    // back. With a selection, it asks the adapter to delete the selected rows,
                    // passing 0 as given.
                    if (adapter.isSelectionEmpty()) {
                        isEditMode = false;
                        ivDeleteLocation.setVisibility(View.GONE);
                        ivEditLocation.setVisibility(View.VISIBLE);
                        adapter.setEditMode(false);
                    } else {
                        adapter.deleteSelected(0);
                    }
                }
            }
        });


        llAddLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyLocationActivity.this, SearchLocationActivity.class);
                // Request code 115 is the one onActivityResult checks before reloading the list.
                startActivityForResult(intent, 115);
            }
        });
        // The delete icon starts hidden; the edit icon shows while there are places to edit.
        ivEditLocation.setVisibility(addresses.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Routed to the same exit check as the system back button.
     */
    @Override
    public synchronized void onBackRequested() {
        finishWithResult();
    }

    // leaving is only allowed while a saved address or the current location is available
    private void finishWithResult() {
        boolean isCurrentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        // Leaving is blocked when there are no places and detection is off. It is blocked when the
        // stored list is null or the in-memory list is empty. For example, with no saved places
        // and the toggle off, a toast appears and the activity stays open.
        if (Preference.getAddressList(getContext()) == null || (addresses != null && addresses.size() == 0)) {
            if (!isCurrentLocationEnabled) {
                Toast.makeText(getContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
            } else {
                Intent mIntent = new Intent();
                setResult(RESULT_OK, mIntent);
                if (isChanged) {
                    mIntent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
                }
                finish();
                // Slide animation for the return transition; onItemClick finishes without setting
                // one.
                overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
            }
        } else {
            Intent mIntent = new Intent();
            setResult(RESULT_OK, mIntent);
            if (isChanged) {
                mIntent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            finish();
            overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the add request reloads the list; other results change
        // nothing.
        if (resultCode == RESULT_OK && requestCode == 115) {
            isChanged = true;
            addresses = Preference.getAddressList(this);
            if (addresses == null || (addresses != null && addresses.size() == 0)) {
                addresses = new ArrayList<>();
            }
            // Row selections are copied from the old adapter into the new one, so selections made
            // in edit mode survive the rebuild.
            List checkBoxList = new ArrayList<>();
            if (adapter != null) {
                checkBoxList = adapter.getCheckBoxList();

            }
            adapter = new LocationListAdapter(this, addresses, this.isEditMode, this, this);
            adapter.setCheckBoxList(checkBoxList);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if (addresses == null || addresses.size() == 0) {
                ivEditLocation.setVisibility(View.GONE);
                ivDeleteLocation.setVisibility(View.GONE);
            } else {
                // With places present, the icon for the current mode is made visible: delete in
                // edit mode, edit otherwise.
                if (!isEditMode) {
                    ivEditLocation.setVisibility(View.VISIBLE);
                } else {
                    ivDeleteLocation.setVisibility(View.VISIBLE);
                }
            }
            WeatherUtils.onAddressListChanged(getContext());
            startNotificationService();
        }
    }

    /**
     * The notification service is started again only when the ongoing-notification preference is
     * on, so it picks up the changed places.
     */
    private void startNotificationService(){
        //reset notification
        if(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)){
            startService(new Intent(this,NotificationService.class));
        }
    }

    private void enableEditMode() {
        // Calling this again while already in edit mode does nothing, so repeated taps do not
        // repeat the toast.
        if (!isEditMode) {
            isEditMode = true;
            ivEditLocation.setVisibility(View.GONE);
            ivDeleteLocation.setVisibility(View.VISIBLE);
            UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));
            // The adapter is created if it does not exist; otherwise it is only switched into edit
            // mode.
            if (adapter == null) {
                adapter = new LocationListAdapter(this, addresses, this.isEditMode, this, this);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setEditMode(isEditMode);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(View view, int position, boolean isChecked) {
        switch (view.getId()) {
            case R.id.ll_my_location:
                Intent mIntent = new Intent();
                if (isChanged){
                    mIntent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED","KEY_ADDRESS_LIST_BE_CHANGED");
                }
                // position indexes the activity's own addresses list, so it must hold the same
                // entries as the adapter. The chosen place goes back to the caller without the
                // current-location check that finishWithResult makes.
                mIntent.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
                setResult(RESULT_OK,mIntent);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public void onAddressesChanged() {
        // In edit mode the adapter is rebuilt. The in-memory list is replaced with an empty one
        // only when the stored list is null or empty; otherwise the existing addresses list is
        // reused.
        if (isEditMode) {
            List<Address> mAddressList = Preference.getAddressList(getContext());
            if (mAddressList == null || (mAddressList != null && mAddressList.size() == 0)) {
                addresses = new ArrayList<>();
            }
            adapter = new LocationListAdapter(this, addresses, this.isEditMode, this, this);
            recyclerView.setAdapter(adapter);
        }

        isChanged = true;

        // With no places left, both icons are hidden; otherwise the icon for the current mode is
        // shown.
        if (addresses.size() == 0) {
            ivEditLocation.setVisibility(View.GONE);
            ivDeleteLocation.setVisibility(View.GONE);
        }else {
            if (!isEditMode){
                ivEditLocation.setVisibility(View.VISIBLE);
            }else {
                ivDeleteLocation.setVisibility(View.VISIBLE);
            }
        }
        WeatherUtils.onAddressListChanged(getContext());
        startNotificationService();
    }
}
