/*
 * Opens the share sheet and Play Store pages for this app, for its ".pro" package and for the
 * publisher search. Store pages go through openStore, which tries the market: scheme and falls
 * back to the web address when no app handles it. Every launch passes through startActivity, which
 * adds FLAG_ACTIVITY_NEW_TASK for a context that is not an Activity, since starting from such a
 * context needs it.
 */
package com.jaldafen.weather.live.forecast.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jaldafen.weather.live.forecast.R;

/**
 * Share, rate and store links of the app.
 */
public class IntentHelper {

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        // The shared link is built from the running package name, so it points to whichever build
        // is installed.
        intent.putExtra(Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        startActivity(context, Intent.createChooser(intent, context.getString(R.string.app_name)));
    }

    /** The app's own store page, where it is rated. */
    public static void openPlayStore(Context context) {
        openStore(context, "details?id=" + context.getPackageName());
    }

    /** The store page of the pro version. */
    public static void openProVersion(Context context) {
        // For package p this opens "details?id=p.pro".
        openStore(context, "details?id=" + context.getPackageName() + ".pro");
    }

    public static void openMoreApps(Context context) {
        openStore(context, "search?q=pub:Jaldafen");
    }

    /** The store app when there is one, else the store's web site. */
    private static void openStore(Context context, String page) {
        try {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + page)));
        } catch (ActivityNotFoundException e) {
            startActivity(context, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/" + page)));
        }
    }

    private static void startActivity(Context context, Intent intent) {
        // An Activity context keeps the new screen in its own task, so the flag is added only for
        // other contexts.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
