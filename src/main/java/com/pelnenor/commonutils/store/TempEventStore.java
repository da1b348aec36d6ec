package com.pelnenor.commonutils.store;

import com.pelnenor.commonutils.bo.EventReport;
import com.pelnenor.commonutils.bo.view.EventlogView;

/**
 * The last event result, shown by the feedback dialogs, and the last event log of the device.
 */
public class TempEventStore {

    public static EventReport eventReport;
    public static EventlogView lastEventlogView;

}
