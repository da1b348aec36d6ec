package com.pelnenor.commonutils.bo;

/**
 * The Class WorkHourSummary.
 */
public class WorkHourSummary {
  /**
   * All three values are in seconds, e.g. 8 hours is 28800. There are no setters, so only the
   * three-argument constructor fills them. The no-arg constructor leaves every value at 0.
   */
  private long workedSecondsOfTheDay;
  private long workedSecondsOfTheWeek;
  private long workedSecondsOfTheMonth;

  /**
   * Instantiates a new work hour summary.
   *
   * @param workedSecondsOfTheDay the worked seconds of the day
   * @param workedSecondsOfTheWeek the worked seconds of the week
   * @param workedSecondsOfTheMonth the worked seconds of the month
   */
  public WorkHourSummary(long workedSecondsOfTheDay, long workedSecondsOfTheWeek,
      long workedSecondsOfTheMonth) {
    super();
    this.workedSecondsOfTheDay = workedSecondsOfTheDay;
    this.workedSecondsOfTheWeek = workedSecondsOfTheWeek;
    this.workedSecondsOfTheMonth = workedSecondsOfTheMonth;
  }

  /**
   * Instantiates a new work hour summary.
   */
  public WorkHourSummary() {
  }

  /**
   * Gets the worked seconds of the day.
   * 
   * @return the workedSecondsOfTheDay
   */
  public long getWorkedSecondsOfTheDay() {
    return workedSecondsOfTheDay;
  }

  /**
   * Gets the worked seconds of the month.
   * 
   * @return the workedSecondsOfTheMonth
   */
  public long getWorkedSecondsOfTheMonth() {
    return workedSecondsOfTheMonth;
  }

  /**
   * Gets the worked seconds of the week.
   * 
   * @return the workedSecondsOfTheWeek
   */
  public long getWorkedSecondsOfTheWeek() {
    return workedSecondsOfTheWeek;
  }
}
