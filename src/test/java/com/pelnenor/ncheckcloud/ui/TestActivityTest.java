/*
 * Starts TestActivity through Robolectric's setup(), which drives it through create, start, resume
 * and visible, then checks that the execute button, the text input and the log view of its layout
 * are all visible.
 */
package com.pelnenor.ncheckcloud.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.pelnenor.ncheckcloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void startsAndShowsItsLayout() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_execute).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_input).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textLog).getVisibility());
    }
}
