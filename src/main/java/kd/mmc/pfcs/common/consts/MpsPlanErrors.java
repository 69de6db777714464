/*
 * Builds error codes for plan calculation, each pairing a fixed code with a localized message from
 * the mmc-pfcs-common resources.
 */
package kd.mmc.pfcs.common.consts;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 计划运算错误码
 */
public class MpsPlanErrors {

    /**
     * 扩展服务未实现指定接口
     */
    public static ErrorCode errorImplementation() {
        // The {0} in this message is filled by the code that raises the error, in this case with
        // the extension service.
        return new ErrorCode("mps.plan.errorImplementation",
                ResManager.loadKDString("扩展服务{0}未实现指定的接口。", "MpsPlanErrors_0", "mmc-pfcs-common"));
    }

    /**
     * 未找到计划方案参数
     */
    public static ErrorCode noPlanScheme() {
        return new ErrorCode("mps.plan.noPlanScheme",
                ResManager.loadKDString("未找到计划方案参数。", "MpsPlanErrors_1", "mmc-pfcs-common"));
    }

    /**
     * 等待任务结果超时
     */
    public static ErrorCode waitForResponseTimeout() {
        return new ErrorCode("mps.plan.waitForResponseTimeout",
                ResManager.loadKDString("等待任务执行结果超过{0}毫秒。", "MpsPlanErrors_2", "mmc-pfcs-common"));
    }
}
