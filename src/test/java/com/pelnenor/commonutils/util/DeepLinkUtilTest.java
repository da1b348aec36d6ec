/*
 * Runs DeepLinkUtil.getIntentData on view intents built from registerdevice links. Checks the link
 * type, the bundle values stored under resource-string keys, and the error text when the server
 * parameter is absent.
 */
package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.pelnenor.commonutils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @org.junit.Before
    public void setUp() {
        // as MainActivity does first: the logger writes to the app's storage
        AppStorageUtil.initialize(context, "NCheck5");
    }

    /**
     * Wraps the link in an ACTION_VIEW intent, the form in which the system delivers a link, and
     * returns the parsed result.
     */
    private DeepLinkUtil.ExplicitIntentData parse(String link) {
        return DeepLinkUtil.getIntentData(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), context);
    }

    @Test
    public void registerLinkGivesServerWithoutSchemeAndToken() {
        DeepLinkUtil.ExplicitIntentData data = parse("ncheck://visitorLite/registerdevice?server_url=https%3A%2F%2Fwww.example.org%3A8443&token=T1");
        assertEquals(DeepLinkUtil.DeepLinkType.REGISTER_DEVICE, data.getType());
        // server_url decodes to a full https address with a www host and a port; the expected
        // value keeps the host and port but has neither the scheme nor the www prefix.
        assertEquals("example.org:8443", data.getBundle().getString(context.getString(R.string.register_device_url)));
        assertEquals("T1", data.getBundle().getString(context.getString(R.string.register_device_token)));
    }

    @Test
    public void registerLinkWithoutServerNamesTheMissingParameter() {
        // The error is the paramter_missing text formatted with the server key's own resource
        // string.
        assertEquals(context.getString(R.string.paramter_missing, context.getString(R.string.register_device_url)),
                parse("ncheck://visitorLite/registerdevice?token=T1").getError());
    }
}
