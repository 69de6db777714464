/*
 * Carries one schedule solution for the pfcs_schedule_solution entity. Each property is tagged
 * with the field id it corresponds to, and the two lists hold the schedule entries and the
 * exception entries. The class offers setters only, so its values are reachable only through these
 * annotated fields.
 */
package kd.mmc.pfcs.service.scheduling.model.metadata;

import java.math.BigDecimal;
import java.util.List;

import kd.mmc.pfcs.common.annotation.BaseDataField;
import kd.mmc.pfcs.common.annotation.ConvertPropertyConfig;

/**
 * 排产方案（pfcs_schedule_solution）
 */
@ConvertPropertyConfig(fieldId = "pfcs_schedule_solution")
public class SolutionEntity {

    @ConvertPropertyConfig(fieldId = "billno")
    private String billNo;

    @ConvertPropertyConfig(fieldId = "billstatus")
    private String billStatus;

    @BaseDataField
    @ConvertPropertyConfig(fieldId = "calnum")
    private Long calNum;

    /**
     * BigDecimal keeps the score exact. No scale or range is enforced here.
     */
    @ConvertPropertyConfig(fieldId = "fitness")
    private BigDecimal fitness;

    @ConvertPropertyConfig(fieldId = "scoredesc")
    private String scoreDesc;

    /**
     * A separate property bound to scoredesc_tag, set independently of scoreDesc.
     */
    @ConvertPropertyConfig(fieldId = "scoredesc_tag")
    private String scoreDescTag;

    @ConvertPropertyConfig(fieldId = "entryentity")
    private List<SolutionScheduleEntity> entryList;

    @ConvertPropertyConfig(fieldId = "exceptionentry")
    private List<SolutionException> exceptionList;

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public void setCalNum(Long calNum) {
        this.calNum = calNum;
    }

    public void setFitness(BigDecimal fitness) {
        this.fitness = fitness;
    }

    public void setScoreDesc(String scoreDesc) {
        this.scoreDesc = scoreDesc;
    }

    public void setScoreDescTag(String scoreDescTag) {
        this.scoreDescTag = scoreDescTag;
    }

    /**
     * Stores the given entry list without copying it. The same holds for setExceptionList.
     */
    public void setEntryList(List<SolutionScheduleEntity> entryList) {
        this.entryList = entryList;
    }

    public void setExceptionList(List<SolutionException> exceptionList) {
        this.exceptionList = exceptionList;
    }
}
