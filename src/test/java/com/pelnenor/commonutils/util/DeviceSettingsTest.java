/*
 * Checks how DeviceSettings loads and stores the registered device. One test puts a JSON device
 * view straight into the preferences under REGISTERED_DEVICE_VIEW and checks what is read back.
 * Another registers a view built in code, then calls initialize again to read it back. A third
 * checks the headers of a device that has a group and no customer. Each test calls initialize
 * through start() before using any getter.
 */
package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelnenor.commonutils.bo.Application;
import com.pelnenor.commonutils.bo.Customer;
import com.pelnenor.commonutils.bo.Device;
import com.pelnenor.commonutils.bo.DeviceSetting;
import com.pelnenor.commonutils.bo.DeviceView;
import com.pelnenor.commonutils.bo.GPSRequirementKey;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.PeripheralConfiguration;
import com.pelnenor.commonutils.bo.RestrictedLocation;
import com.pelnenor.commonutils.bo.SettingsKey;
import com.pelnenor.commonutils.bo.UserGroup;
import com.pelnenor.commonutils.view.ReportView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    /**
     * JSON stored as the registered view. It includes a second setting, RETIRED_KEY, that no
     * assertion reads, and the view must still load with it present. The two work-hour times use
     * different forms, one ISO with a T and one with a space.
     */
    private static final String DEVICE_VIEW = "{\"device\":{\"deviceId\":7,\"application\":\"VISITOR_CONTROL\","
            + "\"status\":\"ENABLED\",\"customer\":{\"customerId\":3,\"code\":\"C1\",\"company\":\"Acme\"},\"peripherals\":[]},"
            + "\"deviceSettings\":[{\"settingKey\":\"GPS_REQUIREMENT\",\"settingValue\":\"GPS_PREFERED\"},"
            + "{\"settingKey\":\"RETIRED_KEY\",\"settingValue\":\"x\"}],"
            + "\"restrictedLocation\":[{\"latitude\":1.5,\"longitude\":2.5,\"radius\":100,\"allowBypass\":true}],"
            + "\"personCurrentStatus\":\"CHECKOUT\","
            + "\"workHourReport\":{\"firstCheckin\":\"2024-03-01T08:30:00\",\"lastCheckout\":\"2024-03-01 17:00:00\"}}";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppStorageUtil.initialize(context, "data");
    }

    /**
     * Initialises DeviceSettings as the app does at start; called a second time, it reads back
     * what registerDevice stored.
     */
    private void start() {
        DeviceSettings.initialize(context, Application.BIO_ATTENDANCE, "5.2.6.11",
                PeripheralConfiguration.AuthenticationMode.IDENTIFICATION, new IdDataSubType[]{IdDataSubType.FACE});
    }

    @Test
    public void storedDeviceViewIsReadWithItsWireNames() throws Exception {
        // commit() writes synchronously, so the value is in place before initialize reads the
        // preferences.
        AppPreferences.getPreferences(context).edit().putString("REGISTERED_DEVICE_VIEW", DEVICE_VIEW).commit();
        start();

        assertTrue(DeviceSettings.isRegistered());
        // The application comes from the stored JSON, not from the BIO_ATTENDANCE passed to
        // initialize.
        assertEquals(Application.VISITOR_CONTROL, DeviceSettings.getDevice("5.2.6.11").getApplication());
        assertEquals("Acme", DeviceSettings.getDevice("5.2.6.11").getCustomer().getCompany());
        // A setting comes back as the raw stored string, so valueOf is needed to compare it with
        // the enum.
        assertEquals(GPSRequirementKey.GPS_PREFERED,
                GPSRequirementKey.valueOf(DeviceSettings.getDeviceSetting(SettingsKey.GPS_REQUIREMENT)));
        // Only the first restricted location is checked; the JSON holds exactly one.
        RestrictedLocation area = DeviceSettings.getRestrictedLocations().iterator().next();
        assertEquals(100, area.getRadius());
        assertTrue(area.isAllowBypass());
        // Dates without their own deserializer accept the ISO form as well as the app's own.
        assertEquals(DateUtil.getYMDHMSSFormat().parse("2024-03-01 08:30:00"), DeviceSettings.getLastWorkHourReport().getFirstCheckin());
        assertEquals(DateUtil.getYMDHMSSFormat().parse("2024-03-01 17:00:00"), DeviceSettings.getLastWorkHourReport().getLastCheckout());
    }

    @Test
    public void registeredDeviceIsReadBackAfterRestart() throws Exception {
        start();
        Customer customer = new Customer();
        customer.setCode("C1");
        Device device = new Device();
        device.setDeviceId(9L);
        device.setCustomer(customer);
        device.setPeripherals(new ArrayList<>());
        DeviceSetting setting = new DeviceSetting();
        setting.setSettingKey(SettingsKey.GPS_REQUIREMENT);
        setting.setSettingValue(GPSRequirementKey.ALWAYS_PREDEFINED.name());
        ReportView report = new ReportView();
        Date checkin = DateUtil.getYMDHMSSFormat().parse("2024-03-01 08:30:00");
        report.setFirstCheckin(checkin);
        DeviceView view = new DeviceView();
        view.setDevice(device);
        view.setDeviceSettings(Collections.singletonList(setting));
        view.setWorkHourReport(report);
        DeviceSettings.registerDevice(view);

        // This second start() reads state back as after a restart, so the asserts below check what
        // registerDevice left to be read again.
        start();
        assertTrue(DeviceSettings.isRegistered());
        assertEquals(checkin, DeviceSettings.getLastWorkHourReport().getFirstCheckin());
        assertEquals("ALWAYS_PREDEFINED", DeviceSettings.getDeviceSetting(SettingsKey.GPS_REQUIREMENT));
        assertEquals("C1", DeviceSettings.getDevice("5.2.6.11").getCustomer().getCode());
    }

    @Test
    public void headersOfAGroupDeviceWithoutCustomerHaveAnEmptyCompany() {
        start();
        UserGroup group = new UserGroup();
        group.setGroupCode("G1");
        Device device = new Device();
        device.setDeviceId(9L);
        // The device has an assigned group but no customer, so the company slot of the headers
        // must come out as an empty string rather than null.
        device.setAssignedGroup(group);
        device.setPeripherals(new ArrayList<>());
        DeviceView view = new DeviceView();
        view.setDevice(device);
        view.setDeviceSettings(new ArrayList<>());
        DeviceSettings.registerDevice(view);

        // Headers are the group code followed by the company.
        assertArrayEquals(new String[]{"G1", ""}, DeviceSettings.getHeaders());
    }
}
