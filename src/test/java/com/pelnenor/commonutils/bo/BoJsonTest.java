/*
 * Reads and writes business objects with a plain Jackson ObjectMapper and checks rules the classes
 * carry themselves. These are nested objects kept when read, a bit mask turned into event types,
 * dates in the app's text format, enums by name, and a trigger looked up by index. The last two
 * tests cover equals and hashCode when an id or code is missing. Every test stands alone and
 * shares one mapper with default settings.
 */
package com.pelnenor.commonutils.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.commonutils.bo.view.sync.SyncEventlogView;
import com.pelnenor.commonutils.util.DateUtil;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class BoJsonTest {

    /**
     * The mapper is left at its defaults, so any date format or enum handling seen in these tests
     * comes from the classes themselves.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void visitorPassReadFromJsonIsKept() throws Exception {
        EventReport report = mapper.readValue("{\"visitorPass\":{\"passCode\":\"P-1\"},"
                + "\"visitScheduleConfig\":{\"feedbackViewTemplate\":\"tpl\"}}", EventReport.class);
        assertNotNull(report.getVisitorPass());
        assertEquals("tpl", report.getVisitScheduleConfig().getFeedbackViewTemplate());
    }

    @Test
    public void allowedEventsMaskGivesEventTypes() throws Exception {
        PeripheralConfiguration configuration = mapper.readValue("{\"allowedEvents\":5}", PeripheralConfiguration.class);
        // 5 is binary 101, which has two bits set, and the expected list holds exactly two types,
        // CHECKIN before ACCESS.
        assertEquals(Arrays.asList(EventType.CHECKIN, EventType.ACCESS), configuration.getAllowedEventsList());
    }

    @Test
    public void eventDatesUseTheAppFormatAndEnumsTheirNames() throws Exception {
        // The expected Date is parsed with the app's own formatter, so the comparison does not
        // depend on a hand-built time zone or calendar.
        Date time = DateUtil.getYMDHMSSFormat().parse("2024-03-01 08:30:05");
        SyncEventlogView view = mapper.readValue("{\"eventTime\":\"2024-03-01 08:30:05\",\"otStart\":\"\","
                + "\"eventType\":\"CHECKOUT\"}", SyncEventlogView.class);
        assertEquals(time, view.getEventTime());
        // An empty string for otStart must come back as null rather than make the parse fail.
        assertNull(view.getOtStart());
        assertEquals(EventType.CHECKOUT, view.getEventType());

        // Writing the object back must give the same date text and the enum's name, so the JSON
        // round-trips.
        String json = mapper.writeValueAsString(view);
        assertTrue(json.contains("\"eventTime\":\"2024-03-01 08:30:05\""));
        assertTrue(json.contains("\"eventType\":\"CHECKOUT\""));
    }

    @Test
    public void unidentifiedTriggerIsReadFromItsIndex() {
        assertEquals(ExternalExecutable.TriggerOnEvent.UNIDENTIFIED, ExternalExecutable.TriggerOnEvent.getEventType(3));
    }

    @Test
    public void tasksWithoutAnIdCompareAndHash() {
        Task saved = new Task();
        saved.setTaskId(4L);
        // getDefaultTask gives a task with no id, while saved has id 4.
        Task unsaved = new Task().getDefaultTask(28800, 61200);
        Set<Task> tasks = new HashSet<>();
        tasks.add(unsaved);

        assertFalse(saved.equals(unsaved));
        // The set must find the unsaved task through its own hashCode and equals even though its
        // id is unset.
        assertTrue(tasks.contains(unsaved));
    }

    @Test
    public void groupsWithoutACodeCompare() {
        UserGroup coded = new UserGroup();
        coded.setGroupCode("G1");

        // Comparing a group that has a code with one that has none must return false rather than
        // throw.
        assertFalse(coded.equals(new UserGroup()));
    }
}
