package kd.mmc.pfcs.service.scheduling.model.metadata;

import java.math.BigDecimal;
import java.util.List;

import kd.mmc.pfcs.common.annotation.BaseDataField;
import kd.mmc.pfcs.common.annotation.ConvertPropertyConfig;
import kd.mmc.pfcs.common.annotation.PkField;

/**
 * 排产方案（pfcs_schedule_solution）
 */
@ConvertPropertyConfig(fieldId = "pfcs_schedule_solution")
public class SolutionEntity {

    @ConvertPropertyConfig(fieldId = "id")
    @PkField
    private long id;

    @ConvertPropertyConfig(fieldId = "billno")
    private String billNo;

    @ConvertPropertyConfig(fieldId = "billstatus")
    private String billStatus;

    @BaseDataField
    @ConvertPropertyConfig(fieldId = "calnum")
    private Long calNum;

    @ConvertPropertyConfig(fieldId = "fitness")
    private BigDecimal fitness;

    @ConvertPropertyConfig(fieldId = "scoredesc")
    private String scoreDesc;

    @ConvertPropertyConfig(fieldId = "scoredesc_tag")
    private String scoreDescTag;

    @ConvertPropertyConfig(fieldId = "entryentity")
    private List<SolutionScheduleEntity> entryList;

    @ConvertPropertyConfig(fieldId = "exceptionentry")
    private List<SolutionException> exceptionList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Long getCalNum() {
        return calNum;
    }

    public void setCalNum(Long calNum) {
        this.calNum = calNum;
    }

    public BigDecimal getFitness() {
        return fitness;
    }

    public void setFitness(BigDecimal fitness) {
        this.fitness = fitness;
    }

    public String getScoreDesc() {
        return scoreDesc;
    }

    public void setScoreDesc(String scoreDesc) {
        this.scoreDesc = scoreDesc;
    }

    public String getScoreDescTag() {
        return scoreDescTag;
    }

    public void setScoreDescTag(String scoreDescTag) {
        this.scoreDescTag = scoreDescTag;
    }

    public List<SolutionScheduleEntity> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<SolutionScheduleEntity> entryList) {
        this.entryList = entryList;
    }

    public List<SolutionException> getExceptionList() {
        return exceptionList;
    }

    public void setExceptionList(List<SolutionException> exceptionList) {
        this.exceptionList = exceptionList;
    }
}
