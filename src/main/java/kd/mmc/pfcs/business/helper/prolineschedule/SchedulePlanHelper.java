package kd.mmc.pfcs.business.helper.prolineschedule;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 生产计划排产帮助类
 */
public class SchedulePlanHelper {

    /**
     * 组织下已审核、可用的生产线规则，key为生产线ID
     */
    public static Map<Long, DynamicObject> queryProductLineRuleByOrgId(long orgId) {
        DynamicObject[] rules = BusinessDataServiceHelper.load("pfcs_prolineruledef", "id,prolinenum,shiftwork",
                new QFilter[]{new QFilter("createorg", "=", orgId), new QFilter("status", "=", "C"),
                        new QFilter("enable", "=", "1")});
        Map<Long, DynamicObject> lineToRule = new HashMap<>(rules.length);
        for (DynamicObject rule : rules) {
            lineToRule.put(rule.getLong("prolinenum_id"), rule);
        }
        return lineToRule;
    }

    /**
     * 生产线工作日历：key为生产线ID，value为日期（yyyy-MM-dd）到日期类型的映射
     */
    public static Map<Long, JSONObject> getWorkDayInfo(List<Object> lineIds, Date beginDate, int days) {
        Date endDate = DateUtils.addDays(beginDate, days - 1);
        Map<Long, JSONObject> workDayInfo = new HashMap<>(lineIds.size());
        for (Object lineId : lineIds) {
            JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService",
                    "getCalendarData", new Object[]{lineId, "C", "A", null, beginDate, endDate});
            if (result == null || !result.getBooleanValue("issuccessful") || result.getJSONArray("data").isEmpty()) {
                continue;
            }
            JSONObject workDateEntry = result.getJSONArray("data").getJSONObject(0).getJSONObject("workdateentry");
            if (workDateEntry != null) {
                workDayInfo.put((Long) lineId, workDateEntry);
            }
        }
        return workDayInfo;
    }

    /**
     * 生产线规则的班制：key为生产线ID
     */
    public static Map<Long, DynamicObject> queryClassSystem(Map<Long, DynamicObject> lineToRule) {
        Set<Object> classSystemIds = new HashSet<>(16);
        for (DynamicObject rule : lineToRule.values()) {
            classSystemIds.add(rule.getLong("shiftwork_id"));
        }
        Map<Object, DynamicObject> classSystems = BusinessDataServiceHelper.loadFromCache(classSystemIds.toArray(),
                EntityMetadataCache.getDataEntityType("mpdm_classsystem"));
        Map<Long, DynamicObject> lineToClassSystem = new HashMap<>(lineToRule.size());
        for (Map.Entry<Long, DynamicObject> entry : lineToRule.entrySet()) {
            DynamicObject classSystem = classSystems.get(entry.getValue().getLong("shiftwork_id"));
            if (classSystem != null) {
                lineToClassSystem.put(entry.getKey(), classSystem);
            }
        }
        return lineToClassSystem;
    }
}
