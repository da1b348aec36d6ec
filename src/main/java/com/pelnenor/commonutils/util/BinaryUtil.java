package com.pelnenor.commonutils.util;

import java.util.ArrayList;
import java.util.List;

public class BinaryUtil {

    /**
     * Decodes a mask into the constants whose bit is set, in the order of values.
     */
    public static <T extends BinaryEnum> List<T> getSelectionFromBinarySelection(int binarySelection, T[] values) {
        List<T> selection = new ArrayList<>();
        for (T value : values) {
            if ((binarySelection & value.getBinary()) != 0) {
                selection.add(value);
            }
        }
        return selection;
    }
}
