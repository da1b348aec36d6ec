/*
 * Passes each non-null barcode that the vision detector reports as updated to one listener given
 * at construction. BarcodeTrackerFactory creates one tracker per barcode, all sharing that
 * listener.
 */
package com.pelnenor.commonutils.util.barcode;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Tracker that forwards every updated barcode to a {@link BarcodeUpdateListener}.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {

    private BarcodeUpdateListener mBarcodeUpdateListener;
    /**
     * Notifies the listener about the updated barcode.
     */
    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        super.onUpdate(detectionResults, item);
        // Only the item is null-checked, so the listener given to the constructor must be
        // non-null.
        if (item != null)
            mBarcodeUpdateListener.onBarcodeDetected(item);
    }

    BarcodeGraphicTracker(BarcodeUpdateListener barcodeUpdateListener) {

        mBarcodeUpdateListener = barcodeUpdateListener;
    }

    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }
}
