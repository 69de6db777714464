/*
 * Immutable key grouping base data matching by organization, material and project ids; equality
 * and hash both cover all three boxed ids.
 */
package kd.mmc.pfcs.mservice.mainplan.model.groupkey;

import java.util.Objects;

/**
 * 分组计算匹配完成基础数据，key
 */
public class MatchGroupKey {
    private final Long orgId;
    private final Long materialId;
    private final Long projectId;

    public MatchGroupKey(Long orgId, Long materialId, Long projectId) {
        this.orgId = orgId;
        this.materialId = materialId;
        this.projectId = projectId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MatchGroupKey that = (MatchGroupKey)o;
        // Objects.equals accepts null ids: two null ids count as equal, and Objects.hash gives
        // null a hash of zero.
        return Objects.equals(orgId, that.orgId)
            && Objects.equals(materialId, that.materialId)
            && Objects.equals(projectId, that.projectId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, materialId, projectId);
    }
}
