/*
 * Immutable key that pairs a shift id with a segment start time, given in seconds. equals and
 * hashCode both use both fields and accept nulls, so two keys with the same pair match as map or
 * set keys.
 */
package kd.mmc.pfcs.calcnode.productcal.model;

import java.util.Objects;

public class ShiftSegmentKey {
    private final Long shiftId;
    private final Long segmentStartTime; // 秒为单位（相对时间）

    public ShiftSegmentKey(Long shiftId, Long segmentStartTime) {
        this.shiftId = shiftId;
        this.segmentStartTime = segmentStartTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() means an instance of a subclass is never equal to a plain
        // ShiftSegmentKey.
        if (o == null || getClass() != o.getClass()) return false;
        ShiftSegmentKey that = (ShiftSegmentKey) o;
        return Objects.equals(shiftId, that.shiftId) &&
                Objects.equals(segmentStartTime, that.segmentStartTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shiftId, segmentStartTime);
    }
}
