/*
 * Holds a time span as start and end milliseconds and answers its length in hours and whether the
 * end falls after the start.
 */
package kd.mmc.pfcs.calcnode.productcal.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 时间段（毫秒）
 */
public class TimeSegment {

    private static final BigDecimal MILLIS_PER_HOUR = BigDecimal.valueOf(3600000L);

    private long startTime;
    private long endTime;

    public TimeSegment(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public BigDecimal getDurationHours() {
        // Answers the length in hours to 10 decimals, so 5,400,000 ms gives 1.5000000000.
        return BigDecimal.valueOf(endTime - startTime).divide(MILLIS_PER_HOUR, 10, RoundingMode.HALF_UP);
    }

    public boolean isValid() {
        // A segment whose end equals its start is not valid, and neither is one that ends before
        // it starts.
        return endTime > startTime;
    }
}
