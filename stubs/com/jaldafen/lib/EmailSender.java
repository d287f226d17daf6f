// Stand-in for the com.jaldafen.lib mail/exit helper library (not served): feedback mail goes out
// through Android's own mail intent; no exit prompt is served, so the exit stays with the app.
package com.jaldafen.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class EmailSender {

    private static boolean exitReady = false;

    public static boolean isExitReady() {
        return exitReady;
    }

    public static void setExitReady(boolean ready) {
        exitReady = ready;
    }

    /**
     * Would take over the exit with the library's own prompt and return true. No prompt is served
     * here, so it returns false and the caller runs its own exit flow.
     */
    public static boolean showOnExit(Activity activity, int type, Object exitAdsData, String subject) {
        return false;
    }

    /** Opens the user's mail app with the message filled in. */
    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(intent, subject);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
