package com.pelnenor.ncheckcloud.store;

import com.pelnenor.commonutils.bo.view.report.EventlogView;

import java.util.ArrayList;
import java.util.List;

/**
 * Event log rows shown by EventActivity. It starts as an empty list, because the activity clears it
 * before the first load; a load then replaces the list.
 */
public class EventLogStore {

	public static List<EventlogView> eventLogs = new ArrayList<>();

}
