/*
 * Declares the hooks a data-fetch extension can override. Every default leaves the fetch as it is,
 * so an implementer overrides only the steps it changes. MpsPlanGetResourceDataTask calls
 * afterFetchData once for each class named in its "services" parameter, in list order, and passes
 * each one the previous result.
 */
package kd.mmc.pfcs.calcnode.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mmc.pfcs.calcnode.newcalc.MpsPlanSchemeModel;

/**
 * 提供获取数据的扩展接口
 */
public interface MpsPlanFetchDataCustomeService {

    /**
     * 增加自定义过滤器
     * @param params 算法参数
     * @param planSchemeModel 方案信息
     * @param dataSource 数据源
     * @return 返回自定义过滤器
     */
    default List<QFilter> getCustomFilters(final Map<String, Object> params, final MpsPlanSchemeModel planSchemeModel,
                                             final DynamicObject dataSource) {
        // Returning an empty list adds no conditions.
        return Collections.emptyList();
    }

    /**
     * 返回自定的算法参数
     * @param params 算法参数Map对象
     * @param planSchemeModel 方案信息
     * @param dataSource 数据源
     */
    default void addCustomParams(Map<String, Object> params, final MpsPlanSchemeModel planSchemeModel,
                                             final DynamicObject dataSource) {
    }

    /**
     * 在读取数据后，执行指定的操作
     * @param dataSet 数据集
     * @param params 算法参数Map对象
     * @return 自定义操作处理后的数据集对象
     */
    default DataSet afterFetchData(DataSet dataSet, Map<String, Object> params) {
        // Returning the same dataset makes a chained service that does not override this a no-op.
        return dataSet;
    }
}
