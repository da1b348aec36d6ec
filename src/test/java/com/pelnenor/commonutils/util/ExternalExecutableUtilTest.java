/*
 * Checks that ExternalExecutableUtil.runExternalExecutable launches an executable configured for
 * the ACCESS trigger. The launch carries a usrstatus query parameter of 1 for a successful
 * check-in and 0 for one refused with ATTENDANCE_NOT_ALLOWED.
 */
package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

import com.pelnenor.commonutils.bo.EventReport;
import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.Eventlog;
import com.pelnenor.commonutils.bo.ExternalExecutable;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.bo.PeripheralConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExternalExecutableUtilTest {

    @Before
    public void setUp() {
        AppStorageUtil.initialize(RuntimeEnvironment.getApplication(), "data");
    }

    @Test
    public void userStatusIsSentAsOneOrZero() {
        ExternalExecutable executable = new ExternalExecutable();
        // The path is a custom-scheme URI and the parameters ask only for USER_STATUS; the
        // launched intent's data carries it as usrstatus.
        executable.setPath("ncheck://event");
        executable.setParameters("USER_STATUS");
        // getBinary gives the trigger's flag value; the two launches below show that a CHECKIN
        // event fires this ACCESS trigger.
        executable.setTriggerOnEvents(ExternalExecutable.TriggerOnEvent.ACCESS.getBinary());
        PeripheralConfiguration configuration = new PeripheralConfiguration();
        configuration.setExternalExecutables(Collections.singleton(executable));
        Eventlog eventlog = new Eventlog();
        eventlog.setEventType(EventType.CHECKIN);
        eventlog.setEventTime(new Date());
        List<Intent> launched = new ArrayList<>();
        // Launcher that records each intent rather than starting anything, so the test can read
        // the data of every launch.
        ActivityResultLauncher<Intent> launcher = new ActivityResultLauncher<Intent>() {
            @Override
            public void launch(Intent input, ActivityOptionsCompat options) {
                launched.add(input);
            }

            @Override
            public void unregister() {
            }

            @Override
            public ActivityResultContract<Intent, ?> getContract() {
                return null;
            }
        };

        // The first argument is null, so this path must work without it; the same event goes out
        // twice, differing only in response status.
        ExternalExecutableUtil.runExternalExecutable(null, configuration, new EventReport(eventlog, null),
                NCheckResponseStatus.SUCCESS, IdDataSubType.FACE, launcher);
        ExternalExecutableUtil.runExternalExecutable(null, configuration, new EventReport(eventlog, null),
                NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, IdDataSubType.FACE, launcher);

        // Launches are recorded in call order, so index 0 is the SUCCESS call and index 1 the
        // refused one.
        assertEquals("1", launched.get(0).getData().getQueryParameter("usrstatus"));
        assertEquals("0", launched.get(1).getData().getQueryParameter("usrstatus"));
    }
}
