/*
 * Checks that MigrationUtil.migrateSharedPreferences moves values from the old preferences file to
 * where AppSettings reads them, and empties the old file.
 */
package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenor.commonutils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MigrationUtilTest {

    @Test
    public void oldPreferencesAreMovedWhereAppSettingsReadsThem() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences old = context.getSharedPreferences("NCheckCloudPref", Context.MODE_PRIVATE);
        // The user name goes under the old key resource; reading it through getDeviceUserName
        // proves it reached the key AppSettings uses.
        old.edit().putString(context.getString(R.string.device_username_key_old), "dev-1")
                .putString(context.getString(R.string.remote_url_key), "127.0.0.1:8080").commit();

        MigrationUtil.migrateSharedPreferences(context);

        assertEquals("dev-1", AppSettings.getDeviceUserName(context));
        assertEquals("127.0.0.1:8080", AppSettings.getRemoteURL(context));
        // Once its values are moved, the old file must be left empty.
        assertTrue(old.getAll().isEmpty());
    }
}
