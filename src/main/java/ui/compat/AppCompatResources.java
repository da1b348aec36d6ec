/*
 * Static helpers resolving resources by id: color state lists go through ContextCompat, drawables
 * through the shared ResourceManagerInternal instance. Neither method caches anything itself.
 */
package ui.compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;

public abstract class AppCompatResources
{

	public static ColorStateList getColorStateList(final Context context, final int resId)
	{
		return androidx.core.content.ContextCompat.getColorStateList(context, resId);
	}

	public static Drawable getDrawable(final Context context, final int resId)
	{
		return ResourceManagerInternal.get().getDrawable(context, resId);
	}

}
