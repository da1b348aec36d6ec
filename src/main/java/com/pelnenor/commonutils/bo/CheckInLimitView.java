/*
 * Holds a check-in count and its limit. They are set only through the constructor, and nothing
 * here compares them.
 */
package com.pelnenor.commonutils.bo;

public class CheckInLimitView {

    private long checkinCount;

    private long checkinLimit;

    /**
     * Takes the limit first and the count second, which is the reverse of the field order.
     */
    public CheckInLimitView(long checkinLimit, long checkinCount) {
        this.checkinLimit = checkinLimit;
        this.checkinCount = checkinCount;
    }

    public CheckInLimitView() {
    }

    public long getCheckinCount() {
        return checkinCount;
    }

    public long getCheckinLimit() {
        return checkinLimit;
    }

}
