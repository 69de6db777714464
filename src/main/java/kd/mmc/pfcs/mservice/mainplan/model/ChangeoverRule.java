/*
 * Describes the time lost when a line switches from one resource to another under a rule. The loss
 * is stored in its own time unit, and convertLossToSeconds turns it into seconds for
 * SupplyManager.
 */
package kd.mmc.pfcs.mservice.mainplan.model;

import java.math.BigDecimal;

public class ChangeoverRule {
    /**
     * Together with the from and to resource ids, this forms the key SupplyManager uses to look up
     * loss.
     */
    private long id;
    private long fromResourceId;
    private long toResourceId;
    private BigDecimal changeoverLoss;
    private String timeunit;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getFromResourceId() {
        return fromResourceId;
    }

    public void setFromResourceId(long fromResourceId) {
        this.fromResourceId = fromResourceId;
    }

    public long getToResourceId() {
        return toResourceId;
    }

    public void setToResourceId(long toResourceId) {
        this.toResourceId = toResourceId;
    }

    public BigDecimal getChangeoverLoss() {
        return changeoverLoss;
    }

    public void setChangeoverLoss(BigDecimal changeoverLoss) {
        this.changeoverLoss = changeoverLoss;
    }

    public String getTimeunit() {
        return timeunit;
    }

    public void setTimeunit(String timeunit) {
        this.timeunit = timeunit;
    }

    // 按时间单位换算为秒：A为小时，B为分钟，其余原值返回
    public BigDecimal convertLossToSeconds() {
        // For example, 1.5 with unit A gives 5400 seconds and 30 with unit B gives 1800. A null
        // unit returns the raw loss, and a null loss throws when the unit is A or B.
        return "A".equals(timeunit) ? changeoverLoss.multiply(BigDecimal.valueOf(3600))
                : "B".equals(timeunit) ? changeoverLoss.multiply(BigDecimal.valueOf(60)) : changeoverLoss;
    }
}
