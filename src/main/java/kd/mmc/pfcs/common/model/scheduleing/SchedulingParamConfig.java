/*
 * Holds the settings that drive one scheduling run: the date window and day counts, the text codes
 * for the demand assignment rule and granularity, a set of boolean switches, and the ids of the
 * plan scheme, organization, priority model, business plan and parameter record. The fields are
 * independent and nothing checks them, so a caller must fill every value that later steps read.
 */
package kd.mmc.pfcs.common.model.scheduleing;

import java.util.Date;

/**
 * 排程参数配置
 */
public class SchedulingParamConfig {

    /**
     * endDate is stored exactly as given. It is not derived from startDate and planDays, so the
     * three values can disagree unless the caller keeps them in step.
     */
    private Date startDate; // 排程开始日期
    private Date endDate; // 排程结束日期
    /**
     * The day counts are primitive ints and read 0 when never set, for example a run with no lock
     * days configured.
     */
    private int planDays; // 计划天数
    private int planLockDys; // 计划锁定天数
    private int demandLeadTime; // 需求提前期
    /**
     * The rule and granularity codes are plain Strings. Nothing here checks granularity against
     * the ScheduleGranularityEnum codes.
     */
    private String demandAssignRule; // 需求分配产线规则
    private String granularity; // 排程精度
    /**
     * All the switches are primitive booleans, so any flag that is never set reads as false and
     * the option counts as off.
     */
    private boolean autoChangeLine; // 自动换线
    private boolean noOtherLinePro; // 不跨线生产
    private boolean useBatchPro; // 按批生产
    private boolean ignoreChangeLineLoss; // 忽略换产损耗
    private boolean addByBeat; // 按节拍补足
    private boolean allowLater; // 允许延期
    private boolean ignoreChangeLineNum; // 忽略最大换产次数
    private boolean onlyInitialSolution; // 只计算初始解
    /**
     * The plan scheme, organization, priority model and business plan ids are primitive longs and
     * default to 0 when unset. userOptId is a boxed Long and stays null instead.
     */
    private long planSchId; // 计划方案
    private long createOrgId; // 生产组织
    private long demandPriorityModelId; // 需求优先级模型
    private long scheduleBusinessPlanId; // 排程业务规划
    private Long userOptId; // 参数记录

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

    public int getPlanDays() {
        return planDays;
    }

    public void setPlanDays(int planDays) {
        this.planDays = planDays;
    }

    public int getPlanLockDys() {
        return planLockDys;
    }

    public void setPlanLockDys(int planLockDys) {
        this.planLockDys = planLockDys;
    }

    public int getDemandLeadTime() {
        return demandLeadTime;
    }

    public void setDemandLeadTime(int demandLeadTime) {
        this.demandLeadTime = demandLeadTime;
    }

    public String getDemandAssignRule() {
        return demandAssignRule;
    }

    public void setDemandAssignRule(String demandAssignRule) {
        this.demandAssignRule = demandAssignRule;
    }

    public String getGranularity() {
        return granularity;
    }

    public void setGranularity(String granularity) {
        this.granularity = granularity;
    }

    public boolean getAutoChangeLine() {
        return autoChangeLine;
    }

    public void setAutoChangeLine(boolean autoChangeLine) {
        this.autoChangeLine = autoChangeLine;
    }

    public boolean getNoOtherLinePro() {
        return noOtherLinePro;
    }

    public void setNoOtherLinePro(boolean noOtherLinePro) {
        this.noOtherLinePro = noOtherLinePro;
    }

    public boolean getUseBatchPro() {
        return useBatchPro;
    }

    public void setUseBatchPro(boolean useBatchPro) {
        this.useBatchPro = useBatchPro;
    }

    public boolean getIgnoreChangeLineLoss() {
        return ignoreChangeLineLoss;
    }

    public void setIgnoreChangeLineLoss(boolean ignoreChangeLineLoss) {
        this.ignoreChangeLineLoss = ignoreChangeLineLoss;
    }

    public boolean getAddByBeat() {
        return addByBeat;
    }

    public void setAddByBeat(boolean addByBeat) {
        this.addByBeat = addByBeat;
    }

    public boolean getAllowLater() {
        return allowLater;
    }

    public void setAllowLater(boolean allowLater) {
        this.allowLater = allowLater;
    }

    public boolean getIgnoreChangeLineNum() {
        return ignoreChangeLineNum;
    }

    public void setIgnoreChangeLineNum(boolean ignoreChangeLineNum) {
        this.ignoreChangeLineNum = ignoreChangeLineNum;
    }

    /**
     * This is the only boolean accessor here that uses the is prefix. The other flags are read
     * through get methods.
     */
    public boolean isOnlyInitialSolution() {
        return onlyInitialSolution;
    }

    public void setOnlyInitialSolution(boolean onlyInitialSolution) {
        this.onlyInitialSolution = onlyInitialSolution;
    }

    public long getPlanSchId() {
        return planSchId;
    }

    public void setPlanSchId(long planSchId) {
        this.planSchId = planSchId;
    }

    public long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public long getDemandPriorityModelId() {
        return demandPriorityModelId;
    }

    public void setDemandPriorityModelId(long demandPriorityModelId) {
        this.demandPriorityModelId = demandPriorityModelId;
    }

    public long getScheduleBusinessPlanId() {
        return scheduleBusinessPlanId;
    }

    public void setScheduleBusinessPlanId(long scheduleBusinessPlanId) {
        this.scheduleBusinessPlanId = scheduleBusinessPlanId;
    }

    public Long getUserOptId() {
        return userOptId;
    }

    public void setUserOptId(Long userOptId) {
        this.userOptId = userOptId;
    }
}
