/*
 * Pairs a demand with the quantity and the organization it was assigned to, plus an exception type
 * string.
 */
package kd.mmc.pfcs.mservice.mainplan.model;

import java.math.BigDecimal;

public class AssignedOrgDemandData {
    /**
     * Only the one-argument constructor sets this field, and there is no setter.
     */
    private DemandData demandData;
    /**
     * 分配到的数量
     */
    private BigDecimal assignedQty;
    /**
     * 分配到的组织id
     */
    private long assignedOrgId;
    /**
     * 异常类型
     */
    private String exceptionType;
    /**
     * Leaves demandData null, assignedQty null and assignedOrgId at 0.
     */
    public AssignedOrgDemandData()
    {

    }
    public AssignedOrgDemandData(DemandData demandData) {
        this.demandData = demandData;
    }

    public DemandData getDemandData() {
        return demandData;
    }

    /**
     * Stays null until setAssignedQty is called.
     */
    public BigDecimal getAssignedQty() {
        return assignedQty;
    }

    public void setAssignedQty(BigDecimal sourceQty) {
        assignedQty = sourceQty;
    }

    public long getAssignedOrgId() {
        return assignedOrgId;
    }

    public void setAssignedOrgId(long assignedOrgId) {
        this.assignedOrgId = assignedOrgId;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(String directGen) {
        this.exceptionType = directGen;
    }
}
