// Stand-in for MPAndroidChart's ColorTemplate (shrunk name j.a_2), which is not served: only getHoloBlue().
package com.github.mikephil.charting.j;

import android.graphics.Color;

public final class a_2 {
    /** ColorTemplate.getHoloBlue(). */
    public static int a() {
        return Color.rgb(51, 181, 229);
    }
}
