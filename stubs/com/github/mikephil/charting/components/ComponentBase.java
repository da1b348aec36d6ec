// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the Maven registry here does not serve:
// the members the work-hour report calls, kept plain.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
