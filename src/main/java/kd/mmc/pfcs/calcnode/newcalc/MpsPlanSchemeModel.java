/*
 * Holds the settings of one production plan scheme run and fills them in init from two records:
 * the pfcs_proplanparamset parameter record loaded by id, and the pfcs_prodschedulplandef scheme
 * definition it references. Most flags and day counts come from the parameter record, while the
 * creating organization, demand model, priority model and demand sources come from the scheme
 * definition. The scheduling window is derived here: it starts at the plan date cut to midnight
 * and ends that many planned days later. A new instance holds only defaults until init or the
 * setters assign values.
 */
package kd.mmc.pfcs.calcnode.newcalc;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.login.utils.DateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pfcs.calcnode.model.MpsPlanAbstractResourceModel;
import kd.mmc.pfcs.common.enums.ScheduleGranularityEnum;

/** 
 * @discription 计划方案信息模型
 */
public class MpsPlanSchemeModel extends MpsPlanAbstractResourceModel {

    /** 生产需求分配规则 */
    private String demadAssignRule;

    /** 是否产能为改换线重新排产 */
    private Boolean capaChangeLine;

    /** 是否不排其他产线 */
    private Boolean noOtherLinePro;

    /** 是否根据批量生产产品清单整批排产 */
    private Boolean bulkPro;

    /** 改换线/结束产品排产是否考虑损耗时间 */
    private Boolean ignoreChangeLineLoss;

    /** 计划排产天数 */
    private int planDys;

    /** 计划锁定天数 */
    private int planLockDys;

    /** 计划排产粒度 */
    private String granularity;

    /** 是否根据节拍自动排产 */
    private Boolean beatTimeAddSchedu;

    /** 是否允许滞后排产 */
    private Boolean scheduAfterDeamdDate;

    /** 自动排产是否忽略允许换线次数 */
    private Boolean ignoreChangeLineNum;

    /** 需求前置期 */
    public int demandleadtime;

    /** 排产开始时间 */
    public Date scheduBeginDate;

    /** 排产结束时间 */
    public Date scheduEndDate;

    /**
     * Key of the pfcs_proplanparamset record that init loads; only the id constructor sets it, and
     * it has no setter.
     */
    private long id;

    /** 生产计划排产ID */
    private long proplanschid;

    /** 创建组织ID */
    private long createOrgId;

    /** 需求单据来源 */
    private long demandModelId;

    /** 需求优先级模型 */
    private long demandPriorityModelId;

    /** 计划方案中的计算的需求来源 */
    private List<DynamicObject> demandDataSources;

    /**
     * Only stores the key; nothing is loaded until init is called.
     */
    public MpsPlanSchemeModel(long id) {
        this.id = id;
    }

    @Override
    public void init() {
        // Every other value in init is read from this record or from the scheme definition it
        // references.
        DynamicObject paramDyn = BusinessDataServiceHelper.loadSingle(id, "pfcs_proplanparamset");
        DynamicObject schemeDyn = paramDyn.getDynamicObject("proplansch");
        proplanschid = paramDyn.getLong("proplansch_id");
        // The scheme definition is fetched through the cache by the id read just above, and this
        // loaded object supplies the organization, models and demand sources.
        schemeDyn = BusinessDataServiceHelper.loadSingleFromCache(proplanschid, "pfcs_prodschedulplandef");
        createOrgId = schemeDyn.getLong("createorg_id");
        demandModelId = schemeDyn.getLong("ordermodel_id");
        demadAssignRule = paramDyn.getString("demandprolinerule");
        noOtherLinePro = paramDyn.getBoolean("isautochangeline");
        bulkPro = paramDyn.getBoolean("isusebatchpro");
        // A missing plan date falls back to today, and in both cases the time of day is cleared so
        // the window starts at midnight.
        scheduBeginDate = getBeginData(paramDyn.getDate("proplandate"));
        ignoreChangeLineLoss = paramDyn.getBoolean("isignorechangeloss");
        planDys = paramDyn.getInt("plandays");
        planLockDys = paramDyn.getInt("planlockdays");
        String scheduleGranularity = paramDyn.getString("granularity");
        // A blank granularity defaults to the CLASS value of ScheduleGranularityEnum, so after
        // init this field is never blank.
        granularity = StringUtils.isBlank(scheduleGranularity) ? ScheduleGranularityEnum.CLASS.getValue() : scheduleGranularity;
        beatTimeAddSchedu = paramDyn.getBoolean("isaddbybeat");
        scheduAfterDeamdDate = paramDyn.getBoolean("isallowlater");
        ignoreChangeLineNum = paramDyn.getBoolean("isignoremaxtimes");
        demandPriorityModelId = schemeDyn.getLong("requirepriomodel_id");
        demandleadtime = paramDyn.getInt("demandleadtime");
        // Must come after scheduBeginDate and planDys are assigned; with planDys 7 the end is
        // midnight seven days after the start, and with 0 the end equals the start.
        scheduEndDate = DateUtils.addDays(scheduBeginDate, this.planDys);
        demandPriorityModelId = schemeDyn.getLong("requirepriomodel_id");
        // Only scheme entries flagged isjoincal contribute their data source, so the list is empty
        // when no entry is flagged.
        demandDataSources = getComputableDemandDataSources(schemeDyn);
    }

    /**
     * Leaves id at zero and every other field at its default until setters or init assign them.
     */
    public MpsPlanSchemeModel() {
    }

    /**
     * Returns midnight of the given day, or of the current day when date is null, in the default
     * time zone of Calendar.getInstance; the argument is not changed. A value at 14:35 on some day
     * becomes 00:00 of that same day.
     */
    public Date getBeginData(Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date == null) {
            calendar.setTime(new Date());
        } else {
            calendar.setTime(date);
        }
        // Milliseconds are cleared too, so two begin dates for the same day compare equal.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public long getProplanschid() {
        return this.proplanschid;
    }

    public void setProplanschid(long proplanschid) {
        this.proplanschid = proplanschid;
    }

    public Date getScheduEndDate() {
        return this.scheduEndDate;
    }

    public void setScheduEndDate(Date scheduEndDate) {
        this.scheduEndDate = scheduEndDate;
    }

    public int getDemandleadtime() {
        return this.demandleadtime;
    }

    public void setDemandleadtime(int demandleadtime) {
        this.demandleadtime = demandleadtime;
    }

    public String getDemadAssignRule() {
        return this.demadAssignRule;
    }

    public void setDemadAssignRule(String demadAssignRule) {
        this.demadAssignRule = demadAssignRule;
    }

    public Boolean getCapaChangeLine() {
        return this.capaChangeLine;
    }

    public void setCapaChangeLine(Boolean capaChangeLine) {
        this.capaChangeLine = capaChangeLine;
    }

    public Boolean getNoOtherLinePro() {
        return this.noOtherLinePro;
    }

    public void setNoOtherLinePro(Boolean noOtherLinePro) {
        this.noOtherLinePro = noOtherLinePro;
    }

    public Boolean getBulkPro() {
        return this.bulkPro;
    }

    public void setBulkPro(Boolean bulkPro) {
        this.bulkPro = bulkPro;
    }

    public Boolean getIgnoreChangeLineLoss() {
        return this.ignoreChangeLineLoss;
    }

    public void setIgnoreChangeLineLoss(Boolean ignoreChangeLineLoss) {
        this.ignoreChangeLineLoss = ignoreChangeLineLoss;
    }

    public int getPlanDys() {
        return this.planDys;
    }

    public void setPlanDys(int planDys) {
        this.planDys = planDys;
    }

    public int getPlanLockDys() {
        return this.planLockDys;
    }

    public void setPlanLockDys(int planLockDys) {
        this.planLockDys = planLockDys;
    }

    public Boolean getBeatTimeAddSchedu() {
        return this.beatTimeAddSchedu;
    }

    public void setBeatTimeAddSchedu(Boolean beatTimeAddSchedu) {
        this.beatTimeAddSchedu = beatTimeAddSchedu;
    }

    public Boolean getScheduAfterDeamdDate() {
        return this.scheduAfterDeamdDate;
    }

    public void setScheduAfterDeamdDate(Boolean scheduAfterDeamdDate) {
        this.scheduAfterDeamdDate = scheduAfterDeamdDate;
    }

    public Boolean getIgnoreChangeLineNum() {
        return this.ignoreChangeLineNum;
    }

    public void setIgnoreChangeLineNum(Boolean ignoreChangeLineNum) {
        this.ignoreChangeLineNum = ignoreChangeLineNum;
    }

    public long getId() {
        return this.id;
    }

    public long getCreateOrgId() {
        return this.createOrgId;
    }

    public void setCreateOrgId(long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public long getDemandModelId() {
        return this.demandModelId;
    }

    public void setDemandModelId(long demandModelId) {
        this.demandModelId = demandModelId;
    }

    public long getDemandPriorityModelId() {
        return this.demandPriorityModelId;
    }

    public void setDemandPriorityModelId(long demandPriorityModelId) {
        this.demandPriorityModelId = demandPriorityModelId;
    }

    public Date getScheduBeginDate() {
        return this.scheduBeginDate;
    }

    public void setScheduBeginDate(Date scheduBeginDate) {
        this.scheduBeginDate = scheduBeginDate;
    }

    public List<DynamicObject> getDemandDataSources() {
        return this.demandDataSources;
    }

    public void setDemandDataSources(List<DynamicObject> demandDataSources) {
        this.demandDataSources = demandDataSources;
    }

    public String getGranularity() {
        return this.granularity;
    }

    public void setGranularity(String granularity) {
        this.granularity = granularity;
    }

    /**
     * Reads the entryentity rows of the scheme definition and keeps, in row order, the
     * datasourcenum object of each row whose isjoincal flag is true.
     */
    private List<DynamicObject> getComputableDemandDataSources(DynamicObject planScheme) {
        DynamicObjectCollection entryEntities = planScheme.getDynamicObjectCollection("entryentity");
        return (List)entryEntities.stream().filter(entryEntity -> entryEntity.getBoolean("isjoincal")).map(entryEntity -> entryEntity.getDynamicObject("datasourcenum")).collect(Collectors.toList());
    }
}
