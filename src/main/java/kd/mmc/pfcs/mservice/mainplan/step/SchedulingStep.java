/*
 * Schedules each demand line, once it has been assigned to a supplying org, against the capacity
 * supply found for that org, material and project. It walks working days from the start of the
 * window and takes at most each day's output. Every scheduled day becomes one
 * pfcs_masterplan_detail row. A demand that carries an exception, or that the supply cannot cover,
 * gets a single row with no supply and the unscheduled quantity. Rows are buffered in
 * masterPlanDetails and saved in batches by addMasterPlanDetail, then once more at the end of
 * doWork, which also logs how many rows were saved.
 */
package kd.mmc.pfcs.mservice.mainplan.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.mservice.mainplan.manager.SupplyManager;
import kd.mmc.pfcs.mservice.mainplan.model.AssignedOrgDemandData;
import kd.mmc.pfcs.mservice.mainplan.model.DemandData;
import kd.mmc.pfcs.mservice.mainplan.model.SchedulingContext;
import kd.mmc.pfcs.mservice.mainplan.model.SupplyData;
import kd.mmc.pfcs.mservice.mainplan.support.POCAssignDemandOrgHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class SchedulingStep implements ICalcStep {

    /**
     * Context id of the execution env, set at the start of doWork and written to every detail row.
     */
    private long runLogId;
    /**
     * Running count of detail rows saved across all batch flushes, reported in the step log.
     */
    private int dataAmount;
    /**
     * One timestamp shared by every row this instance creates.
     */
    private final Date createTime = new Date();
    /**
     * Reused by getNextDate for each day step instead of creating a new Calendar.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Read when the step is constructed, so a RequestContext must already exist at that time.
     */
    private final long currentUserId = RequestContext.get().getCurrUserId();
    /**
     * Buffer of unsaved detail rows, flushed when it holds more than 1000 rows and again at the
     * end of doWork.
     */
    private final List<DynamicObject> masterPlanDetails = new ArrayList<>(10);
    
    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {

        this.runLogId = env.getCtxId();
        final SupplyManager supplyManager = env.getService(SupplyManager.class);
        final SchedulingContext schedulingContext = env.getService(SchedulingContext.class);
        final Date startDate = schedulingContext.getStartDate();
        final Date endDate = schedulingContext.getEndDate();
        final List<DemandData> demandDataList = schedulingContext.getDemandDataList();
        // Splits each demand across supplying orgs; each result carries its own assigned quantity
        // and possibly an exception type.
        final List<AssignedOrgDemandData> assignedDemandDataList = POCAssignDemandOrgHelper.getAssignedDemandDataList(demandDataList, schedulingContext.getPlanSchemeId());
        for (AssignedOrgDemandData assignedOrgDemandData : assignedDemandDataList) {
            final DemandData demandData = assignedOrgDemandData.getDemandData();
            // Scheduling works against the assigned share, not the demand's full quantity.
            BigDecimal remainingDemandQty = assignedOrgDemandData.getAssignedQty();
            String exceptionType = assignedOrgDemandData.getExceptionType();
            // A demand that already has an exception is recorded as it is, with no supply and no
            // date, and is not scheduled.
            if (StringUtils.isNotBlank(exceptionType)) {
                this.addMasterPlanDetail(assignedOrgDemandData, null, null, remainingDemandQty, exceptionType);
                continue;
            }
            final Long orgId = assignedOrgDemandData.getAssignedOrgId();
            final Long projectId = demandData.getProjectId();
            final Long materialId = demandData.getMaterialId();
            // Supply is looked up by the assigned org, not the demand's own org. The remaining
            // quantity carries from one supply to the next, so a later supply only gets what
            // earlier ones could not cover.
            final List<SupplyData> supplyDataList = supplyManager.findSupplyData(orgId, materialId, projectId, startDate);
            for (SupplyData supplyData : supplyDataList) {
                // The window is narrowed to the overlap of the run window and the supply's
                // validity. For example, a run from day 1 to day 30 with a supply valid from day 5
                // to day 20 gives day 5 to day 20; if the overlap is empty the loop below never
                // runs.
                final Date currStartDate = this.calculateCurrStartDate(startDate, supplyData.getEffectiveDate());
                final Date currEndDate = this.calculateCurrEndDate(endDate, supplyData.getExpirationDate());
                Date schedulingDate = currStartDate;
                // Stops once the demand is covered or the window ends; every branch moves
                // schedulingDate forward by one day.
                while (remainingDemandQty.compareTo(BigDecimal.ZERO) > 0 && schedulingDate.compareTo(currEndDate) <= 0) {
                    if (!supplyManager.isWorkday(supplyData.getCalendarId(), schedulingDate)) {
                        schedulingDate = this.getNextDate(schedulingDate);
                        continue;
                    }
                    // Output comes from the supply manager, which also tracks occupied capacity,
                    // so it can shrink as earlier demands take capacity.
                    final BigDecimal dailyTotalOutput = supplyManager.getDailyTotalOutput(supplyData, schedulingDate);
                    if (dailyTotalOutput.compareTo(BigDecimal.ZERO) <= 0) {
                        schedulingDate = this.getNextDate(schedulingDate);
                        continue;
                    }
                    BigDecimal schedulingQty;
                    // Example: 250 remaining at 100 per day gives 100, 100, then 50 on three
                    // working days. The first two days use the whole output and clear the mutex
                    // group capacity; the last day refreshes it with the 50 taken.
                    if (remainingDemandQty.compareTo(dailyTotalOutput) > 0) {
                        schedulingQty = dailyTotalOutput;
                        remainingDemandQty = remainingDemandQty.subtract(dailyTotalOutput);
                        supplyManager.clearMutexGroupCapacity(supplyData, schedulingDate);
                    } else {
                        schedulingQty = remainingDemandQty;
                        remainingDemandQty = BigDecimal.ZERO;
                        // refresh group capacity
                        supplyManager.refreshMutexGroupCapacity(supplyData, schedulingDate, schedulingQty);
                    }

                    // increase occupied capacity
                    supplyManager.addOccupiedCapacity(supplyData, schedulingDate, schedulingQty);
                    // add scheduling result to data entity pfcs_masterplan_detail
                    this.addMasterPlanDetail(assignedOrgDemandData, supplyData, schedulingDate, schedulingQty, null);
                    schedulingDate = this.getNextDate(schedulingDate);
                }
            }
            if (remainingDemandQty.compareTo(BigDecimal.ZERO) > 0) {
                // Any quantity left after all supplies is recorded as one unscheduled row with
                // exception type B.
                this.addMasterPlanDetail(assignedOrgDemandData, null, null, remainingDemandQty, "B");
            }
        }
        // save remaining details
        if (!this.masterPlanDetails.isEmpty()) {
            // Flush the last partial batch, so rows below the 1000 threshold are saved too.
            this.dataAmount += this.masterPlanDetails.size();
            SaveServiceHelper.save(this.masterPlanDetails.toArray(new DynamicObject[0]));
            this.masterPlanDetails.clear();
        }
        // update log
        final IExecuteLogRecorder logRecorder = env.createLogRecorder();
        // The logged amount counts saved detail rows, while the returned message counts assigned
        // demand lines.
        logRecorder.updateStepLog("entryprocessdata", this.dataAmount);
        logRecorder.saveStepLog(false);
        return this.getLogEntryDeialMsg(String.valueOf(assignedDemandDataList.size()));
    }

    /**
     * Loads the localized message keyed SchedulingStep_0 in mmc-pfcs-mservice, with the count as
     * its parameter.
     */
    private String getLogEntryDeialMsg(String count) {
        return ResManager.loadKDString("需求分配组织后数据行数：{0}", "SchedulingStep_0","mmc-pfcs-mservice", count);
    }

    /**
     * Builds one detail row from the demand and its assignment. Supply fields are filled only when
     * supplyData is given, while quantity, date and exception type are always set, possibly to
     * null.
     */
    private void addMasterPlanDetail(AssignedOrgDemandData assignedOrgDemandData,
                                     SupplyData supplyData, Date schedulingDate, BigDecimal schedulingQty,
                                     String exceptionType) {
        // create data entity
        final DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("pfcs_masterplan_detail");
        final DemandData demandData = assignedOrgDemandData.getDemandData();
        dynamicObject.set("runlog_id", this.runLogId);
        // source_qty keeps the demand's original quantity, while demand_qty below holds the
        // assigned share.
        dynamicObject.set("source_qty", demandData.getQty());
        dynamicObject.set("unit_id", demandData.getUnitId());
        dynamicObject.set("demand_date", demandData.getDate());
        dynamicObject.set("demand_org_id", demandData.getOrgId());
        dynamicObject.set("project_id", demandData.getProjectId());
        dynamicObject.set("material_id", demandData.getMaterialId());
        dynamicObject.set("demand_priority", demandData.getPriority());
        dynamicObject.set("source_billid", demandData.getSourceBillId());
        dynamicObject.set("source_billno", demandData.getSourceBillNo());
        dynamicObject.set("source_billtype_id", demandData.getSourceBillType());
        dynamicObject.set("demand_qty", assignedOrgDemandData.getAssignedQty());
        dynamicObject.set("source_billentryid", demandData.getSourceBillEntryId());
        dynamicObject.set("supply_org_id", assignedOrgDemandData.getAssignedOrgId());
        dynamicObject.set("source_billentryseq", demandData.getSourceBillEntrySeq());
        // supply data is not equal to null, indicating that there is a scheduling result
        if (supplyData != null) {
            dynamicObject.set("supply_billno", supplyData.getNumber());
            dynamicObject.set("supply_billtype", "pfcs_productcapacitydef");
            dynamicObject.set("supply_billentryseq", supplyData.getEntrySeq());
            dynamicObject.set("supply_billid", String.valueOf(supplyData.getId()));
            dynamicObject.set("supply_billentryid", String.valueOf(supplyData.getEntryId()));
        }
        dynamicObject.set("createtime", this.createTime);
        dynamicObject.set("creator_id", this.currentUserId);
        dynamicObject.set("supply_qty", schedulingQty);
        dynamicObject.set("supply_date", schedulingDate);
        dynamicObject.set("exception_type", exceptionType);
        this.masterPlanDetails.add(dynamicObject);
        // Saves in batches once the buffer holds more than 1000 rows, so the list stays bounded on
        // large runs.
        if (this.masterPlanDetails.size() > 1000) {
            this.dataAmount += this.masterPlanDetails.size();
            SaveServiceHelper.save(this.masterPlanDetails.toArray(new DynamicObject[0]));
            this.masterPlanDetails.clear();
        }
    }

    /**
     * Adds one calendar day in the default time zone; the caller checks whether the new date is a
     * working day.
     */
    private Date getNextDate(Date schedulingDate) {
        this.calendar.setTime(schedulingDate);
        this.calendar.add(Calendar.DAY_OF_MONTH, 1);
        schedulingDate = this.calendar.getTime();
        return schedulingDate;
    }

    /**
     * Takes the earlier of the run end and the supply expiration; when there is no expiration, the
     * run end is used.
     */
    private Date calculateCurrEndDate(Date endDate, Date expirationDate) {
        if (expirationDate == null) {
            return endDate;
        }
        return endDate.after(expirationDate) ? expirationDate : endDate;
    }

    /**
     * Takes the later of the run start and the supply effective date; when there is no effective
     * date, the run start is used.
     */
    private Date calculateCurrStartDate(Date startDate, Date effectiveDate) {
        if (effectiveDate == null) {
            return startDate;
        }
        return startDate.before(effectiveDate) ? effectiveDate : startDate;
    }
    
}
