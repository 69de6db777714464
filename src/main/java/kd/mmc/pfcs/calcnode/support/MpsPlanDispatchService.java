package kd.mmc.pfcs.calcnode.support;

import kd.mmc.pfcs.common.plan.MpsPlanRequest;

/**
 * 提供试算任务派发服务
 */
public interface MpsPlanDispatchService {

    /**
     * 派发任务
     * @param request 派发信息
     */
    void dispatch(MpsPlanRequest request);

    /**
     * 等待请求执行结束
     * @param id 请求ID
     */
    void waitForResponse(String id);
}
