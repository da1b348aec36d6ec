/*
 * Checks two DateUtil behaviours. getDaysBetween must count calendar days rather than 24-hour
 * blocks across a daylight-saving change. The formatter from getYMDHMSSFormat must round-trip
 * dates correctly while four threads use it at once.
 */
package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DateUtilTest {

    @Test
    public void daysAcrossTheSpringClockChangeAreWholeDays() throws Exception {
        // The process-wide default zone is saved here and restored in finally, so later tests do
        // not inherit the changed zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // From 10:00 to 09:00 two days later is under 48 hours, and one hour shorter again
            // because the clocks move forward in between, so dividing milliseconds by a day would
            // give 1; the expected 2 means calendar days are counted.
            assertEquals(2, DateUtil.getDaysBetween(format.parse("2024-03-30 10:00"), format.parse("2024-04-01 09:00")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void threadsFormattingAndParsingAtOnceKeepTheirOwnDates() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<List<Date>>> read = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            long start = 1704844800000L + t * 172_800_000L; // 10 January 2024 and the days after
            read.add(threads.submit(() -> {
                List<Date> wrong = new ArrayList<>();
                for (int i = 0; i < 2000; i++) {
                    // Start and step are whole multiples of 1000 ms, so every date has zero
                    // milliseconds and a format ending at seconds can reproduce it exactly; 2000
                    // steps of 61 s cover about 34 hours with varied minutes and seconds.
                    Date date = new Date(start + i * 61_000L);
                    // Two formatter calls per date, made from four threads at once, give
                    // mismatched dates here if one non-thread-safe formatter is shared between
                    // threads.
                    if (!date.equals(DateUtil.getYMDHMSSFormat().parse(DateUtil.getYMDHMSSFormat().format(date)))) {
                        wrong.add(date);
                    }
                }
                return wrong;
            }));
        }
        for (Future<List<Date>> dates : read) {
            // Comparing against an empty list prints the wrong dates on failure, and get()
            // rethrows any exception raised inside the thread.
            assertEquals(new ArrayList<Date>(), dates.get());
        }
        threads.shutdown();
    }
}
