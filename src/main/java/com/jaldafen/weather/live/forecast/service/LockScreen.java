/*
 * Runs a weather lock screen as a started service that draws a full-screen layout over other apps
 * through the WindowManager. onCreate inflates the layout. When overlay permission is granted, it
 * adds the windows, binds the views, shows weather cached in preferences and then requests fresh
 * weather for the first saved address; without permission it opens the settings screen and stops.
 * The ViewPager pages come from LockScreenAdapter, and the current page decides which SwipeLayout
 * edge can be dragged and whether pull-to-refresh works. Unlock actions call stopSelf and then
 * onDestroy, which removes both windows and the adapter's time receiver.
 */
package com.jaldafen.weather.live.forecast.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.jaldafen.weather.live.forecast.MainActivity;
import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.adapter.LockScreenAdapter;
import com.jaldafen.weather.live.forecast.util.IntentHelper;
import com.jaldafen.weather.live.forecast.util.NotificationHelper;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.network.BaseApplication;
import com.jaldafen.weather.live.forecast.network.WeatherListener;
import com.jaldafen.weather.live.forecast.network.RequestType;
import com.jaldafen.weather.live.forecast.network.WeatherRequester;
import com.jaldafen.weather.live.forecast.weather.CirclePageIndicatorLockScreen;
import com.jaldafen.weather.live.forecast.weather.DayClickListener;
import com.jaldafen.weather.live.forecast.weather.ClickListener;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.lang.reflect.Type;
import java.util.List;

public class LockScreen extends Service implements Response.ErrorListener, LockScreenAdapter.LockScreenListener, WeatherListener, DayClickListener, ClickListener {
    private KenBurnsView backgroundImage;
    private CirclePageIndicatorLockScreen pageIndicator;
    private SwipeRefreshLayout refreshLayout;
    private Context context;
    private WindowManager windowManager;
    /**
     * Inflated full-screen layout; it exists from onCreate on, even when it is never added to a
     * window.
     */
    private View lockView;
    private NotificationHelper iconResolver;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private ViewPager viewPager;
    private LockScreenAdapter pagerAdapter;
    /**
     * Zero-size extra window, added before lockView and removed together with it in onDestroy.
     */
    private View overlayView;
    private WeatherEntity weatherEntity;
    /**
     * Starts as an empty Address and is replaced by the first saved address on each refresh;
     * onSuccess reads it to tag and store the response.
     */
    private Address address = new Address();
    private SwipeLayout swipeLayout;
    private boolean listenersAdded;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service only runs when started.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Returns false only from Build.VERSION_CODES.M on when the app may not draw overlays, after
     * sending the user to the overlay settings page for this package; otherwise it adds both
     * windows first, so a true result means the views are already attached.
     */
    public boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return false;
            }
            addOverlayViews();
            return true;
        } else {
            addOverlayViews();
            return true;
        }
    }

    public void addOverlayViews() {
        // A 0 by 0, not focusable, not touch-modal window: it never takes key focus and lets
        // touches outside it pass to windows behind; TYPE_APPLICATION_OVERLAY is used from
        // Build.VERSION_CODES.O on.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                0, 0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        WindowManager mWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(overlayView, params);



        // The lock layout fills the screen; FLAG_WATCH_OUTSIDE_TOUCH reports touches outside it,
        // and without FLAG_NOT_FOCUSABLE it can take focus, unlike the zero-size window.
        WindowManager.LayoutParams lockparams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        // Uses the windowManager field, so onCreate must set that field before calling
        // checkOverlayPermission.
        windowManager.addView(lockView, lockparams);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        iconResolver = new NotificationHelper(context);
        overlayView = new View(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Inflated with a null parent because its layout params come from addOverlayViews.
        lockView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_lock_screen, null);

        if (checkOverlayPermission()) {
            // Views are bound first because showWeather and refreshWeather use the pager,
            // indicator, background and refresh layout.
            bindViews();
            Type type = new TypeToken<WeatherEntity>() {
            }.getType();
            // Cached weather is shown at once; even when it is null an empty adapter is built, and
            // the refresh that follows replaces it.
            weatherEntity = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", type, context);
            showWeather(weatherEntity);
            refreshWeather();
            // Low-profile mode only from HONEYCOMB up to ICE_CREAM_SANDWICH; from
            // ICE_CREAM_SANDWICH on, navigation is hidden and the layout drawn full screen in
            // sticky immersive mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } else {
            // Nothing was added to the window, so the service simply stops itself.
            stopSelf();
        }
    }

    private void bindViews() {
        swipeLayout = lockView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = lockView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = lockView.findViewById(R.id.viewpager_lock_screen);
        backgroundImage = lockView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = lockView.findViewById(R.id.indicator_lock);

        // The radius is 5 dp in pixels, e.g. 10 px at density 2.
        float density = getResources().getDisplayMetrics().density;
        pageIndicator.setRadius(5 * density);
        // Pulling down refreshes on page 0; updateSwipeMode turns it off on page 1, which scrolls.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWeather();
            }
        });

        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the indicator's own touch handling never
                // runs.
                return true;
            }
        });
        // Page 0 is shown first, so the initial mode matches what updateSwipeMode sets for it.
        enableLeftSwipe();
    }

    /**
     * Leaves the left-edge drag as the only enabled swipe direction.
     */
    private void enableLeftSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.a(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    /**
     * Mirror of enableLeftSwipe with only the right-edge drag enabled.
     */
    private void enableRightSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.a(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Runs on every page change: page 0 allows pull-to-refresh and a left-edge drag, page 1
     * disables refresh and allows a right-edge drag, and any other page only disables refresh,
     * keeping the previous edge.
     */
    private void updateSwipeMode() {
        refreshLayout.setEnabled(viewPager.getCurrentItem() == 0);
        if (viewPager.getCurrentItem() == 0) {
            enableLeftSwipe();
        } else if (viewPager.getCurrentItem() == 1) {
            enableRightSwipe();
        }
    }

    private void refreshWeather() {
        // The spinner is turned on first and cleared by onSuccess, onError or onErrorResponse.
        refreshLayout.setRefreshing(true);
        List<Address> addresses = ApplicationModules.getAddressList(context);
        // With no saved addresses, the previous value of address is kept and used again.
        if (addresses != null && !addresses.isEmpty()) {
            address = addresses.get(0);
        }
        // No request is sent unless the address has coordinates.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            new WeatherRequester(RequestType.LOCK_WEATHER, this).fetchWeather(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng(), 0);
            // The request is queued even when offline; the toast follows it.
            if (!WeatherUtils.isNetworkAvailable(this)) {
                Toast.makeText(this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDayClick(View view, boolean isCurrentType) {
        // Each branch that leaves the lock screen calls stopSelf and then onDestroy directly, so
        // the windows are removed at once.
        switch (view.getId()) {
            case R.id.iv_unlock:
                stopSelf();
                this.onDestroy();
                break;
            case R.id.tvDoneLock:
                // The Done button unlocks only while KEY_LOCK_SCREEN is false, then broadcasts the
                // unlock action.
                if (!preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    this.onDestroy();
                    sendBroadcast(new Intent("com.jaldafen.weather.live.forecast.unlock"));
                }
                break;
            case R.id.iv_camera_lock:
                // When WeatherUtils.isAppRunning reports false, the app is started from its
                // launcher intent; otherwise, if BaseApplication.isEnabled returns false,
                // MainActivity is finished and started again in a cleared task.
                if (!WeatherUtils.isAppRunning(context, "com.jaldafen.weather.live.forecast")) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.jaldafen.weather.live.forecast");
                    // getLaunchIntentForPackage returns null when there is no launcher activity,
                    // and then nothing is started.
                    if (intent != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {
                    if (!BaseApplication.isEnabled()) {
                        MainActivity.getInstance().finish();
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
                stopSelf();
                this.onDestroy();
                break;
            case R.id.iv_rate_details_lock:
                // The service is stopped before the store page or share sheet opens, so those
                // screens are not covered by the lock view.
                stopSelf();
                this.onDestroy();
                IntentHelper.openPlayStore(context);
                break;
            case R.id.iv_share_details_lock:
                stopSelf();
                this.onDestroy();
                IntentHelper.shareApp(context);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removal can throw, e.g. when the permission check failed and the views were never added,
        // so the error is caught and printed.
        try {
            if (lockView != null && windowManager != null) {
                windowManager.removeView(lockView);
                windowManager.removeView(overlayView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also wrapped because pagerAdapter is null if showWeather never ran.
        try {
            pagerAdapter.unregisterTimeReceiver();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request only clears the spinner; the weather on screen stays.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String url) {
        // Responses for other request types are ignored.
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);
            this.weatherEntity = WeatherUtils.parseWeatherEntity(response);
            if (this.weatherEntity != null) {
                // Stamped with the receive time so later readers can judge how old the stored data
                // is.
                this.weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    this.weatherEntity.setAddressFormatted(address.getFormatted_address());
                    try {
                        // Stored under a "lat,lng" key; a failure to save is printed and does not
                        // stop the screen update.
                        String location = address.getGeometry().getLocation().getLat() + ","
                                + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants()
                                .saveWeatherData(LockScreen.this, location, this.weatherEntity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A new adapter, so both pages are bound again with the fresh entity.
                pagerAdapter.unregisterTimeReceiver();
                pagerAdapter = null;
                showWeather(weatherEntity);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The background changes only when data exists; the adapter is built once while pagerAdapter
     * is null and afterwards only refreshed, so onSuccess must clear pagerAdapter to show a new
     * entity.
     */
    private void showWeather(WeatherEntity weatherEntity) {
        if (weatherEntity != null) {
            backgroundImage.setImageResource(WeatherUtils.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
            String addressFormatted = weatherEntity.getAddressFormatted();
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenAdapter(LockScreen.this, weatherEntity, addressFormatted, LockScreen.this, LockScreen.this,
                        this, iconResolver, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        } else {
            if (pagerAdapter == null) {
                // With no data the adapter is still built, with null weather and address, so the
                // pages and indicator exist before the first response.
                pagerAdapter = new LockScreenAdapter(LockScreen.this, null, null, LockScreen.this, LockScreen.this,
                        this, iconResolver, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }
        pagerAdapter.notifyDataSetChanged();
        // The page and swipe listeners are added on the first call only, so they do not pile up.
        if (listenersAdded) {
            return;
        }
        listenersAdded = true;

        // Keeps the edge and refresh rules in step with the visible page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateSwipeMode();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        swipeLayout.a(new SwipeLayout.SwipeListener() {

            @Override
            public void a(SwipeLayout layout) {

            }

            @Override
            public void b(SwipeLayout layout) {
                // b ends in onUnlock, which stops the service.
                onUnlock();
            }

            // fade the pages out as the layout is swiped away
            @Override
            public void onUpdate(SwipeLayout layout, int swipeOffset, int swipeDistance) {
                // Alpha falls linearly with the offset in either direction: 0 gives 1, 150 gives
                // 0.5, 300 gives 0.
                viewPager.setAlpha((300 - Math.abs(swipeOffset)) / 300f);
            }

            @Override
            public void c(SwipeLayout layout) {
            }

            @Override
            public void d(SwipeLayout layout) {
                // d restores full opacity.
                viewPager.setAlpha(1f);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {

            }
        });
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        // Same handling as onErrorResponse, for errors reported through WeatherListener.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onTouchDown() {
        // Stops the pager's parent views from intercepting the rest of the current gesture.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onUnlock() {
        // Called from the adapter and from the swipe listener.
        stopSelf();
        this.onDestroy();
    }
}
