package ui.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StyleableIdsTest {

    /**
     * The framework attributes of the colour state list item table are looked up by index, and
     * every table stays sorted, as obtainStyledAttributes needs.
     */
    @Test
    public void indexesReadTheFrameworkAttributesInSortedTables() {
        assertEquals(android.R.attr.color, StyleableIds.colorStateListItemAttrs[StyleableIds.firstIndex]);
        assertEquals(android.R.attr.alpha, StyleableIds.colorStateListItemAttrs[StyleableIds.secondIndex]);
        assertEquals(android.R.attr.tag, StyleableIds.fragmentAttrs[StyleableIds.thirdIndex]);
        for (int[] table : new int[][]{StyleableIds.colorStateListItemAttrs, StyleableIds.fontFamilyAttrs,
                StyleableIds.fontFamilyFontAttrs, StyleableIds.fragmentAttrs, StyleableIds.fragmentContainerViewAttrs, StyleableIds.gradientColorAttrs, StyleableIds.gradientColorItemAttrs}) {
            for (int i = 1; i < table.length; i++) {
                assertTrue(table[i - 1] < table[i]);
            }
        }
    }
}
