/*
 * Checks that AppCompatResources can load a vector drawable and a colour state list whose colour
 * changes between the enabled and not-enabled states.
 */
package ui.compat;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.ColorStateList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCompatResourcesTest {

    @Test
    public void loadsVectorDrawableAndColourStateList() {
        Context context = RuntimeEnvironment.getApplication();
        // AppCompat resources depend on theme attributes, so an AppCompat theme is set before
        // anything is loaded.
        context.setTheme(com.pelnenor.commonutils.R.style.Theme_AppCompat_Light);

        assertNotNull(AppCompatResources.getDrawable(context, com.pelnenor.commonutils.R.drawable.abc_ic_ab_back_material));

        ColorStateList text = AppCompatResources.getColorStateList(context, com.pelnenor.commonutils.R.color.abc_primary_text_material_light);
        int enabled = text.getColorForState(new int[]{android.R.attr.state_enabled}, 0);
        // A negated attribute id asks for the colour used when the state is absent, here a view
        // that is not enabled.
        int disabled = text.getColorForState(new int[]{-android.R.attr.state_enabled}, 0);
        assertNotEquals(enabled, disabled);
    }
}
