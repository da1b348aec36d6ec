/*
 * Three integer constants so code can refer to these ids by name instead of literal.
 */
package ui.resources;

// Raw resource id values.
public abstract class ResourceIds
{

	public static final int firstResId = 2131296534;

	public static final int secondResId = 2131296859;

	public static final int thirdResId = 2131297117;
}
