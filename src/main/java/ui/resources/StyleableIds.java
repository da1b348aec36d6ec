/*
 * Holds sets of integer attribute ids for styleables, plus index constants for reading positions
 * in the attribute arrays obtained with them.
 */
package ui.resources;

// Attribute indexes and raw attribute id arrays of styleables.
public abstract class StyleableIds {
	/**
	 * Positions within an attribute array, so each must match the order of entries in the array it
	 * is used with.
	 */
	public static final int firstIndex = 0;
	public static final int secondIndex = 1;
	public static final int thirdIndex = 2;
	public static final int firstAltIndex = 0;
	public static final int secondAltIndex = 1;
	/**
	 * Every array here is in ascending numeric order, which obtainStyledAttributes relies on, so
	 * any new id must be inserted at its sorted position.
	 */
	public static final int[] colorStateListItemAttrs = {
			16843173,
			16843551,
			16844359,
			2130968625,
			2130969251
	};
	public static final int[] fontFamilyAttrs = {
			2130969129, 2130969130,
			2130969131, 2130969132,
			2130969133, 2130969134,
			2130969135
	};
	public static final int[] fontFamilyFontAttrs = {
			16844082,
			16844083,
			16844095,
			16844143,
			16844144,
			2130969127,
			2130969136,
			2130969137,
			2130969138,
			2130969901
	};
	public static final int[] fragmentAttrs = {
			16842755,
			16842960,
			16842961
	};
	public static final int[] fragmentContainerViewAttrs = {
			16842755,
			16842961
	};
	public static final int[] gradientColorAttrs = {
			16843165,
			16843166,
			16843169,
			16843170,
			16843171,
			16843172,
			16843265,
			16843275,
			16844048,
			16844049,
			16844050,
			16844051
	};
	public static final int[] gradientColorItemAttrs = {
			16843173,
			16844052
	};
}
