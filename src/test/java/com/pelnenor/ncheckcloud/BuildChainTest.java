package com.pelnenor.ncheckcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildChainTest {
    @Test
    public void activityStartsWithTheAppsManifestAndResources() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("com.pelnenor.ncheckcloud", activity.getPackageName());
        assertNotNull(activity.getString(R.string.app_name));
    }
}
