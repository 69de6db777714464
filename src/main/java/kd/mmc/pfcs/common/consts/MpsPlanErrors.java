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
        return new ErrorCode("mps.plan.errorImplementation",
                ResManager.loadKDString("扩展服务{0}未实现指定的接口。", "MpsPlanErrors_0", "mmc-pfcs-common"));
    }
}
