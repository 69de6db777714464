/*
 * Splits unscheduled demand orders across the production lines that can make their material,
 * weighing each line's remaining capacity against the time the order would use. doWork pulls the
 * plan scheme, line rules and unscheduled model from the execution environment, then branceLine
 * walks every unscheduled row and offers its remaining quantity to the material's sorted candidate
 * lines one after another. For each line, a capacity-type branch computes the time used,
 * preparation time and changeover loss are added, and setrObjectValue decides how much the line
 * takes. The line's remaining capacity and the order's remaining quantity are written back into
 * shared state, so later orders see what earlier ones consumed. Results collect as nine-slot
 * header rows and five-slot detail rows, which saveCusparam hands to the unscheduled model at the
 * end.
 */
package kd.mmc.pfcs.calcnode.newcalc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.pfcs.calcnode.model.MpsChangeLineModel;
import kd.mmc.pfcs.calcnode.model.MpsMaToProLineModel;
import kd.mmc.pfcs.calcnode.model.MpsPlanResourceDataModel;
import kd.mmc.pfcs.calcnode.model.MpsProLineRuleModel;
import kd.mmc.pfcs.calcnode.model.MpsProductionLineModel;
import kd.mmc.pfcs.calcnode.model.MpsProductionScheduModel;
import kd.mmc.pfcs.calcnode.model.MpsUnscheduModel;
import kd.mmc.pfcs.calcnode.model.MpsWorkingCalendarModel;
import kd.mmc.pfcs.common.consts.MpsPlanExcepetion;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * One instance carries all allocation state for a run in its fields, and the helpers below read
 * and update those fields instead of passing results around.
 */
public class MpsBranceLineStep implements ICalcStep {

    /**
     * Execution environment, used for service lookup and for the run-log number and id stamped on
     * every header row.
     */
    protected ExecutionEnv env;
    private MpsProLineRuleModel mpsProLineRuleModel;
    private MpsUnscheduModel mpsUnscheduModel;
    private MpsPlanSchemeModel mpsPlanSchemeModel;
    /**
     * Nonzero entry ids of orders that went through line splitting; orders already tied to a line
     * never reach this list.
     */
    private List<String> entityIds = new ArrayList<String>(16);
    /**
     * Schedule entry picked by the most recent capacity calculation; setrObjectValue reads its
     * beat time and beat quantity, so a capacity method must run before it for the same line.
     */
    private MpsProductionScheduModel mpsProductionScheduModel;
    /**
     * Header rows, nine slots each, laid out by setObjectValue; a line id of 0 marks quantity that
     * no line took.
     */
    private List<Object[]> saveList;
    /**
     * Detail rows, five slots each, grouped by demand order id in the order they were added.
     */
    private Map<Long, List<Object[]>> saveDetailoList;
    /**
     * Keyed by "lineId,matId"; holds units a line could still turn out for a material beyond what
     * an earlier order needed, filled only in bulk mode and drawn down by dealProSubQty.
     */
    private Map<String, BigDecimal> lineMatIdToQty;
    /**
     * Demand order id to quantity still to place; every line step rereads and overwrites it
     * instead of trusting a local copy.
     */
    private Map<Long, BigDecimal> sourIdTounscheduledqty;

    /**
     * Looks up the services first, because every helper reads them from fields, then runs the
     * split once; the empty string is always returned.
     */
    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {

        this.env = env;
        this.mpsPlanSchemeModel = env.getService(MpsPlanSchemeModel.class);
        this.mpsProLineRuleModel = env.getService(MpsProLineRuleModel.class);
        this.mpsUnscheduModel = env.getService(MpsUnscheduModel.class);
        // The result containers and quantity maps are recreated here, so a run starts with no
        // surplus or remaining quantities left from a previous run.
        this.saveList = new ArrayList<>(16);
        this.saveDetailoList = new HashMap<>(16);

        lineMatIdToQty = new HashMap<String, BigDecimal>(16);
        sourIdTounscheduledqty = new HashMap<Long, BigDecimal>(16);
        // 产线与生产资源对应表数据
        List<MpsMaToProLineModel> mpsMaToProLineModel = this.mpsProLineRuleModel
                .getMpsMaToProLineModel();
        // 产线模型数据
        List<MpsProductionLineModel> productionLineModels = this.mpsProLineRuleModel
                .getProductionLineModels();
        // 取出初始工作日历数据
        List<MpsWorkingCalendarModel> mpsWorkingCalendarModel = this.mpsProLineRuleModel
                .getMpsWorkingCalendarModel();
        // Results go back out through mpsUnscheduModel in saveCusparam rather than through the
        // return value.
        branceLine(mpsMaToProLineModel, productionLineModels,
                mpsWorkingCalendarModel);
        return "";
    }

    /**
     * Reads the unscheduled rows once, in DataSet order, so earlier rows get first claim on line
     * capacity and on any surplus kept in lineMatIdToQty.
     */
    private void branceLine(List<MpsMaToProLineModel> mpsMaToProLineModel,
                            List<MpsProductionLineModel> productionLineModels,
                            List<MpsWorkingCalendarModel> mpsWorkingCalendarModel) {
        MpsPlanResourceDataModel resourceDataModel = env.getService(MpsPlanResourceDataModel.class);
        // The DataSet is consumed by a single hasNext/next pass; nothing rewinds it.
        DataSet unscheduData = resourceDataModel.getUnscheduData();
        // 是否产线参与排产
        Boolean noOtherLinePro = this.mpsPlanSchemeModel.getNoOtherLinePro();
        // 产线与初始物料对应缓存
        Map<Long, Long> lineToPreMat = new MpsWorkingCalendarModel().getInitMat(mpsWorkingCalendarModel, this.mpsPlanSchemeModel.getScheduBeginDate(), this.mpsPlanSchemeModel.getScheduEndDate());
        // 物料与产线对应
        Map<Long, List<Long>> matIdToProLine = new HashMap<>(16);
        // Names are collected in the same stream order as the ids, so both cached lists line up
        // index by index for a material.
        Map<Long, List<String>> matIdToProLineName = new HashMap<>(16);
        // A single counter for the whole run, not per order: it stamps the order in which detail
        // rows were written across all orders.
        int detailSeq = 1;
        while (unscheduData.hasNext()) {
            Row unScheduRow = unscheduData.next();
            // 物料
            Long matId = unScheduRow.getLong("materiel");
            // 指定了产线
            Long lineId = unScheduRow.getLong("entryentity.appointline");
            // An appointed line wins; the calculated line is only used when the appointed one is
            // null or 0.
            if (lineId == null || lineId.equals(0L)) {
                lineId = unScheduRow.getLong("entryentity.calcline");
            }
            Long orderId = unScheduRow.getLong("id");
            //指定了产线不用分线
            if (lineId != null && !lineId.equals(0L)) {
                Object[] saveDetailObject = new Object[5];
                BigDecimal assaginedqty = unScheduRow.getBigDecimal("entryentity.assaginedqty");
                setDetailMessage(saveDetailObject, orderId, assaginedqty, MpsPlanExcepetion.exsitProLine(), lineId);
                setSameIdValue(orderId, saveDetailObject, detailSeq);
                continue;
            }
            Long entryId = unScheduRow.getLong("entryentity.id");
            BigDecimal unscheduledqty = unScheduRow.getBigDecimal("entryentity.unscheduledqty");
            // When the entry has no unscheduled quantity, the whole order quantity is treated as
            // still to place.
            if (unscheduledqty == null) {
                unscheduledqty = unScheduRow.getBigDecimal("orderqty");
            }
            // From here on, the map holds the order's remaining quantity and the line steps update
            // it as lines take their share.
            this.sourIdTounscheduledqty.put(orderId, unscheduledqty);
            List<Long> sortProductionLineIds;
            List<String> sortProductionLineNames;
            // Candidate lines are sorted once per material and cached, so every later order for
            // that material tries the lines in the same order.
            if (!matIdToProLine.containsKey(matId)) {
                List<MpsMaToProLineModel> sortProductionLineIdList = new MpsMaToProLineModel().getSortProductionLineIds(mpsMaToProLineModel, matId, mpsUnscheduModel);
                sortProductionLineIds = sortProductionLineIdList.stream().map(x -> x.getProductionLineid()).collect(Collectors.toList());
                matIdToProLine.put(matId, sortProductionLineIds);
                sortProductionLineNames = sortProductionLineIdList.stream().map(x -> x.getProductionLineName()).collect(Collectors.toList());
                matIdToProLineName.put(matId, sortProductionLineNames);
            } else {
                sortProductionLineIds = matIdToProLine.get(matId);
                sortProductionLineNames = matIdToProLineName.get(matId);
            }
            List<Long> sortProductionLineIds_clone = new ArrayList<>(sortProductionLineIds);
            // Preparation time per material is fresh for each order: a capacity method fills it
            // and getPerparAndLossCapa reads it within the same line step.
            Map<Long, BigDecimal> matToPerparTime = new HashMap<>(16);
            if (entryId != null && entryId.longValue() != 0L) {
                this.entityIds.add(entryId.toString());
            }
            // 无可用产线
            if (sortProductionLineIds == null || sortProductionLineIds.isEmpty()) {
                this.noMatToProduction(orderId, entryId, detailSeq);
                detailSeq++;
                continue;
            }
            for (Long proLineId : sortProductionLineIds) {
                // Reread on every pass, because the previous line may already have taken part of
                // the order.
                unscheduledqty = this.sourIdTounscheduledqty.get(orderId);
                Object[] saveObject = new Object[9];
                Object[] saveDetailObject = new Object[5];
                boolean isContinue = true;
                MpsProductionLineModel productionLine = new MpsProductionLineModel().getProduction(productionLineModels, proLineId);
                // A candidate line missing from the line models is logged, dropped from the open-line
                // copy and skipped, and detailSeq is not advanced. When no open line is left, the
                // order's unplaced quantity gets its header row.
                if (productionLine == null) {
                    sortProductionLineIds_clone.remove(proLineId);
                    this.setDetailMessage(saveDetailObject, orderId, BigDecimal.ZERO, MpsPlanExcepetion.productionNotExist(Long.toString(proLineId)), 0L);
                    this.setSameIdValue(orderId, saveDetailObject, detailSeq);
                    if (sortProductionLineIds_clone.isEmpty()) {
                        Object[] saveObject_nullline = new Object[9];
                        this.setObjectValue(saveObject_nullline, orderId, entryId, 0L, unscheduledqty, MpsPlanExcepetion.noLineSchedu(String.join(",", sortProductionLineNames)), unscheduledqty);
                        this.saveList.add(saveObject_nullline);
                        break;
                    }
                    continue;
                }
                // 总产能
                BigDecimal totalCapa = productionLine.getTotalCapa();
                // Same "lineId,matId" key format as in dealProSubQty and setrObjectValue, so
                // surplus stored there is found here.
                String proMatId = proLineId + "," + matId;
                // 该产线是否分配过物料
                if ((mpsPlanSchemeModel.getBulkPro() && this.lineMatIdToQty.get(proMatId) != null && BigDecimal.ZERO.compareTo(this.lineMatIdToQty.get(proMatId)) != 0) || (totalCapa.compareTo(BigDecimal.ZERO) > 0)) {
                    String capacityType = productionLine.getCapacityType();
                    // "A" prices the order as cycle time times quantity, "B" as whole beats
                    // rounded up, and "C" from daily output. Any other type computes nothing,
                    // leaves isContinue true and moves on to the next line.
                    if ("A".equals(capacityType)) {
                        // 基于单位工时分线
                        BigDecimal unitCapa = this.unitHouBrance(productionLine, matId, unscheduledqty, matToPerparTime);
                        // 换产损失 准备时间
                        BigDecimal perparTime = this.getPerparAndLossCapa(productionLine, matId, lineToPreMat, proLineId, matToPerparTime, BigDecimal.ZERO, capacityType);
                        // The order of steps matters: the capacity method sets
                        // mpsProductionScheduModel and the preparation-time entry before
                        // getPerparAndLossCapa and setrObjectValue read them.
                        isContinue = this.setrObjectValue(orderId, entryId, proLineId, totalCapa, unitCapa, productionLine, saveObject, sortProductionLineIds_clone, sortProductionLineNames, noOtherLinePro, perparTime, saveDetailObject, matId);
                    } else if ("B".equals(capacityType)) {
                        // 基于批次工时分线
                        BigDecimal batchHourCapa = this.batchHourBrance(productionLine, matId, orderId, unscheduledqty, totalCapa, matToPerparTime, entryId);
                        // 换产损失 准备时间
                        BigDecimal perparTime = this.getPerparAndLossCapa(productionLine, matId, lineToPreMat, proLineId, matToPerparTime, batchHourCapa, capacityType);
                        isContinue = this.setrObjectValue(orderId, entryId, proLineId, totalCapa, batchHourCapa, productionLine, saveObject, sortProductionLineIds_clone, sortProductionLineNames, noOtherLinePro, perparTime, saveDetailObject, matId);
                    } else if ("C".equals(capacityType)) {
                        // 基于日产能分线
                        BigDecimal dailyCapa = this.dailyCapa(productionLine, matId, lineId, unscheduledqty, matToPerparTime);
                        // 换产损失 准备时间
                        BigDecimal perparTime = this.getPerparAndLossCapa(productionLine, matId, lineToPreMat, proLineId, matToPerparTime, BigDecimal.ZERO, capacityType);
                        isContinue = this.setrObjectValue(orderId, entryId, proLineId, totalCapa, dailyCapa, productionLine, saveObject, sortProductionLineIds_clone, sortProductionLineNames, noOtherLinePro, perparTime, saveDetailObject, matId);
                    }
                    // Each worked line leaves one detail row; the loop stops once setrObjectValue
                    // reports that the order is finished or that no open line is left.
                    this.setSameIdValue(orderId, saveDetailObject, detailSeq);
                    detailSeq++;
                    if (!isContinue) {
                        break;
                    }
                } else {
                    // 总产能为0，产线无可用产能
                    boolean isTotalZero = setTotalIsZeroMessage(noOtherLinePro, saveDetailObject, orderId, entryId, productionLine, sortProductionLineIds_clone, sortProductionLineNames, unscheduledqty);
                    this.setSameIdValue(orderId, saveDetailObject, detailSeq);
                    if (!isTotalZero) {
                        detailSeq++;
                        break;
                    }
                    detailSeq++;
                }
            }
        }
        //缓存自定义参数
        this.saveCusparam();
    }

    /**
     * Returns false only when removing this line leaves no open line, which tells the caller to
     * stop trying lines for the order.
     */
    private Boolean setTotalIsZeroMessage(Boolean noOtherLinePro, Object[] saveDetailObject, Long id,
                                          Long entryId, MpsProductionLineModel productionLine,
                                          List<Long> sortProductionLineIds_clone, List<String> sortProductionLineNumbers,
                                          BigDecimal unscheduledqty) {
        // Removal is by value from the per-order copy; the cached candidate list for the material
        // is untouched.
        sortProductionLineIds_clone.remove(Long.valueOf(productionLine.getProductionlineid()));
        this.setDetailMessage(saveDetailObject, id, BigDecimal.ZERO, MpsPlanExcepetion.noOtherLineSchedu(), productionLine.getProductionlineid());
        // 无可排产产线
        if (sortProductionLineIds_clone.size() == 0) {
            Object[] saveObject_nullline = new Object[9];
            // 剩余未排数量
            this.setObjectValue(saveObject_nullline, id, entryId, 0L, unscheduledqty, MpsPlanExcepetion.noLineSchedu(String.join(",", sortProductionLineNumbers)), unscheduledqty);
            this.saveList.add(saveObject_nullline);
            return false;
        }
        return true;
    }

    /**
     * Both rows use the quantity stored in sourIdTounscheduledqty for this order, so it must be
     * recorded before this is called.
     */
    private void noMatToProduction(Long orderId, Long entryId, int detailSeq) {
        Object[] saveDetailObject = new Object[5];
        this.setDetailMessage(saveDetailObject, orderId, BigDecimal.ZERO, MpsPlanExcepetion.noMatToProduction(), 0L);
        this.setSameIdValue(orderId, saveDetailObject, detailSeq);
        Object[] headerNoLine = new Object[9];
        BigDecimal unScheduledQty = this.sourIdTounscheduledqty.get(orderId);
        setObjectValue(headerNoLine, orderId, entryId, 0L, unScheduledQty, MpsPlanExcepetion.noMatToProduction(), unScheduledQty);
        this.saveList.add(headerNoLine);
    }

    /**
     * Stamps the sequence into slot 4, the only slot setDetailMessage leaves free, then appends to
     * the order's list, creating the list on first use. Rows from dealProSubQty pass 0 here.
     */
    public void setSameIdValue(Long id, Object[] saveDetailObject, int detailSeq) {
        saveDetailObject[4] = detailSeq;
        if (this.saveDetailoList.containsKey(id)) {
            List<Object[]> list = this.saveDetailoList.get(id);
            list.add(saveDetailObject);
        } else {
            List<Object[]> list = new ArrayList<Object[]>(8);
            list.add(saveDetailObject);
            this.saveDetailoList.put(id, list);
        }
    }

    /**
     * Passes the collected lists and map by reference; nothing here copies them.
     */
    private void saveCusparam() {
        // 排产成功涉及到的需求订单id
        this.mpsUnscheduModel.setEntityId(this.entityIds);
        // 保存最终分配结果
        this.mpsUnscheduModel.setSaveValue(this.saveList);
        // 保存明细
        this.mpsUnscheduModel.setSaveDetailValue(this.saveDetailoList);
    }

    /**
     * 获取换产损失&准备时间
     *
     * @param productionLine
     * @param matId
     * @param lineToPreMat
     * @param proLineId
     * @param matToPerparTime
     * @param batchHourCapa
     * @param capacityType
     * @return
     */
    private BigDecimal getPerparAndLossCapa(MpsProductionLineModel productionLine, Long matId,
                                            Map<Long, Long> lineToPreMat,
                                            Long proLineId,
                                            Map<Long, BigDecimal> matToPerparTime,
                                            BigDecimal batchHourCapa,
                                            String capacityType) {
        // Changeover loss is looked up first, and that lookup also records the current material as
        // the line's last one; the cached preparation time for the material is then added to it.
        // For example, 600 s of preparation plus 300 s of loss returns 900.
        BigDecimal changeTime = getChangeTime(productionLine, matId, lineToPreMat, proLineId);
        BigDecimal perparTime = matToPerparTime.get(matId);
        if (perparTime == null) {
            perparTime = BigDecimal.ZERO;
        }
        // For the batch type, the changeover loss counts only when the batch calculation used some
        // time, while the preparation time always counts; getChangeTime has still run and updated
        // the line's last material either way.
        if ("B".equals(capacityType)) {
            if (batchHourCapa.compareTo(BigDecimal.ZERO) > 0) {
                perparTime = perparTime.add(changeTime);
            }
        } else {
            perparTime = perparTime.add(changeTime);
        }
        return perparTime;
    }

    /**
     * 按日产能排
     */
    private BigDecimal dailyCapa(MpsProductionLineModel productionLine, Long matId, Long lineId, BigDecimal unscheduledqty, Map<Long, BigDecimal> matToPerparTime) {
        // Returns time used as the entry's time per unit, which MpsUnscheduModel sets from the
        // line's full work time over its days of output, scaled by the order quantity.
        List<MpsProductionScheduModel> mpsProductionScheduModels = productionLine.getMpsProductionScheduModels();
        Map<Long, Set<Long>> matTypeTomat = this.mpsUnscheduModel.getMatTypeTomat();
        Map<Long, Set<Long>> matGroupTomat = this.mpsUnscheduModel.getMatGroupTomat();
        // 工作日天数
        Integer workDayNum = productionLine.getWorkDayNum();
        // No working days returns 0: the line has no daily output to charge.
        if (workDayNum.intValue() == 0) {
            return BigDecimal.ZERO;
        }
        //产能利用率
        productionLine.getCapacityutilization();
        for (MpsProductionScheduModel mpsProductionScheduModel : mpsProductionScheduModels) {
            // 基于物料
            BigDecimal preparetime = mpsProductionScheduModel.getPreparetime();
            String preparetimeUnitNumber = mpsProductionScheduModel.getPreparetimeUnitNumber();
            // An entry matches the material itself, or a type or cost group that holds it, as in
            // the other capacity methods.
            Long productionid = mpsProductionScheduModel.getProductionid();
            String productiontype = mpsProductionScheduModel.getProductiontype();
            Set<Long> matIds = "bd_materialgroup".equals(productiontype) ? matTypeTomat.get(productionid)
                    : "bd_materialcontrolgroup".equals(productiontype) ? matGroupTomat.get(productionid) : null;
            if ("bd_material".equals(productiontype) ? productionid.equals(matId) : matIds != null && matIds.contains(matId)) {
                this.mpsProductionScheduModel = mpsProductionScheduModel;
                getPerparTime(matToPerparTime, preparetimeUnitNumber, preparetime, matId);
                // Example: work time 115200, daily output 30 and 4 working days give
                // 115200 / 120 = 960 per unit, and 50 units use 48000.
                return getHouNum(mpsProductionScheduModel.getBeattime(), mpsProductionScheduModel.getTimeunitnumber(), unscheduledqty);
            }
        }
        // With no matching entry nothing is charged, and mpsProductionScheduModel keeps whatever
        // an earlier calculation left in it.
        return BigDecimal.ZERO;
    }

    /**
     * 基于批次工时分线
     *
     * @param productionLine  产线
     * @param matId           物料id
     * @param id              需求订单id
     * @param unscheduledqty  未排数量
     * @param totalCapa       总产能
     * @param matToPerparTime 物料id关联准备时间
     * @param entryId         需求分录id
     * @return
     */
    private BigDecimal batchHourBrance(MpsProductionLineModel productionLine, Long matId, Long id, BigDecimal unscheduledqty, BigDecimal totalCapa, Map<Long, BigDecimal> matToPerparTime, Long entryId) {

        // Only the first schedule entry that matches the material is used, by material, by type
        // set or by cost-group set, because every matched branch ends at the break.
        List<MpsProductionScheduModel> mpsProductionScheduModels = productionLine.getMpsProductionScheduModels();
        Map<Long, Set<Long>> matTypeTomat = mpsUnscheduModel.getMatTypeTomat();
        Map<Long, Set<Long>> matGroupTomat = mpsUnscheduModel.getMatGroupTomat();
        // 拍时
        BigDecimal beatTime;
        // 拍时单位
        String timeunitnumber;
        // 准备时间
        BigDecimal preparetime;
        // 准备时间单位
        String preparetimeUnitNumber;
        // 拍量
        BigDecimal beatnum;
        Long productionid;
        //产线ID
        long productionlineid;
        // 计算得到已用时间
        BigDecimal useTime = BigDecimal.ZERO;
        for (MpsProductionScheduModel mpsProductionScheduModel : mpsProductionScheduModels) {
            beatTime = mpsProductionScheduModel.getBeattime();
            timeunitnumber = mpsProductionScheduModel.getTimeunitnumber();
            preparetime = mpsProductionScheduModel.getPreparetime();
            preparetimeUnitNumber = mpsProductionScheduModel.getPreparetimeUnitNumber();
            beatnum = mpsProductionScheduModel.getBeatnum();
            productionlineid = productionLine.getProductionlineid();
            if ("bd_material".equals(mpsProductionScheduModel.getProductiontype())) {
                // 基于单个物料
                productionid = mpsProductionScheduModel.getProductionid();
                if (!productionid.equals(matId)) {
                    continue;
                }
                // 缓存准备时间
                getPerparTime(matToPerparTime, preparetimeUnitNumber, preparetime, matId);
                // Any surplus this line holds for the material is placed first, and the remaining
                // quantity is reread, so the time charged covers only what is still open. For
                // example, 30 units of surplus against an order of 50 leaves 20 to time.
                dealProSubQty(productionlineid, unscheduledqty, id, entryId, matId);
                unscheduledqty = this.sourIdTounscheduledqty.get(id);
                useTime = getBatchHourCapaByMat(beatnum, beatTime, timeunitnumber,
                        productionlineid, matId, unscheduledqty, totalCapa);
                this.mpsProductionScheduModel = mpsProductionScheduModel;
            } else if ("bd_materialgroup".equals(mpsProductionScheduModel.getProductiontype())) {
                // 基于物料类型
                productionid = mpsProductionScheduModel.getProductionid();
                // matTypeTomat maps a material-type id to its materials; the type-based entry
                // applies only when the set holds this material.
                Set<Long> matIds = matTypeTomat.get(productionid);
                if (matIds == null || !matIds.contains(matId)) {
                    continue;
                }
                // 缓存准备时间
                getPerparTime(matToPerparTime, preparetimeUnitNumber, preparetime, matId);
                dealProSubQty(productionlineid, unscheduledqty, id, entryId, matId);
                unscheduledqty = this.sourIdTounscheduledqty.get(id);
                useTime = getBatchHourCapaByMat(beatnum, beatTime, timeunitnumber,
                        productionlineid, matId, unscheduledqty, totalCapa);
                this.mpsProductionScheduModel = mpsProductionScheduModel;
            } else if ("bd_materialcontrolgroup".equals(mpsProductionScheduModel.getProductiontype())) {
                // 基于物料成本分类
                productionid = mpsProductionScheduModel.getProductionid();
                // Same test as the type branch, but through the cost-group to material map.
                Set<Long> matIds = matGroupTomat.get(productionid);
                if (matIds == null || !matIds.contains(matId)) {
                    continue;
                }
                // 缓存准备时间
                getPerparTime(matToPerparTime, preparetimeUnitNumber, preparetime, matId);
                dealProSubQty(productionlineid, unscheduledqty, id, entryId, matId);
                unscheduledqty = this.sourIdTounscheduledqty.get(id);
                useTime = getBatchHourCapaByMat(beatnum, beatTime, timeunitnumber,
                        productionlineid, matId, unscheduledqty, totalCapa);
                this.mpsProductionScheduModel = mpsProductionScheduModel;
            } else {
                continue;
            }
            break;
        }
        // Stays 0 when no entry matched, and getPerparAndLossCapa then leaves out the changeover
        // loss.
        return useTime;
    }

    /**
     * 分配到的bulk料
     *
     * @param lineId         产线id
     * @param unscheduledqty 需求未排数量
     * @param id             需求订单id
     * @param entryId        需求单分录
     * @param matId          物料id
     */
    private void dealProSubQty(long lineId, BigDecimal unscheduledqty, Long id, Long entryId, Long matId) {
        // Does nothing unless an earlier order left surplus on this line for this material.
        // Otherwise it places the smaller of surplus and need: surplus 80 and need 50 saves 50,
        // leaves 30 and clears the order; surplus 30 and need 50 saves 30, leaves 0 and 20 still
        // to place.
        String lineMatId = lineId + "," + matId;
        if (this.lineMatIdToQty.containsKey(lineMatId)) {
            BigDecimal subQty = this.lineMatIdToQty.get(lineMatId);
            BigDecimal saveNum;
            if (subQty.compareTo(unscheduledqty) >= 0) {
                this.lineMatIdToQty.put(lineMatId, subQty.subtract(unscheduledqty));
                saveNum = unscheduledqty;
                this.sourIdTounscheduledqty.put(id, BigDecimal.ZERO);
            } else {
                saveNum = subQty;
                this.lineMatIdToQty.put(lineMatId, BigDecimal.ZERO);
                this.sourIdTounscheduledqty.put(id, unscheduledqty.subtract(subQty));
            }
            Object[] saveObject = new Object[9];
            Object[] saveDetailObject = new Object[5];
            // The placed part becomes its own header row on this line, and its detail row gets
            // sequence 0 rather than a value from detailSeq.
            this.setObjectValue(saveObject, id, entryId, lineId, saveNum, "", saveNum);
            this.setDetailMessage(saveDetailObject, id, saveNum, "", 0L);
            this.setSameIdValue(id, saveDetailObject, 0);
            this.saveList.add(saveObject);
        }
    }

    /**
     * 获取物料关联的工时
     *
     * @param beatnum        拍量
     * @param beatTime       拍时
     * @param timeunitnumb   拍时单位
     * @param lineId         产线id
     * @param matId          物料id
     * @param unscheduledqty 未排数量
     * @param totalCapa      总产能
     * @return
     */
    private BigDecimal getBatchHourCapaByMat(BigDecimal beatnum, BigDecimal beatTime,
                                             String timeunitnumb, Long lineId, Long matId,
                                             BigDecimal unscheduledqty, BigDecimal totalCapa) {
        // Beat time is converted to seconds; any other unit is taken as seconds already.
        if ("hour".equals(timeunitnumb)) {
            beatTime = beatTime.multiply(new BigDecimal(3600));
        } else if ("minute".equals(timeunitnumb)) {
            beatTime = beatTime.multiply(new BigDecimal(60));
        }
        // The beat count is rounded up, so a partly filled last beat costs a whole beat. Example:
        // 25 units at 10 per beat and 120 s per beat gives 2 full beats plus 1, which is 360 s.
        BigDecimal divide = unscheduledqty.divide(beatnum, 0, RoundingMode.DOWN);
        BigDecimal remainder = unscheduledqty.remainder(beatnum);
        if (remainder.compareTo(BigDecimal.ZERO) > 0) {
            beatTime = beatTime.multiply(divide.add(BigDecimal.ONE));
        } else {
            beatTime = beatTime.multiply(divide);
        }
        return beatTime;
    }

    /**
     * 换产损失
     *
     * @param productionLine
     * @param matId
     * @param lineToPreMat
     * @param proLineId
     * @return
     */
    private BigDecimal getChangeTime(MpsProductionLineModel productionLine, Long matId, Map<Long, Long> lineToPreMat, Long proLineId) {
        // 忽略换产损失
        Boolean ignoreChangeLineLoss = mpsPlanSchemeModel.getIgnoreChangeLineLoss();
        // When loss is ignored, the method returns 0 at once and does not record this material as
        // the line's last one.
        if (ignoreChangeLineLoss) return BigDecimal.ZERO;
        // A line with no known previous material has no loss; the current material is still
        // recorded below, so the next order on that line is compared against it.
        if (lineToPreMat.containsKey(proLineId)) {
            // 产线的上一个物料
            Long preMatId = lineToPreMat.get(proLineId);
            Map<Long, Long> matTomatType = mpsUnscheduModel.getMatTomatType();
            Map<Long, Long> matTomatGroup = mpsUnscheduModel.getMatTomatGroup();
            List<MpsChangeLineModel> mpsChangeLineModels = productionLine.getMpsChangeLineModels();
            String changeBeforeType;
            String changeBeforePro;
            String changeAfterType;
            String changeAfterPro;
            BigDecimal changeLoss;
            String timeunitNumber;
            for (MpsChangeLineModel mpsChangeLineModel : mpsChangeLineModels) {
                Boolean isCon = false;
                // 换前类型
                changeBeforeType = mpsChangeLineModel.getChangeBeforeType();
                // 换前对象
                changeBeforePro = mpsChangeLineModel.getChangeBeforePro();
                // 换后类型
                changeAfterType = mpsChangeLineModel.getChangeAfterType();
                // 换后对象
                changeAfterPro = mpsChangeLineModel.getChangeAfterPro();
                // 换产损失
                changeLoss = mpsChangeLineModel.getChangeLoss();
                // 单位
                timeunitNumber = mpsChangeLineModel.getTimeunitNumbers();
                // Loss is converted to seconds on every rule before matching, so it is comparable
                // with the capacity figures.
                if ("hour".equals(timeunitNumber)) {
                    changeLoss = changeLoss.multiply(new BigDecimal(3600));
                } else if ("minute".equals(timeunitNumber)) {
                    changeLoss = changeLoss.multiply(new BigDecimal(60));
                }
                // The before side matches the line's previous material directly, through its type
                // or through its cost group; "F" matches any previous material.
                if ("bd_material".equals(changeBeforeType)) {
                    // 换前类型 物料/物料类型/物料成本
                    if (StringUtils.equals(changeBeforePro, preMatId.toString())) {
                        isCon = getChangeLossCapa(changeAfterType, changeAfterPro, matId, matTomatType, matTomatGroup);
                    }
                } else if ("bd_materialgroup".equals(changeBeforeType)) {
                    Long matType = matTomatType.get(preMatId);
                    if (StringUtils.equals(changeBeforePro, matType.toString())) {
                        isCon = getChangeLossCapa(changeAfterType, changeAfterPro, matId, matTomatType, matTomatGroup);
                    }
                } else if ("bd_materialcontrolgroup".equals(changeBeforeType)) {
                    Long matGroup = matTomatGroup.get(preMatId);
                    if (StringUtils.equals(changeBeforePro, matGroup.toString())) {
                        isCon = getChangeLossCapa(changeAfterType, changeAfterPro, matId, matTomatType, matTomatGroup);
                    }
                } else if ("F".equals(changeBeforeType)) {
                    isCon = getChangeLossCapa(changeAfterType, changeAfterPro, matId, matTomatType, matTomatGroup);
                }
                // The first rule whose before and after sides both match decides the loss, and the
                // current material becomes the line's previous one.
                if (isCon) {
                    lineToPreMat.put(proLineId, matId);
                    return changeLoss;
                }
            }
        }
        lineToPreMat.put(proLineId, matId);
        return BigDecimal.ZERO;
    }

    /**
     * 判断换后是否匹配当前物料
     *
     * @param changeAfterType 换后选择的id的类型
     * @param changeAfterPro  换后选择的id
     * @param matId           当前执行的物料
     * @param matTomatType    物料id对应的物料类型
     * @param matTomatGroup   物料id对应的物料成本分类
     * @return Boolean
     */
    private Boolean getChangeLossCapa(String changeAfterType, String changeAfterPro, Long matId,
                                      Map<Long, Long> matTomatType, Map<Long, Long> matTomatGroup) {
        // The after side is matched against the current material the same way: by id, type, cost
        // group, or "F" for any.
        if ("bd_material".equals(changeAfterType)) {
            if (StringUtils.equals(changeAfterPro, matId.toString())) {
                return true;
            }
        } else if ("bd_materialgroup".equals(changeAfterType)) {
            if (StringUtils.equals(changeAfterPro, matTomatType.get(matId).toString())) {
                return true;
            }
        } else if ("bd_materialcontrolgroup".equals(changeAfterType)) {
            if (StringUtils.equals(changeAfterPro, matTomatGroup.get(matId).toString())) {
                return true;
            }
        } else if ("F".equals(changeAfterType)) {
            return true;
        }
        return false;
    }

    /**
     * 处理一个产线可用产能与需求
     *
     * @param id                          需求订单id
     * @param entryId                     需求分录id
     * @param proLineId                   产线id
     * @param totalCapa                   总产能
     * @param unitCapa                    可用产能/工时数
     * @param productionLine              产线对象
     * @param saveObject                  数据库保存数据
     * @param sortProductionLineIds_clone 剩余产线
     * @param sortProductionLineNames     产线名称
     * @param noOtherLinePro              是否产线队列参与排产
     * @param perparTime                  准备时间、换产损失
     * @param saveDetailObject            数据库保存明细数据
     * @param matId                       物料id
     */
    private boolean setrObjectValue(Long id, Long entryId, Long proLineId, BigDecimal totalCapa, BigDecimal unitCapa, MpsProductionLineModel productionLine, Object[] saveObject, List<Long> sortProductionLineIds_clone, List<String> sortProductionLineNames, Boolean noOtherLinePro, BigDecimal perparTime, Object[] saveDetailObject, Long matId) {
        // 总用产能 = 实际产量 + 换产损失 + 准备时间
        BigDecimal allUseCapa = unitCapa.add(perparTime);
        // Compares the capacity the line has left with time used plus preparation and loss, and
        // returns false when the order needs no further lines.
        BigDecimal unscheduledqty = this.sourIdTounscheduledqty.get(id);
        // The line can take the whole order. Example: capacity 36000, usage 3600 and preparation
        // 600 need 4200, leaving 31800 on the line.
        if (totalCapa.compareTo(allUseCapa) >= 0) {
            // 总产能排除设定的拍时的工时数是否满足实际产量
            BigDecimal beattime = mpsProductionScheduModel.getBeattime();
            String timeunitnumber = mpsProductionScheduModel.getTimeunitnumber();
            // 转化拍时单位秒
            BigDecimal calctime = calctime(timeunitnumber, beattime);
            // Counts how many units the used time could make, rounding up to a whole unit (mode
            // 0); for the unit-time type this works out to the quantity times the beat quantity.
            BigDecimal bathNum = unitCapa.multiply(mpsProductionScheduModel.getBeatnum()).divide(calctime, 0, 0);
            // In bulk mode, output beyond the order's need is kept for later orders of the same
            // material on this line.
            if (bathNum.compareTo(unscheduledqty) > 0 && this.mpsPlanSchemeModel.getBulkPro()) {
                String lineMatId = proLineId + "," + matId;
                this.lineMatIdToQty.put(lineMatId, bathNum.subtract(unscheduledqty));
            }
            // The header row records the full remaining quantity whatever the computed usage was.
            unitCapa = unscheduledqty;
            // 总产能大于等于总用产能
            this.setObjectValue(saveObject, id, entryId, proLineId, unitCapa, "", unitCapa);
            BigDecimal subtract = totalCapa.subtract(allUseCapa);
            setDetailMessage(saveDetailObject, id, subtract, "", proLineId);
            if (subtract.compareTo(BigDecimal.ZERO) < 0) {
                subtract = BigDecimal.ZERO;
            }
            this.sourIdTounscheduledqty.put(id, BigDecimal.ZERO);
            // The line model object is shared across orders, so later orders start from this
            // reduced capacity.
            productionLine.setTotalCapa(subtract);
            sortProductionLineIds_clone.remove(proLineId);
            this.saveList.add(saveObject);
            return false;
        } else {
            // 优先排除准备时间
            BigDecimal beattime = mpsProductionScheduModel.getBeattime();
            String timeunitnumber = mpsProductionScheduModel.getTimeunitnumber();
            // 转化拍时单位秒
            BigDecimal calctime = calctime(timeunitnumber, beattime);
            // Whole beats that fit after preparation time. Example: capacity 1000, preparation 100
            // and 60 s beats give 900 / 60 = 15 beats, remainder 0.
            BigDecimal totalbeat = totalCapa.subtract(perparTime).divide(calctime, 0, RoundingMode.DOWN);
            BigDecimal remainder = totalCapa.subtract(perparTime).remainder(calctime);
            // When preparation fits, capacity is trimmed to whole beats, with one extra beat when
            // the scheme allows it; in the example that is 15 × 60 = 900, or 16 × 60 = 960.
            if (remainder.compareTo(BigDecimal.ZERO) >= 0) {
                if (this.mpsPlanSchemeModel.getBeatTimeAddSchedu()) {
                    totalbeat = totalbeat.add(BigDecimal.ONE);
                }
                totalCapa = calctime.multiply(totalbeat);
            }
            // Units those beats can make, rounded up; with 5 units per beat, 900 s gives 75. A
            // negative result is floored at 0.
            BigDecimal num = totalCapa.multiply(mpsProductionScheduModel.getBeatnum()).divide(calctime, 0, 0);
            if(BigDecimal.ZERO.compareTo(num) > 0){
                num = BigDecimal.ZERO;
            }
            // 可用工时数是否满足实际产量
            if (num.compareTo(unscheduledqty) >= 0) {
                if (this.mpsPlanSchemeModel.getBulkPro()) {
                    // 存在bulk 料，该产线给到该产线的物料数量缓存
                    String lineMatId = proLineId + "," + matId;
                    this.lineMatIdToQty.put(lineMatId, num.subtract(unscheduledqty));
                }
                num = unscheduledqty;
            }
            this.setObjectValue(saveObject, id, entryId, proLineId, num, "", num);
            // Whatever this line could not take stays open for the order, floored at 0.
            BigDecimal subtractnum = unscheduledqty.subtract(num);
            if(BigDecimal.ZERO.compareTo(subtractnum) > 0){
                subtractnum = BigDecimal.ZERO;
            }
            this.sourIdTounscheduledqty.put(id, subtractnum);
            // 重新设置当前产线剩余总产能
            productionLine.setTotalCapa(BigDecimal.ZERO);
            if (!noOtherLinePro) {
                this.setDetailMessage(saveDetailObject, id, BigDecimal.ZERO, MpsPlanExcepetion.noOtherLineSchedu(), proLineId);
                // 不需要找其他产线,跳出
                Object[] saveObject_nullline = new Object[9];
                // 已排数量不为负时保存
                if(BigDecimal.ZERO.compareTo(num) <= 0){
                    this.saveList.add(saveObject);
                }
                if (BigDecimal.ZERO.compareTo(subtractnum) < 0) {
                    this.setObjectValue(saveObject_nullline, id, entryId, 0L, subtractnum, MpsPlanExcepetion.noLineSchedu(productionLine.getProductionLineiNumber()), subtractnum);
                    this.saveList.add(saveObject_nullline);
                }
                return false;
            }
            // Otherwise this line closes for the order, and the loop goes on to the next candidate
            // unless none is open.
            sortProductionLineIds_clone.remove(proLineId);
            this.setDetailMessage(saveDetailObject, id, BigDecimal.ZERO, MpsPlanExcepetion.noOtherLineSchedu(), proLineId);
            this.saveList.add(saveObject);
            // 其他产线均无可用产能
            if (sortProductionLineIds_clone.size() == 0) {
                Object[] saveObject_nullline = new Object[9];
                this.setObjectValue(saveObject_nullline, id, entryId, 0L, subtractnum,
                        MpsPlanExcepetion
                                .noLineSchedu(String.join(",", sortProductionLineNames)),
                        subtractnum);
                this.saveList.add(saveObject_nullline);
                return false;
            }
            return true;
        }
    }

    /**
     * Header row layout: order id, entry id, line id, the remaining quantity argument, the placed
     * quantity (null becomes 0), message, constant 1, then the run-log number and id.
     */
    public void setObjectValue(Object[] saveObject, Long id, Long entryId, Long lineId, BigDecimal unitCapa, String exception, BigDecimal unscheduledqty) {
        saveObject[0] = id;
        saveObject[1] = entryId;
        saveObject[2] = lineId;
        if (unitCapa == null) unitCapa = BigDecimal.ZERO;
        saveObject[3] = unscheduledqty;
        saveObject[4] = unitCapa;
        saveObject[5] = exception;
        saveObject[6] = 1;
        saveObject[7] = this.env.getRunLog().getString("number");
        saveObject[8] = this.env.getRunLog().getLong("id");
    }

    /**
     * Fills the first four slots only; slot 4 is written later by setSameIdValue.
     */
    public void setDetailMessage(Object[] saveObject, Long id, BigDecimal subTotalCapa, String exception, Long calcLineId) {
        // 需求单id
        saveObject[0] = id;
        // 异常
        saveObject[1] = exception;
        // 可用产能
        saveObject[2] = subTotalCapa;
        // 适合于哪条产线
        saveObject[3] = calcLineId;
    }

    /**
     * 根据单位工时分线
     *
     * @param productionLine
     * @param matId
     * @param unscheduledqty
     * @param matToPerparTime
     * @return
     */
    private BigDecimal unitHouBrance(MpsProductionLineModel productionLine, Long matId, BigDecimal unscheduledqty, Map<Long, BigDecimal> matToPerparTime) {
        // Assigns mpsProductionScheduModel for every entry it visits, before testing for a match,
        // so with no match the last entry in the list is left there. In that case it returns 1,
        // not 0.
        List<MpsProductionScheduModel> mpsProductionScheduModels = productionLine.getMpsProductionScheduModels();
        Map<Long, Set<Long>> matTypeTomat = this.mpsUnscheduModel.getMatTypeTomat();
        Map<Long, Set<Long>> matGroupTomat = this.mpsUnscheduModel.getMatGroupTomat();
        for (MpsProductionScheduModel mpsProductionScheduModel : mpsProductionScheduModels) {
            this.mpsProductionScheduModel = mpsProductionScheduModel;
            Long productionid = mpsProductionScheduModel.getProductionid();
            BigDecimal productioncycle = mpsProductionScheduModel.getBeattime();
            String cycleunitNumber = mpsProductionScheduModel.getTimeunitnumber();
            // 准备时间单位
            String preparetimeUnitNumber = mpsProductionScheduModel.getPreparetimeUnitNumber();
            // 准备时间
            BigDecimal preparetime = mpsProductionScheduModel.getPreparetime();
            if ("bd_material".equals(mpsProductionScheduModel.getProductiontype())) {
                // 基于单个物料
                if (productionid.equals(matId)) {
                    getPerparTime(matToPerparTime, preparetimeUnitNumber, preparetime, matId);
                    // Example: a 2-minute cycle and 30 units give 120 × 30 = 3600 s.
                    return getHouNum(productioncycle, cycleunitNumber, unscheduledqty);
                }
            } else if ("bd_materialgroup".equals(mpsProductionScheduModel.getProductiontype())) {
                // 基于物料类型
                Set<Long> matIds = matTypeTomat.get(productionid);
                // Unlike the batch calculation, a type or cost group with no material set simply
                // does not match here.
                if (matIds != null && matIds.contains(matId)) {
                    getPerparTime(matToPerparTime, preparetimeUnitNumber, preparetime, matId);
                    return getHouNum(productioncycle, cycleunitNumber, unscheduledqty);
                }
            } else if ("bd_materialcontrolgroup".equals(mpsProductionScheduModel.getProductiontype())) {
                // 基于物料成本分类
                Set<Long> matIds = matGroupTomat.get(productionid);
                if (matIds != null && matIds.contains(matId)) {
                    getPerparTime(matToPerparTime, preparetimeUnitNumber, preparetime, matId);
                    return getHouNum(productioncycle, cycleunitNumber, unscheduledqty);
                }
            }
        }
        return BigDecimal.ONE;
    }

    /**
     * Stores the preparation time in seconds for the material, overwriting any earlier value for
     * the same order.
     */
    private void getPerparTime(Map<Long, BigDecimal> matToPerparTime, String preparetimeUnitNumber, BigDecimal preparetime, Long matId) {
        if ("hour".equals(preparetimeUnitNumber)) {
            preparetime = preparetime.multiply(new BigDecimal(3600));
        } else if ("minute".equals(preparetimeUnitNumber)) {
            preparetime = preparetime.multiply(new BigDecimal(60));
        }
        matToPerparTime.put(matId, preparetime);
    }

    /**
     * Converts hours and minutes to seconds; any other unit, including a missing one, is returned
     * unchanged.
     */
    public BigDecimal calctime(String timeUnitNUmber, BigDecimal time) {
        if ("hour".equals(timeUnitNUmber)) {
            return time.multiply(new BigDecimal(3600));
        } else if ("minute".equals(timeUnitNUmber)) {
            return time.multiply(new BigDecimal(60));
        }
        return time;
    }

    /**
     * Cycle time in seconds multiplied by the quantity; partial cycles are not rounded here,
     * unlike the batch-beat calculation.
     */
    private BigDecimal getHouNum(BigDecimal productioncycle, String cycleunitNumber, BigDecimal unscheduledqty) {
        if ("hour".equals(cycleunitNumber)) {
            productioncycle = productioncycle.multiply(new BigDecimal(3600));
        } else if ("minute".equals(cycleunitNumber)) {
            productioncycle = productioncycle.multiply(new BigDecimal(60));
        }
        productioncycle = productioncycle.multiply(unscheduledqty);
        return productioncycle;
    }

}
