/*
 * Runs the app's home screen. A splash phase may show a full-screen ad; then the activity shows a
 * pager of saved places with one ad entry in the list, plus a navigation drawer and toolbar
 * buttons for location, gift ad, lock screen and background auto-change. A location arrives by one
 * of two paths. LocationService reports through the broadcast that locationReceiver listens for,
 * and the IP lookup in LocationRequester reports through onSuccess and onError. Both paths reload
 * the list from ApplicationModules, pass it through addAdEntry, then rebuild or notify the pager
 * and move to page 1. The shared state is the addresses list, several preference keys and flags
 * such as pendingLocationRequest and fromWidget. Child screens report back through request codes
 * in onActivityResult.
 */
package com.jaldafen.weather.live.forecast;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldafen.lib.EmailSender;
import com.jaldafen.weather.live.forecast.activities.ActivityHelper;
import com.jaldafen.weather.live.forecast.activities.MyLocationActivity;
import com.jaldafen.weather.live.forecast.activities.radar.RadarActivity;
import com.jaldafen.weather.live.forecast.adapter.AddressPagerAdapter;
import com.jaldafen.weather.live.forecast.custom.CustomViewPager;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.fragments.DailyForecastFragment;
import com.jaldafen.weather.live.forecast.fragments.HourlyForecastFragment;
import com.jaldafen.weather.live.forecast.fragments.HourlyWeatherFragment;
import com.jaldafen.weather.live.forecast.fragments.NavigationDrawerFragment;
import com.jaldafen.weather.live.forecast.fragments.WeatherHomeFragment;
import com.jaldafen.weather.live.forecast.models.LocationNetwork;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.location.Geometry;
import com.jaldafen.weather.live.forecast.models.location.Location;
import com.jaldafen.weather.live.forecast.network.BaseApplication;
import com.jaldafen.weather.live.forecast.network.LocationRequester;
import com.jaldafen.weather.live.forecast.network.RequestType;
import com.jaldafen.weather.live.forecast.news.NewsPreferences;
import com.jaldafen.weather.live.forecast.service.LocationService;
import com.jaldafen.weather.live.forecast.service.NotificationService;
import com.jaldafen.weather.live.forecast.service.ServiceLockScreen;
import com.jaldafen.weather.live.forecast.util.AdHelper;
import com.jaldafen.weather.live.forecast.util.GeoPlaceStore;
import com.jaldafen.weather.live.forecast.util.IntentHelper;
import com.jaldafen.weather.live.forecast.util.PermissionHelper;
import com.jaldafen.weather.live.forecast.util.ScreenUtils;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.jaldafen.weather.live.forecast.weather.AdsManager;
import com.jaldafen.weather.live.forecast.weather.CirclePageIndicator;
import com.jaldafen.weather.live.forecast.weather.SingleClickListener;
import com.jaldafen.weather.live.forecast.weather.WeatherListener;
import com.jaldafen.weather.live.forecast.weather.customview.IndicatorPageListener;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends ActivityHelper
    implements ActivityCompat.OnRequestPermissionsResultCallback, NavigationDrawerFragment.NavigationDrawerCallbacks,
    WeatherListener {

  /**
   * Static reference to the live activity, assigned in onCreate; other classes reach the activity
   * through it or through getInstance.
   */
  public static MainActivity instance;

  // Sets a delay time for ads loading at startup
  private static int splashDelay = 2000;

  /**
   * Assigned in initViews from the layout's drawer fragment; unlockReceiver and
   * updateAutoChangeBackground null-check it, because they can run before it is set.
   */
  public static NavigationDrawerFragment drawerFragment;
  /**
   * True from onStart until onStop.
   */
  public static boolean isRunning = false;

  /**
   * Set by setLockListener and told of every lock toggle made from the home button, the off dialog
   * or the overlay-permission result.
   */
  private WeatherListener lockListener;

  private ConnectivityManager connectivityManager;
  private LocationRequester ipLocationRequester;
  private AlertDialog networkDialog;
  /**
   * Target place passed by a widget launch intent; when fromWidget is set, each pager rebuild
   * reselects this place by its formatted address.
   */
  private String widgetLocation;

  private String currentTitle;

  /**
   * Read from the launch intent. The location button clears it so that a widget target no longer
   * overrides the page the user asked for.
   */
  private boolean fromWidget;
  // Full screen Ad view
  private InterstitialAd splashAd;
  private boolean hasCurrentLocation;
  /**
   * Last background resource recorded by changeBackground or setWeatherBackground; 0 means none
   * yet, and setHeaderBackground then falls back to bg1.
   */
  private int backgroundRes;
  // Background image view
  private ImageView homeImage;

  private Toolbar toolbar;
  private TextView titleView;

  private LinearLayout locationLayout;
  private TextView lockTextView;

  // LOCATION COMPONENTS
  private ArrayList<Address> addresses = new ArrayList<>();
  private LinearLayout titleLayout;
  private ImageView locationButton;
  private ImageView giftButton;
  private ImageView lockButton;
  private ImageView autoChangeButton;

  // INFORM IF GETTING FIRST SETTINGS OR NOT
  private boolean firstSettings = false;

  // Progress Bar loading view
  FrameLayout loadingLayout;

  private RelativeLayout optionLayout;

  private IndicatorPageListener pageChangeListener;
  /**
   * Set by the location button and cleared when the dialog is cancelled, when permission is
   * denied, or when an IP lookup succeeds with at least one place. While it is set, a successful
   * lookup jumps to page 1 and cancelling the GPS dialog falls back to the IP lookup.
   */
  private boolean pendingLocationRequest = false;

  private int pendingCount = 0;

  // PAGER COMPONENTS
  public DailyForecastFragment dailyFragment;
  public HourlyForecastFragment hourlyFragment;
  public HourlyWeatherFragment dayDetailFragment;

  private CirclePageIndicator pageIndicator;
  private AddressPagerAdapter pagerAdapter;
  private CustomViewPager pager;
  // Interstitial full screen ad show when change fragment
  private InterstitialAd fullScreenAd;

  /**
   * Set by localeReceiver; onRestoreInstanceState restarts the whole task when it is true, so that
   * resources load in the new language.
   */
  public volatile boolean localeChanged = false;
  /**
   * Cleared first thing in onDestroy; onSuccess and onError check it so that a late IP-lookup
   * reply does not touch views of a destroyed activity.
   */
  public volatile boolean alive = true;
  /**
   * Drives the exit polling in exitRunnable; it is set to null once that exit completes.
   */
  private Handler delayHandler = new Handler();
  private AlertDialog exitDialog;

  /**
   * Network state sampled once in onCreate; reloadAddresses and the posted ad loads read this
   * snapshot instead of checking again.
   */
  private boolean hasNetwork = false;

  // Checking lock state to change lock screen
  private boolean lockEnabled = false;
  private PreferenceHelper preferences = new PreferenceHelper();
  /**
   * Throttle stamp for the page refresh in onResume; stays 0 until the first resume, and
   * setRefreshState can push it forward.
   */
  private long lastResumeTime = 0;

  // Splash Ad view
  private View splashView;
  private int splashCounter = 0;
  /**
   * Counts back presses that found a loaded interstitial; showInterstitial shows the ad only when
   * the count is 0 or a multiple of 3.
   */
  private int interstitialCount = 0;
  Handler handler;
  /**
   * Switches the title to a marquee that repeats without end (limit -1); scrollTitle posts it 3 s
   * after setting a plain END ellipsis, so a new title first appears truncated and only then
   * starts to scroll.
   */
  Runnable marqueeRunnable = new Runnable() {
    @Override public void run() {
      titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
      titleView.setMarqueeRepeatLimit(-1);
      titleView.setSingleLine(true);
      titleView.setFocusable(true);
    }
  };

  // Polls until the exit flow is done, then closes the activity
  private Runnable exitRunnable = new Runnable() {
    @Override public void run() {
      // Once EmailSender reports the exit flow done, the flag is reset so the next exit polls
      // fresh, the handler and runnable are dropped and the activity finishes; until then the
      // check re-posts itself every 100 ms.
      if (EmailSender.isExitReady()) {
        EmailSender.setExitReady(false);
        delayHandler.removeCallbacks(exitRunnable);
        exitRunnable = null;
        delayHandler = null;
        MainActivity.this.finish();
      } else {
        delayHandler.postDelayed(this, 100);
      }
    }
  };

  /**
   * Handles the broadcast registered in onCreate for the location service. It closes the spinner,
   * reloads the stored places into the shared list, appends the ad entry and creates the pager
   * adapter on first use or notifies the existing one.
   */
  private BroadcastReceiver locationReceiver = new BroadcastReceiver() {

    @Override public void onReceive(Context context, Intent intent) {
      dismissProgressDialog();
      ApplicationModules.getInstants();
      List<Address> addressList = ApplicationModules.getAddressList(context);
      addresses.clear();
      addresses.addAll(addressList);
      addAdEntry(addresses);
      if (pagerAdapter == null) {
        setupPager();
      } else {
        pagerAdapter.notifyDataSetChanged();
      }
      // Two entries means at least one place plus the ad entry, so page 1 exists to jump to.
      if (pager != null && addresses.size() >= 2) {
        // Also opens the first place when only the ad page was there to show.
        if (pendingLocationRequest || pager.getCurrentItem() == 0) {
          pager.setCurrentItem(1);
        }
      }
      if (pager.getCurrentItem() == 1) {
        pagerAdapter.updatePage(1);
      }
    }
  };

  private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      localeChanged = true;
    }
  };
  boolean networkLost = false;
  /**
   * Reacts to connectivity changes while the activity is registered. When the network comes back
   * it dismisses the offline dialog and either starts an IP lookup (current location wanted but
   * none stored) or rebuilds the pager from stored places. When the network goes away it drops the
   * spinner and shows a toast.
   */
  private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {

      // The sticky CONNECTIVITY_ACTION broadcast delivered at registration time is skipped, so
      // registering in onCreate does not start a reload by itself.
      if (isInitialStickyBroadcast()) {
        return;
      }

      boolean networkAvailable = false;
      try {
        networkAvailable = WeatherUtils.isNetworkAvailable(MainActivity.this);
      } catch (Exception e) {
      }

      try {
        // onPause disables BaseApplication. While in the background only networkLost is recorded,
        // and onResume then runs refreshOnResume to catch up.
        if (!BaseApplication.isEnabled()) {
          networkLost = true;
          return;
        }

        if (networkAvailable) {
          networkLost = false;

          if (networkDialog != null && networkDialog.isShowing()) {
            networkDialog.dismiss();
          }
          // Same decision as refreshOnResume: a missing stored current address with the
          // current-location setting on needs an IP lookup; otherwise the stored list is enough.
          boolean isCurrentLocation = preferences.getBooleanSPR("KEY_CURRENT_LOCATION",MainActivity.this);
          if (ApplicationModules.getCurrentAddress(getContext())
              == null && isCurrentLocation) {
            requestLocationByIp(true);
          } else {
            ArrayList<Address> addressList = new ArrayList<>(
                ApplicationModules.getAddressList(getContext()));
            updateAddresses(addressList);
          }
        } else {
          dismissProgressDialog();
          Toast.makeText(getContext(), getContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }
      } catch (Exception e) {
      }
    }
  };
  /**
   * Syncs the home lock icon with KEY_LOCK_SCREEN when the unlock broadcast arrives, then has the
   * drawer re-read its own state through onResume.
   */
  private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {

    @Override public void onReceive(Context context, Intent intent) {
      // Set icon of lock screen
      if (preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
        lockButton.setImageResource(R.drawable.ic_lock_home);
      } else {
        lockButton.setImageResource(R.drawable.ic_unlock_home);
      }

      if (drawerFragment != null) {
        drawerFragment.onResume();
      }
    }
  };

  /**
   * ACTION_TIME_TICK arrives once a minute; each tick is forwarded to the callback that AdsManager
   * holds.
   */
  public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

    @Override public void onReceive(Context context, Intent intent) {
      AdsManager.timeTickCallback.onTimeTick();
    }
  };
  /**
   * Set by showExitAd just before it shows the splash interstitial; onAdOpened then opens the exit
   * dialog under the ad, so the dialog is waiting once the ad closes.
   */
  private volatile boolean showExitDialogPending = false;
  /**
   * Set by onSplashFinished when it shows the splash ad; onAdClosed then hides the loader and runs
   * initStartup, so startup waits for the ad to close.
   */
  private volatile boolean loadingAdPending = false;
  private boolean gpsSettingsPending = false;
  /**
   * When true, onSplashFinished skips the splash ad and starts up at once.
   */
  public volatile boolean suppressAds = false;

  /**
   * Set the first time showInterstitial shows its ad; after that, showExitAd no longer reuses the
   * splash interstitial on exit.
   */
  private volatile boolean interstitialShown = false;

  // Progress loading dialog
  private ProgressDialog progressDialog;

  public void setLockListener(WeatherListener lockListener) {
    this.lockListener = lockListener;
  }

  public static MainActivity getInstance() {
    if (instance == null) {
      instance = new MainActivity();
    }
    return instance;
  }

  /**
   * Order matters here: the splash timer starts before the views are wired, and the ad loads are
   * posted so they run after onCreate returns.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    // Passing null instead of savedInstanceState keeps the support FragmentManager from recreating
    // saved fragments, so the pager and drawer fragments start fresh each time.
    super.onCreate(null);
    setContentView(R.layout.activity_home);

    // Not lockEnabled at the beginning: an unset switch is saved off, a set one keeps the user's choice
    preferences.saveBooleanSPR("KEY_LOCK_SCREEN", preferences.getBooleanSPR("KEY_LOCK_SCREEN", getContext(), false), getContext());

    // Show splash Ad before the app start
    splashView = findViewById(R.id.rl_splash);
    splashView.setVisibility(View.VISIBLE);
    loadingLayout = findViewById(R.id.progress_loading);


    // Get if network is connected or not
    hasNetwork = WeatherUtils.isNetworkAvailable(this);

    // Load  Ad view
    if (AppConfig.adsEnabled && !AppConfig.isProVersion) {
      // Posting with a 0 ms delay defers the splash ad load until onCreate has finished.
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          if (hasNetwork) {
            loadSplashAd();
          }
        }
      }, 0);
    }
    // The timer runs whether or not ads load. Its end, or an early stop, calls onSplashFinished,
    // which leads to initStartup.
    startSplashTimer();

    // On Lollipop and above the status bar is made transparent and drawn over, so main_view is
    // padded by the status bar height to keep content below it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        LinearLayout mainView = findViewById(R.id.main_view);
        mainView.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, 0);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    UtilsLib.preventCrashError(this);

    ipLocationRequester = new LocationRequester(this);
    firstSettings = preferences.getBooleanSPR("KEY_FIRT_SETTINGS",
        this);
    // The five receivers registered here are the same five unregistered in onDestroy; adding one
    // means adding its unregister there too.
    registerReceiver(connectivityReceiver,
        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    registerReceiver(locationReceiver, new IntentFilter("com.droidteam.weather.location.service"));
    registerReceiver(unlockReceiver, new IntentFilter("com.jaldafen.weather.live.forecast.unlock"));
    registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

    // First location attempt. With permission, GPS off and the first-run flag set, the GPS dialog
    // is offered once and the flag is saved false so it is not offered again; otherwise the
    // location service is queued. Without permission, the runtime request goes out. initStartup
    // repeats a similar check once the splash ends.
    if (hasNetwork) {
      if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
        if (!isGpsEnabled() && firstSettings) {
          firstSettings = false;
          preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
          showGpsSettingsDialog();
        } else {
          requestLocationUpdates();
        }
      } else {
        RuntimePermissions.requestLocationPermission(getContext());
      }
    }

    updateLockScreenService();

    instance = this;
    connectivityManager =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    initViews();

    clearOldHourlyWeather();

    // Load ads when the app starts
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        if (hasNetwork) {
          loadAds();
        }
      }
    }, 0);
  }

  /**
   * Runs 500 ms after each call, and initStartup calls it once per launch for non-pro builds. The
   * launch counter is bumped first: counts 1 and 2 show nothing, count 3 shows the dialog and
   * resets the counter to 5, so the next launch reads 6 and the dialog returns at 10, 15 and so
   * on. Once GET_PRO_APP_VERSION_DISABLE is true, nothing is counted or shown.
   */
  private void checkProVersionPrompt() {
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        boolean timeDisplayedPremiumAd =
            SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", false);
        if (!timeDisplayedPremiumAd) {
          int countGetProVersion =
              SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0) + 1;
          SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", countGetProVersion);
          if (countGetProVersion > 0 && (countGetProVersion == 3 || countGetProVersion % 5 == 0)) {
            if (countGetProVersion == 3) SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", 5);
            showProVersionDialog();
          }
        }
      }
    }, 500);
  }

  /**
   * OK and Later both set GET_PRO_APP_VERSION_DISABLE, which stops checkProVersionPrompt from
   * counting; OK also opens the pro version. The "no thanks" button has no callback, so it only
   * closes the dialog and the prompt keeps counting.
   */
  public void showProVersionDialog() {
    try {
      new MaterialDialog.Builder(this).content(R.string.lbl_get_pro_version_title)
          .neutralText(getString(R.string.lbl_later))
          .positiveText(getString(R.string.lbl_ok))
          .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog,
                DialogAction which) {
              SharedPreference.setBoolean(getContext(),
                  "GET_PRO_APP_VERSION_DISABLE", true);
              IntentHelper.openProVersion(getContext());
            }
          }).negativeText(getString(R.string.lbl_no_thanks))
          .onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override public void onClick(MaterialDialog dialog,
                DialogAction which) {
              SharedPreference.setBoolean(getContext(),
                  "GET_PRO_APP_VERSION_DISABLE", true);
            }
          }).build().show();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * When GPS is on but the location mode is not high accuracy, the warning dialog is shown, and
   * the location work is queued anyway. The result arrives through locationReceiver. The method
   * returns true in every case.
   */
  public boolean requestLocationUpdates() {
    if (!isLocationModeOn() && isGpsEnabled()) {
      showLowAccuracyDialog();
    }
    Intent intent = new Intent(MainActivity.this, LocationService.class);
    LocationService.enqueueLocationWork(this, intent);

    return true;
  }

  private void clearOldHourlyWeather() {
    final Handler handler = new Handler();
    handler.postDelayed(() -> ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getContext()), 0);
  }

  /**
   * On KitKat and above, true only for LOCATION_MODE_HIGH_ACCURACY; a missing setting leaves the
   * value at OFF and gives false. On older versions, any non-empty list of allowed providers
   * counts as on.
   */
  public boolean isLocationModeOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      int locationMode = Settings.Secure.LOCATION_MODE_OFF;
      try {
        locationMode = Settings.Secure.getInt(getContext().getContentResolver(),
            Settings.Secure.LOCATION_MODE);
      } catch (Settings.SettingNotFoundException e) {
        e.printStackTrace();
      }
      return locationMode != Settings.Secure.LOCATION_MODE_OFF
          && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
    } else {
      String locationMode =
          Settings.Secure.getString(getContext().getContentResolver(),
              Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
      return !TextUtils.isEmpty(locationMode);
    }
  }

  /**
   * Cannot be dismissed by tapping outside. Cancel drops the pending tap and the spinner. Settings
   * opens the location settings with request 116, and onActivityResult then queues GPS updates or
   * falls back to the IP lookup.
   */
  private void showLowAccuracyDialog() {
    try {
      new MaterialDialog.Builder(getContext()).content(R.string.lbl_alert_gps_low_accuracy_mode)
          .cancelable(false)
          .negativeText(R.string.button_cancel)
          .onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override public void onClick(MaterialDialog dialog,
                DialogAction which) {
              pendingLocationRequest = false;
              dismissProgressDialog();
            }
          })
          .positiveText(R.string.settings)
          .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override public void onClick(MaterialDialog dialog,
                DialogAction which) {
              final Intent intent =
                  new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
              startActivityForResult(intent, 116);
            }
          })
          .build()
          .show();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * BaseApplication is still disabled here after onPause, so the checks below run only on a resume
   * that follows a pause; enable() comes last for that reason.
   */
  @Override protected void onResume() {
    super.onResume();

    if (lastResumeTime == 0) {
      lastResumeTime = System.currentTimeMillis();
    }
    if (!BaseApplication.isEnabled()) {
      if (networkLost) {
        refreshOnResume();
      }
      // Refreshes the visible page at most once per 60 s: paused at t=0 and resumed at t=90 s
      // refreshes and restamps, while a resume at t=30 s does nothing.
      if (System.currentTimeMillis() - lastResumeTime > 60000 && pagerAdapter != null) {
        lastResumeTime = System.currentTimeMillis();
        pagerAdapter.refreshPage(pager.getCurrentItem());
      }
    }
    BaseApplication.enable();
  }

  /**
   * From here on, connectivityReceiver only records networkLost until onResume enables the
   * application again.
   */
  @Override protected void onPause() {
    super.onPause();
    BaseApplication.disable();
  }

  @Override protected void onStop() {
    WeatherUtils.setFragmentShown(this, false);
    isRunning = false;
    super.onStop();
  }

  /**
   * alive is cleared before the receivers go away, so an IP-lookup reply arriving during teardown
   * is ignored.
   */
  @Override protected void onDestroy() {
    alive = false;
    unregisterReceiver(locationReceiver);
    unregisterReceiver(localeReceiver);
    unregisterReceiver(connectivityReceiver);
    unregisterReceiver(unlockReceiver);
    unregisterReceiver(timeTickReceiver);
    super.onDestroy();
  }

  @Override protected void onStart() {
    super.onStart();
    isRunning = true;
    try {
      scheduleNotificationAlarm();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Runs on every onStart when the ongoing notification is on. It starts NotificationService now
   * and sets a wakeup alarm that repeats every 30 × 60 × 1000 = 1,800,000 ms (30 minutes),
   * starting at the current time.
   */
  public void scheduleNotificationAlarm() {
    boolean showOngoing = preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING",
        this);
    if (showOngoing) {
      final Intent intent = new Intent(MainActivity.this, NotificationService.class);
      final AlarmManager alarmManager = (AlarmManager) getSystemService(
          Context.ALARM_SERVICE);
      // FLAG_CANCEL_CURRENT cancels the previous PendingIntent for this service intent, and
      // setRepeating replaces any alarm for the same intent, so repeated starts do not stack
      // alarms.
      final PendingIntent pendingIntent = PendingIntent.getService(MainActivity.this,
          0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
      alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
          Calendar.getInstance().getTimeInMillis(), 30 * 60 * 1000, pendingIntent);
      startService(new Intent(this, NotificationService.class));
    }
  }

  /**
   * If the locale changed while away, relaunches the activity in a cleared new task and finishes
   * this one, so every screen is rebuilt with the new language.
   */
  @Override protected void onRestoreInstanceState(Bundle savedState) {
    if (localeChanged) {
      Intent intent = new Intent(this, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
      finish();
    }
  }

  // Load banner and interstitial ads
  private void loadAds() {
    // Loads every ad slot in one pass, only with ads enabled and a live connection;
    // loadRectangleAd relies on this check because it has none of its own.
    if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
      loadTopBanner();
      loadRectangleAd();
      loadExitAd();
      loadMiddleBanner();
      loadInterstitial();
      loadBottomBanner();
    }
  }

  // Load view Buttom for ad
  private void loadBottomBanner() {
    // The banner is kept in AdsManager for other screens to place. It becomes visible only when
    // loaded and is hidden on failure.
    if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
      AdsManager.bottomBanner = AdHelper.createBottomBanner(getContext(), new AdListener() {
        @Override public void onAdFailedToLoad(int errorCode) {
          super.onAdFailedToLoad(errorCode);
          if (AdsManager.bottomBanner != null) {
            AdsManager.bottomBanner.setVisibility(View.GONE);
          }
        }

        @Override public void onAdLoaded() {
          super.onAdLoaded();
          if (AdsManager.bottomBanner != null) {
            AdsManager.bottomBanner.setVisibility(View.VISIBLE);
          }
        }
      });
    }
  }

  // load view Top Head for ad
  private void loadTopBanner() {
    // Stored in AdsManager for other screens to place; its visibility follows the load result.
    AdsManager.topBanner = AdHelper.createBanner(getContext(), new AdListener() {
      @Override public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        AdsManager.topBanner.setVisibility(View.GONE);
      }

      @Override public void onAdLoaded() {
        super.onAdLoaded();
        AdsManager.topBanner.setVisibility(View.VISIBLE);
      }
    });
  }

  // Load Middle view for Ad view
  private void loadMiddleBanner() {
    // When loaded, the banner also tells the hourly and daily fragments, if they exist, so they
    // can place it.
    AdsManager.middleBanner = AdHelper.createBanner(getContext(), new AdListener() {
      @Override public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        AdsManager.middleBanner.setVisibility(View.GONE);
      }

      @Override public void onAdLoaded() {
        super.onAdLoaded();
        AdsManager.middleBanner.setVisibility(View.VISIBLE);
        if (hourlyFragment != null) {
          hourlyFragment.onMiddleBannerLoaded();
        }
        if (dailyFragment != null) {
          dailyFragment.onMiddleBannerLoaded();
        }
      }
    });
  }

  // Load the interstitial shown by the gift button
  private void loadRectangleAd() {
    // The gift button is shown only while this interstitial is ready. Closing the ad hides the
    // button and starts the next load, and a failed load keeps the button hidden.
    giftButton.setVisibility(View.GONE);
    AdsManager.giftInterstitial = AdHelper.createGiftInterstitial(getContext());
    AdsManager.giftInterstitial.setAdListener(new AdListener() {
      @Override public void onAdLoaded() {
        giftButton.setVisibility(View.VISIBLE);
        super.onAdLoaded();
      }

      @Override public void onAdClosed() {
        giftButton.setVisibility(View.GONE);
        AdsManager.giftInterstitial.loadAd(AdHelper.defaultRequest);
      }

      @Override public void onAdFailedToLoad(int errorCode) {
        giftButton.setVisibility(View.GONE);
      }
    });
  }

  // Load interstitial ads
  private void loadInterstitial() {
    // After each close the ad reloads, so showInterstitial finds one ready on a later back press;
    // a failed load leaves it unloaded, and showInterstitial checks isLoaded.
    if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
      fullScreenAd = new InterstitialAd(this);
      fullScreenAd.setAdUnitId(getString(R.string.interstitial_full_screen));
      fullScreenAd.setAdListener(new AdListener() {
        @Override public void onAdLoaded() {
          super.onAdLoaded();
        }

        @Override public void onAdClosed() {
          try {
            fullScreenAd.loadAd(AdHelper.defaultRequest);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }

        @Override public void onAdFailedToLoad(int errorCode) {
        }
      });
      fullScreenAd.loadAd(AdHelper.defaultRequest);
    }
  }

  /**
   * Checks only the GPS provider; network-based location is not considered.
   */
  public boolean isGpsEnabled() {
    final LocationManager manager =
        (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    DebugLog.loge("Location enable:  " + enabled);
    return enabled;
  }

  /**
   * Cannot be cancelled by tapping outside. Settings uses request 116, which onActivityResult
   * handles by checking GPS again.
   */
  private void showGpsSettingsDialog() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.title_gps_settings);
    builder.setMessage(R.string.msg_gps_settings);
    builder.setPositiveButton(R.string.button_settings,
        new DialogInterface.OnClickListener() {
          @Override public void onClick(final DialogInterface dialog, int id) {
            dialog.dismiss();
            final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 116);
          }
        });
    builder.setNegativeButton(R.string.button_cancel,
        new DialogInterface.OnClickListener() {
          @Override public void onClick(final DialogInterface dialog, int id) {
            // After a location-button tap, cancelling falls back to the IP lookup; otherwise the
            // location service is still queued without GPS.
            if (pendingLocationRequest) {
              requestLocationByIp(true);
            } else {
              Intent intent = new Intent(MainActivity.this, LocationService.class);
              LocationService.enqueueLocationWork(MainActivity.this, intent);
            }
            dialog.dismiss();
          }
        });
    builder.setCancelable(false);
    builder.show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // 1004 handles the location permission result: granted with GPS off shows the GPS dialog and
    // clears the first-run flag, granted with GPS on queues updates, and denied falls back to the
    // IP lookup.
    switch (requestCode) {
      case 1004:
        // An empty grantResults array, as when the request is interrupted, counts as denied.
        boolean result =
            grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (result) {
          if (!isGpsEnabled()) {
            showGpsSettingsDialog();
            preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
          } else {
            requestLocationUpdates();
          }
        } else {
          pendingLocationRequest = false;
          requestLocationByIp(true);

        }
        break;

      case PermissionHelper.REQUEST_PHONE_STATE:
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
        }
        break;
    }
  }

  /**
   * Opens the Wi-Fi settings with request 115 and returns true only when there is no active
   * network or it is not connected; onActivityResult handles 115 by checking the network again.
   */
  public boolean openWifiSettingsIfOffline() {
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    if (networkInfo == null || !networkInfo.isConnected()) {
      startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
      return true;
    }
    return false;
  }

  private void updateLockScreenService() {
    if (preferences.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
      startLockScreenService();
    } else {
      stopLockScreenService();
    }
  }

  /**
   * The phone-state permission is requested along with the service; a denial ends in the
   * REQUEST_PHONE_STATE case of onRequestPermissionsResult, which shows a toast.
   */
  private void startLockScreenService() {
    startService(new Intent(this, ServiceLockScreen.class));
    if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
      PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
    }
  }

  private void stopLockScreenService() {
    stopService(new Intent(this, ServiceLockScreen.class));

  }

  public ViewPager getViewPager() {
    return pager;
  }

  /**
   * Any earlier spinner is dismissed first, so at most one is tracked. The dialog cannot be
   * cancelled, so it stays until a result or error path calls dismissProgressDialog.
   */
  private void showProgressDialog(String message) {
    try {

      dismissProgressDialog();
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(message);
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.show();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  // Reload addresses Information
  private void reloadAddresses() {
    // Refills the shared list and checks whether the current location needs an IP lookup; the
    // pager itself is left to the caller. It uses the onCreate network snapshot, and offline it
    // shows the network dialog.
    List<Address> addressList = ApplicationModules.getAddressList(getContext());
    addresses.clear();
    addresses.addAll(addressList);
    addAdEntry(addresses);
    hasCurrentLocation = preferences.getBooleanSPR("KEY_CURRENT_LOCATION",
        this);
    if (hasNetwork) {
      if (hasCurrentLocation) {
        Address currentAddress = ApplicationModules.getCurrentAddress(
            getContext());
        if (currentAddress == null || currentAddress.getGeometry() == null) {
          requestLocationByIp(true);
        }
      }
    } else {
      showNetworkDialog();
    }
  }

  /**
   * Results arrive in onSuccess and onError under RequestType.CURRENT_LOCATION_IP.
   */
  private void requestLocationByIp(boolean showLoading) {
    // Only one lookup runs at a time; a call made while one is running returns without showing a
    // spinner.
    if (ipLocationRequester.isRequesting()) {
      return;
    }
    if (WeatherUtils.isNetworkAvailable(this)) {
      DebugLog.loge("requestLocationIP");
      if (showLoading) {
        showProgressDialog(getString(R.string.alert_detecting_data));
      }
      this.ipLocationRequester.requestLocation(getContext());
    }
  }

  /**
   * Kept in networkDialog so that connectivityReceiver, refreshOnResume and onActivityResult can
   * dismiss it once the network is back.
   */
  private void showNetworkDialog() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
    builder.setTitle(R.string.network_not_found);
    builder.setMessage(R.string.msg_network_setttings);
    builder.setPositiveButton(R.string.button_settings,
        new DialogInterface.OnClickListener() {
          @Override public void onClick(final DialogInterface dialog, int id) {
            openWifiSettingsIfOffline();
            dialog.dismiss();
          }
        });
    builder.setNegativeButton(R.string.button_cancel,
        new DialogInterface.OnClickListener() {
          @Override public void onClick(final DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        });
    builder.setCancelable(false);
    networkDialog = builder.create();
    networkDialog.show();
  }

  /**
   * Builds a new adapter on each call over the same shared list, so callers change addresses in
   * place instead of replacing it. IndicatorPageListener receives the same list.
   */
  private void setupPager() {

    try {
      pagerAdapter = new AddressPagerAdapter(getSupportFragmentManager(), addresses);
      pager.setAdapter(pagerAdapter);
      // Keeps up to four pages on each side of the current page alive.
      pager.setOffscreenPageLimit(4);
      pageIndicator.setViewPager(pager);
      // Indicator dot radius is 5 dp in pixels: at density 2.0 that is 10 px.
      final float density = getResources().getDisplayMetrics().density;
      pageIndicator.setRadius(5 * density);
      pageChangeListener = new IndicatorPageListener(pager, pagerAdapter, addresses);
      pageIndicator.setOnPageChangeListener(pageChangeListener);
      if (addresses.size() >= 2) {
        pager.setCurrentItem(1);
      }
    } catch (Exception e) {

    }
  }

  /**
   * First case-insensitive match on the formatted address wins, and list index i is shown as page
   * i + 1; with no match, the page stays as it is.
   */
  private void selectAddressPage(String formattedAddress) {
    try {

      if (pager == null) {
        return;
      }

      for (int i = 0, n = addresses.size(); i < n; i++) {
        final String addressName = addresses.get(i).getFormatted_address();

        if (addressName.equalsIgnoreCase(formattedAddress)) {
          pager.setCurrentItem(i + 1);
          break;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Appends the ad entry to the caller's list, copies that list into the shared one, rebuilds the
   * pager and reselects the widget target if the launch came from a widget.
   */
  public void updateAddresses(ArrayList<Address> list) {
    addAdEntry(list);
    if (list != null) {
      this.addresses.clear();
      this.addresses.addAll(list);

      setupPager();

      if (fromWidget) {
        selectAddressPage(widgetLocation);
      }
    }
  }

  // Initialize components
  private void initViews() {
    // Reads the widget extras, finds the views, wires the drawer and toolbar, and sets the click
    // handlers for title, location, gift and lock.
    boolean currentLocationEnabled = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
    widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
    fromWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET",
        false);
    pager = findViewById(R.id.pager);
    pageIndicator = findViewById(R.id.indicatorHome);
    // Posted with 0 ms delay, so address loading and pager setup run after onCreate has wired
    // every view used below.
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {

        reloadAddresses();
        setupPager();

        if (fromWidget) {
          selectAddressPage(widgetLocation);
        }
      }
    }, 0);

    locationLayout = findViewById(R.id.llLocation);

    final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
    final View drawerView = findViewById(R.id.navigation_drawer);
    optionLayout = findViewById(R.id.rl_option_home);
    titleLayout = findViewById(R.id.llTitleToolbar);
    homeImage = findViewById(R.id.ivHome);
    locationButton = findViewById(R.id.ivLocation);
    giftButton = findViewById(R.id.iv_gift_home);
    lockButton = findViewById(R.id.iv_lock_home);
    lockLayout = findViewById(R.id.ll_lock_home);
    lockTextView = findViewById(R.id.tv_lock_home);
    lockTextView.setSelected(true);
    lockTextView.setHorizontalFadingEdgeEnabled(false);
    toolbar = findViewById(R.id.toolbar);
    autoChangeButton = findViewById(R.id.auto_change_bg);
    // Called before any pager exists, so at this point it only sets the icon or the flat colour.
    updateAutoChangeBackground();
    autoChangeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // An unset key counts as on, so the first tap turns auto-change off.
        if (preferences.getBooleanSPR("key_auto_change_bg", MainActivity.this,
            true)) {
          disableAutoChangeBackground();
        } else {
          preferences.saveBooleanSPR("key_auto_change_bg", true, MainActivity.this);
          updateAutoChangeBackground();
        }
      }
    });
    assert toolbar != null;
    toolbar.setNavigationIcon(R.drawable.ic_menu);
    titleView = toolbar.findViewById(R.id.tvTitle);
    titleView.setText(getString(R.string.txt_advertisement));
    titleView.setSelected(true);

    giftButton.setVisibility(View.GONE);
    // Drawer layout here
    drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(
        R.id.navigation_drawer);
    drawerFragment.setLockListener(this);
    DisplayMetrics outMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
    int deviceWidth = outMetrics.widthPixels;
    assert drawerView != null;
    // Drawer width is 80% of the screen: 1080 px wide gives 864 px.
    drawerView.getLayoutParams().width = (deviceWidth * 8 / 10);

    if (currentLocationEnabled) {
      locationButton.setVisibility(View.VISIBLE);
    } else {
      locationButton.setVisibility(View.GONE);
    }
    drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);

    // TOOLBAR ACTION BAR
    setSupportActionBar(toolbar);
    assert getSupportActionBar() != null;
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);

    // The pager is made non-clickable while the drawer is open and clickable again once it closes.
    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
      @Override public void onDrawerSlide(View drawerView, float slideOffset) {

      }

      @Override public void onDrawerOpened(View drawerView) {
        pager.setClickable(false);
      }

      @Override public void onDrawerClosed(View drawerView) {
        pager.setClickable(true);
      }

      @Override public void onDrawerStateChanged(int newState) {

      }
    });

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        toggleDrawer();
      }
    });

    titleLayout.setOnClickListener(new SingleClickListener() {
      // Ignored while the drawer is open. Offline it shows the network dialog instead of opening
      // MyLocationActivity.
      @Override public void onSingleClick(View v) {
        if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
          return;
        }
        if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
          Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
          startActivityForResult(intent, 110);
          overridePendingTransition(R.anim.enter_anim,
              R.anim.exit_anim);
          // The drawer stays locked closed until handleBackPress or toggleDrawer sets
          // LOCK_MODE_UNLOCKED.
          NavigationDrawerFragment.drawerLayout.
              setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
          showNetworkDialog();
        }
      }
    });

    assert locationLayout != null;

    locationButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Clearing fromWidget and marking the request pending makes the next successful lookup
        // jump to page 1 instead of the widget's place. The checks go in order: network, then
        // permission, then GPS.
        fromWidget = false;
        pendingLocationRequest = true;
        if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
          if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
            if (isGpsEnabled()) {
              showProgressDialog(getString(R.string.alert_detecting_data));
              requestLocationUpdates();
            } else {
              showGpsSettingsDialog();
            }
          } else {
            RuntimePermissions.requestLocationPermission(getContext());
          }
        } else {
          showNetworkDialog();
        }
      }
    });

    giftButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (WeatherUtils.isNetworkAvailable(getContext())) {
          showGiftAd();
        } else {
          openWifiSettingsIfOffline();
        }
      }
    });
    lockLayout.setVisibility(View.GONE);
    // The layout starts hidden. Turning the lock on needs the overlay permission; without it the
    // permission is requested, and the REQUEST_OVERLAY_PERMISSION branch of onActivityResult
    // completes the switch.
    lockLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        lockEnabled = preferences.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        AdsManager.lockScreenPending = false;
        if (lockEnabled) {

          showLockOffDialog();
        } else {
          if (WeatherUtils.canDrawOverlays(MainActivity.this)) {
            preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
            lockButton.setImageResource(R.drawable.ic_lock_home);
            lockListener.setLockScreenState(true, "LOCK_HOME");
            Toast.makeText(getContext(), R.string.msg_lock_screen_on,
                Toast.LENGTH_LONG)
                .show();
            startLockScreenService();
          } else {
            WeatherUtils.requestOverlayPermission(MainActivity.this);
          }
        }
      }
    });
  }

  public TextView getLockTextView() {
    return lockTextView;
  }

  /**
   * Routes the toolbar's up action through the normal back handling.
   */
  @Override public boolean onSupportNavigateUp() {
    onBackPressed();
    return super.onSupportNavigateUp();
  }

  /**
   * Cannot be cancelled by tapping outside; Keep only closes the dialog, and Turn off saves the
   * setting, swaps the icon, informs lockListener and stops the service.
   */
  private void showLockOffDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.txt_off_lock_screen);

    builder.setPositiveButton(getString(R.string.txt_turn_off),
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int id) {
            preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
            lockButton.setImageResource(R.drawable.ic_unlock_home);
            lockListener.setLockScreenState(false, "LOCK_HOME");
            stopLockScreenService();
          }
        });
    builder.setNegativeButton(getString(R.string.txt_keep),
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int id) {
          }
        });

    builder.setCancelable(false);

    builder.show();
  }

  public View getAddLocationView() {
    return locationLayout;
  }

  /** A page reports it has just refreshed, which restarts the 60 s before onResume refreshes again. */
  public void setRefreshState(boolean refreshed) {
    if (refreshed) {
      lastResumeTime = System.currentTimeMillis();
    }
  }

  /**
   * Same effect as setNavigationEnabled with the meaning reversed: true here makes both views
   * tappable.
   */
  public void setLocationClickable(boolean clickable) {
    locationLayout.setClickable(clickable);
    titleLayout.setClickable(clickable);
  }

  public void setNavigationIcon(Drawable drawable) {
    toolbar.setNavigationIcon(drawable);
  }

  public void setToolbarTitle(String title) {
    titleView.setText(title);
    scrollTitle();
    currentTitle = title;
  }

  /**
   * Each call clears the pending marquee so it restarts the 3 s wait: titles set at t=0 and t=2 s
   * give a marquee from t=5 s.
   */
  public void scrollTitle() {
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    titleView.setSingleLine(true);
    titleView.setFocusable(true);
    if (handler == null) {
      handler = new Handler();
    }
    handler.removeCallbacks(marqueeRunnable);
    handler.postDelayed(marqueeRunnable, 3000);
  }

  /**
   * With auto-change on, the background is set and the pager, options and location button are
   * hidden, as when a fragment covers the home; the back paths show them again. With it off, a
   * flat blue colour is used.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN) public void changeBackground(int resId) {
    backgroundRes = resId;
    if (preferences.getBooleanSPR("key_auto_change_bg", this,
        true)) {
      homeImage.setBackgroundResource(resId);
      locationButton.setVisibility(View.GONE);
      pager.setVisibility(View.GONE);
      optionLayout.setVisibility(View.GONE);
    } else {
      WeatherUtils.setBackgroundColor(this, R.color.blue_background_2, homeImage);
    }
  }

  /**
   * The search header image is used while searching; otherwise the last weather background is
   * used, or bg1 if none is recorded.
   */
  public void setHeaderBackground(boolean showSearch) {
    if (!showSearch) {
      if (backgroundRes != 0) {
        homeImage.setBackgroundResource(backgroundRes);
      } else {
        homeImage.setBackgroundResource(R.drawable.bg1);
      }
    } else {
      homeImage.setBackgroundResource(R.drawable.bg_search_location);
    }
  }

  /**
   * Sets the image layer of homeImage, while changeBackground sets its background layer;
   * backgroundRes is recorded only while auto-change is on.
   */
  public void setWeatherBackground(int resId) {
    if (preferences.getBooleanSPR("key_auto_change_bg", this,
        true)) {
      backgroundRes = resId;
      homeImage.setImageResource(resId);
    } else {
      WeatherUtils.setBackgroundColor(this, R.color.blue_background_2, homeImage);
    }
  }

  /**
   * Each block below is a separate if, so one result can reach several blocks; super is called
   * last.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    boolean showCurrentLocation =
        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);

    // Request 115 comes from the Wi-Fi settings screen and is handled whatever the result code.
    if (requestCode == 115) {

      Address currentAddress = ApplicationModules.getCurrentAddress(this);

      if (WeatherUtils.isNetworkAvailable(this)) {

        if (networkDialog != null) {
          if (networkDialog.isShowing()) {
            networkDialog.dismiss();
          }
        }

        if (RuntimePermissions.checkAccessLocationPermission(getContext())) {

          if (showCurrentLocation) {
            if (!isGpsEnabled()) {
              if (firstSettings) {
                showGpsSettingsDialog();
              }
            }
          }
        }

        // A stored current address with coordinates, or the current-location setting off, only
        // needs the visible page refreshed; otherwise location is fetched by the service or by IP.
        if (((currentAddress != null && currentAddress.getGeometry() != null)
            || !showCurrentLocation)) {
          if (pagerAdapter != null) pagerAdapter.updatePage(pager.getCurrentItem());
        } else {
          if (WeatherUtils.isLocationEnabled(getContext()) && RuntimePermissions.checkAccessLocationPermission(
              getContext())) {
            requestLocationUpdates();
          } else {
            requestLocationByIp(true);
          }
        }
      } else {
        showNetworkDialog();
      }
    }

    // Request 110 comes from MyLocationActivity: a changed list is reloaded and the pager rebuilt,
    // and a returned formatted address selects that page.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 110) {
        if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
          refreshAddressList();
          setupPager();
          WeatherUtils.onAddressListChanged(this);
        }

        if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
          String formattedAddress = data.getStringExtra("KEY_FORMATTED_ADDRESS");
          selectAddressPage(formattedAddress);
        }
      }
    }

    // Request 116 comes from the location settings screen opened by either GPS dialog.
    if (requestCode == 116) {
      if (isGpsEnabled()) {
        showProgressDialog(getString(R.string.alert_detecting_data));
        requestLocationUpdates();
      } else {
        requestLocationByIp(true);
      }
    }

    // On return from the overlay permission screen, the lock is switched on only if the permission
    // is now held.
    if (requestCode == WeatherUtils.REQUEST_OVERLAY_PERMISSION) {
      if (!WeatherUtils.canDrawOverlays(MainActivity.this)) {
        lockListener.setLockScreenState(false, "LOCK_HOME");
      } else {
        preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
        lockButton.setImageResource(R.drawable.ic_lock_home);
        lockListener.setLockScreenState(true, "LOCK_HOME");
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        // Start lock screen service if it is not started.
        startLockScreenService();
      }
    }
    // Request 888 comes from RadarActivity, which can return a place name and a changed-list flag.
    if (resultCode == Activity.RESULT_OK && requestCode == 888) {
      if (data.getExtras() != null) {
        if (data.getExtras().containsKey("ADDRESS_NAME")) {
          if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
            refreshAddressList();
            setupPager();
            WeatherUtils.onAddressListChanged(this);
          }
          selectAddressPage(data.getExtras().getString("ADDRESS_NAME"));
        }
      }
    }

    // Request 1002 passes the overlay grant on to WeatherUtils.
    if (requestCode == 1002 && WeatherUtils.canDrawOverlays(this)) {
      WeatherUtils.onOverlayPermissionGranted(this);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Unlike reloadAddresses, this checks the first entry directly: a current-location entry without
   * coordinates starts an IP lookup. The location button follows the current-location setting.
   */
  private void refreshAddressList() {
    List<Address> addressList = ApplicationModules.getAddressList(getContext());
    addresses.clear();
    addresses.addAll(addressList);
    addAdEntry(addresses);
    if (!addresses.isEmpty()) {
      if (addresses.get(0).isCurrentAddress && addresses.get(0).getGeometry()
          == null) {
        requestLocationByIp(true);
      }
    }
    if (preferences.getBooleanSPR("KEY_CURRENT_LOCATION", getContext())) {
      locationButton.setVisibility(View.VISIBLE);
    } else {
      locationButton.setVisibility(View.GONE);
    }
  }

  /**
   * Does nothing when no dialog is tracked, and nulls the reference so the next showProgressDialog
   * builds a new one.
   */
  private void dismissProgressDialog() {

    try {
      if (progressDialog != null) {
        if (progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
        progressDialog = null;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Fallback used when the IP lookup fails. It reads the list kept by Preference instead of
   * ApplicationModules, and a null list leaves the current entries in place before the ad entry
   * and pager rebuild.
   */
  private void loadFromPreferences() {
    try {
      dismissProgressDialog();
      ArrayList<Address> list = Preference.getAddressList(this);
      if (list != null) {
        addresses.clear();
        addresses.addAll(list);
      }

      addAdEntry(addresses);
      setupPager();
    } catch (Exception ex) {

    }
  }

  @Override public void onErrorResponse(VolleyError error) {
    super.onErrorResponse(error);
    dismissProgressDialog();
  }

  /**
   * Only IP-lookup failures matter here. If a saved current address with coordinates exists, it is
   * kept silently; otherwise the stored list is shown and the server message is toasted.
   */
  @Override public void onError(RequestType requestType, int code, String message) {
    super.onError(requestType, code, message);
    if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
      if (alive) {
        dismissProgressDialog();
        Address currentAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
            new TypeToken<Address>() {
            }.getType(), getContext());
        if (currentAddress == null ||
            currentAddress.getGeometry() == null) {
          loadFromPreferences();
          UtilsLib.showToast(this, message);
        }
      }
    }
  }

  /**
   * Handles the IP lookup reply: it stores the resolved place as the current address, flags the
   * current-weather data for update and rebuilds the pager much as locationReceiver does.
   */
  @Override public void onSuccess(RequestType requestType, String data, String time) {
    super.onSuccess(requestType, data, time);
    try {
      if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
        if (alive) {
          // A body without "country_code" is ignored, and the spinner is left as it is.
          if (data.contains("country_code")) {
            locationButton.setVisibility(View.VISIBLE);
            LocationNetwork network = parseLocationJson(data);
            Address currentAddress = ApplicationModules.getCurrentAddress(
                getContext());
            if (currentAddress == null) {
              currentAddress = new Address();
            }
            try {
              // The name is "city,country" with no space: city "Lyon" and country "France" give
              // "Lyon,France".
              currentAddress.setFormatted_address(
                  network.getCity() + "," + network.getCountry());
              currentAddress.setGeometry(new Geometry(
                  new Location(network.getLatitude(), network.getLongitude())));
              PreferenceHelper.saveObjectSPR(currentAddress,
                  "KEY_OBJECT_ADDRESS", getContext());
            } catch (Exception ex) {
              // If filling the fields fails, an existing name is kept or the generic
              // current-location label is used, and the address is saved anyway.
              if (currentAddress.getFormatted_address() == null || currentAddress.getFormatted_address().isEmpty()) {
                currentAddress.setFormatted_address(getString(R.string.txt_current_location));
              }
              PreferenceHelper.saveObjectSPR(currentAddress,
                  "KEY_OBJECT_ADDRESS", getContext());
            }
            // Change flag to update current address database
            PreferenceHelper.saveKeyWeatherDataCurAllChange(
                getContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);
            // Reloaded after saving, so the list reflects the current address just written.
            List<Address> addressList =
                ApplicationModules.getAddressList(getContext());
            addresses.clear();
            addresses.addAll(addressList);
            addAdEntry(addresses);
            dismissProgressDialog();
            if (pagerAdapter == null) {
              setupPager();
            } else {
              pagerAdapter.notifyDataSetChanged();
            }

            if (pager != null) {
              if (addresses.size() >= 2) {
                if (pendingLocationRequest || pager.getCurrentItem() == 0) {
                  // Cleared here, so only the first successful lookup after a location tap jumps
                  // to page 1 (or one that finds the first place while the ad page shows).
                  pendingLocationRequest = false;
                  pager.setCurrentItem(1);
                }
              }
            }
            // Page 1 is refreshed whether it was just selected or was already showing.
            if (pager.getCurrentItem() == 1) {
              pagerAdapter.updatePage(1);
            }

            if (fromWidget) {
              selectAddressPage(widgetLocation);
            }

            // The country from the lookup is also saved through GeoPlaceStore.
            String country = network.getCountry();
            GeoPlaceStore.saveCountry(MainActivity.this, country);
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  // Parses the IP location response JSON
  private LocationNetwork parseLocationJson(String json) {
    // Parses the text into a JsonObject and then maps it onto LocationNetwork; malformed input
    // returns null.
    Gson gson;
    JsonObject jsonObject;
    try {
      gson = new Gson();
      jsonObject = gson.fromJson(json, JsonObject.class);
      return gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
          }.getType());
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Replaces the content of fragment_container, and adds the step to the back stack when asked. A
   * commit that throws, such as one made after the state is saved, is dropped.
   */
  public void showFragment(Fragment fragment, boolean addBackStack) {
    try {
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      ft.replace(R.id.fragment_container, fragment);
      if (addBackStack) {
        ft.addToBackStack(null);
      }
      ft.commit();
    } catch (Exception ex) {
    }
  }

  /**
   * The count moves only when an ad is loaded: the first back press with a ready ad shows it
   * (count 0 → 1), the next two skip, and the fourth shows again (count 3).
   */
  private void showInterstitial() {
    if (AppConfig.adsEnabled) {
      if (fullScreenAd != null && fullScreenAd.isLoaded()) {
        if (interstitialCount == 0 || interstitialCount % 3 == 0) {
          fullScreenAd.show();
          interstitialShown = true;
        }
        interstitialCount++;
      }
    }
  }

  /**
   * Synchronized so that back requests from listeners run one at a time.
   */
  @Override public synchronized void onBackRequested() {
    handleBackPress();
  }

  /**
   * Back press in three tiers: pop a shown fragment, else close an open drawer, else run the exit
   * flow.
   */
  public void handleBackPress() {
    try {
      int stackHeight = getSupportFragmentManager().getBackStackEntryCount();
      if (stackHeight > 0) {
        // Pop the top fragment
        getSupportFragmentManager().popBackStack();

        pager.setVisibility(View.VISIBLE);
        optionLayout.setVisibility(View.VISIBLE);
        showInterstitial();

        WeatherUtils.setFragmentShown(this, false);

        // popBackStack is asynchronous, so the count still includes the entry being popped; a
        // count of 1 or less means the home screen is next, and the drawer, title, icon and
        // buttons are restored.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
          NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
          setHeaderBackground(false);
          setToolbarTitle(currentTitle);
          setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
          restoreHomeState();
          optionLayout.setVisibility(View.VISIBLE);
          setNavigationEnabled(false);
        }
      } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(
          GravityCompat.START)) {
        NavigationDrawerFragment.drawerLayout.closeDrawer(
            NavigationDrawerFragment.fragmentContainer);
      } else {
        // If EmailSender takes over the exit, the activity finishes once exitRunnable sees the
        // flow done. Otherwise the exit ad or dialog is shown unless "never show again" was
        // ticked.
        boolean exitTakenOver = EmailSender.showOnExit(this, 1, AdsManager.exitAdsData,
            getString(R.string.app_name) + " bggraph" + getString(R.string.version_code));
        if (exitTakenOver) {
          scheduleExit();
        } else {
          // EXIT_APP_SEL is written by the checkbox in showExitDialog.
          boolean neverShowAgain = getSharedPreferences("com.jaldafen.weather.live.forecast.EXIT_APP_PREF",
              Context.MODE_PRIVATE).getBoolean("EXIT_APP_SEL", false);
          if (!neverShowAgain) {
            showExitAd();
          } else {
            finish();
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Starts the 100 ms polling done by exitRunnable.
   */
  private void scheduleExit() {
    delayHandler.postDelayed(exitRunnable, 100);
  }

  /**
   * Re-enables the title and shows the location button only while the current-location setting is
   * on.
   */
  private void restoreHomeState() {
    titleLayout.setEnabled(true);
    if (preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
      locationButton.setEnabled(true);
      locationButton.setVisibility(View.VISIBLE);
    } else {
      locationButton.setVisibility(View.GONE);
    }
  }

  /**
   * The exit banner is placed inside the exit dialog by showExitDialog.
   */
  private void loadExitAd() {
    if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
      AdsManager.exitBanner = AdHelper.createExitBanner(getContext(), new AdListener() {
        @Override public void onAdFailedToLoad(int errorCode) {
          super.onAdFailedToLoad(errorCode);
          if (AdsManager.exitBanner != null) {
            AdsManager.exitBanner.setVisibility(View.GONE);
          }
        }

        @Override public void onAdLoaded() {
          super.onAdLoaded();
          if (AdsManager.exitBanner != null) {
            AdsManager.exitBanner.setVisibility(View.VISIBLE);
          }
        }
      });
    }
  }

  /**
   * Places the preloaded exit banner in the dialog. Yes finishes the activity after 150 ms, and No
   * only cancels the dialog.
   */
  private void showExitDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.msg_exit_app);

    View view = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);

    final LinearLayout adsContainer = view.findViewById(
        R.id.ll_ads_container_exit);
    AdHelper.showAd(adsContainer, AdsManager.exitBanner);

    final CheckBox cbNeverShowAgain = view.findViewById(
        R.id.cb_never_show_again);

    // The choice is saved as soon as the box is toggled, even if No is tapped afterwards, so the
    // next exit finishes without the dialog.
    cbNeverShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SharedPreferences sp = getSharedPreferences("com.jaldafen.weather.live.forecast.EXIT_APP_PREF",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("EXIT_APP_SEL", isChecked);
        editor.apply();
      }
    });


    builder.setView(view);
    builder.setPositiveButton(R.string.btn_yes,
        new DialogInterface.OnClickListener() {
          // exitDialog holds the dialog built below.
          @Override public void onClick(DialogInterface dialog, int id) {
            exitDialog.dismiss();
            finishDelayed();
          }
        });
    builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });

    exitDialog = builder.create();
    exitDialog.show();
  }

  /**
   * When the gift ad is not ready, a new load starts, and the gift button reappears once it loads.
   */
  public void showGiftAd() {
    if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
      if (AdsManager.giftInterstitial != null && AdsManager.giftInterstitial.isLoaded()) {
        AdsManager.giftInterstitial.show();
      } else {
        loadRectangleAd();
      }
    }
  }

  /**
   * Finishes the activity 150 ms after the exit dialog's Yes.
   */
  private void finishDelayed() {
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        MainActivity.this.finish();
      }
    }, 150);
  }

  /**
   * Handles the toolbar navigation icon. With fragments stacked it works like back; otherwise it
   * opens or closes the drawer.
   */
  public void toggleDrawer() {
    try {

      int stackHeight = getSupportFragmentManager().getBackStackEntryCount();


      if (stackHeight > 0) {
        getSupportFragmentManager().popBackStack();
        pager.setVisibility(View.VISIBLE);
        optionLayout.setVisibility(View.VISIBLE);
        // With backgroundRes still 0 this clears the background, until setHeaderBackground below
        // sets bg1.
        homeImage.setBackgroundResource(backgroundRes);
        WeatherUtils.setFragmentShown(this, false);

        // The count is read before the asynchronous pop takes effect, so more than one entry means
        // a fragment is still left to show, and the back arrow stays.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
          setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
          return;
        } else {
          NavigationDrawerFragment.drawerLayout.
              setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
          setHeaderBackground(false);
          setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
          restoreHomeState();
          setToolbarTitle(currentTitle);
          setNavigationEnabled(false);
          optionLayout.setVisibility(View.VISIBLE);
        }
      } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
        NavigationDrawerFragment.drawerLayout.closeDrawer(
            NavigationDrawerFragment.fragmentContainer);
      } else {
        NavigationDrawerFragment.drawerLayout.openDrawer(
            NavigationDrawerFragment.fragmentContainer);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Position 0 opens the location list (network required), position 1 jumps to page 1, and any
   * other position is ignored.
   */
  @Override public void onNavigationDrawerItemSelected(int position) {
    switch (position) {
      case 0:
        if (WeatherUtils.isNetworkAvailable(this)) {
          Intent intent = new Intent(this, MyLocationActivity.class);
          startActivityForResult(intent, 110);
          overridePendingTransition(R.anim.enter_anim,
              R.anim.exit_anim);
          NavigationDrawerFragment.drawerLayout.
              setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
          showNetworkDialog();
        }
        break;
      case 1:
        pager.setCurrentItem(1);
        break;
    }
  }

  /**
   * Same as drawer position 0, but without the network check.
   */
  public void openLocationScreen() {
    Intent intent = new Intent(this, MyLocationActivity.class);
    startActivityForResult(intent, 110);
    overridePendingTransition(R.anim.enter_anim,
        R.anim.exit_anim);
    NavigationDrawerFragment.drawerLayout.
        setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }


  /**
   * true makes the title and location views non-clickable and false makes them clickable; the back
   * paths pass false to restore taps.
   */
  public void setNavigationEnabled(boolean enabled) {
    if (enabled) {
      locationLayout.setClickable(false);
      titleLayout.setClickable(false);
    } else {
      locationLayout.setClickable(true);
      titleLayout.setClickable(true);
    }
  }

  /**
   * Works on the list in place, so callers' shared lists keep the ad entry as their last element.
   * [A, Ad, B] becomes [A, B, Ad], [A] becomes [A, Ad] and an empty list becomes [Ad]. Only the
   * first ad entry found is moved.
   */
  private void addAdEntry(ArrayList<Address> list) {
    try {

      Address addressToRemoved = null;

      if (list == null) {

        list = new ArrayList<>();
      }

      // Removing and then breaking at once avoids reading past the shortened list.
      for (int i = 0, n = list.size(); i < n; i++) {
        Address address = list.get(i);
        if (address.isAdView()) {
          addressToRemoved = address;
          list.remove(i);
          break;
        }
      }

      if (addressToRemoved != null) {
        // Add ad entry to the end of list
        list.add(addressToRemoved);
      } else {
        // Create a new one
        list.add(new Address(getString(R.string.txt_advertisement), true));
      }
    } catch (Exception ex) {
      DebugLog.loge(ex);
    }
  }

  /**
   * Drawer callback for lock changes; only the home icon is updated here.
   */
  @Override public void setLockScreenState(boolean selected, String nameLocation) {
    if (selected) {
      lockButton.setImageResource(R.drawable.ic_lock_home);
    } else {
      lockButton.setImageResource(R.drawable.ic_unlock_home);
    }
  }

  // Open Radar activity
  public void openRadar() {
    // Opens RadarActivity for the visible page with request 888; the adapter maps the page to an
    // index in the shared list.
    if (pagerAdapter != null) {
      try {

        int selectedIndex = pagerAdapter.getAddressIndex(pager.getCurrentItem());

        // An empty list is reloaded before indexing, so the radar still opens when the pager was
        // never filled.
        if (addresses != null && addresses.size() == 0) {
          List<Address> addressList =
              ApplicationModules.getAddressList(getContext());
          addresses.clear();
          addresses.addAll(addressList);
          addAdEntry(addresses);
        }

        Address address = addresses.get(selectedIndex);

        // A place without coordinates is given location 0,0 so the extras below can be read.
        if (address == null || address.getGeometry() == null
            || address.getGeometry().getLocation() == null) {

          if (address == null) {
            address = new Address();
          }

          Location location = new Location(0, 0);
          address.setGeometry(new Geometry(location));
        }

        String name = "";

        try {

          name = addresses.get(selectedIndex).getFormatted_address();

          // When the selection is the last entry (the ad entry) or is an ad entry while places
          // exist, the first place in the list is used.
          if (selectedIndex == addresses.size() - 1 || (address.isAdView()
              && addresses.size() >= 2)) {
            address = addresses.get(0);
            name = addresses.get(0).getFormatted_address();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        Intent intent = new Intent(getContext(), RadarActivity.class);

        intent.putExtra("ADDRESS_NAME", name);
        intent.putExtra("ADDRESS_LAT", address.getGeometry().getLocation().getLat());
        intent.putExtra("ADDRESS_LNG", address.getGeometry().getLocation().getLng());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 888);
      } catch (Exception ex) {
        DebugLog.loge(ex);
      }
    }
  }

  /**
   * Catch-up work for a network change missed in the background. networkLost is cleared only when
   * online, so a later resume tries again.
   */
  private void refreshOnResume() {

    boolean hasNetwork = false;

    try {
      hasNetwork = WeatherUtils.isNetworkAvailable(this);
    } catch (Exception ex) {

    }

    if (hasNetwork) {

      if (networkDialog != null && networkDialog.isShowing()) {
        networkDialog.dismiss();
      }

      boolean isCurrentLocation = preferences.getBooleanSPR("KEY_CURRENT_LOCATION",this);
      if (ApplicationModules.getCurrentAddress(getContext())
          == null && isCurrentLocation) {
        requestLocationByIp(true);
      } else {
        updateAddresses(
            new ArrayList<>(ApplicationModules.getAddressList(getContext())));
      }

      networkLost = false;
    } else {
      dismissProgressDialog();
    }
  }

  /**
   * The icon shows the saved setting. With it on, the visible WeatherHomeFragment redraws its
   * background; with it off, the flat blue is applied. The drawer then refreshes its own toggle.
   */
  public void updateAutoChangeBackground() {
    if (autoChangeButton != null) {
      if (preferences.getBooleanSPR("key_auto_change_bg",
          this, true)) {
        autoChangeButton.setImageResource(R.drawable.ic_auto_change_bg);
        if (pagerAdapter != null && pagerAdapter.getItem(pager.getCurrentItem())
            instanceof WeatherHomeFragment) {
          try {
            ((WeatherHomeFragment) pagerAdapter.getItem(
                pager.getCurrentItem())).updateBackground();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      } else {
        autoChangeButton.setImageResource(R.drawable.ic_auto_change_bg_on);
        WeatherUtils.setBackgroundColor(this, R.color.blue_background_2,
            homeImage);
      }
    }
    if (drawerFragment != null) {
      drawerFragment.refreshAutoChangeBg();
    }
  }

  // Disable background for home screen
  private void disableAutoChangeBackground() {

    // Saved before the update, so updateAutoChangeBackground reads the new value.
    preferences.saveBooleanSPR("key_auto_change_bg", false, this);

    updateAutoChangeBackground();
  }

  public int getBackgroundResId() {
    return backgroundRes;
  }

  private LinearLayout lockLayout;

  // Load Ad view for splash ad view
  private void loadSplashAd() {
    // A failed load nulls splashAd, which lets the splash timer end on its next tick instead of
    // waiting.
    if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {

      splashAd = AdHelper.createSplashInterstitial(getContext(), new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
          super.onAdFailedToLoad(errorCode);
          splashAd = null;
        }

        @Override
        public void onAdOpened() {
          super.onAdOpened();
          // This interstitial also serves as the exit ad; when showExitAd opened it, the exit
          // dialog is created under it.
          if (showExitDialogPending) {
            showExitDialogPending = false;

            showExitDialog();
          }
        }

        @Override
        public void onAdClosed() {
          super.onAdClosed();
          // When the ad was shown at splash end, startup resumes only after it closes.
          if (loadingAdPending) {
            loadingAdPending = false;
            loadingLayout.setVisibility(View.GONE);
            initStartup();
          }
        }
      });
    }
  }

  /**
   * Either finishes startup now, or shows the splash ad and leaves initStartup to onAdClosed.
   */
  private void onSplashFinished() {
    if (suppressAds || splashAd == null || !splashAd.isLoaded()) {
      initStartup();
      loadingLayout.setVisibility(View.GONE);
    } else {
      loadingAdPending = true;
      splashAd.show();
    }

    splashView.setVisibility(View.GONE);
  }

  /**
   * Runs for 2000 ms on pro builds and 2000 + 5000 = 7000 ms otherwise, ticking every 100 ms. A
   * tick ends it early when splashAd is null, or loaded while the app is in the foreground.
   */
  private void startSplashTimer() {
    splashView.setVisibility(View.VISIBLE);
    final long del = splashDelay;
    final long l = del + (AppConfig.isProVersion ? 0 : 5000);
    splashTimer = new CountDownTimer(l, 100) {
      @Override
      public void onTick(long millisUntilFinished) {
        // The timer is cancelled before onSplashFinished, so onFinish cannot run it a second time.
        if (splashAd == null || (splashAd != null && splashAd.isLoaded() && BaseApplication.isEnabled())) {
          splashTimer.cancel();
          onSplashFinished();
          return;
        } else if (l - millisUntilFinished >= del) {
          splashView.setVisibility(View.GONE);
        }
      }

      @Override
      public void onFinish() {
        onSplashFinished();
      }
    };
    splashTimer.start();
  }

  private CountDownTimer splashTimer;

  /**
   * Shows the splash interstitial as the exit ad when it is ready and the back-stack ad has not
   * appeared; onAdOpened then opens the exit dialog. Otherwise the dialog appears at once.
   */
  public void showExitAd() {
    if (splashAd != null && splashAd.isLoaded() && !interstitialShown) {
      showExitDialogPending = true;
      splashAd.show();
    } else {
      showExitDialog();
    }
  }

  /**
   * Runs once the splash ends, directly or after the splash ad closes. It repeats the location
   * check, syncs the lock service, handles a settings launch and, for non-pro builds, counts the
   * pro prompt.
   */
  private void initStartup() {

    if (WeatherUtils.isNetworkAvailable(this)) {
      if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
        if (!isGpsEnabled() && gpsSettingsPending) {
          gpsSettingsPending = false;

          preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());

          showGpsSettingsDialog();
        } else {
          requestLocationUpdates();
        }
      } else {
        RuntimePermissions.requestLocationPermission(getContext());
      }
    }

    updateLockScreenService();

    handleSettingsIntent();

    if (!AppConfig.isProVersion) {
      checkProVersionPrompt();
    }
  }

  public boolean openSettingsPending = false;

  /**
   * A launch intent carrying OPEN_APP_SETTINGS opens the drawer 200 ms later; with nothing stacked
   * and the drawer closed, toggleDrawer opens it.
   */
  public void handleSettingsIntent() {
    if (getIntent().getExtras() != null) {
      if (getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
        openSettingsPending = true;
      }
    }
    final Handler handler = new Handler();
    handler.postDelayed(() -> {
      if (openSettingsPending) {
        toggleDrawer();
      }
    }, 200);
  }

  /**
   * Shown only when daily news is on, the overlay permission is missing and no such dialog is
   * already open. After two cancels, a call with showSkipOption turns daily news off instead;
   * without it, the dialog still appears.
   */
  public void showNewsPermissionDialog(boolean showSkipOption) {
    boolean isNewsPrefetchEnabled =
        NewsPreferences.isDailyNewsEnabled(getContext());
    if (!isNewsPrefetchEnabled || WeatherUtils.canDrawOverlays(this)) {
      return;
    }

    if (newsPermissionDialog != null && newsPermissionDialog.isShowing()) {
      return;
    }

    // Cancel bumps the stored count, and Grant asks for the overlay permission.
    boolean allowToShow = !isOverlayRequestLimitReached();

    if (!allowToShow && showSkipOption) {
      NewsPreferences.setDailyNewsEnabled(getContext(), false);
      return;
    }

    newsPermissionDialog = new MaterialDialog.Builder(getContext()).title(R.string.lbl_today_weather_news)
        .content(R.string.lbl_description_today_weather_news_permission)
        .negativeText(R.string.button_cancel).onNegative((dialog, which) -> {
          incrementOverlayCancelCount();
        })
        .positiveText(R.string.lbl_grant)
        .onPositive((dialog, which) -> RuntimePermissions.requestOverlayPermission(this))
        .build();
    newsPermissionDialog.show();
  }

  /**
   * The limit is two cancels: counts 0 and 1 still allow the dialog, and count 2 reaches the
   * limit.
   */
  private boolean isOverlayRequestLimitReached() {
    int cancelCount =
        SharedPreference.getInt(this, "com.jaldafen.weather.live.forecastCOUNT_CANCEL_OVERLAY_PERMISSION",
            0);
    return cancelCount >= 2;
  }

  /**
   * Read, add one and write back under the same key that isOverlayRequestLimitReached reads.
   */
  private void incrementOverlayCancelCount() {
    int cancelCount =
        SharedPreference.getInt(this, "com.jaldafen.weather.live.forecastCOUNT_CANCEL_OVERLAY_PERMISSION",
            0);
    cancelCount += 1;
    SharedPreference.setInt(this, "com.jaldafen.weather.live.forecastCOUNT_CANCEL_OVERLAY_PERMISSION",
        cancelCount);
  }

  /**
   * Kept so that showNewsPermissionDialog does not open a second dialog while one is showing.
   */
  private MaterialDialog newsPermissionDialog;
}
