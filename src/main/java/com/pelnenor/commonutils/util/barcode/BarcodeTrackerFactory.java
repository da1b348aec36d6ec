/*
 * Gives the multi-processor a new BarcodeGraphicTracker for each newly seen barcode, each wired to
 * the same listener, so every detection reaches one callback.
 */
package com.pelnenor.commonutils.util.barcode;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private BarcodeGraphicTracker.BarcodeUpdateListener listener;

    public BarcodeTrackerFactory(BarcodeGraphicTracker.BarcodeUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // The barcode argument is not used; trackers differ only as separate instances.
        return new BarcodeGraphicTracker(listener);
    }
}
