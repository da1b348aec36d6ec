/*
 * Result of handling one event. The constructors fix the event log, the work-hour summary and an
 * error event id. Setters attach optional extras afterwards: visit data, check-in limits and the
 * current location. eventLog and workHourSummary have no setters, so they are fixed once the
 * object is built.
 */
package com.pelnenor.commonutils.bo;

import java.util.List;

public class EventReport {

    private CheckInLimitView checkInLimitView;
    private PhysicalLocation currentLocation;
    private UnidentifiedEventlogView unidentifiedEventlogView;
    private Visit visit;
    private VisitAppointment visitAppointment;
    private List<RestrictedLocation> visitLocations;
    private VisitScheduleConfig visitScheduleConfig;
    private VisitorPass visitorPass;

    /**
     * Defaults to -1. Only the three-argument constructor replaces it.
     */
    private long errorEventId = -1;
    private Eventlog eventLog;
    private WorkHourSummary workHourSummary;

    public EventReport() {
    }

    /**
     * Leaves errorEventId at its default of -1.
     */
    public EventReport(Eventlog eventLog, WorkHourSummary workHourSummary) {
        this.eventLog = eventLog;
        this.workHourSummary = workHourSummary;
    }

    /**
     * The errorEventLogId argument is stored in errorEventId.
     */
    public EventReport(Eventlog eventLog, WorkHourSummary workHourSummary, long errorEventLogId) {
        this.eventLog = eventLog;
        this.workHourSummary = workHourSummary;
        this.errorEventId = errorEventLogId;
    }

    public CheckInLimitView getCheckInLimitView() {
        return checkInLimitView;
    }

    public PhysicalLocation getCurrentLocation() {
        return currentLocation;
    }

    public long getErrorEventId() {
        return errorEventId;
    }

    public Eventlog getEventLog() {
        return eventLog;
    }

    public UnidentifiedEventlogView getUnidentifiedEventlogView() {
        return unidentifiedEventlogView;
    }

    public Visit getVisit() {
        return visit;
    }

    public VisitAppointment getVisitAppointment() {
        return visitAppointment;
    }

    /**
     * Returns the stored list itself, which may be null if setVisitLocations was never called.
     */
    public List<RestrictedLocation> getVisitLocations() {
        return visitLocations;
    }

    public VisitScheduleConfig getVisitScheduleConfig() {
        return visitScheduleConfig;
    }

    public VisitorPass getVisitorPass() {
        return visitorPass;
    }

    public WorkHourSummary getWorkHourSummary() {
        return workHourSummary;
    }

    public void setCheckInLimitView(CheckInLimitView checkInLimitView) {
        this.checkInLimitView = checkInLimitView;
    }

    public void setCurrentLocation(PhysicalLocation currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setVisit(Visit visit) {
        this.visit = visit;
    }

    public void setVisitAppointment(VisitAppointment visitAppointment) {
        this.visitAppointment = visitAppointment;
    }

    public void setVisitLocations(List<RestrictedLocation> visitLocations) {
        this.visitLocations = visitLocations;
    }

    public void setVisitScheduleConfig(VisitScheduleConfig visitScheduleConfig) {
        this.visitScheduleConfig = visitScheduleConfig;
    }

    /**
     * Stores the pass given, including null, and replaces any previous pass.
     */
    public void setVisitorPass(VisitorPass pass) {
        this.visitorPass = pass;
    }

}
