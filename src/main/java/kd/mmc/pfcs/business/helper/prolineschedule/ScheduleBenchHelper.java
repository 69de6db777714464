/*
 * Supplies the production line rule filter, a timestamp bill number and the saving of a schedule
 * solution as schedule plan bills. saveSchedulePlanBySolution copies each solution entry's shared
 * fields into a new pfcs_schedulplan_s bill and numbers the bills through the code rule or the
 * timestamp fallback. It then saves them through the save operation, with options built by
 * SchedulePlanHelper.getScheduleOp.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 排产工作台辅助方法。
 */
public class ScheduleBenchHelper {

    /**
     * 排产方案分录与排产计划（pfcs_schedulplan_s）同名的字段
     */
    private static final String[] SOLUTION_PLAN_FIELDS = {"materiel_id", "auxiliary_id", "tracknumber_id", "unit_id",
            "baseunit_id", "scheduleline_id", "shitfclass_id", "resource_id", "demandorg_id", "sourceorderid_id",
            "sourcebilltype_id", "scheduledate", "starttime", "endtime", "demanddate", "scheduleseq", "orderqty",
            "scheduleqty", "schedulebaseqty", "sourceorderentryid", "sourceorderseq", "sourcebillno", "sourcebillid",
            "sourceseq", "sourcebillentryid", "datasource", "biztype"};

    /**
     * 生产线规则定义（pfcs_prolineruledef）的过滤条件：组织下已审核、启用的规则，
     * 指定了生产线或生产线集合时只取这些生产线。
     */
    public static QFilter getLineFilter(Long productOrg, Long productLine, List<Long> lineIds) {
        QFilter filter = new QFilter("createorg", "=", productOrg);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        // A null or 0 line adds no single-line condition. When both a line and a list are given,
        // both conditions are ANDed, so a rule must match the line and also be in the list.
        if (productLine != null && productLine != 0L) {
            filter.and(new QFilter("prolinenum", "=", productLine));
        }
        if (CollectionUtils.isNotEmpty(lineIds)) {
            filter.and(new QFilter("prolinenum", "in", lineIds));
        }
        return filter;
    }

    /**
     * 编码规则未生成单号时使用的默认单号
     */
    public static String getDefaultBillNo() {
        // Calls in the same millisecond return the same text, which is why the save adds "_" and
        // the row index after it.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /**
     * 排产方案的排程分录保存为组织的排产计划
     *
     * @param solutionId 排产方案ID
     * @param orgId      生产组织ID
     * @param paramId    排产参数ID
     * @param orderCtxId 待排产订单运算ID
     * @return 保存结果
     */
    public static OperationResult saveSchedulePlanBySolution(long solutionId, long orgId, long paramId, long orderCtxId) {
        DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "pfcs_schedule_solution");
        DynamicObjectCollection entries = solution.getDynamicObjectCollection("entryentity");
        DynamicObject[] plans = new DynamicObject[entries.size()];
        // A solution with no entries returns an empty result without calling the save operation.
        if (plans.length == 0) {
            return new OperationResult();
        }
        Date now = new Date();
        for (int i = 0; i < plans.length; i++) {
            DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("pfcs_schedulplan_s");
            // The plan bill and the solution entry use the same names for these fields, so each
            // value is copied across unchanged.
            for (String field : SOLUTION_PLAN_FIELDS) {
                plan.set(field, entries.get(i).get(field));
            }
            plan.set("productorg_id", orgId);
            plan.set("calcno", solution.getString("calnum_id"));
            plan.set("creator_id", RequestContext.get().getCurrUserId());
            // One timestamp is shared by all bills created in this call.
            plan.set("createtime", now);
            plans[i] = plan;
        }
        // The first plan serves as the template for a batch of numbers in the organization. If the
        // code rule returns null, the bills get numbers like the timestamp followed by "_0", "_1"
        // and so on.
        String[] billNos = CodeRuleServiceHelper.getBatchNumber("pfcs_schedulplan_s", plans[0], String.valueOf(orgId), plans.length);
        for (int i = 0; i < plans.length; i++) {
            plans[i].set("billno", billNos != null ? billNos[i] : getDefaultBillNo() + "_" + i);
        }
        // The options mark the save as not manual and as having the right, and carry the parameter
        // and order run ids.
        OperateOption option = SchedulePlanHelper.getScheduleOp(String.valueOf(false), String.valueOf(paramId),
                String.valueOf(orderCtxId), String.valueOf(true));
        return OperationServiceHelper.executeOperate("save", "pfcs_schedulplan_s", plans, option);
    }
}
