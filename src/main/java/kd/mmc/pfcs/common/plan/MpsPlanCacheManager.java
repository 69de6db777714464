/*
 * Keeps a process-wide static map of string keys to string values that any thread can read or
 * write concurrently. Nothing removes entries, so a value stays until the same key is overwritten.
 */
package kd.mmc.pfcs.common.plan;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 计划运算缓存：按运算上下文保存算法缓存ID与统计值，步骤线程与调度任务共用
 */
public class MpsPlanCacheManager {

    /**
     * ConcurrentHashMap rejects nulls, so a null key or value throws NullPointerException.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>(16);

    public static void put(String key, String value) {
        CACHE.put(key, value);
    }

    public static String get(String key) {
        return CACHE.get(key);
    }
}
