// Stand-in for MPAndroidChart's Description (not served): only switched on/off by its callers.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
