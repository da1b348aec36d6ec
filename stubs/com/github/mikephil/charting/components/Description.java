// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the Maven registry here does not serve:
// the chart's description text, only switched on or off.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
