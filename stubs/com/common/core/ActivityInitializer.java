// Stand-in for com.common.core.ActivityInitializer (a private library, not served): the plain window setup its
// caller needs before setContentView, a translucent status bar that the caller's status_bar_overlay view fills.
package com.common.core;

import android.app.Activity;
import android.view.WindowManager;

public final class ActivityInitializer {
    public static void initialize(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
