package kd.mmc.pfcs.common.consts;

/**
 * 计划资源类型
 */
public enum MpsPlanResourceType {

    DEMAND,         // 需求
    CONSUMPTION     // 消耗
}
