/*
 * Persists the schedule results prepared earlier in the SchedulePlanSaveModel taken from the
 * environment. First it deletes the listed unlocked plan rows through the "delete" operation, then
 * saves the new pfcs_schedulplan_s objects through "save", throwing KDBizException if the save
 * fails. Only after a successful save does it write one header row to t_pfcs_plandetail and the
 * detail entries to t_pfcs_plandetailentry with direct SQL, in batches of up to 5000. Finally it
 * records the saved object count in the step log. The SQL string fields are filled by the build
 * methods just before each write.
 */
package kd.mmc.pfcs.calcnode.productcal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.calcnode.model.MpsUnscheduModel;
import kd.mmc.pfcs.calcnode.newcalc.MpsPlanSchemeModel;
import kd.mmc.pfcs.calcnode.productcal.model.SchedulePlanSaveModel;
import kd.mmc.pfcs.common.util.MpsPlanIDGen;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class MpsProductPlanDataSaveStep implements ICalcStep {

    protected ExecutionEnv env;

    private String insertSql;

    /**
     * Set by dealDeleteData from the save model; buildDeleteSql reads the same list.
     */
    private List<String> entityId;

    private String insertDetailHeadSql;

    private String insertDetailEntrySql;

    /**
     * Detail rows taken from the save model; each array's first two slots are overwritten with the
     * header id and a new entry id.
     */
    private List<Object[]> saveDetailValue;

    /**
     * Buffer of pending detail rows, flushed at 5000 and again at the end.
     */
    private List<Object[]> saveDetailValue_clone;

    /**
     * All direct SQL in this class goes through the "scm" route.
     */
    private final DBRoute dbRoute = DBRoute.of("scm");

    private static final Log logger = LogFactory.getLog(MpsProductPlanDataSaveStep.class);

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        this.env = env;
        //数据处理
        SchedulePlanSaveModel schedulePlanSaveModel = env.getService(SchedulePlanSaveModel.class);
        // Deletion runs before the save; a failed delete or a failed save makes the step throw.
        dealDeleteData(schedulePlanSaveModel);
        OperationResult saveResult = dealSaveData(schedulePlanSaveModel);
        // 异常处理
        if (!saveResult.isSuccess()) {
            throw new KDBizException(
                    ResManager.loadKDString("保存节点失败:%s", "MpsProductPlanDataSaveStep_0", "mmc-mrp-mservice",
                            SchedulePlanHelper.getErrDetail(saveResult)));
        }
        // Detail rows are written only after a successful save, with direct SQL outside the save
        // operation.
        dealDetailData(schedulePlanSaveModel);
        IExecuteLogRecorder logRecorder = env.createLogRecorder();
        // Logs the number of saved plan objects, not the number of detail rows.
        logRecorder.updateStepLog("entryprocessdata", schedulePlanSaveModel.getSaveDataList().size());
        logRecorder.saveStepLog(false);
        return "";
    }


    /**
     * 处理保存数据
     *
     * @param schedulePlanSaveModel
     */
    private OperationResult dealSaveData(SchedulePlanSaveModel schedulePlanSaveModel) {
        // The operate options carry the plan scheme id and the unscheduled model's log id as
        // strings, with the literal flags "false" and "true".
        List<DynamicObject> saveDataList = schedulePlanSaveModel.getSaveDataList();
        MpsPlanSchemeModel mpsPlanSchemeModel = env.getService(MpsPlanSchemeModel.class);
        long paramid = mpsPlanSchemeModel.getId();
        MpsUnscheduModel mpsUnscheduModel = env.getService(MpsUnscheduModel.class);
        Long orderCtxId = mpsUnscheduModel.getLogId();
        OperateOption operateOption = SchedulePlanHelper.getScheduleOp(String.valueOf(false), String.valueOf(paramid),
                String.valueOf(orderCtxId), String.valueOf(true));
        return OperationServiceHelper
                .executeOperate("save", "pfcs_schedulplan_s", saveDataList.toArray(new DynamicObject[0]), operateOption);
    }

    /**
     * 构建插入表头的SQL
     */
    private void buildHeadSql() {
        this.insertDetailHeadSql = "insert into t_pfcs_plandetail(fid,fscheduleplan,fplsoperationno,fcreatetime) values (?,?,?,?)";
    }
    
    private void buildDetailEntryInsertSql() {
        this.insertDetailEntrySql = "insert into t_pfcs_plandetailentry(fid,fentryid,fbillno,fsourcebillno,fmateriel,fsourcebillid,fsourceseq,fsourcebillentryid,fcalcline,fassaginedqty,fappointschedudate,fshitfclassid,fstarttime,fendtime,fexception) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }



    /**
     * 处理需要删除的数据
     *
     * @param schedulePlanSaveModel
     */
    private void dealDeleteData(SchedulePlanSaveModel schedulePlanSaveModel) {
        // Ids arrive as strings and are parsed to Long, so a non-numeric id throws
        // NumberFormatException. A null or empty list skips deletion.
        entityId = schedulePlanSaveModel.getEntityId();
        if (null != entityId && !entityId.isEmpty()) {
            List<Long> idList = entityId.stream().map(Long::parseLong).collect(Collectors.toList());
            MpsPlanSchemeModel mpsPlanSchemeModel = env.getService(MpsPlanSchemeModel.class);
            MpsUnscheduModel mpsUnscheduModel = env.getService(MpsUnscheduModel.class);
            Long orderCtxId = mpsUnscheduModel.getLogId();
            long paramid = mpsPlanSchemeModel.getId();
            OperateOption operateOption = SchedulePlanHelper.getScheduleOp(String.valueOf(false), String.valueOf(paramid),
                    String.valueOf(orderCtxId), String.valueOf(true));

            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "pfcs_schedulplan_s", idList.toArray(), operateOption);
            if (!deleteResult.isSuccess()) {
                throw new KDBizException(
                        ResManager.loadKDString("删除节点失败:%s", "MpsProductPlanDataSaveStep_1", "mmc-mrp-mservice",
                                SchedulePlanHelper.getErrDetail(deleteResult)));
            }
        }
    }

    /**
     * 执行SQL
     *
     * @param sql
     * @param value
     */
    private void doSave(String sql, List<Object[]> value) {
        // Clears the passed list after the batch, so the caller's buffer can be refilled.
        DB.executeBatch(dbRoute, sql, value);
        value.clear();
    }


    /**
     * 构建删除SQL
     *
     * @return
     */
    private String buildDeleteSql() {
        // Joins the ids straight into the IN list; for example, ["5","6"] gives "... where fid in
        // ( 5,6)".
        return "delete from t_pfcs_scheduleplans1 where fid in ( " + String.join(",", entityId) + ")";
    }

    /**
     * 组织表头信息数据
     *
     * @param headId
     */
    private void dealHeadData(long headId) {
        buildHeadSql();
        saveHeadValue(headId);
    }

    /**
     * 组织表头保存数据
     *
     * @param headId
     */
    private void saveHeadValue(long headId) {
        MpsPlanSchemeModel mpsPlanSchemeModel = env.getService(MpsPlanSchemeModel.class);
        // The header row holds the new header id, the plan scheme id, the context id as operation
        // number, and the current time.
        Object[] object = new Object[] {headId, mpsPlanSchemeModel.getId(),
                env.getCtxId(), new Date()};
        DB.execute(dbRoute, insertDetailHeadSql, object);
    }

    /**
     * 组织 细单的保存数据
     *
     * @param schedulePlanSaveModel
     */
    private void dealDetailData(SchedulePlanSaveModel schedulePlanSaveModel) {
        saveDetailValue = schedulePlanSaveModel.getDetailEntrySaveValue();
        buildDetailInsertSql();
    }

    /**
     * 保存表头并分批保存细单数据
     */
    private void buildDetailInsertSql() {
        // One generated id serves as the header id, and every detail entry points to it.
        MpsPlanIDGen mpsPlanHeadIDGen = new MpsPlanIDGen(1);
        long headId = mpsPlanHeadIDGen.next();
        dealHeadData(headId);
        buildDetailEntryInsertSql();
        saveDetailValue_clone = new ArrayList<>(saveDetailValue.size());
        saveDetailData(headId);
        // Flushes the final partial batch; for example, 12000 rows go out as 5000 and 5000 inside
        // the loop, then 2000 here.
        if (!saveDetailValue_clone.isEmpty()) {
            this.doSave(this.insertDetailEntrySql, this.saveDetailValue_clone);
            saveDetailValue_clone.clear();
        }
    }

    /**
     * 保存细单数据
     *
     * @param headId
     */
    private void saveDetailData(long headId) {
        // The generator is sized to the row count, so each detail row gets its own entry id.
        MpsPlanIDGen mpsPlanIDGen = new MpsPlanIDGen(saveDetailValue.size());

        for (Object[] o : saveDetailValue) {
            // Modifies the model's arrays in place; slots 0 and 1 match the fid and fentryid
            // columns of the insert.
            o[0] = headId;
            o[1] = mpsPlanIDGen.next();
            saveDetailValue_clone.add(o);
            // When the buffer reaches 5000 rows, doSave writes and clears it, which caps batch
            // size.
            if (saveDetailValue_clone.size() >= 5000) {
                doSave(insertDetailEntrySql, saveDetailValue_clone);
            }
        }
    }

}
