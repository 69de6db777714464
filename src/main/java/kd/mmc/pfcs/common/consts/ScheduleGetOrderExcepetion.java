/*
 * Supplies the localized notices shown when orders waiting for scheduling have changed since they
 * were last fetched. Each method loads its text through ResManager under its own resource key in
 * the mmc-pfcs-common project.
 */
package kd.mmc.pfcs.common.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 获取待排产订单时的变更提示
 */
public class ScheduleGetOrderExcepetion {

    public static String maChange() {
        return ResManager.loadKDString("物料变更。", "ScheduleGetOrderExcepetion_0", "mmc-pfcs-common");
    }

    /**
     * Returns the text for a reduced demand quantity. The text for an increase comes from
     * orderQtyChange below.
     */
    public static String orderQtyChangeMore() {
        return ResManager.loadKDString("需求数量减少。", "ScheduleGetOrderExcepetion_1", "mmc-pfcs-common");
    }

    public static String orderQtyChange() {
        return ResManager.loadKDString("需求数量增加。", "ScheduleGetOrderExcepetion_2", "mmc-pfcs-common");
    }

    public static String dateChange() {
        return ResManager.loadKDString("需求日期变更。", "ScheduleGetOrderExcepetion_3", "mmc-pfcs-common");
    }

    public static String unitChange() {
        return ResManager.loadKDString("单位变更。", "ScheduleGetOrderExcepetion_4", "mmc-pfcs-common");
    }

    public static String tracknumberChange() {
        return ResManager.loadKDString("跟踪号变更。", "ScheduleGetOrderExcepetion_5", "mmc-pfcs-common");
    }
}
