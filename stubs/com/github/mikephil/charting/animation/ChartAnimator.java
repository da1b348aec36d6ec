// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the Maven registry here does not serve:
// no animation here: bars are drawn at full length.
package com.github.mikephil.charting.animation;

public class ChartAnimator {

    public float getPhaseY() {
        return 1f;
    }
}
