/*
 * Static, process-wide holders for a work-hour summary and a version string.
 */
package com.pelnenor.ncheckcloud.store;

import com.pelnenor.commonutils.bo.WorkHourSummary;

public class MainStore {

	public static WorkHourSummary workHourSummary;
	public static String newVersion;

}
