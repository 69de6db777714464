package kd.mmc.pfcs.common.service;

import java.util.Map;

/**
 * 排产API服务
 */
public interface ISchedulingApiService {

    /**
     * 排产
     *
     * @param request 请求参数
     * @return 排产结果
     */
    Map<String, Object> schedule(Map<String, Object> request);
}
