/*
 * Immutable key for capacity already set aside ahead of changeover time, identified by one supply
 * entry id and one scheduling date.
 */
package kd.mmc.pfcs.mservice.mainplan.model.groupkey;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Objects;

/**
 * 分组计算时，提前为可切换时间已使用的产能，key
 */
public class OccupiedGroupKey {
    private final long supplyDataEntryId;
    private final Date schedulingDate;

    public OccupiedGroupKey(long supplyDataEntryId, Date schedulingDate) {
        this.supplyDataEntryId = supplyDataEntryId;
        // A Timestamp becomes a plain Date with the same milliseconds, because Timestamp.equals
        // rejects non-Timestamp arguments and keys from either source must match.
        if (schedulingDate instanceof Timestamp) {
            schedulingDate = new Date(schedulingDate.getTime());
        }
        this.schedulingDate = schedulingDate;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OccupiedGroupKey that = (OccupiedGroupKey)o;
        return supplyDataEntryId == that.supplyDataEntryId
            && Objects.equals(schedulingDate, that.schedulingDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(supplyDataEntryId, schedulingDate);
    }
}
