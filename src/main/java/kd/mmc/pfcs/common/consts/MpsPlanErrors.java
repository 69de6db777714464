package kd.mmc.pfcs.common.consts;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 计划运算错误码
 */
public class MpsPlanErrors {

    public static ErrorCode noPlanScheme() {
        return new ErrorCode("mps.plan.noPlanScheme", ResManager.loadKDString("未找到计划方案参数。",
                "MpsPlanErrors_0", "mmc-pfcs-common"));
    }

    public static ErrorCode waitForResponseTimeout() {
        return new ErrorCode("mps.plan.waitForResponseTimeout", ResManager.loadKDString("等待任务执行结果超时（{0}毫秒）。",
                "MpsPlanErrors_1", "mmc-pfcs-common"));
    }

    public static ErrorCode errorImplementation() {
        return new ErrorCode("mps.plan.errorImplementation", ResManager.loadKDString("“{0}”未实现所需的接口。",
                "MpsPlanErrors_2", "mmc-pfcs-common"));
    }
}
