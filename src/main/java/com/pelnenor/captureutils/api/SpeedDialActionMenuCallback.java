package com.pelnenor.captureutils.api;

import com.leinardi.android.speeddial.SpeedDialActionItem;

/**
 * Adds, replaces and removes the items of the host's speed-dial menu; each item runs its runnable when chosen.
 */
public interface SpeedDialActionMenuCallback {
	void addSpeedDialActionItem(SpeedDialActionItem item, Runnable runnable);
	void replaceSpeedDialActionItem(SpeedDialActionItem oldItem, SpeedDialActionItem newItem, Runnable runnable);
	void removeSpeedDialActionItem(SpeedDialActionItem item);
	void updateFloatingActionMenu();
}
