/*
 * Carries one production demand line through scheduling. It holds the organisations, the source
 * order and source bill references, the material, quantities, timing figures (tact, batch, cycle,
 * changeover) and the combination key. The fields are package-private, so other classes in this
 * package can read them directly as well as through the getters and setters. The static
 * convertToHours helper turns a duration given in seconds or minutes into hours, since the time
 * fields are meant to be kept in hours. SchedulePlanSaveModel reads these values to fill each
 * saved schedule plan row.
 */
package kd.mmc.pfcs.calcnode.productcal.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/**
 * Implementing Serializable lets instances be copied as a whole. The static entityKey is not part
 * of that serialized state.
 */
public class Order implements Serializable {

    Long id;//主键Id
    Long orgId;//生产组织
    Long demandOrgId;//需求组织

    String sourceorderbillno;//源订单编号
    Integer sourceOrderSeq;//源订单分录行号

    Long material;//物料Id
    /**
     * sequence becomes the saved scheduleseq, and SchedulePlanSaveModel writes 0 when it is null.
     */
    Integer sequence;//优先级
    Integer priority;//等级
    BigDecimal requiredQty;//需求数量订单数量,下单数量
    BigDecimal availableSupply;//可用供给
    BigDecimal tactTime;//节拍
    /**
     * The only unit strings that convertToHours recognises are "hour", "second" and "minute".
     */
    String timeUnit;//需要统一单位-小时
    BigDecimal batchQty;//批量
    BigDecimal batchCount;//批次 每天最大可生产批次数,同时也表示日产能
    BigDecimal totalTime;//总耗时
    Date demandDate; //需求日期
    /**
     * remainingQty is independent of requiredQty and availableSupply. Nothing in this class
     * derives it from them.
     */
    BigDecimal remainingQty;//剩余数量
    Long sourcebillid;//源单单据（MO，订单etc.）ID
    Integer sourceseq;//源单分录seq值
    Long sourcebillentryid;//源单单据分录ID
    Long sourcebilltype;//源单类型
    String sourcebillno;//源单编码

    //以下是从针对MO源单更新带出来的
    Long auxiliary;//辅助属性类别
    Long configure;//配置属性
    Long tracknumber;//跟踪号
    BigDecimal orderqty;//源单数量
    Long sourceunit;//源单单位
    Long baseUnit;//基本单位

    Date requireDate;//期望日期

    //从合并组中单独拆分出来的
    Boolean isCacheBatch;

    //下面三个合并使用，其余组合使用源订单编号，源订单分录行seq集合N-1
    Long sourceorderid;//源订单Id
    Long sourceorderentryid;//源订单分录Id
    BigDecimal cycle;//生产周期
    BigDecimal dailyproduction;//日产能
    BigDecimal prepareTime;//换型耗时
    /**
     * mergeKey is copied unchanged into the "mergekey" field of the saved schedule plan.
     */
    String mergeKey;//组合key,需要保存到算法实体字段

    /**
     * This static key is shared by every Order. Calling setEntityKey changes it for all instances
     * at once.
     */
    static String entityKey = "pfcs_schedulplan_s";

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BigDecimal getRemainingQty() {
        return this.remainingQty;
    }

    public void setRemainingQty(BigDecimal remainingQty) {
        this.remainingQty = remainingQty;
    }

    public Long getMaterial() {
        return this.material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Integer getSequence() {
        return this.sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public Integer getPriority() {
        return this.priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public BigDecimal getRequiredQty() {
        return this.requiredQty;
    }

    public void setRequiredQty(BigDecimal requiredqQty) {
        this.requiredQty = requiredqQty;
    }

    public BigDecimal getAvailableSupply() {
        return this.availableSupply;
    }

    public void setAvailableSupply(BigDecimal availableSupply) {
        this.availableSupply = availableSupply;
    }

    public BigDecimal getTactTime() {
        return this.tactTime;
    }

    public void setTactTime(BigDecimal tactTime) {
        this.tactTime = tactTime;
    }

    public BigDecimal getBatchQty() {
        return this.batchQty;
    }

    public void setBatchQty(BigDecimal batchQty) {
        this.batchQty = batchQty;
    }

    public Date getDemandDate() {
        return this.demandDate;
    }

    public void setDemandDate(Date demandDate) {
        this.demandDate = demandDate;
    }

    public BigDecimal getTotalTime() {
        return this.totalTime;
    }

    public void setTotalTime(BigDecimal totalTime) {
        this.totalTime = totalTime;
    }

    public BigDecimal getBatchCount() {
        return this.batchCount;
    }

    public void setBatchCount(BigDecimal batchCount) {
        this.batchCount = batchCount;
    }

    public String getSourceorderbillno() {
        return this.sourceorderbillno;
    }

    public void setSourceorderbillno(String sourceorderbillno) {
        this.sourceorderbillno = sourceorderbillno;
    }

    public String getTimeUnit() {
        return this.timeUnit;
    }

    public void setTimeUnit(String timeUnit) {
        this.timeUnit = timeUnit;
    }

    public Long getSourcebillid() {
        return this.sourcebillid;
    }

    public void setSourcebillid(Long sourcebillid) {
        this.sourcebillid = sourcebillid;
    }

    public Integer getSourceseq() {
        return this.sourceseq;
    }

    public void setSourceseq(Integer sourceseq) {
        this.sourceseq = sourceseq;
    }

    public Long getSourcebillentryid() {
        return this.sourcebillentryid;
    }

    public void setSourcebillentryid(Long sourcebillentryid) {
        this.sourcebillentryid = sourcebillentryid;
    }

    public Long getOrgId() {
        return this.orgId;
    }

    /**
     * There is no setter next to getOrgId. setOrgId appears further down in the class.
     */
    public Integer getSourceOrderSeq() {
        return this.sourceOrderSeq;
    }

    public void setSourceOrderSeq(Integer sourceOrderSeq) {
        this.sourceOrderSeq = sourceOrderSeq;
    }

    public Long getAuxiliary() {
        return auxiliary;
    }

    public void setAuxiliary(Long auxiliary) {
        this.auxiliary = auxiliary;
    }

    public Long getConfigure() {
        return configure;
    }

    public void setConfigure(Long configure) {
        this.configure = configure;
    }

    public Long getTracknumber() {
        return tracknumber;
    }

    public void setTracknumber(Long tracknumber) {
        this.tracknumber = tracknumber;
    }

    public BigDecimal getOrderqty() {
        return orderqty;
    }

    public void setOrderqty(BigDecimal orderqty) {
        this.orderqty = orderqty;
    }

    public Long getSourceunit() {
        return sourceunit;
    }

    public void setSourceunit(Long sourceunit) {
        this.sourceunit = sourceunit;
    }

    public Date getRequireDate() {
        return requireDate;
    }

    public void setRequireDate(Date requireDate) {
        this.requireDate = requireDate;
    }

    public static String getEntityKey() {
        return entityKey;
    }

    /**
     * Because entityKey is static, this setter changes a process-wide value and not just one
     * order.
     */
    public static void setEntityKey(String entityKey) {
        Order.entityKey = entityKey;
    }

    public Long getDemandOrgId() {
        return demandOrgId;
    }

    public void setDemandOrgId(Long demandOrgId) {
        this.demandOrgId = demandOrgId;
    }

    /**
     * Can return null. Callers that unbox the result must handle the unset case.
     */
    public Boolean getCacheBatch() {
        return isCacheBatch;
    }

    public void setCacheBatch(Boolean cacheBatch) {
        isCacheBatch = cacheBatch;
    }

    public Long getSourceorderid() {
        return sourceorderid;
    }

    public void setSourceorderid(Long sourceorderid) {
        this.sourceorderid = sourceorderid;
    }

    public Long getSourceorderentryid() {
        return sourceorderentryid;
    }

    public void setSourceorderentryid(Long sourceorderentryid) {
        this.sourceorderentryid = sourceorderentryid;
    }

    public BigDecimal getDailyproduction() {
        return dailyproduction;
    }

    public void setDailyproduction(BigDecimal dailyproduction) {
        this.dailyproduction = dailyproduction;
    }

    public BigDecimal getCycle() {
        return cycle;
    }

    public void setCycle(BigDecimal cycle) {
        this.cycle = cycle;
    }

    public Long getSourcebilltype() {
        return sourcebilltype;
    }

    public void setSourcebilltype(Long sourcebilltype) {
        this.sourcebilltype = sourcebilltype;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSourcebillno() {
        return sourcebillno;
    }

    public void setSourcebillno(String sourcebillno) {
        this.sourcebillno = sourcebillno;
    }

    public BigDecimal getPrepareTime() {
        return prepareTime;
    }

    public void setPrepareTime(BigDecimal prepareTime) {
        this.prepareTime = prepareTime;
    }

    public Long getBaseUnit() {
        return baseUnit;
    }

    public void setBaseUnit(Long baseUnit) {
        this.baseUnit = baseUnit;
    }

    public String getMergeKey() {
        return mergeKey;
    }

    public void setMergeKey(String mergeKey) {
        this.mergeKey = mergeKey;
    }

    /**
     * Converts a duration to hours by dividing at scale 10 with HALF_UP rounding. For example, 90
     * "minute" becomes 90/60 = 1.5000000000, and 5400 "second" becomes 5400/3600 = 1.5000000000.
     * Any other unit string returns ZERO rather than failing, so a misspelt unit quietly yields no
     * time. Switching on a null unit throws NullPointerException. A null value is returned
     * unchanged for "hour", but throws for "second" and "minute" when divide is called.
     */
    public static BigDecimal convertToHours(BigDecimal value, String unit) {
        switch (unit) {
            case "hour":
                return value;
            case "second":
                return value.divide(BigDecimal.valueOf(3600), 10, RoundingMode.HALF_UP); // 秒 → 小时
            case "minute":
                return value.divide(BigDecimal.valueOf(60), 10, RoundingMode.HALF_UP);   // 分钟 → 小时
            default:
                return BigDecimal.ZERO;
        }
    }

}
