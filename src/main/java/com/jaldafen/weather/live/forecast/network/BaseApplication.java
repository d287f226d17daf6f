/*
 * Application subclass that keeps a static reference to itself, lazily owns one Volley request
 * queue for requests added through it, and holds a static enabled flag with enable and disable
 * switches. On create it stores itself, installs multidex, then registers and schedules the widget
 * refresh tracker, each in its own try so that a failure in the first does not stop the second.
 */
package com.jaldafen.weather.live.forecast.network;

import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.jaldafen.weather.live.forecast.widgets.WidgetRefreshTracker;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class BaseApplication extends MultiDexApplication {

    public static final String TAG = BaseApplication.class.getSimpleName();
    /**
     * Built on first use by getRequestQueue and reused afterwards, so tags set in
     * addToRequestQueue can later be cancelled through this same queue.
     */
    private RequestQueue requestQueue;
    private static BaseApplication instance;
    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built from the application context, so the queue lives with the application rather
            // than any single screen.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the tracker calls so that code they reach can already use getInstance.
        instance = this;
        MultiDex.install(this);
        try {
            WidgetRefreshTracker.register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            WidgetRefreshTracker.scheduleRefresh(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Requests a garbage collection from the runtime when the system reports low memory.
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
