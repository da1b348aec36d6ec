package com.pelnenor.captureutils.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;

import com.pelnenor.captureutils.api.CapturingCallBacks;
import com.pelnenor.captureutils.api.PeripheralCaptureInterface;
import com.pelnenor.captureutils.api.PeripheralStateCallbacks;
import com.pelnenor.captureutils.api.RFIDCaptureCompleteCallback;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.NFCUtil;

public class RFIDCaptureService implements PeripheralCaptureInterface {
    public final static String INTENT_RFID_BROADCAST = "INTENT_RFID_BROADCAST";
    public final static String RFID_CONTENT = "RFID_CONTENT";
    public final static String FRAGMENT_TAG = "RFIDCapturFragmentID";
    private static final String LOG_TAG = RFIDCaptureService.class.getSimpleName();
    private RFIDCaptureCompleteCallback callback;
    private boolean isRFIDBlocked = false;
    private boolean isRFIDReadyToCapture = true;
    private CapturingCallBacks capturingCallbacks;

    private BroadcastReceiver mRFIDReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(capturingCallbacks == null || !capturingCallbacks.isReadyToRecord())
                return;
            String contentRFID = intent.getStringExtra(RFID_CONTENT);
            if(callback!=null && !isRFIDBlocked && isRFIDReadyToCapture)
                callback.onRFIDCapture(contentRFID);
        }
    };

    private NfcAdapter mNfcAdapter;
    private PeripheralStateCallbacks peripheralStateCallbacks;
    private Context context;

    public RFIDCaptureService(Context context, RFIDCaptureCompleteCallback callback, PeripheralStateCallbacks peripheralStateCallbacks, CapturingCallBacks capturingCallbacks){
            this.callback=callback;
            this.context = context;
            mNfcAdapter = NfcAdapter.getDefaultAdapter(context);
            this.peripheralStateCallbacks = peripheralStateCallbacks;
            this.capturingCallbacks = capturingCallbacks;
    }

    @Override
    public void capture() {

    }

    @Override
    public boolean isAvaialble(IdDataSubType idDataSubType) {
        return mNfcAdapter != null;
    }

    @Override
    public boolean isBlocked(IdDataSubType idDataSubType) {
        if(isAvaialble(idDataSubType))
            return DeviceSettings.isBlocked(IdDataSubType.RFID);
        else
            return true;
    }

    @Override
    public boolean isReadyToCapture(IdDataSubType idDataSubType) {
        if(!isBlocked(idDataSubType))
            return isRFIDReadyToCapture;
        else
            return false;
    }

    @Override
    public void setPowerSavingMode(boolean isPowerSavingMode) {

    }

    @Override
    public void setReadyToCapture(IdDataSubType idDataSubType, boolean isReadyToCapture) {
        isRFIDReadyToCapture = isReadyToCapture;
    }

    @Override
    public void showManualCaptureButton(boolean show, boolean isMultiface) {

    }

    @Override
    public void startCapture() {
        NFCUtil.setupForegroundDispatch((Activity) context, mNfcAdapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mRFIDReceiver, new IntentFilter(INTENT_RFID_BROADCAST), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mRFIDReceiver, new IntentFilter(INTENT_RFID_BROADCAST));
        }
        peripheralStateCallbacks.peripheralReady(IdDataSubType.RFID, mNfcAdapter != null);
    }

    @Override
    public void stopCapture() {
        NFCUtil.stopForegroundDispatch((Activity) context, mNfcAdapter);
        context.unregisterReceiver(mRFIDReceiver);
        peripheralStateCallbacks.peripheralStopped(IdDataSubType.RFID);
    }

    @Override
    public void updatePeripheral() {
    }
}
