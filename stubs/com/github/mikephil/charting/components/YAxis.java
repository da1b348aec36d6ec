// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the Maven registry here does not serve:
// the value axis (left or right).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
