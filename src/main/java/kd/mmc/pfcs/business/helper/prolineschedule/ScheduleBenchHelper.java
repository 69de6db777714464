package kd.mmc.pfcs.business.helper.prolineschedule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;

/**
 * 排产工作台辅助方法。
 */
public class ScheduleBenchHelper {

    /**
     * 生产线规则定义（pfcs_prolineruledef）的过滤条件：组织下已审核、启用的规则，
     * 指定了生产线或生产线集合时只取这些生产线。
     */
    public static QFilter getLineFilter(Long productOrg, Long productLine, List<Long> lineIds) {
        QFilter filter = new QFilter("createorg", "=", productOrg);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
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
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }
}
