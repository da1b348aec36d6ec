/*
 * Wraps a reply whose EventLogView elements sit directly under the EventLogViewList root.
 */
package com.pelnenor.ncheck_personal.dataService.bo.internal;

import com.pelnenor.ncheck_personal.dataService.bo.view.EventLogView;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(name = "EventLogViewList", strict = false)
public class EventLogViewList {

    /**
     * Inline means there is no wrapper element. Because the list is optional, a reply with no rows
     * leaves it null, not empty.
     */
    @ElementList(inline = true, entry = "EventLogView", required = false)
    private List<EventLogView> list;

    public List<EventLogView> getList() {
        return list;
    }
}
