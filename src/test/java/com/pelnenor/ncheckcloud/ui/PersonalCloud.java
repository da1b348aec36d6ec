package com.pelnenor.ncheckcloud.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelnenor.commonutils.bo.Application;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.bo.PeripheralConfiguration;
import com.pelnenor.commonutils.bo.RegisterEventData;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.AppStorageUtil;
import com.pelnenor.commonutils.util.DateUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.SSLUtil;
import com.pelnenor.ncheckcloud.BuildConfig;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.registrationutils.network.DeviceControllerUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import cloudserver.CloudServer;

/**
 * Test set-up of the personal screens: the cloud stand-in with one person, Ada; register() registers
 * this device to her by token and starts DataService against the stand-in.
 */
public class PersonalCloud {

    public final CloudServer server = CloudServer.start(0);
    public final long personId;
    private final Set<String> visitDays = new HashSet<>();

    public PersonalCloud() throws IOException {
        BufferedImage photo = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(photo, "png", png);
        personId = server.addPerson("Ada", "Lovelace", "E7", "ada@example.com", png.toByteArray());
        server.addRegistrationToken("personal", personId);
    }

    /** Registers the device to Ada as the registration screen does, with her fields as seeded so far. */
    public PersonalCloud register(Context context) {
        AppStorageUtil.initialize(context, "NCheck5");
        DeviceSettings.reset(context);
        DeviceSettings.initialize(context, Application.valueOf(BuildConfig.APP_TYPE), BuildConfig.VERSION_NAME,
                PeripheralConfiguration.AuthenticationMode.IDENTIFICATION, new IdDataSubType[]{});
        assertEquals(NCheckResponseStatus.SUCCESS, DeviceControllerUtil.registerDevice(context, server.url(), "personal",
                DeviceSettings.getDevice(BuildConfig.VERSION_NAME), null, null).getStatusCode());
        assertEquals(NCheckResponseStatus.SUCCESS, DataService.initialize(AppSettings.getConnectionParameters(context,
                DeviceSettings.getDbId(), null, null), SSLUtil.getSslForTrustedSites(true, null, null), percentage -> {
        }));
        return this;
    }

    /**
     * Registers Ada's next event (check-in, then check-out, ...) at the local time
     * "yyyy-MM-dd HH:mm:ss"; this flavour records visitors' events, so she visits that day.
     */
    public void event(String localTime) throws ParseException {
        if (visitDays.add(localTime.substring(0, 10))) {
            Date noon = DateUtil.getYMDHMSSFormat().parse(localTime.substring(0, 10) + " 12:00:00");
            server.addAppointment(personId, "Visit", noon, noon);
        }
        RegisterEventData request = new RegisterEventData();
        request.setEmployeeCode("E7");
        request.setTimezone(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
        request.setTime(localTime);
        assertEquals(NCheckResponseStatus.SUCCESS, DataService.registerEvent(request).getStatusCode());
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
