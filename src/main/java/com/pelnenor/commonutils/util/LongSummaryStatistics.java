/*
 * Accumulates the count, sum, minimum and maximum of long values fed to accept, and merges partial
 * results with combine. min and max start at the opposite extremes of the long range, so the first
 * value replaces both. With no values, getMin reports Long.MAX_VALUE, getMax reports
 * Long.MIN_VALUE and getAverage returns 0.
 */
package com.pelnenor.commonutils.util;

public class LongSummaryStatistics {
	
	private long count;
	private long sum;
	private long min = Long.MAX_VALUE;
	private long max = Long.MIN_VALUE;
	
	public void accept(long value) {
		count += 1;
        // The sum is a plain long, so it wraps silently on overflow.
        sum += value;
        min = Math.min(min, value);
        max = Math.max(max, value);
    }
	
	/**
	 * Merging an empty instance leaves min and max unchanged, because its extremes never win.
	 */
	public void combine(LongSummaryStatistics other) {
        count += other.count;
        sum += other.sum;
        min = Math.min(min, other.min);
        max = Math.max(max, other.max);
    }
	
    public final double getAverage() {
        // Example: values 2, 3 and 7 give 12 / 3 = 4.0.
        return getCount() > 0 ? (double) getSum() / getCount() : 0.0d;
    }

    public final long getCount() {
        return count;
    }

    public final long getMax() {
        return max;
    }

    public final long getMin() {
        return min;
    }

    public final long getSum() {
        return sum;
    }

    @Override
    public String toString() {
        return String.format(
                "%s{count=%d, sum=%d, min=%d, average=%f, max=%d}",
                this.getClass().getSimpleName(),
                getCount(),
                getSum(),
                getMin(),
                getAverage(),
                getMax()
        );
    }

}
