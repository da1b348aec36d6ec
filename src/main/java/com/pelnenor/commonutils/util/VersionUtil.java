/*
 * Checks whether a dotted version string meets a required one by comparing the first component
 * where the two differ.
 */
package com.pelnenor.commonutils.util;

public class VersionUtil {

    /**
     * Skips equal leading parts, then compares the next parts as integers, with a missing part
     * counting as 0. For example, 1.2.10 against 1.2.3 gives 10 >= 3, which is true, while 1.2
     * against 1.2.1 gives 0 < 1, which is false. An empty required string always passes, and a
     * non-numeric part at the point of difference throws NumberFormatException.
     */
    public static boolean isCompatible(String current, String required) {
        if (required.length() == 0) {
            return true;
        }
        String[] vList1 = current.split("\\.");
        String[] vList2 = required.split("\\.");

        int length = 0;
        while (length < vList1.length && length < vList2.length) {
            if (!vList1[length].equals(vList2[length])) {
                break;
            }
            length++;
        }

        int sub1 = vList1.length > length ? Integer.valueOf(vList1[length]) : 0;
        int sub2 = vList2.length > length ? Integer.valueOf(vList2[length]) : 0;
        if (sub1 < sub2) {
            return false;
        }

        return true;
    }

}
