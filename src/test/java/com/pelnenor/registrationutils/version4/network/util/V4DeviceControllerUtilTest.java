/*
 * Checks that registering with a user's credentials against an in-process standard server stores
 * the connection in V4SettingsUtil. A wrong password instead raises NCheckAPIException with
 * AUTHORIZATION_FAILED and leaves the connected server as None.
 */
package com.pelnenor.registrationutils.version4.network.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.pelnenor.commonutils.bo.ServerType;
import com.pelnenor.registrationutils.version4.util.V4SettingsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standardserver.StandardServer;

/** Registration of this device to a standard server with a user's credentials. */
@RunWith(RobolectricTestRunner.class)
public class V4DeviceControllerUtilTest {

    private StandardServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        V4SettingsUtil.initialize(context);
        server = StandardServer.start(0);
        // This is the only account on the server, so "secret" is the one password that works.
        server.addUser("ann", "secret", "Ann", "Perera");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registeringWithCredentialsStoresTheServerConnection() throws Exception {
        new V4DeviceControllerUtil(context, server.url(), "device-1", "ann", "secret")
                .RegisterDevice("personal", "ann", "secret", null, "Ann's phone");

        assertEquals(ServerType.StandardServer, V4SettingsUtil.getConnectedServer());
        // The stored URL carries a trailing slash that server.url() does not have.
        assertEquals(server.url() + "/", V4SettingsUtil.getServerUrl());
        assertEquals("ann", V4SettingsUtil.getUserName());
        assertEquals("user", V4SettingsUtil.getClientKey());
    }

    @Test
    public void wrongPasswordIsReportedAsAuthorizationFailure() throws Exception {
        try {
            new V4DeviceControllerUtil(context, server.url(), "device-1", "ann", "wrong")
                    .RegisterDevice("personal", "ann", "wrong", null, "Ann's phone");
            // Reaching this line means RegisterDevice returned normally, which counts as a
            // failure.
            fail();
        } catch (NCheckAPIException e) {
            assertEquals(ErrorCode.AUTHORIZATION_FAILED, e.getErrorCode());
        }
        // After the rejected attempt no server connection has been recorded.
        assertEquals(ServerType.None, V4SettingsUtil.getConnectedServer());
    }
}
