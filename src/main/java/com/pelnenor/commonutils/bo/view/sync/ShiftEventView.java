/*
 * Plain Jackson-mapped view of an event's shift: its start and span, work hours, an OT window with
 * its own start and span, and an OT limit. It has getters and setters only, and nothing is
 * computed here.
 */
package com.pelnenor.commonutils.bo.view.sync;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;

import java.util.Date;

/**
 * Shift and OT window of an event, as Eventlog.updateShiftFields copies it.
 */
public class ShiftEventView {

    /**
     * Both dates use the custom deserializer and serializer pair, so a value written by this view
     * reads back in the same format.
     */
    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date shiftStart;
    /**
     * The Long wrappers stay null when absent, while the two boolean flags default to false.
     */
    private Long shiftSpanSeconds;
    private Long workHours;
    /**
     * Under Jackson's default naming, the is-prefixed boolean getter and the setter name this
     * property otEnabled, not isOtEnabled; isLimitOT likewise maps to limitOT.
     */
    private boolean isOtEnabled;

    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date otStart;
    private Long otSpanSeconds;
    private boolean isLimitOT;
    private Long maxOT;

    public Date getShiftStart() {
        return shiftStart;
    }

    public Long getShiftSpanSeconds() {
        return shiftSpanSeconds;
    }

    public Long getWorkHours() {
        return workHours;
    }

    public boolean isOtEnabled() {
        return isOtEnabled;
    }

    public Date getOtStart() {
        return otStart;
    }

    public Long getOtSpanSeconds() {
        return otSpanSeconds;
    }

    public boolean isLimitOT() {
        return isLimitOT;
    }

    public Long getMaxOT() {
        return maxOT;
    }

    public void setShiftStart(Date shiftStart) {
        this.shiftStart = shiftStart;
    }

    public void setShiftSpanSeconds(Long shiftSpanSeconds) {
        this.shiftSpanSeconds = shiftSpanSeconds;
    }

    public void setWorkHours(Long workHours) {
        this.workHours = workHours;
    }

    public void setOtEnabled(boolean isOtEnabled) {
        this.isOtEnabled = isOtEnabled;
    }

    public void setOtStart(Date otStart) {
        this.otStart = otStart;
    }

    public void setOtSpanSeconds(Long otSpanSeconds) {
        this.otSpanSeconds = otSpanSeconds;
    }

    public void setLimitOT(boolean isLimitOT) {
        this.isLimitOT = isLimitOT;
    }

    public void setMaxOT(Long maxOT) {
        this.maxOT = maxOT;
    }
}
