/*
 * Checks device registration and unregistration against an in-process cloud server, by reading
 * back the state that a successful or failed call leaves in DeviceSettings and AppSettings. setUp
 * resets and reinitialises the device settings and builds a fresh Device, so each test starts from
 * an unregistered device, and tearDown stops the server. The unregistration test has to register
 * first. It then loads the credentials that registration stored into TokenStore before it calls
 * healthCheck or unRegisterUserDevice.
 */
package com.pelnenor.registrationutils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelnenor.commonutils.bo.Application;
import com.pelnenor.commonutils.bo.Device;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.store.TokenStore;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.AppStorageUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.SSLUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceControllerUtilTest {

    private CloudServer server;
    private Context context;
    private Device device;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppStorageUtil.initialize(context, "NCheck");
        // Port 0 lets the server bind any free port, so every later call goes through server.url()
        // or server.host() and never a fixed address.
        server = CloudServer.start(0);
        // Resetting before initialising stops a registration left by an earlier test from making
        // isRegistered true on its own.
        DeviceSettings.reset(context);
        DeviceSettings.initialize(context, Application.VISITOR_CONTROL_LITE, "5.2.6.11", null, new IdDataSubType[]{IdDataSubType.FACE});
        device = DeviceSettings.getNewDevice("5.2.6.11", Application.VISITOR_CONTROL_LITE, new IdDataSubType[]{IdDataSubType.FACE});
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registerDeviceByTokenStoresTheServerAndTheDevice() {
        // Only "T1" is known to the server, so any other token, such as "wrong" below, must be
        // turned away.
        server.addRegistrationToken("T1");

        // The failed attempt comes first so the following assertion can show that a rejected token
        // leaves the device unregistered.
        assertEquals(NCheckResponseStatus.INVALID_TOKEN, DeviceControllerUtil.registerDevice(context, server.url(), "wrong", device, null, null).getStatusCode());
        assertFalse(DeviceSettings.isRegistered());
        assertEquals(NCheckResponseStatus.SUCCESS, DeviceControllerUtil.registerDevice(context, server.url(), "T1", device, null, null).getStatusCode());

        assertTrue(DeviceSettings.isRegistered());
        assertFalse(AppSettings.isStandaloneMode(context));
        // The stored remote URL is compared with server.host(), not server.url().
        assertEquals(server.host(), AppSettings.getRemoteURL(context));
        assertFalse(DeviceSettings.isBlocked(IdDataSubType.FACE));
    }

    @Test
    public void registerDeviceByLoginChecksTheUsersPassword() {
        server.addUser("admin", "secret");

        assertEquals(NCheckResponseStatus.AUTHENTICATION_FAILED,
                DeviceControllerUtil.registerDeviceByLogin(context, server.url(), "admin", "wrong", device, null, null).getStatusCode());
        assertEquals(NCheckResponseStatus.SUCCESS,
                DeviceControllerUtil.registerDeviceByLogin(context, server.url(), "admin", "secret", device, null, null).getStatusCode());
        assertTrue(DeviceSettings.isRegistered());
    }

    @Test
    public void unRegisterUserDeviceRemovesTheDeviceFromTheServer() throws Exception {
        server.addRegistrationToken("T1");
        DeviceControllerUtil.registerDevice(context, server.url(), "T1", device, null, null);
        // The device user name and password exist only after registerDevice has stored them, so
        // this must follow the registration call.
        TokenStore.initialize(server.url(), AppSettings.getDeviceUserName(context), AppSettings.getDevicePassword(context),
                SSLUtil.getSslForTrustedSites(true, null, null));

        assertTrue(DeviceControllerUtil.healthCheck(server.url(), null, null));
        assertEquals(NCheckResponseStatus.SUCCESS, DeviceControllerUtil.unRegisterUserDevice(server.url(), null, null).getStatusCode());
        // Calling a second time shows the first call removed the device: the same request now gets
        // DEVICE_NOT_REGISTERED instead of SUCCESS.
        assertEquals(NCheckResponseStatus.DEVICE_NOT_REGISTERED, DeviceControllerUtil.unRegisterUserDevice(server.url(), null, null).getStatusCode());
    }
}
