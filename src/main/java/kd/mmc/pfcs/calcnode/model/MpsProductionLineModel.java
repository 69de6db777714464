/*
 * Turns one production-line rule record into a line model for scheduling. The constructor copies
 * the rule's header values, then builds three child lists. The first holds one schedule model per
 * entry row and collects the ids of rows typed as material. The other two hold the entries of the
 * referenced change-line rule and mutual-exclusion rule, both loaded from cache by id. totalCapa,
 * workDayNum, currentChangeLineNum, productiontype and productionutilization are not read from the
 * rule and change only through setters, so they carry running state for callers.
 */
package kd.mmc.pfcs.calcnode.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description : 产品线定义实体，关联产品线的相关数据，以及切换产线数据、约束产线数据、排产班次数据
 */

public class MpsProductionLineModel {
    private long id;//产品线定义id（规则定义id）
    private long creatorgid;//创建组织
    private long productionlineid;//生产线id
    private String productionLineiNumber;//生产线编号
    private String productiontype;//产品线类型
    private String capacityType;//产出类型
    private String schedutype;//排产规则
    private long demandpriority;//需求优先级 非必录，可空
    private long shift;//班次
    private BigDecimal capacityutilization;//产能利用率
    private BigDecimal productionutilization;//生产效率
    /**
     * 0 when the rule has no change-line rule; mpsChangeLineMessage is still called with it.
     */
    private long changelineid;//切换产线数据id
    /**
     * 0 when the rule has no mutual-exclusion rule; mpsMutualMessage is still called with it.
     */
    private long mutualid;//约束产线数据id
    private Integer changeLineMaxNum;//切换上限  为了允许用户不填切换次数限制，所以这里使用Integer
    /**
     * Starts at 0 and this class changes it only through its setter.
     */
    private int currentChangeLineNum;//当前切换次数
    private String changeLineType;//切换类型
    /**
     * Holds ids of entry rows typed bd_material only; being a Set, a repeated material is kept
     * once.
     */
    private Set<Long> matId;//物料id
    private BigDecimal totalCapa;//总产能
    private Integer workDayNum;//工作天数
    private long orderEntryId;//当前工单分录id（这里用来标记通过工单产线表中哪一行来拿该产线，同一行中的其他数据）
    /**
     * Null after the no-argument constructor; the rule constructor always sets these three lists,
     * possibly empty.
     */
    private List<MpsProductionScheduModel> mpsProductionScheduModels;
    private List<MpsChangeLineModel> mpsChangeLineModels;
    private List<MpsMutualModel> mpsMutualModels;

    /**
     * createorg, prolinenum and shiftwork are dereferenced without a null check, so the rule must
     * have them; demandlevel, prochangerules and mutexrules are optional and become 0 when absent.
     */
    public MpsProductionLineModel(DynamicObject rule) {
        this.id = rule.getLong("id");
        this.creatorgid = rule.getDynamicObject("createorg").getLong("id");
        DynamicObject productionDyn = rule.getDynamicObject("prolinenum");
        this.productionlineid = productionDyn.getLong("id");
        this.productionLineiNumber = productionDyn.getString("number");
        this.capacityType = rule.getString("capacitytype");
        this.schedutype = rule.getString("productrule");
        DynamicObject demandpriorityDyn = rule.getDynamicObject("demandlevel");
        if (demandpriorityDyn == null) {
            this.demandpriority = 0L;
        } else {
            this.demandpriority = demandpriorityDyn.getLong("id");
        }
        this.shift = rule.getDynamicObject("shiftwork").getLong("id");
        // proutiliz fills capacityutilization only; productionutilization is left null here.
        this.capacityutilization = rule.getBigDecimal("proutiliz");
        if (rule.getDynamicObject("prochangerules") == null) {
            this.changelineid = 0L;
        } else {
            this.changelineid = rule.getDynamicObject("prochangerules").getLong("id");
        }
        if (rule.getDynamicObject("mutexrules") == null) {
            this.mutualid = 0L;
        } else {
            this.mutualid = rule.getDynamicObject("mutexrules").getLong("id");
        }
        // Set explicitly so a new model carries no order entry row until a caller sets one.
        this.orderEntryId = 0L;
        DynamicObjectCollection dynamicObjectCollection = rule.getDynamicObjectCollection("m_entryentity");
        mpsProductionScheduModelsMessage(dynamicObjectCollection);
        // changelineid and mutualid must be assigned above before these calls, because the loaders
        // receive them.
        mpsChangeLineMessage(changelineid);
        mpsMutualMessage(mutualid);
    }

    /**
     * Only matId is created here; every list and String stays null and every number 0, so this
     * form must be filled through setters.
     */
    public MpsProductionLineModel() {
        this.matId = new HashSet<>(16);
    }

    //装配约束生产线相关信息
    private void mpsMutualMessage(long mutualid) {
        // Created before the lookup so the list is empty, not null, when nothing is found.
        mpsMutualModels = new ArrayList<>(16);
        DynamicObject mutualModel = BusinessDataServiceHelper.loadSingleFromCache(mutualid,
                "pfcs_mutexrule");
        // When the lookup returns null, the method stops and leaves the list empty.
        if (mutualModel == null) {
            return;
        }
        DynamicObjectCollection mutualModelEntrys = mutualModel.getDynamicObjectCollection("entryentity");
        for (DynamicObject mutualModelEntry : mutualModelEntrys) {
            mpsMutualModels.add(new MpsMutualModel(mutualModelEntry));
        }
    }

    //装配切换生产线相关信息
    private void mpsChangeLineMessage(long changelineid) {
        // Created before the lookup; when no rule is found, changeLineMaxNum and changeLineType
        // keep their current values.
        mpsChangeLineModels = new ArrayList<>(16);
        DynamicObject changeLine = BusinessDataServiceHelper.loadSingleFromCache(changelineid,
                "pfcs_exchangerule");
        if (changeLine == null) {
            return;
        }
        // A missing changemaxtime stays null to mean no limit; getInt is called only when a value
        // is present.
        if (null == changeLine.get("changemaxtime")) {
            changeLineMaxNum = null;
        } else {
            changeLineMaxNum = changeLine.getInt("changemaxtime");
        }
        changeLineType = changeLine.getString("changemaxrange");
        DynamicObjectCollection changeLineEntrys = changeLine.getDynamicObjectCollection("entryentity");
        for (DynamicObject changeLineEntry : changeLineEntrys) {
            mpsChangeLineModels.add(new MpsChangeLineModel(changeLineEntry));
        }
    }

    //装配不同产线生产信息（计划产量、节拍数等相关数据）
    private void mpsProductionScheduModelsMessage(DynamicObjectCollection dynamicObjectCollection) {
        mpsProductionScheduModels = new ArrayList<>(16);
        // Recreated here, so the rule constructor always starts from an empty material set.
        matId = new HashSet<>(16);
        for (DynamicObject dynamicObjects : dynamicObjectCollection) {
            MpsProductionScheduModel mpsProductionScheduModel = new MpsProductionScheduModel(dynamicObjects);
            mpsProductionScheduModels.add(mpsProductionScheduModel);
            // Example: rows typed bd_material with ids 5, 5 and 9 give matId {5, 9}; rows of
            // another type are still scheduled but not added.
            if ("bd_material".equals(mpsProductionScheduModel.getProductiontype())) {
                matId.add(mpsProductionScheduModel.getProductionid());
            }
        }
    }

    //得到此生产线实体
    public MpsProductionLineModel getProduction(List<MpsProductionLineModel> productionLineModels, Long lineId) {
        for (MpsProductionLineModel mpsProductionLineModel : productionLineModels) {
            if (lineId.equals(mpsProductionLineModel.getProductionlineid())) {
                return mpsProductionLineModel;
            }
        }
        return null;
    }

    public Set<Long> getMatId() {
        return matId;
    }

    public void setMatId(Set<Long> matId) {
        this.matId = matId;
    }

    public List<MpsChangeLineModel> getMpsChangeLineModels() {
        return mpsChangeLineModels;
    }

    public void setMpsChangeLineModels(List<MpsChangeLineModel> mpsChangeLineModels) {
        this.mpsChangeLineModels = mpsChangeLineModels;
    }

    public List<MpsMutualModel> getMpsMutualModels() {
        return mpsMutualModels;
    }

    public void setMpsMutualModels(List<MpsMutualModel> mpsMutualModels) {
        this.mpsMutualModels = mpsMutualModels;
    }

    public List<MpsProductionScheduModel> getMpsProductionScheduModels() {
        return mpsProductionScheduModels;
    }

    public void setMpsProductionScheduModels(List<MpsProductionScheduModel> mpsProductionScheduModels) {
        this.mpsProductionScheduModels = mpsProductionScheduModels;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCreatorgid() {
        return creatorgid;
    }

    public void setCreatorgid(long creatorgid) {
        this.creatorgid = creatorgid;
    }

    public long getProductionlineid() {
        return productionlineid;
    }

    public void setProductionlineid(long productionlineid) {
        this.productionlineid = productionlineid;
    }

    public String getProductiontype() {
        return productiontype;
    }

    public void setProductiontype(String productiontype) {
        this.productiontype = productiontype;
    }

    public String getCapacityType() {
        return capacityType;
    }

    public void setCapacityType(String capacityType) {
        this.capacityType = capacityType;
    }

    public String getSchedutype() {
        return schedutype;
    }

    public void setSchedutype(String schedutype) {
        this.schedutype = schedutype;
    }

    public long getDemandpriority() {
        return demandpriority;
    }

    public void setDemandpriority(long demandpriority) {
        this.demandpriority = demandpriority;
    }

    public long getShift() {
        return shift;
    }

    public void setShift(long shift) {
        this.shift = shift;
    }

    public BigDecimal getCapacityutilization() {
        return capacityutilization;
    }

    public void setCapacityutilization(BigDecimal capacityutilization) {
        this.capacityutilization = capacityutilization;
    }

    public BigDecimal getProductionutilization() {
        return productionutilization;
    }

    public void setProductionutilization(BigDecimal productionutilization) {
        this.productionutilization = productionutilization;
    }

    public long getChangelineid() {
        return changelineid;
    }

    public void setChangelineid(long changelineid) {
        this.changelineid = changelineid;
    }

    public long getMutualid() {
        return mutualid;
    }

    public void setMutualid(long mutualid) {
        this.mutualid = mutualid;
    }

    public Integer getChangeLineMaxNum() {
        return changeLineMaxNum;
    }

    /**
     * Takes an int, so it cannot set the limit back to null; only mpsChangeLineMessage leaves it
     * null.
     */
    public void setChangeLineMaxNum(int changeLineMaxNum) {
        this.changeLineMaxNum = changeLineMaxNum;
    }

    public String getChangeLineType() {
        return changeLineType;
    }

    public void setChangeLineType(String changeLineType) {
        this.changeLineType = changeLineType;
    }

    public BigDecimal getTotalCapa() {
        return totalCapa;
    }

    public void setTotalCapa(BigDecimal totalCapa) {
        this.totalCapa = totalCapa;
    }

    public Integer getWorkDayNum() {
        return workDayNum;
    }

    public void setWorkDayNum(Integer workDayNum) {
        this.workDayNum = workDayNum;
    }

    public int getCurrentChangeLineNum() {
        return currentChangeLineNum;
    }

    public void setCurrentChangeLineNum(int currentChangeLineNum) {
        this.currentChangeLineNum = currentChangeLineNum;
    }

    public String getProductionLineiNumber() {
        return productionLineiNumber;
    }

    public void setProductionLineiNumber(String productionLineiNumber) {
        this.productionLineiNumber = productionLineiNumber;
    }

    public long getOrderEntryId() {
        return orderEntryId;
    }

    public void setOrderEntryId(long orderEntryId) {
        this.orderEntryId = orderEntryId;
    }
}
