/*
 * Builds, stores and edits a per-user, per-organization capacity adjustment record
 * (pfcs_schedule_capaadjust) that holds production rules plus a day-by-day calendar with shifts
 * for each production line. getCapacityAdjust loads the saved record for the user and
 * organization, or, when none exists, assembles an unsaved one from the line rule definitions, the
 * class-system shift data and the calendar business service. getCapacityAdjustDealClass then
 * merges split shift details on each calendar day. saveCapacityAdjust, getCapacityAdjustById and
 * deleteCapacityAdjustById persist the record by id, and updateCapacityAdjust replaces a saved
 * record inside its own transaction.
 */
package kd.mmc.pfcs.service.scheduling.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchHelper;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.common.model.po.ProductionCalendar;
import kd.mmc.pfcs.common.model.po.ProductionCapacityRule;
import kd.mmc.pfcs.common.model.po.ProductionRule;
import kd.mmc.pfcs.common.model.po.ProductionShift;
import kd.mmc.pfcs.common.util.ConvertObjectHelper;
import kd.mmc.pfcs.common.util.DateUtils;
import kd.mmc.pfcs.common.util.ErrorHelper;

public class CapacityAdjustService {
    /**
     * Selected fields with aliases; createCapacityAdjustModelByParam reads rows by these aliases,
     * for example ruleproline and shiftwork to link each production line to its class system.
     */
    private static final String RULE_SEARCH_FILEDS =
            "prolinenum ruleproline,capacitytype capacitytype,shiftwork," +
            "m_entryentity.protype ruleproducttype,m_entryentity.pronum.id ruleproduct,m_entryentity.beat beat," +
            "m_entryentity.beattime beattime,m_entryentity.timeunit timeunit," +
            "m_entryentity.properiod productperiod,m_entryentity.periodunit periodunit,m_entryentity.dayoutput dayoutput,m_entryentity.baseunit productunit," +
            "m_entryentity.kitresource kitresource,m_entryentity.propreparhours productpreparhours,m_entryentity.workhourunit workhourunit,m_entryentity.prolineprio productlinepriority,"+
            "m_entryentity.id ruleentryid," +
            "m_entryentity.effectperiod_startdate effectperiod_startdate,m_entryentity.effectperiod_enddate effectperiod_enddate,id ruledataid";
    /**
     * Returns the saved record matching the parameter's user and organization when one exists,
     * otherwise a freshly built model that is not saved here.
     */
    public ProductionCapacityRule getCapacityAdjust(ScheduleBaseParamModel baseParamModel) {
        ProductionCapacityRule rule = null;
        QFilter qFilter=new QFilter("useroptid","=", baseParamModel.getUserOptId());
        qFilter.and(new QFilter("productorg","=", baseParamModel.getProductOrg()));
        DynamicObject adjustDyn= QueryServiceHelper.queryOne("pfcs_schedule_capaadjust","id",new QFilter[]{qFilter});
        if(adjustDyn!=null){
            // The query returns only the id, so the full record with its entries is loaded before
            // conversion.
            adjustDyn=BusinessDataServiceHelper.loadSingle(adjustDyn.getLong("id"),"pfcs_schedule_capaadjust");
            rule = ConvertObjectHelper.convertFromDynamicObject(adjustDyn, ProductionCapacityRule.class);

        }else{
            rule = createCapacityAdjustModelByParam(baseParamModel);
        }
        // 处理资源和资源列表，两个属性需要不至于后面需要写很多判断
        if (rule != null && CollectionUtils.isNotEmpty(rule.getRuleList())) {
            // Every rule gets a non-null resourceList holding either its single resource or
            // nothing, so later code can iterate it without null checks.
            for (ProductionRule productionRule : rule.getRuleList()) {
                List<Long> resourceList = new ArrayList<>(1);
                // A null or 0 resource counts as no resource and leaves the list empty.
                if (productionRule.getResource() != null && productionRule.getResource() != 0) {
                    resourceList.add(productionRule.getResource());
                }
                productionRule.setResourceList(resourceList);
            }
        }
        return rule;
    }
    public ProductionCapacityRule getCapacityAdjustDealClass(ScheduleBaseParamModel baseParamModel) {

        ProductionCapacityRule capacityAdjust = getCapacityAdjust(baseParamModel);
        // Each day's shift list is replaced by the merged list from dealShiftList; empty or null
        // lists are left as they are.
        for(ProductionCalendar calendar : capacityAdjust.getCalendarList()){
            List<ProductionShift> shiftList = calendar.getShiftList();
            if(CollectionUtils.isNotEmpty(shiftList)){
                calendar.setShiftList(dealShiftList(shiftList));
            }
        }
        return capacityAdjust;
    }

    // 同一班次存在多条明细时需要对班次信息做一下处理
    // 分组得到集合，然后判断是否存在大于1的，拼接成一个
    private List<ProductionShift> dealShiftList( List<ProductionShift> shiftList) {
        // When the list has duplicate shifts, the result is built from a HashMap grouping, so its
        // order need not follow the input order.
        List<ProductionShift> realShiftList = new ArrayList<>(10);
        Map<Long, List<ProductionShift>> shiftMap = shiftList.stream().collect(Collectors.groupingBy(ProductionShift::getShiftWork));
        // Equal sizes mean every shift occurs once, so the input list is returned unchanged.
        if (shiftMap.size() != shiftList.size()) {
            for (List<ProductionShift> value : shiftMap.values()) {
                // The first detail of a group is reused and modified in place; its start time
                // stays, its end time comes from the group's last detail, and the work times are
                // summed.
                ProductionShift productionShift = value.get(0);
                if (value.size() > 1) {
                    productionShift.setWorkEndTime(value.get(value.size() - 1).getWorkEndTime());
                    productionShift.setTimeNum(value.stream().map(ProductionShift::getTimeNum).reduce(BigDecimal.ZERO,BigDecimal::add));
                    // Example: details 22 to 2 and 2 to 6 of one shift merge into 22 to 6; since 6
                    // is less than 22 the shift is marked cross-day. The flag is only ever set
                    // here, never cleared.
                    if (productionShift.getWorkEndTime().compareTo(productionShift.getWorkStartTime()) < 0) {
                        productionShift.setCross(true);
                    }
                }
                realShiftList.add(productionShift);
            }
        } else {
            realShiftList = shiftList;
        }
        return realShiftList;
    }

    /**
     * Same lookup as getCapacityAdjust, but returns only the id, or null when the user and
     * organization have no saved record.
     */
    public Long getCapacityAdjustId(ScheduleBaseParamModel baseParamModel){
        QFilter qFilter=new QFilter("useroptid","=", baseParamModel.getUserOptId());
        qFilter.and(new QFilter("productorg","=", baseParamModel.getProductOrg()));
        DynamicObject adjustDyn= QueryServiceHelper.queryOne("pfcs_schedule_capaadjust","id",new QFilter[]{qFilter});
        if(adjustDyn!=null){
            return adjustDyn.getLong("id");
        }
        return null;
    }

    /**
     * Builds the model from the rule definitions of the lines selected by the parameter; one
     * calendar entry is made per line per day returned by the calendar service.
     */
    public ProductionCapacityRule createCapacityAdjustModelByParam(ScheduleBaseParamModel baseParamModel){
        ProductionCapacityRule productionCapacityRule = new ProductionCapacityRule();
        productionCapacityRule.setProductOrg(baseParamModel.getProductOrg());
        productionCapacityRule.setUserOptId(baseParamModel.getUserOptId());
        QFilter lineFilter=ScheduleBenchHelper.getLineFilter(baseParamModel.getProductOrg(),baseParamModel.getProductLine(),Collections.emptyList());
        DynamicObjectCollection capacityColl= QueryServiceHelper.query("pfcs_prolineruledef",
                RULE_SEARCH_FILEDS, new QFilter[]{lineFilter},"prolinenum.id");
        List<ProductionRule> ruleList = new ArrayList<>(capacityColl.size());
        for(DynamicObject capacityDyn:capacityColl){
            // Each row is converted on its own into one rule, so the rule list has one element per
            // query row.
            ProductionRule ruleAdjustModel = ConvertObjectHelper.convertFromPlainDynamicObjectColl(Collections.singletonList(capacityDyn), ProductionRule.class);
            ruleList.add(ruleAdjustModel);
        }
        productionCapacityRule.setRuleList(ruleList);
        // 因为ruleList已经按照生产线id排好序
        Map<Long,Long> workCenterToShiftMap = capacityColl.stream().collect(Collectors.toMap(x->x.getLong("ruleproline"),x1->x1.getLong("shiftwork"),(o1,o2)->o1));
        // [pro2:1,pro3:2,pro4:1]
        Set<Long> shiftIds =new HashSet<>(workCenterToShiftMap.values());
        // Returns one row per shift entry of each class system, so a class system with two entries
        // yields two rows sharing the same id.
        DynamicObjectCollection shiftColl =QueryServiceHelper.query("mpdm_classsystem","id, classsystemtime,entryentity.workshift,entryentity.workstarttime,entryentity.workendtime,entryentity.worktime,entryentity.iscrossday",new QFilter[]{new QFilter("id","in",shiftIds)});
        // [1:班次,两个明细;2:班次,四个明细;3:班次,两个明细]
        Map<Long, List<DynamicObject>> shiftMap = shiftColl.stream().collect(Collectors.groupingBy(x -> x.getLong("id")));
        // [pro2:[班次1两个明细],pro3:[班次1两个明细],pro4[班次1两个明细]]
        Map<Long,List<DynamicObject>> workCenterToShiftDynMap = new HashMap<>(workCenterToShiftMap.size());
        // Lines whose class system returned no rows map to an empty list.
        for (Map.Entry<Long, Long> workCenterToShiftEntry : workCenterToShiftMap.entrySet()) {
            workCenterToShiftDynMap.put(workCenterToShiftEntry.getKey(), shiftMap.getOrDefault(workCenterToShiftEntry.getValue(), Collections.emptyList()));
        }
        Date startDate=baseParamModel.getStartDate();
        // The end date is inclusive: a plan of 7 days ends 6 days after the start date.
        Date endDate=DateUtils.addDay(startDate,baseParamModel.getPlanDays()-1);
        // 格式化日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        List<ProductionCalendar> calendarAdjustModelList=new ArrayList<>();
        for(Long workCenterId:workCenterToShiftMap.keySet()){
            // Calendar data is requested for each line over start to end; lines for which the call
            // returns null or is not successful get no calendar entries.
            JSONObject jsonObject= (JSONObject) DispatchServiceHelper.invokeBizService("bd", "mpdm","ICalendarService","getCalendarData",new Object[]{workCenterId,"C","A",null,startDate,endDate});
            if(jsonObject==null || !jsonObject.getBoolean("issuccessful")){
                continue;
            }
            // Only the first element of the returned data array is used.
            JSONObject defCal=jsonObject.getJSONArray("data").getJSONObject(0);
            JSONObject workdateentry =defCal.getJSONObject("workdateentry");
            if(workdateentry==null ||workdateentry.isEmpty()){
               continue;
            }
            List<DynamicObject> shiftDynList=workCenterToShiftDynMap.get(workCenterId);
            // Keys are in yyyy-MM-dd form, so sorting them as strings puts the days in date order.
            List<Map.Entry<String, Object>> sortedEntries = new ArrayList<>(workdateentry.getInnerMap().entrySet());
            sortedEntries.sort(Comparator.comparing(Map.Entry::getKey));
            for (Map.Entry<String, Object> dateEntry : sortedEntries) {
                ProductionCalendar calendarAdjustModel = new ProductionCalendar();
                calendarAdjustModel.setCalendarproductline(workCenterId);
                Date date;
                try{
                    // Keys that cannot be parsed as dates are skipped without creating an entry.
                    date=sdf.parse(dateEntry.getKey());
                }catch (Exception e){
                    continue;
                }
                calendarAdjustModel.setDate(date);
                // 用偏移日期作为dynamicId
                calendarAdjustModel.setCalendarEntryId(date.getTime());
                String dateType=dateEntry.getValue().toString();
                // Only the value "1" marks a work day.
                calendarAdjustModel.setWorkDay(StringUtils.equals("1",dateType));
                List<ProductionShift> shiftList=new ArrayList<>(shiftDynList==null?0:shiftDynList.size());
                long classSystem=0;
                BigDecimal classSystemTime=BigDecimal.ZERO;
                // 这里没有考虑到不同的班次时间不一样的问题,所以只取第一个
                if(calendarAdjustModel.getWorkDay() && shiftDynList!=null && !shiftDynList.isEmpty()){
                    classSystem=shiftDynList.get(0).getLong("id");
                    classSystemTime=shiftDynList.get(0).getBigDecimal("classsystemtime");
                    // Each row is one shift entry of the line's class system, so a work day
                    // receives every entry as a separate ProductionShift.
                    for(DynamicObject shiftDyn:shiftDynList){
                        ProductionShift shiftAdjustModel = new ProductionShift();

                        shiftAdjustModel.setShiftWork(shiftDyn.getLong("entryentity.workshift"));
                        shiftAdjustModel.setWorkStartTime(shiftDyn.getInt("entryentity.workstarttime"));
                        shiftAdjustModel.setWorkEndTime(shiftDyn.getInt("entryentity.workendtime"));
                        shiftAdjustModel.setTimeNum(shiftDyn.getBigDecimal("entryentity.worktime"));
                        shiftAdjustModel.setCross(shiftDyn.getBoolean("entryentity.iscrossday"));
                        shiftList.add(shiftAdjustModel);
                    }
                }
                calendarAdjustModel.setClassSystem(classSystem);
                calendarAdjustModel.setWorkHour(classSystemTime);
                calendarAdjustModel.setShiftList(shiftList);
                calendarAdjustModelList.add(calendarAdjustModel);
            }
        }
        productionCapacityRule.setCalendarList(calendarAdjustModelList);
        return productionCapacityRule;
    }

    /**
     * Throws KDBizException carrying the operation's error text when the save fails; otherwise
     * returns the id read from the converted object after the save.
     */
    public Long saveCapacityAdjust(ProductionCapacityRule adjustModel){
        DynamicObject adjustDyn= ConvertObjectHelper.convertToDynamicObject(adjustModel);
        OperationResult operationResult= OperationServiceHelper.executeOperate("save","pfcs_schedule_capaadjust",new DynamicObject[]{adjustDyn});
        if(!operationResult.isSuccess()){
            throw new KDBizException(ErrorHelper.getErrorString(operationResult));
        }
        return adjustDyn.getLong("id");
    }
    public ProductionCapacityRule getCapacityAdjustById(Long adjustModelId){
        DynamicObject adjustDyn=BusinessDataServiceHelper.loadSingle(adjustModelId,"pfcs_schedule_capaadjust");
        return ConvertObjectHelper.convertFromDynamicObject(adjustDyn, ProductionCapacityRule.class);
    }
    public void deleteCapacityAdjustById(Long adjustModelId){
        DeleteServiceHelper.delete("pfcs_schedule_capaadjust",new QFilter[]{new QFilter("id","=",adjustModelId)});
    }

    /**
     * The new model takes the original's id, organization and user, so the saved record keeps the
     * same identity.
     */
    public void updateCapacityAdjust(ProductionCapacityRule orginModel,ProductionCapacityRule newModel){
            newModel.setId(orginModel.getId());
            newModel.setProductOrg(orginModel.getProductOrg());
            newModel.setUserOptId(orginModel.getUserOptId());
            // Rules are matched by rule entry id; duplicate entry ids in the original list make
            // toMap throw IllegalStateException.
            Map<Long, ProductionRule> ruleMap = orginModel.getRuleList().stream().collect(Collectors.toMap(ProductionRule::getRuleEntryId, x1 -> x1));
            for(int i=0;i< newModel.getRuleList().size();i++){
                ProductionRule productionRule = newModel.getRuleList().get(i);
                // A matching rule is replaced by the original object carrying only the new seq, so
                // for existing entries only their order is taken from the new model; unmatched
                // rules stay as given.
                if(ruleMap.containsKey(productionRule.getRuleEntryId())){
                    ProductionRule orginRuleModel = ruleMap.get(productionRule.getRuleEntryId());
                    orginRuleModel.setSeq(productionRule.getSeq());
                    newModel.getRuleList().set(i,orginRuleModel);
                }
            }
            // Calendar entries are matched by entry id plus production line and, like rules, keep
            // the original data with only the new seq.
            Map<String, ProductionCalendar> calendarMap = orginModel.getCalendarList().stream().collect(Collectors.toMap(x -> x.getCalendarEntryId()+"_"+x.getCalendarproductline(), x1 -> x1));
            for(int i=0;i< newModel.getCalendarList().size();i++){
                ProductionCalendar calendarAdjustModel = newModel.getCalendarList().get(i);
                String key = calendarAdjustModel.getCalendarEntryId()+"_"+calendarAdjustModel.getCalendarproductline();
                if(calendarMap.containsKey(key)){
                    ProductionCalendar orginCalendarModel = calendarMap.get(key);
                    orginCalendarModel.setSeq(calendarAdjustModel.getSeq());
                    newModel.getCalendarList().set(i,orginCalendarModel);
                }
            }
            // Delete and save run in a new transaction; on any failure it is marked for rollback,
            // so the original record is not lost when the save fails, and the exception is
            // rethrown.
            try(TXHandle txHandle= TX.requiresNew()){
                try{
                    deleteCapacityAdjustById(orginModel.getId());
                    saveCapacityAdjust(newModel);
                }catch(Exception exception){
                    txHandle.markRollback();
                    throw exception;
                }
            }
    }
}
