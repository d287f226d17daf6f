/*
 * Drives the contents of a navigation drawer: menu rows that navigate or open other screens, and
 * toggles that read and write unit, notification, lock screen, news and background settings in
 * shared preferences. The host must implement NavigationDrawerCallbacks and be a MainActivity.
 * onAttach, onCreate and onCreateView wire the fragment to it, and setUp must then hand over the
 * DrawerLayout before the drawer can be closed from here or the options menu used. Toggle
 * listeners store each change and then act on it: they arm or cancel AlarmManager alarms for
 * NotificationService and AlarmService, refresh widgets or notify AdsManager observers. The
 * ignoreToggleEvents flag is shared by the unlock receiver, onResume, setLockScreenState and the
 * lock confirmation dialog, so restoring the lock toggle from code does not start or stop the lock
 * screen service.
 */
package com.jaldafen.weather.live.forecast.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jaldafen.lib.EmailSender;
import com.jaldafen.weather.live.forecast.AppConfig;
import com.jaldafen.weather.live.forecast.MainActivity;
import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.activities.NotificationSetting;
import com.jaldafen.weather.live.forecast.activities.SettingActivity;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.Settings;
import com.jaldafen.weather.live.forecast.news.NewsPreferences;
import com.jaldafen.weather.live.forecast.service.AlarmService;
import com.jaldafen.weather.live.forecast.service.NotificationService;
import com.jaldafen.weather.live.forecast.service.ServiceLockScreen;
import com.jaldafen.weather.live.forecast.util.IntentHelper;
import com.jaldafen.weather.live.forecast.util.NotificationHelper;
import com.jaldafen.weather.live.forecast.util.PermissionHelper;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.jaldafen.weather.live.forecast.weather.AdsManager;
import com.jaldafen.weather.live.forecast.weather.WeatherListener;
import com.jaldafen.weather.live.forecast.widgets.KWidgetProvider;
import com.jaldafen.weather.live.forecast.widgets.NewWidgetProviderTrans;
import com.jaldafen.weather.live.forecast.widgets.WidgetProvider;
import com.jaldafen.weather.live.forecast.widgets.WidgetProviderTrans;
import com.google.gson.reflect.TypeToken;
import com.utility.SharedPreference;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Fragment wrapping {@link android.support.v4.widget.DrawerLayout}
 */
public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener, WeatherListener {
    /**
     * Static, so every instance shares the drawer and container last passed to setUp. Both stay
     * null until then, and closeDrawer and selectItem skip their drawer work while they are.
     */
    public static DrawerLayout drawerLayout;
    public static View fragmentContainer;
    /**
     * Created in setUp and read by onOptionsItemSelected, so options menu handling needs setUp to
     * have run first.
     */
    private static ActionBarDrawerToggle drawerToggle;
    /**
     * The attached activity, cast in onAttach and cleared in onDetach. selectItem reports nothing
     * while it is null.
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Whether the user has opened the drawer before. It is loaded from default shared preferences
     * in onCreate and stored the first time the drawer opens.
     */
    private boolean hasLearnedDrawer;
    private View rootView;
    /**
     * Held from onCreate so that onDestroy unregisters the receiver from the same activity it was
     * registered on.
     */
    private MainActivity hostActivity;
    private NotificationHelper notificationHelper;
    /**
     * Told of lock screen changes made from this drawer. The lock toggle and the turn-off dialog
     * call it directly, so it has to be set through setLockListener before either is used.
     */
    private WeatherListener weatherListener;
    private String lockSource;

    private ToggleButton lockScreenToggle;
    /**
     * Last selected drawer position. It starts at 1, the value the home row reports, while the
     * location row reports 0. It is saved in onSaveInstanceState and restored in onCreate.
     */
    private int selectedPosition = 1;
    private ToggleButton dailyNotificationToggle;
    private ToggleButton ongoingNotificationToggle;
    private ToggleButton temperatureToggle;
    private ToggleButton distanceToggle;
    private ToggleButton timeFormatToggle;
    private LinearLayout unitSettingsLayout;
    private LinearLayout notificationLayout;
    private LinearLayout weatherNewsLayout;
    private ToggleButton autoChangeBgToggle;

    /**
     * Instance used for the boolean keys. String keys go through static methods of the same class.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Set just before the lock toggle is changed from code. Only the lock toggle's listener reads
     * it; that listener clears it and returns, so a programmatic change does not start or stop the
     * lock screen. The other toggles' listeners still run on such changes.
     */
    private boolean ignoreToggleEvents = false;
    private TextView changeBgText;
    private TextView weatherNewsText;
    private ToggleButton dailyNewsToggle;

    /**
     * Registered on the host activity in onCreate for the unlock action and removed in onDestroy.
     * It writes to the toggles that onCreateView creates.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The unlock broadcast re-syncs two toggles from the stored values. Raising the flag
            // first keeps the lock toggle's programmatic change from being treated as a user
            // action; it is cleared afterwards in case the toggle already matched.
            ignoreToggleEvents = true;
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            // The daily flag is kept as a string, so only "true", in any letter case, turns the
            // toggle on.
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
            ignoreToggleEvents = false;
        }
    };

    /**
     * Stores the listener used by the lock toggle and the turn-off dialog. A later call replaces
     * the earlier one.
     */
    public void setLockListener(WeatherListener listener) {
        this.weatherListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Other screens and the unlock receiver can change these values while the fragment is
        // paused, so each toggle is reloaded here under the flag. If the daily or ongoing toggle
        // flips, its listener runs. When notifications are enabled, that listener arms or cancels
        // alarms and writes back the same value.
        ignoreToggleEvents = true;
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        // The news listener compares with the stored value first, so syncing the toggle to that
        // value here has no effect in either branch.
        dailyNewsToggle.setChecked(NewsPreferences.isDailyNewsEnabled(getContext()));
        // Removes its own listener while it sets the background toggle, so the flag is not needed
        // for it.
        refreshAutoChangeBg();
        ignoreToggleEvents = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationHelper = new NotificationHelper(getContext());
        // Defaults to false when the key has never been written.
        hasLearnedDrawer = PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            // Restored only when the fragment is being recreated. A fresh start keeps the default
            // of 1.
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        // The cast throws ClassCastException when the host is not a MainActivity. Later calls such
        // as setLockListener and updateAutoChangeBackground rely on it.
        hostActivity = (MainActivity) getActivity();
        // Registering in onCreate rather than onResume keeps the receiver active while the
        // fragment is paused. The matching unregister is in onDestroy.
        hostActivity.registerReceiver(unlockReceiver, new IntentFilter("com.jaldafen.weather.live.forecast.unlock"));
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Unregisters from the same activity the receiver was registered on in onCreate.
        hostActivity.unregisterReceiver(unlockReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate under the same key.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        // Finds the views and attaches the listeners. onResume and the receiver need the toggles
        // this assigns.
        initViews();
        // Registers this fragment with the host, so the host can push lock screen state back
        // through setLockScreenState.
        hostActivity.setLockListener(this);
        return rootView;
    }

    public void initViews() {
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
        // If reading the package info fails, the version text keeps whatever the layout set.
        try {
            PackageManager pm = getContext().getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(getContext().getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + pInfo.versionName);
        } catch (Exception e) {
            //ignore
        }
        LinearLayout navigationLayout = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout homeLayout = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout shareLayout = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout fbLayout = (LinearLayout) rootView.findViewById(R.id.llfeedback);
        LinearLayout reportIncorrectLayout = (LinearLayout) rootView.findViewById(R.id.llReportProblem);
        LinearLayout rateLayout = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout moreAppLayout = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout locationLayout = (LinearLayout) rootView.findViewById(R.id.llLocation);
        LinearLayout removeAdsLayout = (LinearLayout) rootView.findViewById(R.id.llRemoveAds);
        LinearLayout weatherRadarLayout = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout websiteLayout = (LinearLayout) rootView.findViewById(R.id.ll_website);
        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tgTemperature);
        distanceToggle = (ToggleButton) rootView.findViewById(R.id.tgDistance);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);
        weatherNewsText = (TextView) rootView.findViewById(R.id.tv_weather_news);
        weatherNewsLayout = (LinearLayout) rootView.findViewById(R.id.ll_daily_weather_news);
        changeBgText = (TextView) rootView.findViewById(R.id.tv_change_bg);
        changeBgText.setSelected(true);
        dailyNewsToggle = (ToggleButton) rootView.findViewById(R.id.tg_daily_weather_news);

        autoChangeBgToggle = (ToggleButton) rootView.findViewById(R.id.tg_backround_by_weather);
        // Attached before the initial states below are applied. When the remember branch's stored
        // background value changes the toggle's state, this listener runs. onResume later swaps in
        // the listener from refreshAutoChangeBg.
        autoChangeBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Any exception from saving or from the host update is swallowed, and the
                    // toggle stays checked whatever was stored.
                    try {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity == null) {
                            return;
                        }
                        preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, mainActivity);
                        mainActivity.updateAutoChangeBackground();
                    } catch (Exception ex) {
                        //ignore
                    }
                } else {
                    disableAutoChangeBg();
                }
            }
        });

        notificationLayout = (LinearLayout) rootView.findViewById(R.id.ll_notifi);
        notificationLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                //go to the notification setting activity
                Intent intent = new Intent(getActivity(), NotificationSetting.class);
                getActivity().startActivity(intent);
                // The custom enter and exit animations replace the default transition for this
                // launch.
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });
        unitSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_unit_settings);
        unitSettingsLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                //go to the Unit Settings activity
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                // This boolean extra is the only data the row sends to SettingActivity.
                intent.putExtra("key_resetting_unit", true);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });
        websiteLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The default locale's language code, such as "en", becomes the last path segment,
                // so the page opened follows the device language.
                String lang = Locale.getDefault().getLanguage();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://app-website.example/" + lang));
                startActivity(browserIntent);
            }
        });
        locationLayout.setOnClickListener(this);
        navigationLayout.setOnClickListener(this);
        homeLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        fbLayout.setOnClickListener(this);
        reportIncorrectLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        moreAppLayout.setOnClickListener(this);
        removeAdsLayout.setOnClickListener(this);
        // Only the row's visibility depends on the pro flag. Its click listener is attached either
        // way.
        if (AppConfig.isProVersion) {
            removeAdsLayout.setVisibility(View.GONE);
        }
        weatherRadarLayout.setOnClickListener(this);

        // Stored as a Gson-serialized object and read back with a TypeToken. A null result, such
        // as when nothing is stored, falls back to a default Settings instance.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getContext());
        if (settings == null) {
            settings = new Settings();
        }

        // KEY_REMEMBER is read once and captured; nothing writes it, so it counts as on unless set
        // to "false". When it is false, the temperature, distance and time listeners do nothing,
        // so those changes are not stored. The initial states then come from the Settings object,
        // or from a default Settings when none is stored.
        final boolean switchButtonState = !"false".equals(PreferenceHelper.getStringKey("KEY_REMEMBER",
                getActivity()));

        // The daily toggle's clickability follows whether notifications are enabled. The ongoing
        // toggle's state set here is set again by either branch below.
        if (notificationHelper.areNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        /** If switch button is ON Set Switch Buttons button states as Remember */
        if (switchButtonState) {
            // The toggles' own listeners are attached only after this block, so these initial
            // setChecked calls write nothing and schedule nothing. The background toggle is the
            // exception, since its listener is already attached.
            timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            distanceToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
            ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            // A key that has never been written reads as true, so automatic background change
            // starts on.
            autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        } else {
            // These values come from the stored or default Settings object. The background toggle
            // keeps its layout state in this branch.
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            temperatureToggle.setChecked(settings.isTemperatureF);
            distanceToggle.setChecked(settings.isDistanceKm);
            dailyNotificationToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        /** Button toggled events */
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (switchButtonState) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true",
                                getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false",
                                getActivity());
                    }

                    // A running ongoing notification is cancelled and re-armed. Re-arming starts
                    // NotificationService again at once instead of waiting up to 30 minutes for
                    // the next repeat.
                    if (ongoingNotificationToggle.isChecked()) {
                        cancelNotification();
                        scheduleNotification();
                    }
                    // Each unit toggle notifies a different AdsManager observer: temperature the
                    // alert one, distance the data one and time format the state one.
                    AdsManager.WeatherAlertObserver.notifyChanged();
                }
            }
        });

        distanceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (switchButtonState) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "false", getActivity());
                    }
                    AdsManager.WeatherDataObserver.notifyChanged();
                }
            }
        });

        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (switchButtonState) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                    }
                    AdsManager.WeatherStateObserver.notifyChanged();
                    // Only the time format change refreshes the widgets' flipper views.
                    updateWidgets();
                    if (ongoingNotificationToggle.isChecked()) {
                        // Unlike the temperature case, there is no cancel first.
                        // FLAG_CANCEL_CURRENT in scheduleNotification replaces the earlier
                        // PendingIntent, and setRepeating replaces the alarm for it.
                        scheduleNotification();
                    }
                }
            }
        });

        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A pending flag is used up by this one change and cleared, so the next user tap
                // is handled normally.
                if (ignoreToggleEvents) {
                    ignoreToggleEvents = false;
                    return;
                }
                // Turning off asks first. The stored value and the service change only if the user
                // confirms.
                if (!isChecked) {
                    confirmStopLockScreen();
                } else if (WeatherUtils.canDrawOverlays(getActivity())) {
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                    weatherListener.setLockScreenState(true, "LOCK_SETTINGS");
                    startLockScreen();
                } else {
                    // Without the permission only a request is made. The toggle stays checked but
                    // KEY_LOCK_SCREEN is not written, so the next onResume sets the toggle back to
                    // the stored value.
                    WeatherUtils.requestOverlayPermission(getActivity());
                }
            }
        });

        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When notifications are disabled only a toast is shown. The toggle keeps its new
                // state until onResume restores the stored one.
                if (notificationHelper.areNotificationsEnabled()) {
                    if (isChecked) {
                        // Alarms are changed before the string flag is stored. That flag is what
                        // onResume and the unlock receiver read back.
                        scheduleDailyNotifications();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true",
                                getActivity());
                    } else {
                        cancelDailyNotifications();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false",
                                getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (notificationHelper.areNotificationsEnabled()) {
                    if (isChecked) {
                        // Here the flag is a real boolean preference, unlike the daily flag's
                        // string form.
                        scheduleNotification();
                        preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true,
                                getActivity());
                    } else {
                        cancelNotification();
                        preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false,
                                getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Each branch first compares with the stored value. setChecked calls from code that match
        // it, as in onResume and showWeatherNewsDialog, pass through without effect.
        dailyNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!NewsPreferences.isDailyNewsEnabled(getContext())) {
                    NewsPreferences.setDailyNewsEnabled(getContext(), true);
                    ((MainActivity) getContext()).showNewsPermissionDialog(false);
                }
            } else {
                if (NewsPreferences.isDailyNewsEnabled(getContext())) {
                    // When the host's openSettingsPending field is true, news is disabled without
                    // asking and that field is reset to false. Only that one switch-off skips the
                    // dialog.
                    if (((MainActivity) getContext()).openSettingsPending) {
                        NewsPreferences.setDailyNewsEnabled(getContext(), false);
                        // The toggle is already unchecked, so this call does not fire the listener
                        // again.
                        dailyNewsToggle.setChecked(false);
                        ((MainActivity) getContext()).openSettingsPending = false;
                    } else {
                        //confirm dialog
                        showWeatherNewsDialog();
                    }
                }
            }
        });
    }

    /**
     * Trace for a switch-off: the toggle is re-checked, and the listener ignores that because news
     * is still enabled. Choosing turn off disables news before unchecking, so the listener finds
     * it disabled and does not reopen this dialog. Keep does nothing, and the toggle stays on, as
     * it does if the dialog is dismissed some other way.
     */
    public void showWeatherNewsDialog() {
        //in case declined from materialDialog
        //we force it checked first
        dailyNewsToggle.setChecked(true);

        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, which) -> {
                    // Order matters here. Unchecking first would let the listener see news still
                    // enabled and show this dialog again.
                    NewsPreferences.setDailyNewsEnabled(getContext(), false);
                    dailyNewsToggle.setChecked(false);
                })
                .positiveText(R.string.txt_keep)
                .build().show();
    }

    private void startLockScreen() {
        // Tells the user, then starts the lock screen service. The phone state permission is
        // requested only when it is not already granted.
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(intent);
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. Turn off stops the service,
     * stores false and tells the listener. Keep re-checks the toggle under the flag, so the
     * listener does not treat that as a new switch-on and restart the service.
     */
    private void confirmStopLockScreen() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(
                getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                        weatherListener.setLockScreenState(false, "LOCK_SETTINGS");
                    }
                });
        builder.setNegativeButton(
                getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ignoreToggleEvents = true;
                        lockScreenToggle.setChecked(true);
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Reading the value straight back, with a default of true, yields the false just written, so
     * the toggle ends unchecked. It was already unchecked, so its listener does not run again. The
     * host cast needs an attached fragment.
     */
    private void disableAutoChangeBg() {
        preferenceHelper.saveBooleanSPR("key_auto_change_bg", false, getActivity());
        autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        ((MainActivity) getActivity()).updateAutoChangeBackground();
    }

    /**
     * Does nothing before setUp has supplied the drawer.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainer);
        }
    }

    /**
     * Gets the current widget ids for each of the four provider classes and tells the
     * adapter_view_flipper collection in each of those widgets that its data changed. A provider
     * with no placed widgets gives an empty id array.
     */
    private void updateWidgets() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getContext());
        widgetManager.notifyAppWidgetViewDataChanged(widgetManager.getAppWidgetIds(new ComponentName(getContext(),
                        WidgetProvider.class)),
                R.id.adapter_view_flipper);
        widgetManager.notifyAppWidgetViewDataChanged(widgetManager.getAppWidgetIds(new ComponentName(getContext(),
                        NewWidgetProviderTrans.class)),
                R.id.adapter_view_flipper);
        widgetManager.notifyAppWidgetViewDataChanged(widgetManager.getAppWidgetIds(new ComponentName(getContext(),
                        KWidgetProvider.class)),
                R.id.adapter_view_flipper);
        widgetManager.notifyAppWidgetViewDataChanged(widgetManager.getAppWidgetIds(new ComponentName(getContext(),
                        WidgetProviderTrans.class)),
                R.id.adapter_view_flipper);
    }

    @Override
    public void onClick(View v) {
        // Rows are dispatched by view id. The rows with their own listeners and the toggles never
        // reach here.
        switch (v.getId()) {
            case R.id.llHome:
                // Home reports position 1. selectItem closes the drawer too, because its flag is
                // true.
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llLocation:
                closeDrawer();
                // Location closes the drawer, then locks it closed so it cannot be swiped open
                // until the lock mode is changed, and reports position 0. drawerLayout is used
                // directly here, so setUp must have run.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llMoreApp:
                closeDrawer();
                IntentHelper.openMoreApps(getContext());
                break;
            case R.id.llRate:
                closeDrawer();
                IntentHelper.openPlayStore(getContext());
                break;
            case R.id.llRemoveAds:
                closeDrawer();
                showGetProDialog();
                break;
            case R.id.llReportProblem:
                closeDrawer();
                // The subject joins two string resources around a fixed literal. The report row
                // and the feedback row differ only in their subject and body resources.
                String inSubject = getString(R.string.report_incorrect_st) + " bggraph" + getString(R.string.version_code);
                String inPersonMessage = getString(R.string.report_hint_str);
                EmailSender.sendEmail(getContext(), AdsManager.feedbackEmail, inSubject, inPersonMessage);
                break;
            case R.id.llShare:
                closeDrawer();
                IntentHelper.shareApp(getActivity());
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // The radar opens only when the context is the MainActivity host. Otherwise the
                // click just closes the drawer.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.llfeedback:
                closeDrawer();
                String subject = getString(R.string.feedback_mail_sub_str) + " bggraph" + getString(R.string.version_code);
                String personMessage = getString(R.string.feedback_hint_str);
                EmailSender.sendEmail(getContext(), AdsManager.feedbackEmail, subject, personMessage);
                break;
        }
    }

    /**
     * Ok and later both store GET_PRO_APP_VERSION_DISABLE as true, and ok also opens the pro
     * version. No thanks has no callback, so it only closes the dialog and leaves the flag as it
     * was.
     */
    public void showGetProDialog() {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .content(R.string.lbl_get_pro_version_title)
                .neutralText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                        IntentHelper.openProVersion(getContext());
                    }
                })
                .negativeText(getString(R.string.lbl_no_thanks))
                .onNeutral(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    }
                })
                .build().show();
    }

    /**
     * Needs the fragment to be attached, since it looks up the container view in the activity. The
     * arguments go into static fields, so the last call wins for every instance.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayoutA, Toolbar toolbar) {
        fragmentContainer = getActivity().findViewById(fragmentId);
        drawerLayout = drawerLayoutA;

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayoutA, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is removed. getActivity would then
                // be null, so the menu is not invalidated.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                // The learned flag is written only the first time the drawer opens. apply stores
                // it asynchronously.
                if (!hasLearnedDrawer) {
                    hasLearnedDrawer = true;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(
                            "navigation_drawer_learned", true).apply();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        // Posted to the drawer's message queue, so it runs after the current setup pass. The
        // indicator is turned off, and syncState matches the toggle to the drawer's open state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement NavigationDrawerCallbacks. Otherwise attachment fails with a
        // ClassCastException carrying this message.
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem stops reporting to an activity the fragment has left.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first look at menu items. drawerToggle is only assigned in
        // setUp.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the position even without a host. It closes the drawer only when asked to and when
     * setUp has run.
     */
    public void selectItem(int position, boolean isOptionMenu) {
        selectedPosition = position;
        if (drawerLayout != null && isOptionMenu) {
            drawerLayout.closeDrawer(fragmentContainer);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(selectedPosition);
        }
    }

    /**
     * Called by the host to reflect a lock state changed elsewhere. The flag makes the lock
     * listener ignore the change. It is cleared again afterwards for the case where the toggle
     * already matched and the listener never ran. The source is kept in lockSource.
     */
    @Override
    public void setLockScreenState(boolean isShown, String source) {
        ignoreToggleEvents = true;
        lockScreenToggle.setChecked(isShown);
        ignoreToggleEvents = false;
        lockSource = source;
    }

    /**
     * Each of these three callbacks reloads one toggle from its stored string. If that changes the
     * toggle and the remember value is not "false", its listener writes the same value back and
     * notifies its observer again.
     */
    @Override
    public void onUnitsChanged() {
        super.onUnitsChanged();
        distanceToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE",
                getActivity())));
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",
                getActivity())));
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",
                getActivity())));
    }

    // Schedule the ongoing notification to refresh every 30 minutes
    private void scheduleNotification() {
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for NotificationService with
        // request code 0, so the new one carries this extra.
        Intent nIntent = new Intent(getActivity(), NotificationService.class);
        AlarmManager manager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        nIntent.putExtra("pos", "5");
        PendingIntent pIntent = PendingIntent.getService(getActivity(), 0, nIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar cal = Calendar.getInstance();
        // The first trigger is now, then every 1000 * 60 * 30 = 1,800,000 ms. RTC_WAKEUP wakes the
        // device for each trigger.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                1000 * 60 * 30, pIntent);

        // The service is also started directly, without the extra, so it runs at once as well as
        // from the alarm.
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    // Cancel the ongoing notification and its refresh alarm
    private void cancelNotification() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel matches by request code and an equal intent. Extras are not part of
        // that comparison, so this finds the alarm armed with the "pos" extra.
        alarmManager.cancel(PendingIntent.getService(getActivity(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT));
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());
        // Removes the posted notification with that id, as well as stopping future refreshes.
        notificationManagerCompat.cancel(1122);
    }

    // Schedule daily notifications in the morning (6h), at noon (12h) and in the evening (18h), a few minutes past the hour
    private void scheduleDailyNotifications() {
        // Earlier alarms are cleared first, so re-enabling leaves only the new random offset.
        cancelDailyNotifications();
        // The minute is nextInt(5), which gives 0..4, inside the minutes 0..5 that AlarmService
        // acts in. The second is nextInt(59), which gives 0..58. One offset is shared by all three
        // alarms: draws of 3 and 40 give 06:03:40, 12:03:40 and 18:03:40.
        int randomMinute = new Random().nextInt(5);
        int randomSecond = new Random().nextInt(59);
        // Request codes 111, 112 and 113 keep the three alarms apart. cancelDailyNotifications
        // uses the same codes.
        scheduleAlarm(111, 6, randomMinute, randomSecond);
        scheduleAlarm(112, 12, randomMinute, randomSecond);
        scheduleAlarm(113, 18, randomMinute, randomSecond);
    }

    private void scheduleAlarm(int notificationId, int hours, int minute, int second) {
        Intent nIntent = new Intent(getActivity(), AlarmService.class);
        // The hour is the only data AlarmService receives from these alarms.
        nIntent.putExtra("HOUR_OF_DAY", hours);
        AlarmManager manager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pIntent = PendingIntent.getService(getActivity(), notificationId, nIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // The trigger is the next time of day at the given time: a time already past today starts
        // tomorrow, so it is not delivered at once. It then repeats daily.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // Example: at 13:00, hours 12 with an offset of 3:40 gives 12:03:40 today. That time has
        // passed, so the first alarm is tomorrow at 12:03:40, while hours 18 stays today at
        // 18:03:40.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        long when = calendar.getTimeInMillis();
        // INTERVAL_DAY repeats every 24 hours from that first trigger.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, when, AlarmManager.INTERVAL_DAY, pIntent);
    }

    // Cancel daily notifications
    private void cancelDailyNotifications() {
        // Uses the same class and request codes as scheduleAlarm. The hour extra does not affect
        // matching.
        Intent intent = new Intent(getActivity(), AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(getActivity(), 111, intent,
                PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(getActivity(), 112, intent,
                PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(getActivity(), 113, intent,
                PendingIntent.FLAG_CANCEL_CURRENT));
    }

    public void refreshAutoChangeBg() {
        Context context = getContext();
        // Returns early while the fragment is detached.
        if (context == null) {
            return;
        }
        // The listener is removed before the stored value is applied, so restoring it neither
        // saves again nor asks the host to update. The new listener is attached afterwards.
        autoChangeBgToggle.setOnCheckedChangeListener(null);
        autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", context, true));
        autoChangeBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg", true,
                            getActivity());
                    ((MainActivity) getActivity()).updateAutoChangeBackground();
                } else {
                    disableAutoChangeBg();
                }
            }
        });
    }

    /**
     * Implemented by the host activity. This fragment reports 1 for home and 0 for location.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

}
