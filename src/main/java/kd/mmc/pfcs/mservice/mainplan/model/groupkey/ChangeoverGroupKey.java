/*
 * Immutable map key that groups changeover time lookups by rule id plus the from and to resource
 * ids, so two keys are equal exactly when all three longs match, and the hash is built from the
 * same three values.
 */
package kd.mmc.pfcs.mservice.mainplan.model.groupkey;

import java.util.Objects;

/**
 * 换型规则，分组计算可切换时间，key
 */
public class ChangeoverGroupKey {
    private final long changeoverRuleId;
    private final long fromResourceId;
    private final long toResourceId;

    public ChangeoverGroupKey(long changeoverRuleId, long fromResourceId, long toResourceId) {
        this.changeoverRuleId = changeoverRuleId;
        this.fromResourceId = fromResourceId;
        this.toResourceId = toResourceId;
    }

    /**
     * The exact class check, rather than instanceof, means an instance of a subclass never equals
     * a plain key.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ChangeoverGroupKey that = (ChangeoverGroupKey)o;
        return changeoverRuleId == that.changeoverRuleId
            && fromResourceId == that.fromResourceId
            && toResourceId == that.toResourceId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(changeoverRuleId, fromResourceId, toResourceId);
    }
}
