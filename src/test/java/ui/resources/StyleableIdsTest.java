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
        assertEquals(android.R.attr.color, StyleableIds.firstAttrs[StyleableIds.firstIndex]);
        assertEquals(android.R.attr.alpha, StyleableIds.firstAttrs[StyleableIds.secondIndex]);
        assertEquals(android.R.attr.tag, StyleableIds.fourthAttrs[StyleableIds.thirdIndex]);
        for (int[] table : new int[][]{StyleableIds.firstAttrs, StyleableIds.secondAttrs,
                StyleableIds.thirdAttrs, StyleableIds.fourthAttrs, StyleableIds.fifthAttrs, StyleableIds.sixthAttrs, StyleableIds.seventhAttrs}) {
            for (int i = 1; i < table.length; i++) {
                assertTrue(table[i - 1] < table[i]);
            }
        }
    }
}
