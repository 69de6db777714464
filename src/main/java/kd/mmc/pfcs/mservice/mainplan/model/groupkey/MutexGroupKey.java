/*
 * Immutable key for finding the production lines a supply entry occupies on one scheduling date
 * within a line sharing group; equality and hash combine all three values.
 */
package kd.mmc.pfcs.mservice.mainplan.model.groupkey;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Objects;

/**
 * 共线，分组计算时查代产能明细占用的生产线，key
 */
public class MutexGroupKey {
    private final long supplyDataId;
    private final Date schedulingDate;
    private final String lineSharingGroup;

    public MutexGroupKey(long supplyDataId, Date schedulingDate, String lineSharingGroup) {
        this.supplyDataId = supplyDataId;
        // A java.sql.Timestamp only equals another Timestamp, so a key holding one would never
        // match a key built from a plain Date for the same instant; copying by milliseconds keeps
        // both kinds of key comparable.
        if (schedulingDate instanceof Timestamp) {
            schedulingDate = new Date(schedulingDate.getTime());
        }
        this.schedulingDate = schedulingDate;
        this.lineSharingGroup = lineSharingGroup;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MutexGroupKey that = (MutexGroupKey)o;
        return supplyDataId == that.supplyDataId
            && Objects.equals(schedulingDate, that.schedulingDate)
            && Objects.equals(lineSharingGroup, that.lineSharingGroup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(supplyDataId, schedulingDate, lineSharingGroup);
    }
}
