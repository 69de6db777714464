package kd.mmc.pfcs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;

/**
 * 计划排产工具
 */
public class MPSScheduleUtils {

    /**
     * Redis连接地址，取配置项 pfcs.redis.url，默认本机Redis
     */
    public static String getUrl() {
        return System.getProperty("pfcs.redis.url", "redis://127.0.0.1:6379");
    }

    /**
     * Reads the comma-separated ids a calculation keeps in Redis under "mpsnewcalc" + ctxId + suffix,
     * e.g. "11,12" gives [11, 12]. A missing key or a part that is not a number throws; the
     * connection is closed either way.
     */
    public static List<Long> getCalcIds(Long ctxId, String suffix) {
        JedisManager jedisManager = new JedisManager(getUrl());
        try {
            List<Long> ids = new ArrayList<>(16);
            for (String id : jedisManager.get().get("mpsnewcalc" + ctxId + suffix).split(",")) {
                ids.add(Long.parseLong(id));
            }
            return ids;
        } finally {
            jedisManager.close();
        }
    }
}
