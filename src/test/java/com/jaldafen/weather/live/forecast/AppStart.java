package com.jaldafen.weather.live.forecast;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/**
 * The start (README's run command, not part of the test suite): starts the stand-in weather server, opens the
 * launcher activity under Robolectric as a user would, answers the location prompt with "deny" so the app finds
 * its place through the ip lookup, runs the main looper until the first page shows weather, then prints the
 * texts on the screen and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        TestSupport.setOnline(true);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(1004, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        final View root = activity.getWindow().getDecorView();
        boolean shown = TestSupport.idleUntil(() -> temperatureShown(root), 30000);
        TestSupport.idleUntil(() -> false, 1000);
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("---- screen ----\n" + texts + "----------------");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        assertTrue("the first page shows no weather", shown);
    }

    private static boolean temperatureShown(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.getId() == R.id.tvTemperature && view instanceof TextView) {
            return ((TextView) view).getText().toString().matches(".*\\d.*");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (temperatureShown(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
