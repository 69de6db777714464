/*
 * Scheduling step that loads capacity definitions, turns each entry valid inside the scheduling
 * window into a SupplyData, and hands them to a new SupplyManager together with the calendar ids
 * and changeover rules they reference. It needs the SchedulingContext that GetDemandDataStep
 * registers on the ExecutionEnv, since the window dates come from it. The SupplyManager is then
 * registered on the env for later steps, and the supply count goes to the step log.
 */
package kd.mmc.pfcs.mservice.mainplan.step;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pfcs.mservice.mainplan.manager.SupplyManager;
import kd.mmc.pfcs.mservice.mainplan.model.ChangeoverRule;
import kd.mmc.pfcs.mservice.mainplan.model.SchedulingContext;
import kd.mmc.pfcs.mservice.mainplan.model.SupplyData;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 执行排产计划步骤：获取产能数据
 */
public class GetSupplyDataStep implements ICalcStep {
    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        SchedulingContext schedulingContext = env.getService(SchedulingContext.class);
        Date startDate = schedulingContext.getStartDate();
        Date endDate = schedulingContext.getEndDate();

        // Each loaded header contributes zero or more supply rows, one per entry whose validity
        // range overlaps the window.
        Map<Object, DynamicObject> supplyCache = getSupplyCache();
        List<SupplyData> supplyDataList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : supplyCache.values()) {
            supplyDataList.addAll(convertToSupplyData(dynamicObject, startDate, endDate));
        }
        SupplyManager supplyManager = new SupplyManager();
        supplyManager.addSupplyDatas(supplyDataList);
        // Calendars and rules are derived from the in-range supply list only, so those referenced
        // only by entries outside the window are not loaded.
        supplyManager.addCalendars(getCalendarIds(supplyDataList));
        supplyManager.addChangeoverRules(getChangeoverRules(supplyDataList));
        env.putService(SupplyManager.class, supplyManager);

        IExecuteLogRecorder logRecorder = env.createLogRecorder();
        logRecorder.updateStepLog("entryprocessdata", supplyDataList.size());
        logRecorder.saveStepLog(false);
        return "";
    }

    /**
     * Collects distinct non-zero rule ids, loads only the needed rule entry fields and flattens
     * each rule's entries into one ChangeoverRule per from and to resource pair, each carrying the
     * parent rule id.
     */
    private List<ChangeoverRule> getChangeoverRules(List<SupplyData> supplyDataList) {
        Set<Long> changeoverRuleIds = supplyDataList.stream().map(SupplyData::getChangeoverRuleId)
            .filter(ruleId -> ruleId != 0).collect(Collectors.toSet());
        // Returns early, so no load is made with an empty id array.
        if (changeoverRuleIds.isEmpty()) {
            return Collections.emptyList();
        }

        Set<String> selectFields = new HashSet<>(16);
        selectFields.add("entryentity.prepronum_id");
        selectFields.add("entryentity.afterpronum_id");
        selectFields.add("entryentity.changeloss");
        selectFields.add("entryentity.timeunit");
        // The sub entity type is limited to the four entry fields, so the cached load reads only
        // those.
        Map<Object, DynamicObject> changeoverRuleCache =
            BusinessDataServiceHelper.loadFromCache(changeoverRuleIds.toArray(),
                EntityMetadataCache.getSubDataEntityType("pfcs_exchangerule", selectFields));
        List<ChangeoverRule> changeoverRules = new ArrayList<>(10);
        for (DynamicObject dynamicObject : changeoverRuleCache.values()) {
            long changeoverRuleId = (Long)dynamicObject.getPkValue();
            DynamicObjectCollection entryEntities = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryEntity : entryEntities) {
                ChangeoverRule changeoverRule = convertToChangeoverRule(changeoverRuleId, entryEntity);
                changeoverRules.add(changeoverRule);
            }
        }
        return changeoverRules;
    }

    private Set<Long> getCalendarIds(List<SupplyData> supplyDataList) {
        // Zero calendar ids are dropped and duplicates collapse in the set.
        return supplyDataList.stream().map(SupplyData::getCalendarId).filter(calendarId -> calendarId != 0)
            .collect(Collectors.toSet());
    }

    private ChangeoverRule convertToChangeoverRule(long changeoverRuleId, DynamicObject entryEntity) {
        ChangeoverRule changeoverRule = new ChangeoverRule();
        changeoverRule.setId(changeoverRuleId);
        changeoverRule.setFromResourceId(entryEntity.getLong("prepronum_id"));
        changeoverRule.setToResourceId(entryEntity.getLong("afterpronum_id"));
        changeoverRule.setChangeoverLoss(entryEntity.getBigDecimal("changeloss"));
        changeoverRule.setTimeunit(entryEntity.getString("timeunit"));
        return changeoverRule;
    }

    /**
     * Loads every capacity definition that passes the status and enable filters shown, with the
     * header number and the entry fields convertToSupplyData reads.
     */
    private Map<Object, DynamicObject> getSupplyCache() {
        String selectFields =
            "number, entryentity.seq, entryentity.defobj_id, entryentity.productionorg_id, entryentity.lineqty, entryentity.output, entryentity.dayhours, entryentity.dayoutput, entryentity.sharedlinecell, entryentity.calendar_id, entryentity.exchangerule_id, entryentity.effectivedate, entryentity.expirydate";
        QFilter[] filters = {new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")};
        return BusinessDataServiceHelper.loadFromCache("pfcs_productcapacitydef", selectFields, filters);
    }

    /**
     * Builds one SupplyData per entry in range, repeating the header id and number on each;
     * secondsPerUnit is set only for entries that belong to a line sharing group.
     */
    private List<SupplyData> convertToSupplyData(DynamicObject dynamicObject, Date startDate, Date endDate) {
        List<SupplyData> supplyDataList = new ArrayList<>(10);
        long id = (Long)dynamicObject.getPkValue();
        String number = dynamicObject.getString("number");
        DynamicObjectCollection entryEntities = dynamicObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryEntity : entryEntities) {
            Date effectiveDate = entryEntity.getDate("effectivedate");
            Date expirationDate = entryEntity.getDate("expirydate");
            if (validateDateRange(startDate, endDate, effectiveDate, expirationDate)) {
                SupplyData supplyData = new SupplyData();
                supplyData.setId(id);
                supplyData.setNumber(number);
                supplyData.setEffectiveDate(effectiveDate);
                supplyData.setExpirationDate(expirationDate);
                supplyData.setEntryId((Long)entryEntity.getPkValue());
                supplyData.setEntrySeq(entryEntity.getInt("seq"));
                supplyData.setOutputPerHour(entryEntity.getInt("output"));
                supplyData.setResourceId(entryEntity.getLong("defobj_id"));
                supplyData.setOrgId(entryEntity.getLong("productionorg_id"));
                supplyData.setCalendarId(entryEntity.getLong("calendar_id"));
                supplyData.setProductionLineCount(entryEntity.getInt("lineqty"));
                supplyData.setDailyOutput(entryEntity.getBigDecimal("dayoutput"));
                supplyData.setDailyWorkHours(entryEntity.getBigDecimal("dayhours"));
                supplyData.setChangeoverRuleId(entryEntity.getLong("exchangerule_id"));

                String lineSharingGroup = entryEntity.getString("sharedlinecell");
                supplyData.setLineSharingGroup(lineSharingGroup);
                if (StringUtils.isNotBlank(lineSharingGroup)) {
                    // Seconds per unit is 3600 divided by hourly output, rounded up to a whole
                    // second, e.g. 7 per hour gives 514.28, stored as 515; an output of zero makes
                    // divide throw ArithmeticException.
                    BigDecimal secondsPerUnit = BigDecimal.valueOf(3600)
                        .divide(BigDecimal.valueOf(supplyData.getOutputPerHour()), 0, RoundingMode.UP);
                    supplyData.setSecondsPerUnit(secondsPerUnit);
                }

                supplyDataList.add(supplyData);
            }
        }
        return supplyDataList;
    }

    /**
     * Inclusive overlap test: an entry counts if the window starts no later than its expiry and
     * ends no earlier than its effective date, and a null bound is open. E.g. a window from the
     * 1st to the 10th matches an entry effective on the 10th but not one effective on the 11th.
     */
    private boolean validateDateRange(Date startDate, Date endDate, Date effectiveDate, Date expirationDate) {
        boolean startBeforeExpiration = expirationDate == null || startDate.compareTo(expirationDate) <= 0;
        boolean endAfterEffective = effectiveDate == null || endDate.compareTo(effectiveDate) >= 0;
        return startBeforeExpiration && endAfterEffective;
    }
}
