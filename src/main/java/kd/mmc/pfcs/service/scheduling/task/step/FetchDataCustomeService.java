/*
 * Extension point for the demand fetching step, which resolves implementations by name as
 * singletons. An implementation may supply extra query filters per data source and rewrite each
 * fetched DataSet; both defaults do nothing.
 */
package kd.mmc.pfcs.service.scheduling.task.step;

import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msplan.calculation.service.CalculationContext;

/**
 * 需求数据获取服务
 * 用于获取需求数据
 */
public interface FetchDataCustomeService {

    /**
     * 获得过滤器
     *
     * @return 过滤器
     */
    default List<QFilter> getCustomFilters(CalculationContext context, Long dataSourceId) {
        return Collections.emptyList();
    }

    /**
     * 重设数据
     *
     * @param dataSet 需求数据
     * @return 需求数据经过过滤后的数据
     */
    default DataSet afterFetchData(DataSet dataSet, CalculationContext context) {
        // The demand step chains these calls in service order, then pads and projects the result
        // to the entity's fields.
        return dataSet;
    }
}
