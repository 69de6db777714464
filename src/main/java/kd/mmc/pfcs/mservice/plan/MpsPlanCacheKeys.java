/*
 * Builds the string keys under which plan data for one context is cached by joining the context id
 * with a fixed suffix; the resource variants also fold in a data source id and data type. Both
 * builders share one per-thread StringBuilder that is cleared before each use, so no call
 * allocates a new builder.
 */
package kd.mmc.pfcs.mservice.plan;

import kd.bos.util.ThreadLocals;

/**
 * 需求计划缓存key
 */
public class MpsPlanCacheKeys {


    private static final String SEPARATOR = "_";

    /**
     * Each thread gets its own builder, so concurrent callers never write into the same buffer,
     * and one thread reuses its builder across calls.
     */
    private static final ThreadLocal<StringBuilder> THREAD_LOCAL = ThreadLocals.create(() -> new StringBuilder(16));

    // 明细需求pr缓存key
    public static String detailDemandDataCacheKey(Long contextId) {
        return buildCacheKey(contextId, "demand");
    }

    // 未排程数据缓存key
    public static String unscheduDataChacheKey(Long contextId) {
        return buildCacheKey(contextId, "unschedu");
    }

    // 明细需求数量缓存key
    public static String detailCountCacheKey(Long contextId) {
        return buildCacheKey(contextId, "count");
    }

    // 公共物料缓存key
    public static String commonConsumptionDataCacheKey(Long contextId) {
        return buildCacheKey(contextId, "commonConsumpationData");
    }

    // 公共物料占用容量缓存key
    public static String commonConsumptionCountCacheKey(Long contextId) {
        return buildCacheKey(contextId, "commonConsumpationCount");
    }

    // 待选数据-需求数据-缓存
    public static String resourceDataCacheKey( Long contextId,  Long dataSourceId,  String dataType) {
        return buildResourceDataCacheKey(contextId, dataSourceId, dataType, "data");
    }

    // 待选数据-需求数据-数量--缓存
    public static String resourceDataCountCacheKey(
        Long contextId, Long dataSourceId, String dataType) {
        return buildResourceDataCacheKey(contextId, dataSourceId, dataType, "count");
    }

    // 待选数据-需求数据-时间--缓存
    public static String resourceDataTimeCacheKey(Long contextId, Long dataSourceId, String dataType) {
        return buildResourceDataCacheKey(contextId, dataSourceId, dataType, "time");
    }

    private static String buildResourceDataCacheKey(
        Long contextId, Long dataSourceId, String dataType, String cacheType) {
        StringBuilder sb = THREAD_LOCAL.get();
        // Clearing first is required because the builder still holds the last key built on this
        // thread.
        sb.setLength(0);
        // No separator sits between dataSourceId and dataType: contextId 42, dataSourceId 7,
        // dataType "A" and cacheType "count" give "42_7A_count".
        sb.append(contextId).append(SEPARATOR)
            .append(dataSourceId).append(dataType)
            .append(SEPARATOR).append(cacheType);
        return sb.toString();
    }

    private static String buildCacheKey(Long contextId, String... keys) {
        StringBuilder sb = THREAD_LOCAL.get();
        sb.setLength(0);
        // A null contextId is appended as the text "null"; contextId 42 with key "demand" gives
        // "42_demand".
        sb.append(contextId);

        if (keys != null) {
            for (String key : keys) {
                sb.append(SEPARATOR).append(key);
            }
        }
        return sb.toString();
    }
}
