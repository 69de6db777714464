/*
 * Extension points for scheduling evaluation. Each default does nothing, so an implementer
 * overrides only the hooks it needs. The three setters receive the field maps for extra demand,
 * unscheduled and supply fields. The other two hooks return extra calculated field names and
 * fetch-service class names.
 */
package kd.mmc.pfcs.calcnode.support;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 提供自定义排产相关评价扩展服务
 */
public interface MpsPlanScheduEvaluationService {

    /**
     * 设置读取需求清单附加字段
     * @param detailFieldMap 附加字段
     */
    default void setDetailFieldMapping(Map<String, String> detailFieldMap) {
        return;
    }

    /**
     * 未排清单信息字段
     * @param detailFieldMap 附加字段
     */
    default void setUnscheduEntityFieldMapping(Map<String, String> detailFieldMap) {
        return;
    }

    /**
     * 设置读取供应清单附加字段
     * @param detailFieldMap 附加字段
     */
    default void setSupplyFieldMapping(Map<String, String> detailFieldMap) {
        return;
    }

    /**
     * 返回自定义需要附加计算的字段
     * @return 自定义附加计算字段
     */
    default Set<String> addCalculateField() {
        return Collections.emptySet();
    }

    /**
     * 定义读取需求数据后续运算的服务
     * @return 服务类名称
     */
    default List<String> addFetchDemandDataService() {
        return Collections.emptyList();
    }
}
