/*
 * Writes a CSV with CSVUtils.writerCSV and reads it back with opencsv to check the byte order
 * mark, the header and how rows are quoted.
 */
package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.opencsv.CSVReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class CSVUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesByteOrderMarkHeaderAndRows() throws Exception {
        File csv = new File(tmp.getRoot(), "events.csv");

        // The second row's "Bo, Jr" contains a comma, so it has to be quoted to come back as one
        // field.
        CSVUtils.writerCSV(csv.getPath(), new String[]{"Name", "Event"},
                Arrays.asList(new String[]{"Ann Lee", "Check in"}, new String[]{"Bo, Jr", "Check out"}));

        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        // The text must start with U+FEFF, the byte order mark, before the header.
        assertTrue(text.startsWith("\uFEFF"));
        // The mark is a single char after decoding, so substring(1) drops it; otherwise it would
        // stick to the first header field.
        try (CSVReader reader = new CSVReader(new StringReader(text.substring(1)))) {
            List<String[]> rows = reader.readAll();
            // Three rows means the header plus both data rows.
            assertEquals(3, rows.size());
            assertArrayEquals(new String[]{"Name", "Event"}, rows.get(0));
            assertArrayEquals(new String[]{"Bo, Jr", "Check out"}, rows.get(2));
        }
    }
}
