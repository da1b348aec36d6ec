/*
 * Dialog that reads one RFID card. In onCreate it creates an RFIDCaptureService and passes itself
 * as the capture, peripheral state and capturing callbacks. Capture runs from onResume to onPause,
 * and a single TextView shows the reader's state.
 */
package com.pelnenor.captureutils.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelnenor.captureutils.R;
import com.pelnenor.captureutils.api.CapturingCallBacks;
import com.pelnenor.captureutils.api.PeripheralStateCallbacks;
import com.pelnenor.captureutils.api.RFIDCaptureCompleteCallback;
import com.pelnenor.captureutils.util.RFIDCaptureService;
import com.pelnenor.commonutils.bo.IdDataSubType;

/**
 * Asks for an RFID card and reads it through RFIDCaptureService while shown. The first value read
 * goes to the callback and closes the dialog.
 */
public class RFIDCaptureDialogFragment extends DialogFragment implements RFIDCaptureCompleteCallback, PeripheralStateCallbacks, CapturingCallBacks {

    private RFIDCaptureCompleteCallback callback;
    private RFIDCaptureService rfidCaptureService;
    private TextView txtStatus;

    public static RFIDCaptureDialogFragment newInstance(RFIDCaptureCompleteCallback callback) {
        RFIDCaptureDialogFragment fragment = new RFIDCaptureDialogFragment();
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rfidCaptureService = new RFIDCaptureService(getActivity(), this, this, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        txtStatus = (TextView) inflater.inflate(R.layout.dialog_rfid_capture, container, false);
        return txtStatus;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Capture is started here and stopped in onPause, so the reader runs only while the dialog
        // is resumed.
        rfidCaptureService.startCapture();
    }

    @Override
    public void onPause() {
        // Capture is stopped before the base onPause runs, the reverse of the start order in
        // onResume.
        rfidCaptureService.stopCapture();
        super.onPause();
    }

    @Override
    public void onRFIDCapture(String rfid) {
        // With a null callback the dialog still closes, and the value is dropped.
        if (callback != null) {
            callback.onRFIDCapture(rfid);
        }
        dismiss();
    }

    /**
     * Both readiness answers follow isResumed, so the service is told that the dialog can take a
     * value only between onResume and onPause.
     */
    @Override
    public boolean isReadyToRecord() {
        return isResumed();
    }

    @Override
    public void activityDetected() {
    }

    @Override
    public void peripheralReady(IdDataSubType subType, boolean isReady) {
        // Every subtype updates the same line: the hint when the reader is ready, otherwise the
        // not-available text. This needs the view created in onCreateView.
        txtStatus.setText(isReady ? R.string.rfid_capture_hint : R.string.rfid_not_available);
    }

    @Override
    public void peripheralBlock(IdDataSubType subType, boolean isBlocked) {
    }

    @Override
    public void peripheralStopped(IdDataSubType subType) {
    }

    @Override
    public boolean isReadyToCapture() {
        return isResumed();
    }
}
