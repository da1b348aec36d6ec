package com.pelnenor.commonutils.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import k4.a_2;
import k4.b_2;

public class CSVUtils {
    private final static String LOG_TAG = "CSVUtils";
    private static final char UNICODE_PREFIX = 0xFEFF;

    /**
     * 0xFEFF is the Unicode byte order mark and is written before the header row. Errors are only
     * logged, so the caller gets no failure signal.
     */
    public static void writerCSV(String path, String[] names, List<String[]> values) {
        try (PrintWriter printWriter = new PrintWriter(path); a_2 writer = new b_2(printWriter)) {
            printWriter.write(UNICODE_PREFIX);
            writer.k(names);
            writer.c(values);
        } catch (FileNotFoundException ex) {
            LoggerUtil.log(LOG_TAG, "Failed to write to file", ex);
            ex.printStackTrace();
        } catch (IOException e) {
            LoggerUtil.log(LOG_TAG, "Failed to write to file", e);
        }
    }
}
