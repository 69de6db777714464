package kd.mmc.pfcs.common.util;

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
}
