package com.pelnenor.captureutils.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.pelnenor.captureutils.util.RFIDCaptureService;
import com.pelnenor.commonutils.util.AppStorageUtil;
import com.pelnenor.commonutils.util.NFCUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RFIDCaptureDialogFragmentTest {

    @Test
    public void tagBroadcastByTheActivityGoesToTheCallbackAndClosesTheDialog() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppStorageUtil.initialize(activity, "test");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
        List<String> values = new ArrayList<>();
        RFIDCaptureDialogFragment.newInstance(values::add).show(activity.getSupportFragmentManager(), "RFIDCaptureDialogFragmentID");
        shadowOf(Looper.getMainLooper()).idle();

        // Tags are dispatched to the activity through a mutable intent, so the system can add the tag to it.
        assertSame(activity, shadowOf(adapter).getEnabledActivity());
        assertFalse(shadowOf(shadowOf(adapter).getIntent()).isImmutable());
        String tag = NFCUtil.getRFIDTAG(new byte[]{1, 2, 3, 4});
        activity.sendBroadcast(new Intent(RFIDCaptureService.INTENT_RFID_BROADCAST).setPackage(activity.getPackageName())
                .putExtra(RFIDCaptureService.RFID_CONTENT, tag));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("67305985"), values);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RFIDCaptureDialogFragmentID"));
    }
}
