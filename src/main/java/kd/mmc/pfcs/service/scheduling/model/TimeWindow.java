/*
 * An immutable pair of Dates bounding a half-open window. The Date objects are stored uncopied and
 * can still be mutated.
 */
package kd.mmc.pfcs.service.scheduling.model;

import java.util.Date;

/**
 * 时间窗口 [开始, 结束)
 */
public class TimeWindow {

    private final Date startTime;
    private final Date endTime;

    public TimeWindow(Date startTime, Date endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }
}
