/*
 * Checks the error codes UserServiceClient raises for a standard server, and the flags it leaves
 * in V4SettingsUtil. setUp registers this device, under a code built from ANDROID_ID, with the one
 * user's credentials. Each test then breaks one thing: the server blocks the user, the stored URL
 * points at a server that sends no reply, or the client uses a device code that was never
 * registered.
 */
package ncheck.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.Settings;

import com.pelnenor.commonutils.util.AppStorageUtil;
import com.pelnenor.registrationutils.version4.network.util.ErrorCode;
import com.pelnenor.registrationutils.version4.network.util.NCheckAPIException;
import com.pelnenor.registrationutils.version4.network.util.V4DeviceControllerUtil;
import com.pelnenor.registrationutils.version4.util.V4SettingsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import standardserver.StandardServer;

/** The errors the personal attendance screen is told of by the standard server. */
@RunWith(RobolectricTestRunner.class)
public class UserServiceClientTest {

    /**
     * A fixed byte array passed as both image arguments of verifyUser.
     */
    private static final byte[] FACE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    private StandardServer server;
    private Context context;
    private String deviceCode;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppStorageUtil.initialize(context, "data");
        V4SettingsUtil.initialize(context);
        server = StandardServer.start(0);
        server.addUser("ann", "secret", "Ann", "Perera");
        // Concatenating with "" makes the code a string even if ANDROID_ID is null, because Java
        // turns null into "null". The same value is reused in each test so the client matches the
        // registered device.
        deviceCode = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        new V4DeviceControllerUtil(context, server.url(), deviceCode, "ann", "secret")
                .RegisterDevice("personal", "ann", "secret", null, "phone");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void blockedUserIsReportedAndRemembered() throws Exception {
        server.setBlocked("ann", true);
        try {
            new UserServiceClient(context, deviceCode).verifyUser(FACE, FACE, 79.8612, 6.9271, "Colombo", null, 0);
            fail();
        } catch (NCheckAPIException e) {
            assertEquals(ErrorCode.USER_BLOCKED, e.getErrorCode());
        }
        // The block is kept in settings as well as reported through the exception.
        assertTrue(V4SettingsUtil.isUserBlocked());
    }

    @Test
    public void verifyWithoutAReplyIsAnUnknownError() throws Exception {
        // Binding loopback on port 0 picks a free port, which is read back below to build the URL.
        HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        silent.createContext("/", exchange -> {
            // A length of -1 sends status 204 with no body, so the client gets a reply with
            // nothing to read.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        silent.start();
        try {
            // The trailing slash matches the form that registration stores for the server URL.
            V4SettingsUtil.setServerUrl("http://127.0.0.1:" + silent.getAddress().getPort() + "/");
            new UserServiceClient(context, deviceCode).verifyUser(FACE, FACE, 79.8612, 6.9271, "Colombo", null, 0);
            fail();
        } catch (NCheckAPIException e) {
            assertEquals(ErrorCode.UNKNOWN, e.getErrorCode());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            silent.stop(0);
        }
    }

    @Test
    public void unregisteredDeviceIsToldNotRegistered() {
        try {
            // "another-device" was never registered, unlike the code used in setUp.
            new UserServiceClient(context, "another-device").getPhoto();
            fail();
        } catch (NCheckAPIException e) {
            assertEquals(ErrorCode.DEVICE_NOT_REGISTERED, e.getErrorCode());
        }
        // The server's answer also clears the stored device-found flag.
        assertFalse(V4SettingsUtil.isDeviceFound());
    }
}
