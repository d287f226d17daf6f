package com.jaldafen.weather.live.forecast;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.jaldafen.weather.live.forecast.adapter.AddressPagerAdapter;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.location.Geometry;
import com.jaldafen.weather.live.forecast.models.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/** Scratch probe of HOME-B (screenshots); to be removed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeBProbe {
    @Test
    public void shot() throws Exception {
        TestSupport.startServer();
        TestSupport.setOnline(true);
        Address london = new Address();
        london.setFormatted_address("London");
        london.setGeometry(new Geometry(new Location(51.5074, -0.1278)));
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, RuntimeEnvironment.getApplication());
        Preference.saveAddressList(RuntimeEnvironment.getApplication(), Collections.singletonList(london));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View p = ((AddressPagerAdapter) a.getViewPager().getAdapter()).getItem(1).getView();
            return p != null && ((android.widget.TextView) p.findViewById(R.id.tvTemperature)).getText().length() > 0
                    && a.findViewById(R.id.rl_splash).getVisibility() == View.GONE;
        }, 20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        com.jaldafen.weather.live.forecast.models.weather.WeatherEntity e = com.jaldafen.weather.live.forecast.database.ApplicationModules.getInstants().getWeatherData(a, "51.5074,-0.1278");
        for (int i = 0; i < 4; i++) System.out.println("PROBE hour " + e.getHourly().getData().get(i).getTime() + " " + e.getHourly().getData().get(i).getTemperature());
        System.out.println("PROBE now " + e.getCurrently().getTime() + " " + e.getCurrently().getTemperature());
        View v = a.getWindow().getDecorView();
        save(v, v.getWidth(), v.getHeight(), "/tmp/homeb-probe/screen.png");
        View page = ((AddressPagerAdapter) a.getViewPager().getAdapter()).getItem(1).getView();
        View content = ((ViewGroup) page.findViewById(R.id.scrollWeather)).getChildAt(0);
        save(content, content.getWidth(), content.getHeight(), "/tmp/homeb-probe/page.png");
        page.findViewById(R.id.llMoreDay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        save(v, v.getWidth(), v.getHeight(), "/tmp/homeb-probe/days.png");
        a.onBackPressed();
        page.findViewById(R.id.llMoreHour).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        save(v, v.getWidth(), v.getHeight(), "/tmp/homeb-probe/hours.png");
    }

    private static void save(View v, int w, int h, String path) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF2B6FA8);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("PROBE saved " + path + " " + w + "x" + h);
    }
}
