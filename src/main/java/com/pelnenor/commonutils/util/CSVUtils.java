/*
 * Writes a header row and then the data rows to a CSV file at path using opencsv, prefixing the
 * character U+FEFF. FileNotFoundException and IOException are logged rather than thrown, so
 * callers get no failure signal.
 */
package com.pelnenor.commonutils.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import com.opencsv.CSVWriter;
import com.opencsv.ICSVWriter;

public class CSVUtils {
    private final static String LOG_TAG = "CSVUtils";
    private static final char UNICODE_PREFIX = 0xFEFF;

    public static void writerCSV(String path, String[] names, List<String[]> values) {
        try (PrintWriter printWriter = new PrintWriter(path); ICSVWriter writer = new CSVWriter(printWriter)) {
            // Written through the underlying PrintWriter before any CSVWriter output, so U+FEFF is
            // the file's first character.
            printWriter.write(UNICODE_PREFIX);
            writer.writeNext(names);
            writer.writeAll(values);
        } catch (FileNotFoundException ex) {
            LoggerUtil.log(LOG_TAG, "Failed to write to file", ex);
            ex.printStackTrace();
        } catch (IOException e) {
            LoggerUtil.log(LOG_TAG, "Failed to write to file", e);
        }
    }
}
