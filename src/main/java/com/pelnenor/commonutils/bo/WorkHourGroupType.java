package com.pelnenor.commonutils.bo;

/**
 * Period by which the worked-hour report groups its rows.
 */
public enum WorkHourGroupType {
    DAILY, WEEKLY, MONTHLY
}
