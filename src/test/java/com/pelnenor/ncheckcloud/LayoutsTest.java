/*
 * Checks that every XML file in the module's layout folder inflates inside a plain AppCompat
 * activity under Robolectric, failing with the layout's name when one does not.
 */
package com.pelnenor.ncheckcloud;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /** Every layout of the app's res tree inflates with the app's theme. */
    @Test
    public void everyLayoutInflates() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The path is relative to the working directory, so the test assumes it runs from the
        // module root; listFiles returns null if the folder is missing, and the next line then
        // throws.
        File[] layouts = new File("src/main/res/layout").listFiles();
        assertTrue(layouts.length > 0);
        for (File layout : layouts) {
            String name = layout.getName().replace(".xml", "");
            // Each file name without its .xml suffix is looked up as a static field of R.layout; a
            // file with no matching field throws NoSuchFieldException.
            int id = R.layout.class.getField(name).getInt(null);
            try {
                // Inflating against a parent with attach set to false resolves the root's layout
                // parameters without adding the view anywhere.
                assertNotNull(name, LayoutInflater.from(activity).inflate(id, new FrameLayout(activity), false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name + " does not inflate", e);
            }
        }
    }
}
