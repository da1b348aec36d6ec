/*
 * Routes NFC tags to an activity and converts tag ids to text. Intent filters and technology lists
 * are built once when the class loads. setupForegroundDispatch registers them so tags go to the
 * given activity, and stopForegroundDispatch undoes that registration. getRFIDTAG turns a tag id
 * into a decimal string.
 */
package com.pelnenor.commonutils.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NFCUtil {

	private static final String LOG_TAG = NFCUtil.class.getSimpleName();
	private static final IntentFilter[] sFilters;
	private static final String[][] sTechLists;

	static {

		// Tag technologies matched by the foreground dispatch
		sTechLists = new String[][]{new String[]{NfcV.class.getName(), NfcF.class.getName(), NfcA.class.getName(), NfcB.class.getName()}};
		// Set an intent filter for all MIME based dispatches
		final IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			ndef.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("fail", e);
		}

		sFilters = new IntentFilter[]{ndef, new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
	}

	/**
	 * Copies up to the first eight id bytes into a zero-padded buffer and reads them as a
	 * little-endian signed long, so longer ids are cut. For example, {0x01, 0x02} gives 1 + 2×256
	 * = "513", an empty id gives "0", and a high bit in the eighth byte gives a negative number.
	 */
	public static String getRFIDTAG(byte[] id) {
		byte[] tmp = new byte[8];
		for (int i = 0; i < Math.min(id.length, 8); i++) {
			tmp[i] = id[i];
		}

		ByteBuffer buffer = ByteBuffer.wrap(tmp);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		long value = buffer.getLong();
		return Long.toString(value);
	}

	public static void setupForegroundDispatch(Activity activity, NfcAdapter adapter) {
		if (adapter != null && adapter.isEnabled()) {
			// The intent targets the calling activity's own class, and SINGLE_TOP delivers the tag
			// intent to the running instance instead of starting a new one.
			final Intent intent = new Intent(activity, activity.getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// The system adds the tag extras to this intent, so it must be mutable: from API 31
			// that needs FLAG_MUTABLE, before it is the default.
			PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
					intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

			adapter.enableForegroundDispatch(activity, pendingIntent, sFilters, sTechLists);
		} else {
			LoggerUtil.log(LOG_TAG, "Adapter not available");
		}
	}

	public static void stopForegroundDispatch(final Activity activity, final NfcAdapter adapter) {
		LoggerUtil.log(LOG_TAG, "Stop Foreground Dispatch");

		// A null adapter is ignored, matching the null check in setupForegroundDispatch.
		if(adapter != null) {
			adapter.disableForegroundDispatch(activity);
		}
	}
}
