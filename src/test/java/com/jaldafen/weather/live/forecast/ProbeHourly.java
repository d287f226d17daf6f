package com.jaldafen.weather.live.forecast;

import android.os.Looper;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.jaldafen.weather.live.forecast.fragments.HourlyWeatherFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbeHourly {
    @Test
    public void probe() {
        TestSupport.startServer();
        TestSupport.setOnline(true);
        long t0 = System.currentTimeMillis();
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("setup ms " + (System.currentTimeMillis() - t0));
        long day = 1765990800L; // 2025-12-17 17:00 UTC = midnight Asia/Ho_Chi_Minh
        ma.showFragment(HourlyWeatherFragment.newInstance("Hanoi, Vietnam", "Asia/Ho_Chi_Minh", 21.0285, 105.8542, day), true);
        shadowOf(Looper.getMainLooper()).idle();
        HourlyWeatherFragment f = (HourlyWeatherFragment) ma.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        System.out.println("frag " + f + " view " + (f == null ? null : f.getView()));
        boolean ok = TestSupport.idleUntil(() -> ((ListView) f.getView().findViewById(R.id.lvHour)).getAdapter() != null, 10000);
        ListView lv = f.getView().findViewById(R.id.lvHour);
        System.out.println("ok " + ok + " count " + (lv.getAdapter() == null ? -1 : lv.getAdapter().getCount()));
        LineChart chart = lv.findViewById(R.id.chart_hour);
        if (chart != null && chart.getData() != null) {
            for (int s = 0; s < chart.getData().d(); s++) {
                StringBuilder b = new StringBuilder("set" + s + ":");
                for (Entry e : chart.getData().a(s).getValues()) b.append(" ").append(e.getY());
                System.out.println(b);
            }
        }
        System.out.println("back stack " + ma.getSupportFragmentManager().getBackStackEntryCount());
        ma.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("after back " + ma.getSupportFragmentManager().getBackStackEntryCount() + " frag " + ma.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }
}
