/*
 * Flat, mutable result row for reports: it inherits the fields of Person and adds per-period
 * totals, counts, device details and check-in/out times, each filled through a setter and read
 * through a getter. No method computes or checks anything, so every value is only as consistent as
 * the code that fills it. Boxed Long and Integer types let any figure stay null when it was never
 * set, rather than defaulting to zero.
 */
package com.pelnenor.commonutils.view;

import com.pelnenor.commonutils.bo.Person;

import java.util.Date;

/**
 * Extending Person means a ReportView can be passed wherever a Person is expected, carrying that
 * person's own fields alongside the report figures.
 */
public class ReportView extends Person {

    /**
     * Paired with breakHours below; both are plain stored values, and any difference between them
     * is worked out outside this class.
     */
    private Long actualBreakHours;
    private Integer attendanceOnHoliday;
    private Integer attendanceOnLeave;
    private Long breakHours;
    /**
     * The four device fields are independent: deviceId, deviceGroup and deviceUser are separate
     * Longs, and nothing here ties them to each other or to deviceDescription.
     */
    private String deviceDescription;
    private Long deviceGroup;
    private Long deviceId;
    private Long deviceUser;
    /**
     * Early and late arrival and departure are stored as Long amounts, not timestamps, whereas
     * firstCheckin and lastCheckout hold actual Date values.
     */
    private Long earlyArrival;
    private Long earlyDepature;
    /**
     * Date is mutable and is stored and returned by reference, so changing a returned Date also
     * changes this view.
     */
    private Date firstCheckin;
    private Integer holiday;
    private Long inOuttime;
    private Date lastCheckout;
    private Long lateArrival;
    private Long lateDepature;
    private Integer leaveAndMission;
    /**
     * Min and max are set independently; the view keeps whatever pair it is given.
     */
    private Integer maxAbsentLateCount;
    private Integer minAbsentLateCount;
    private Long overtime;
    /**
     * Underscore names carry into the accessors getPeriod_start and setPeriod_start, so bean-based
     * mapping sees properties named period_start and period_end; renaming the fields or accessors
     * changes those property names.
     */
    private Date period_end;
    private Date period_start;
    private Long productiveHours;
    private Long productiveWorkHours;
    private Long shiftHours;
    private Long shiftWorkHours;
    /**
     * totalAttendanceCount and totalValidAttendanceCount are separate counts; nothing here derives
     * one from the other.
     */
    private Integer totalAttendanceCount;
    private Long totalUnProductiveHours;
    private Integer totalValidAttendanceCount;
    private Long workHours;

    public Long getActualBreakHours() {
        return actualBreakHours;
    }

    public Integer getAttendanceOnHoliday() {
        return attendanceOnHoliday;
    }

    public Integer getAttendanceOnLeave() {
        return attendanceOnLeave;
    }

    public Long getBreakHours() {
        return breakHours;
    }

    public String getDeviceDescription() {
        return deviceDescription;
    }

    public Long getDeviceGroup() {
        return deviceGroup;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public Long getDeviceUser() {
        return deviceUser;
    }

    public Long getEarlyArrival() {
        return earlyArrival;
    }

    public Long getEarlyDepature() {
        return earlyDepature;
    }

    public Date getFirstCheckin() {
        return firstCheckin;
    }

    public Integer getHoliday() {
        return holiday;
    }

    public Date getLastCheckout() {
        return lastCheckout;
    }

    public Long getLateArrival() {
        return lateArrival;
    }

    public Long getLateDepature() {
        return lateDepature;
    }

    public Integer getLeaveAndMission() {
        return leaveAndMission;
    }

    public Integer getMaxAbsentLateCount() {
        return maxAbsentLateCount;
    }

    public Integer getMinAbsentLateCount() {
        return minAbsentLateCount;
    }

    public Long getOvertime() {
        return overtime;
    }

    public Date getPeriod_end() {
        return period_end;
    }

    public Date getPeriod_start() {
        return period_start;
    }

    public Long getProductiveHours() {
        return productiveHours;
    }

    public Long getProductiveWorkHours() {
        return productiveWorkHours;
    }

    public Long getShiftHours() {
        return shiftHours;
    }

    public Long getShiftWorkHours() {
        return shiftWorkHours;
    }

    public Integer getTotalAttendanceCount() {
        return totalAttendanceCount;
    }

    public Long getTotalUnProductiveHours() {
        return totalUnProductiveHours;
    }

    public Integer getTotalValidAttendanceCount() {
        return totalValidAttendanceCount;
    }

    public Long getWorkHours() {
        return workHours;
    }

    public void setActualBreakHours(Long actualBreakHours) {
        this.actualBreakHours = actualBreakHours;
    }

    public void setAttendanceOnHoliday(Integer attendanceOnHoliday) {
        this.attendanceOnHoliday = attendanceOnHoliday;
    }

    public void setAttendanceOnLeave(Integer attendanceOnLeave) {
        this.attendanceOnLeave = attendanceOnLeave;
    }

    public void setBreakHours(Long breakHours) {
        this.breakHours = breakHours;
    }

    public void setDeviceDescription(String deviceDescription) {
        this.deviceDescription = deviceDescription;
    }

    public void setDeviceGroup(Long deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    /**
     * The parameter is spelled deviceID while the field is deviceId; the bean property name still
     * comes from the method names getDeviceId and setDeviceId.
     */
    public void setDeviceId(Long deviceID) {
        this.deviceId = deviceID;
    }

    public void setDeviceUser(Long deviceUser) {
        this.deviceUser = deviceUser;
    }

    public void setEarlyArrival(Long earlyArrival) {
        this.earlyArrival = earlyArrival;
    }

    public void setEarlyDepature(Long earlyDepature) {
        this.earlyDepature = earlyDepature;
    }

    public void setFirstCheckin(Date firstCheckin) {
        this.firstCheckin = firstCheckin;
    }

    public void setHoliday(Integer holiday) {
        this.holiday = holiday;
    }

    /**
     * Only a setter is declared for inOuttime, so the stored value cannot be read back through any
     * getter of this class.
     */
    public void setInOuttime(Long inOuttime) {
        this.inOuttime = inOuttime;
    }

    public void setLastCheckout(Date lastCheckout) {
        this.lastCheckout = lastCheckout;
    }

    public void setLateArrival(Long lateArrival) {
        this.lateArrival = lateArrival;
    }

    public void setLateDepature(Long lateDepature) {
        this.lateDepature = lateDepature;
    }

    public void setLeaveAndMission(Integer leaveAndMission) {
        this.leaveAndMission = leaveAndMission;
    }

    public void setMaxAbsentLateCount(Integer maxAbsentLateCount) {
        this.maxAbsentLateCount = maxAbsentLateCount;
    }

    public void setMinAbsentLateCount(Integer minAbsentLateCount) {
        this.minAbsentLateCount = minAbsentLateCount;
    }

    public void setOvertime(Long overtime) {
        this.overtime = overtime;
    }

    public void setPeriod_end(Date period_end) {
        this.period_end = period_end;
    }

    public void setPeriod_start(Date period_start) {
        this.period_start = period_start;
    }

    public void setProductiveHours(Long productiveHours) {
        this.productiveHours = productiveHours;
    }

    public void setProductiveWorkHours(Long productiveWorkHours) {
        this.productiveWorkHours = productiveWorkHours;
    }

    public void setShiftHours(Long shiftHours) {
        this.shiftHours = shiftHours;
    }

    public void setShiftWorkHours(Long shiftWorkHours) {
        this.shiftWorkHours = shiftWorkHours;
    }

    public void setTotalAttendanceCount(Integer totalAttendanceCount) {
        this.totalAttendanceCount = totalAttendanceCount;
    }

    public void setTotalUnProductiveHours(Long totalUnProductiveHours) {
        this.totalUnProductiveHours = totalUnProductiveHours;
    }

    public void setTotalValidAttendanceCount(Integer totalValidAttendanceCount) {
        this.totalValidAttendanceCount = totalValidAttendanceCount;
    }

    public void setWorkHours(Long workHours) {
        this.workHours = workHours;
    }

    /**
     * Nested static enum, referenced from outside as ReportView.SummarizeType; its three constants
     * are the only summary granularities it allows.
     */
    public static enum SummarizeType {

        DAILY, WEEKLY, MONTHLY
    }

}
