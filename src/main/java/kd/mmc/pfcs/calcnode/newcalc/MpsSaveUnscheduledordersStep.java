/*
 * Saves the production demand left unscheduled in the current calculation context. Demand rows
 * from the resource data model get fixed fields added and lose rows without material or quantity.
 * They then go with the demand detail rows and the scheme's creating organization into the save
 * model. The step logs the processed row count, refreshes merge keys for this context, and returns
 * the insert and update counts.
 */
package kd.mmc.pfcs.calcnode.newcalc;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.calcnode.model.MpsMatchUnsceduModel;
import kd.mmc.pfcs.calcnode.model.MpsPlanResourceDataModel;
import kd.mmc.pfcs.calcnode.model.MpsSaveDataModel;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * @discription 保存未排生产需求单据信息
 */
public class MpsSaveUnscheduledordersStep implements ICalcStep {

    protected ExecutionEnv env;

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        this.env = env;
        Long ctxId = env.getCtxId();
        MpsPlanSchemeModel mpsPlanSchemeModel = env.getService(MpsPlanSchemeModel.class);
        MpsPlanResourceDataModel resourceDataModel = env.getService(MpsPlanResourceDataModel.class);
        // 获取所有需求来源
        DataSet demandData = resourceDataModel.getDemandData(false);
        demandData = new MpsMatchUnsceduModel().addFixField(demandData);
        demandData = removeNoMaAndQtyData(demandData);
        // Gets a copy so demandData itself is still passed to the save model below; the
        // constructed object is not kept.
        new MpsMatchUnsceduModel(demandData.copy(), env.getCtxId());
        // 获取产能满足后生产需求单据明细
        DataSet match_demand_unschedu = resourceDataModel.getDemandDetailData();
        MpsSaveDataModel saveDataModel =
            new MpsSaveDataModel(demandData, match_demand_unschedu, mpsPlanSchemeModel.getCreateOrgId(), ctxId);
        IExecuteLogRecorder logRecorder = env.createLogRecorder();
        logRecorder.updateStepLog("entryprocessdata", saveDataModel.getDataSize());
        logRecorder.saveStepLog(false);

        // 更新子表合并字段
        QFilter paramFilter = new QFilter("ctxid", "=", env.getCtxId());
        // Limited to pfcs_unscheduledorders rows with this run's ctxid.
        ManualScheduleHelper.updateMergeKeyByFilter(paramFilter, "pfcs_unscheduledorders");

        return getLogEntryDeialMsg(saveDataModel).toString();
    }

    private Object getLogEntryDeialMsg(MpsSaveDataModel saveDataModel) {

        int updataCount = saveDataModel.getUpdataCount();
        int dataCount = saveDataModel.getDataCount();
        // {0} takes the inserted row count and {1} the updated row count, in that order.
        return ResManager.loadKDString("插入数据行：{0};更新数据行：{1}。", "MpsSaveUnscheduledordersStep_1",
            "mmc-pfcs-mservice", new Object[] {dataCount, updataCount});
    }

    /**
     * A row survives only if materiel and orderqty are both neither 0 nor null; a row with a
     * material but orderqty 0 is dropped.
     */
    private DataSet removeNoMaAndQtyData(DataSet demandData) {
        DataSet filter_ma_qty = demandData.filter("materiel != 0 and materiel != null").filter(
            "orderqty != 0 and orderqty != null");
        return filter_ma_qty;
    }
}
