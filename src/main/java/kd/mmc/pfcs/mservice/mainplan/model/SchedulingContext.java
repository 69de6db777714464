/*
 * Run-wide state of a master plan run: GetDemandDataStep fills it and registers it on the
 * ExecutionEnv, GetSupplyDataStep and SchedulingStep read it.
 */
package kd.mmc.pfcs.mservice.mainplan.model;

import java.util.Date;
import java.util.List;

public class SchedulingContext {
    /**
     * 排产计划方案id
     */
    private long planSchemeId;
    private Date startDate;
    private Date endDate;
    private List<DemandData> demandDataList;

    public long getPlanSchemeId() {
        return planSchemeId;
    }

    public void setPlanSchemeId(long planSchemeId) {
        this.planSchemeId = planSchemeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<DemandData> getDemandDataList() {
        return demandDataList;
    }

    public void setDemandDataList(List<DemandData> demandDataList) {
        this.demandDataList = demandDataList;
    }
}
