/*
 * Drives the drawer of the home screen under Robolectric, with the local test server online and
 * one saved place. Each test launches MainActivity and clicks a row or a switch. It then checks
 * what followed: the text on the first page, saved preferences, services started or stopped,
 * alarms scheduled, or the next activity intent. click and open run the main looper after each
 * action, so that work posted by the action has settled before anything is asserted. launch can
 * also wait until the page shows weather. Records of started services and started activities are
 * consumed as they are read, so tests drain them before the action they mean to check.
 */
package com.jaldafen.weather.live.forecast;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jaldafen.weather.live.forecast.activities.NotificationSetting;
import com.jaldafen.weather.live.forecast.activities.SettingActivity;
import com.jaldafen.weather.live.forecast.adapter.AddressPagerAdapter;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.location.Geometry;
import com.jaldafen.weather.live.forecast.models.location.Location;
import com.jaldafen.weather.live.forecast.service.AlarmService;
import com.jaldafen.weather.live.forecast.service.NotificationService;
import com.jaldafen.weather.live.forecast.service.ServiceLockScreen;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's settings and links, used on the running home screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsTest {
    private Context app;
    /**
     * The controller is kept so a test can destroy the home screen and launch it again, to show
     * that settings persist.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The server and the online flag are set before any launch, so the first weather fetch
        // succeeds.
        TestSupport.startServer();
        TestSupport.setOnline(true);
        Address london = new Address();
        london.setFormatted_address("London");
        london.setGeometry(new Geometry(new Location(51.5074, -0.1278)));
        Preference.saveAddressList(app, Collections.singletonList(london));
        // Starts with the lock screen and the ongoing notification off (unset booleans read on).
        new PreferenceHelper().saveBooleanSPR("KEY_LOCK_SCREEN", false, app);
        new PreferenceHelper().saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, app);
    }

    @After
    public void tearDown() {
        // isProVersion is static and the pro test sets it, so it is reset here to keep later tests
        // on the free build.
        AppConfig.isProVersion = false;
    }

    private static <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start and resume. The idle then runs whatever those steps posted to
        // the main looper.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private MainActivity launch(boolean withWeather) {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = home.get();
        if (withWeather) {
            // The looper is stepped 100 ms at a time for up to 20 s until the sunrise text is
            // non-empty. That text is the sign that weather has been drawn on page 1.
            assertTrue(TestSupport.idleUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                TextView sunrise = page(activity, R.id.tvSunrise);
                return sunrise != null && sunrise.getText().length() > 0;
            }, 20000));
        }
        return activity;
    }

    private static TextView page(MainActivity activity, int id) {
        // Returns null while the page fragment has no view yet, so callers polling during launch
        // do not throw.
        Fragment page = ((AddressPagerAdapter) activity.getViewPager().getAdapter()).getItem(1);
        return page.getView() == null ? null : (TextView) page.getView().findViewById(id);
    }

    private static void click(android.app.Activity activity, int id) {
        // The idle after the click runs the handlers the click posted before the caller asserts.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted() {
        // Pops the oldest started-activity intent not yet read, or null once none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Picks the n-th wind unit on the unit screen the drawer opens, and returns that screen. */
    private SettingActivity pickWindUnit(MainActivity activity, int unit) {
        click(activity, R.id.ll_unit_settings);
        Intent intent = nextStarted();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // The unit row has to open SettingActivity in resetting mode, not as first-run setup.
        assertTrue(intent.getBooleanExtra("key_resetting_unit", false));
        SettingActivity settings = open(SettingActivity.class, intent);
        ((RadioGroup) settings.findViewById(R.id.rg_wind_speed_unit)).getChildAt(unit).performClick();
        return settings;
    }

    private static void assertPage(MainActivity activity, String temperatureUnit, String windUnit, boolean twelveHour) {
        assertEquals(temperatureUnit, page(activity, R.id.tvTypeTemperature).getText().toString());
        assertTrue(page(activity, R.id.tvWindSpeed).getText().toString().endsWith(" " + windUnit));
        String sunrise = page(activity, R.id.tvSunrise).getText().toString();
        // For example, "06:12 AM" matches only the 12-hour pattern and "18:05" only the 24-hour
        // one. The text itself serves as the failure message.
        assertEquals(sunrise, twelveHour, sunrise.matches("\\d\\d:\\d\\d [AaPp][Mm]"));
        assertEquals(sunrise, !twelveHour, sunrise.matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void unitSwitches_redrawTheOpenPage_andStayAfterReopening() {
        // Fahrenheit, 12-hour time and mph are saved before launch, so the switches start on and
        // each click below turns one off.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", app);
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, app);
        MainActivity activity = launch(true);
        String fahrenheit = page(activity, R.id.tvTemperature).getText().toString();
        assertTrue(page(activity, R.id.tvWindSpeed).getText().toString().endsWith(" mph"));

        click(activity, R.id.tgTemperature);
        click(activity, R.id.tg_time_format_menu);
        // The pressure in hPa is read before the unit change, so the mmHg value can be checked
        // against it afterwards.
        long hpa = Long.parseLong(page(activity, R.id.tvPressure).getText().toString().replace(" hPa", ""));
        SettingActivity units = pickWindUnit(activity, 0);
        ((RadioGroup) units.findViewById(R.id.rg_pressure_unit)).getChildAt(0).performClick();
        // Leaving the unit screen must redraw the open page without a relaunch.
        units.onBackPressed();
        assertPage(activity, "C", "km/h", false);
        // The page shows the new pressure unit at once (hPa were rounded, hence the 1 mmHg leeway).
        assertEquals(Long.parseLong(WeatherUtils.convertPressureToMmHg(hpa)),
                Long.parseLong(page(activity, R.id.tvPressure).getText().toString().replace(" mmHg", "")), 1);
        assertFalse(fahrenheit.equals(page(activity, R.id.tvTemperature).getText().toString()));

        // A full teardown followed by a new launch shows that the choices were saved, not only
        // held in memory.
        home.pause().stop().destroy();
        MainActivity reopened = launch(true);
        // Unchecked switches after reopening mean Celsius and 24-hour time were kept.
        assertFalse(((CompoundButton) reopened.findViewById(R.id.tgTemperature)).isChecked());
        assertFalse(((CompoundButton) reopened.findViewById(R.id.tg_time_format_menu)).isChecked());
        assertTrue(page(reopened, R.id.tvWindSpeed).getText().toString().endsWith(" km/h"));

        // Switching back shows each control works in both directions.
        click(reopened, R.id.tgTemperature);
        click(reopened, R.id.tg_time_format_menu);
        pickWindUnit(reopened, 1);
        assertPage(reopened, "F", "mph", true);
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(Context context, Class<?> service) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        // Keeps only alarms whose pending intent targets the given service class.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Whether the service was started (or stopped) since the last look. */
    private static boolean started(Class<?> service, boolean stopped) {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        boolean found = false;
        // Drains the queue fully, so each call sees only records made since the previous call. The
        // |= keeps found true once any record matches.
        for (Intent intent = next(shadow, stopped); intent != null; intent = next(shadow, stopped)) {
            found |= service.getName().equals(intent.getComponent().getClassName());
        }
        return found;
    }

    private static Intent next(ShadowApplication shadow, boolean stopped) {
        return stopped ? shadow.getNextStoppedService() : shadow.getNextStartedService();
    }

    /** The lock screen's turn-off question (the home screen may show its progress dialogs over it). */
    private static AlertDialog turnOffDialog(Context context) {
        // Matches by message text, not by position, because other dialogs may be shown. Returns
        // null when no such dialog is found.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && context.getString(R.string.txt_off_lock_screen)
                    .equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void lockDailyAndOngoingSwitches_startAndStopWhatTheyName() {
        // Robolectric reports the draw-over-other-apps permission as granted for this test.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch(false);
        PreferenceHelper preferences = new PreferenceHelper();
        // Drains any stop records left by the launch, so the check at the end sees only the stop
        // caused by the switch.
        started(ServiceLockScreen.class, true);

        click(activity, R.id.tg_lock_screen);
        assertTrue(started(ServiceLockScreen.class, false));
        assertTrue(preferences.getBooleanSPR("KEY_LOCK_SCREEN", app));
        click(activity, R.id.tg_lock_screen);
        // Turning the lock screen off asks for confirmation first; the positive button confirms
        // it.
        turnOffDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started(ServiceLockScreen.class, true));
        assertFalse(preferences.getBooleanSPR("KEY_LOCK_SCREEN", app));

        click(activity, R.id.tg_alarm);
        List<ShadowAlarmManager.ScheduledAlarm> daily = alarmsFor(app, AlarmService.class);
        // Switching the daily notification on must schedule three alarms for AlarmService.
        assertEquals(3, daily.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : daily) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            // AlarmService acts only in the first minutes of the hour it is given.
            assertEquals(at.get(Calendar.HOUR_OF_DAY), shadowOf(alarm.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1));
            // Each alarm fires within five minutes past its hour and repeats once a day.
            assertTrue(at.get(Calendar.MINUTE) <= 5);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        }
        // The daily flag is saved as the string "true".
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        click(activity, R.id.tg_alarm);
        // Switching it off must cancel all three alarms.
        assertTrue(alarmsFor(app, AlarmService.class).isEmpty());

        click(activity, R.id.tg_notifi_ongoing);
        assertTrue(started(NotificationService.class, false));
        // 30 × 60 × 1000 = 1,800,000 ms, a half-hour repeat.
        assertEquals(30 * 60 * 1000L, alarmsFor(app, NotificationService.class).get(0).interval);
        assertTrue(preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        click(activity, R.id.tg_notifi_ongoing);
        // Switching the ongoing notification off cancels its repeating alarm.
        assertTrue(alarmsFor(app, NotificationService.class).isEmpty());
    }

    @Test
    public void notificationScreenSwitch_takesEffectBackInTheApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(controller.get(), R.id.ll_notifi);
        Intent intent = nextStarted();
        assertEquals(NotificationSetting.class.getName(), intent.getComponent().getClassName());
        NotificationSetting screen = open(NotificationSetting.class, intent);
        // The home screen is paused while the notification screen is in front and resumed
        // afterwards. On resume it must reread the setting that was changed elsewhere.
        controller.pause();
        screen.findViewById(R.id.sw_daily_notification).performClick();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The resumed home screen must have scheduled the three daily alarms and show its switch
        // as checked.
        assertEquals(3, alarmsFor(app, AlarmService.class).size());
        assertTrue(((CompoundButton) controller.get().findViewById(R.id.tg_alarm)).isChecked());
    }

    @Test
    public void afterAnUnlockBroadcast_theNextLockSwitchStillActs() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch(false);
        activity.sendBroadcast(new Intent("com.jaldafen.weather.live.forecast.unlock"));
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the start records made so far, so the next check sees only the start caused by
        // the click.
        started(ServiceLockScreen.class, false);
        click(activity, R.id.tg_lock_screen);
        // After the unlock broadcast, a switch click must still start the lock screen service.
        assertTrue(started(ServiceLockScreen.class, false));
    }

    @Test
    public void feedbackRateAndShare_sendTheirIntents() {
        MainActivity activity = launch(false);
        // Drains the activities the launch started, so each nextStarted below returns the intent
        // of the row just clicked.
        while (nextStarted() != null) {
            // drops what the launch started
        }
        click(activity, R.id.llfeedback);
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Feedback bggraph1", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        click(activity, R.id.llRate);
        Intent rate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate row opens the store page of this app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());

        click(activity, R.id.llShare);
        // Share is wrapped the same way. Its text must contain the package name.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
    }

    @Test
    public void proRow_offersTheProVersion_andIsGoneInTheProBuild() {
        MainActivity activity = launch(false);
        while (nextStarted() != null) {
            // drops what the launch started
        }
        click(activity, R.id.llRemoveAds);
        // Confirms every material dialog that was shown, which includes the pro offer.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog) {
                ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
            }
        }
        // The pro version's package is this package name with ".pro" appended.
        assertEquals("market://details?id=" + app.getPackageName() + ".pro", nextStarted().getDataString());

        AppConfig.isProVersion = true;
        // The row is hidden on a fresh launch once the static flag is set.
        assertEquals(View.GONE, launch(false).findViewById(R.id.llRemoveAds).getVisibility());
    }
}
