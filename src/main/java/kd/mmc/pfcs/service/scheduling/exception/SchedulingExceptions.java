/*
 * Produces the localized text of scheduling warnings and errors: each static method hands a
 * Chinese template, its resource key and the mmc-pfcs-service project to ResManager.loadKDString,
 * which fills the {0}/{1} placeholders from the arguments. The methods keep no state and can be
 * called in any order. The resource keys do not follow file order (_0, _2 to _9, then _11), so
 * each key must stay paired with its own template when messages are edited or added.
 */
package kd.mmc.pfcs.service.scheduling.exception;

import kd.bos.dataentity.resource.ResManager;

/**
 * 排产异常错误码
 * 生产线-产能不足 productionLineNumber
 * 批量使用-订单批量余量完成排产
 */
public class SchedulingExceptions {

    // 1. 生产线-产能不足
    public static String capacityInsufficient(String productionLineNumbers) {
        // The whole argument fills the single {0} slot, so when several line numbers are reported
        // they are joined into one string before this call.
        return ResManager.loadKDString("生产线“{0}”产能不足，订单无法排产或剩余部分订单数量无法排产。", "SchedulingExceptions_0",
                "mmc-pfcs-service", new Object[]{ productionLineNumbers });
    }

    // 2. 批量使用-订单%1的批量余量完成当前订单排产
    public static String useBatchSurplus(String orderNo) {
        return ResManager.loadKDString("系统利用订单“{0}”的批量余量完成当前订单排产。",
                "SchedulingExceptions_2", "mmc-pfcs-service", new Object[]{ orderNo });
    }


    public static String exceedChangeoverLimit(String productionLineName, int maxChangeoverCount) {
        // The int limit is boxed into the argument array and fills {1}, while the line name fills
        // {0}; both end up in the same sentence about moving quantity to later shifts or working
        // days.
        return ResManager.loadKDString("换产次数已超过当前生产线“{0}”设置的换产上限次数约束“{1}”，订单数量转移至后续班次/工作日。",
                "SchedulingExceptions_3", "mmc-pfcs-service", new Object[]{ productionLineName,
                maxChangeoverCount });
    }

    // 4. 当前生产线-产能不足，系统已自动切换至次优先级产线继续排产。
    public static String switchToSecondaryLine(String productionLineNumber) {
        return ResManager.loadKDString("当前生产线“{0}”产能不足，系统已自动切换至次优先级产线继续排产。",
                "SchedulingExceptions_4", "mmc-pfcs-service", new Object[]{ productionLineNumber });
    }

    // 5.生产线-无有效工作日
    public static String noWorkingDays(String productionLineNumber) {
        return ResManager.loadKDString("生产线“{0}”在排产周期内无有效工作日，请检查日历设置或调整排产时间范围。", "SchedulingExceptions_5",
                "mmc-pfcs-service", new Object[]{ productionLineNumber });    }

    public static String materialExclusionConflict() {
        return ResManager.loadKDString("当前物料与已排产物料存在互斥规则冲突，无法在同一时段生产。",
                "SchedulingExceptions_6", "mmc-pfcs-service", new Object[]{ });
    }

    /**
     * Uses key SchedulingExceptions_9 rather than the next number after _6, and like the other
     * argument-free messages passes an empty array.
     */
    public static String initMaterialExclusionConflict() {
        return ResManager.loadKDString("当前日期初始物料与已排产物料存在互斥规则冲突，无法在同一时段生产。",
                "SchedulingExceptions_9", "mmc-pfcs-service", new Object[]{ });
    }

    public static String materialNotFound() {
        return ResManager.loadKDString("未找到物料的可用生产线配置，请检查物料是否已分配生产线规则。", "SchedulingExceptions_7",
                "mmc-pfcs-service", new Object[]{ });    }

    public static String completionDelay() {
        return ResManager.loadKDString("排产计划的排产日期晚于订单需求日期。", "SchedulingExceptions_8",
                "mmc-pfcs-service", new Object[]{ }); }

    public static String noUnScheduledQty() {
        return ResManager.loadKDString("待排产订单数量为0。", "SchedulingExceptions_11",
                "mmc-pfcs-service", new Object[]{}); }

}
