/*
 * Answers localized exception texts for plan calculation, each loaded by its resource key from
 * mmc-pfcs-mservice. Texts with a {0} placeholder take the line name or names as the argument.
 */
package kd.mmc.pfcs.common.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计划运算异常信息
 */
public class MpsPlanExcepetion {

    public static String exsitProLine() {
        // Message for an order that already carries a designated or calculated line.
        return ResManager.loadKDString("订单已存在指定产线或计算产线。", "MpsPlanExcepetion_0", "mmc-pfcs-mservice");
    }

    public static String productionNotExist(String proLine) {
        // The given line name fills {0}, for a line that is not among the production line rules.
        return ResManager.loadKDString("产线“{0}”不在生产线规则中。", "MpsPlanExcepetion_1", "mmc-pfcs-mservice",
                new Object[]{proLine});
    }

    public static String noOtherLineSchedu() {
        return ResManager.loadKDString("产线可用产能不足。", "MpsPlanExcepetion_2", "mmc-pfcs-mservice");
    }

    public static String noLineSchedu(String proLines) {
        // One or more line names fill {0}, for the case where line capacity ran short and the
        // remaining quantity was left without a line.
        return ResManager.loadKDString("产线“{0}”产能不足，剩余数量未分配产线。", "MpsPlanExcepetion_3", "mmc-pfcs-mservice",
                new Object[]{proLines});
    }

    public static String noMatToProduction() {
        return ResManager.loadKDString("没有可生产该物料的产线。", "MpsPlanExcepetion_4", "mmc-pfcs-mservice");
    }

    public static String maChange() {
        return ResManager.loadKDString("物料变更。", "MpsPlanExcepetion_5", "mmc-pfcs-mservice");
    }

    public static String orderQtyChange() {
        // Each of the change messages returns a fixed text with no argument, naming what changed
        // on the demand: quantity, material, date, unit, track number or configuration.
        return ResManager.loadKDString("需求数量增加。", "MpsPlanExcepetion_6", "mmc-pfcs-mservice");
    }

    public static String orderQtyChangeMore() {
        return ResManager.loadKDString("需求数量减少。", "MpsPlanExcepetion_7", "mmc-pfcs-mservice");
    }

    public static String dateChange() {
        return ResManager.loadKDString("需求日期变更。", "MpsPlanExcepetion_8", "mmc-pfcs-mservice");
    }

    public static String unitChange() {
        return ResManager.loadKDString("单位变更。", "MpsPlanExcepetion_9", "mmc-pfcs-mservice");
    }

    public static String tracknumberChange() {
        return ResManager.loadKDString("跟踪号变更。", "MpsPlanExcepetion_10", "mmc-pfcs-mservice");
    }

    public static String configureChange() {
        return ResManager.loadKDString("配置号变更。", "MpsPlanExcepetion_11", "mmc-pfcs-mservice");
    }
}
