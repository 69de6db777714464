/*
 * Reads what line scheduling needs for an organization: line rules keyed by line, each line's work
 * calendar, and each rule's class system. It also converts quantities between units and rounds
 * them to the target unit's precision, truncates dates, builds save options and reads error text.
 * queryClassSystem takes the map that queryProductLineRuleByOrgId returns, so the rules are loaded
 * first.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.common.util.ErrorHelper;

/**
 * 生产计划排产帮助类
 */
public class SchedulePlanHelper {

    /**
     * 组织下已审核、可用的生产线规则，key为生产线ID
     */
    public static Map<Long, DynamicObject> queryProductLineRuleByOrgId(long orgId) {
        // The rule filter is built with no line restriction, so every audited, enabled rule of the
        // organization is loaded.
        DynamicObject[] rules = BusinessDataServiceHelper.load("pfcs_prolineruledef", "id,prolinenum,shiftwork",
                new QFilter[]{ScheduleBenchHelper.getLineFilter(orgId, null, null)});
        Map<Long, DynamicObject> lineToRule = new HashMap<>(rules.length);
        for (DynamicObject rule : rules) {
            // If two rules name the same line, the later one loaded replaces the earlier in the
            // map.
            lineToRule.put(rule.getLong("prolinenum_id"), rule);
        }
        return lineToRule;
    }

    /**
     * 生产线工作日历：key为生产线ID，value为日期（yyyy-MM-dd）到日期类型的映射
     */
    public static Map<Long, JSONObject> getWorkDayInfo(List<Object> lineIds, Date beginDate, int days) {
        // The end date is inclusive. For example, days = 7 from a Monday ends on the Sunday.
        Date endDate = DateUtils.addDays(beginDate, days - 1);
        Map<Long, JSONObject> workDayInfo = new HashMap<>(lineIds.size());
        for (Object lineId : lineIds) {
            JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService",
                    "getCalendarData", new Object[]{lineId, "C", "A", null, beginDate, endDate});
            // A line is skipped when the service returns nothing, reports failure or has no data,
            // so that line is absent from the result.
            if (result == null || !result.getBooleanValue("issuccessful") || result.getJSONArray("data").isEmpty()) {
                continue;
            }
            // Only the first data element's work date entry is used.
            JSONObject workDateEntry = result.getJSONArray("data").getJSONObject(0).getJSONObject("workdateentry");
            if (workDateEntry != null) {
                // The cast needs each line id to be a Long; another type throws
                // ClassCastException.
                workDayInfo.put((Long) lineId, workDateEntry);
            }
        }
        return workDayInfo;
    }

    /**
     * 生产线规则的班制：key为生产线ID
     */
    public static Map<Long, DynamicObject> queryClassSystem(Map<Long, DynamicObject> lineToRule) {
        // A set gathers the distinct class system ids, so rules sharing a class system trigger a
        // single load of it.
        Set<Object> classSystemIds = new HashSet<>(16);
        for (DynamicObject rule : lineToRule.values()) {
            classSystemIds.add(rule.getLong("shiftwork_id"));
        }
        Map<Object, DynamicObject> classSystems = BusinessDataServiceHelper.loadFromCache(classSystemIds.toArray(),
                EntityMetadataCache.getDataEntityType("mpdm_classsystem"));
        Map<Long, DynamicObject> lineToClassSystem = new HashMap<>(lineToRule.size());
        for (Map.Entry<Long, DynamicObject> entry : lineToRule.entrySet()) {
            // A line whose class system could not be loaded is left out of the result.
            DynamicObject classSystem = classSystems.get(entry.getValue().getLong("shiftwork_id"));
            if (classSystem != null) {
                lineToClassSystem.put(entry.getKey(), classSystem);
            }
        }
        return lineToClassSystem;
    }

    /**
     * 源单位数量转换为目标单位数量，按目标单位的精度和舍入方式取整
     *
     * @param materielId 物料ID
     * @param srcUnitId  源单位ID
     * @param qty        源单位数量
     * @param desUnit    目标单位（id, precision, precisionaccount），为空时不转换
     */
    public static BigDecimal getDesQtyConv(Long materielId, Long srcUnitId, BigDecimal qty, DynamicObject desUnit) {
        // A null quantity, or no target unit, returns the quantity as given, without conversion or
        // rounding.
        if (qty == null || desUnit == null) {
            return qty;
        }
        BigDecimal desQty = qty;
        long desUnitId = desUnit.getLong("id");
        // Conversion happens only when the source unit is set, non-zero and different from the
        // target. Otherwise the quantity is only rounded.
        if (srcUnitId != null && srcUnitId != 0L && srcUnitId != desUnitId) {
            QFilter filter = new QFilter("srcunit", "=", srcUnitId);
            filter.and(new QFilter("desunit", "=", desUnitId));
            // Matches rows for this material or for material 0. Ordering by material descending
            // puts a material-specific row first when the material id is positive.
            filter.and(new QFilter("materiel", "in", Arrays.asList(materielId, 0L)));
            DynamicObjectCollection convs = QueryServiceHelper.query("bd_measureunitconv",
                    "numerator,denominator", new QFilter[]{filter}, "materiel desc");
            if (!convs.isEmpty()) {
                // The quantity is multiplied by the numerator and divided by the denominator at 10
                // decimals. For example, 3 with 1000/1 gives 3000. With no matching row, the
                // quantity stays in the source unit and is still rounded below.
                desQty = qty.multiply(convs.get(0).getBigDecimal("numerator"))
                        .divide(convs.get(0).getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
            }
        }
        // Precision account "2" rounds down, "3" rounds up, and any other value rounds half up. At
        // precision 2, the value 2.341 becomes 2.34, 2.35 and 2.34 respectively.
        RoundingMode mode = "2".equals(desUnit.getString("precisionaccount")) ? RoundingMode.DOWN
                : "3".equals(desUnit.getString("precisionaccount")) ? RoundingMode.UP : RoundingMode.HALF_UP;
        return desQty.setScale(desUnit.getInt("precision"), mode);
    }

    /**
     * 去掉时间部分的日期
     */
    public static Date getShortData(Date date) {
        // Truncates to midnight in the default time zone; null gives null.
        return date == null ? null : org.apache.commons.lang.time.DateUtils.truncate(date, Calendar.DATE);
    }

    /**
     * 排产计划保存、删除的操作参数
     */
    public static OperateOption getScheduleOp(String isManual, String paramId, String ctxId, String hasRight) {
        // The values are strings because operation variables are set as strings, which is why
        // callers pass String.valueOf(...).
        OperateOption option = OperateOption.create();
        option.setVariableValue("ismanual", isManual);
        option.setVariableValue("paramid", paramId);
        option.setVariableValue("ctxid", ctxId);
        option.setVariableValue("ishasright", hasRight);
        return option;
    }

    /**
     * 操作结果的错误信息
     */
    public static String getErrDetail(OperationResult result) {
        return ErrorHelper.getErrorString(result);
    }
}
