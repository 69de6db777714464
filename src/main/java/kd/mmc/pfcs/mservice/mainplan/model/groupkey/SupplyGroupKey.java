/*
 * Immutable key linking supply entries by production organization id and planning resource id;
 * either id may be null, which Objects.equals and Objects.hash both accept.
 */
package kd.mmc.pfcs.mservice.mainplan.model.groupkey;

import java.util.Objects;

/**
 * 按生产组织、计划资源分组关联代产能明细，key
 */
public class SupplyGroupKey {
    private final Long orgId;
    private final Long resourceId;

    public SupplyGroupKey(Long orgId, Long resourceId) {
        this.orgId = orgId;
        this.resourceId = resourceId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SupplyGroupKey that = (SupplyGroupKey)o;
        // Two keys match only when each id pair is equal or both null.
        return Objects.equals(orgId, that.orgId)
            && Objects.equals(resourceId, that.resourceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, resourceId);
    }
}
