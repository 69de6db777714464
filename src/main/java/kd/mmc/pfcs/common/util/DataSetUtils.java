/*
 * Works as a thin alias for MpsPlanDataSetUtils.getExpr, so both return the same default
 * expression for a property.
 */
package kd.mmc.pfcs.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 数据集工具
 */
public class DataSetUtils {

    /**
     * 数据集中缺少该属性时补充的默认值表达式，类型与属性一致
     */
    public static String getExpr(IDataEntityProperty property) {
        return MpsPlanDataSetUtils.getExpr(property);
    }
}
