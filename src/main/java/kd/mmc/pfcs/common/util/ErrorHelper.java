package kd.mmc.pfcs.common.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 汇总操作结果的错误与校验信息。
 */
public class ErrorHelper {

    public static String getErrorString(OperationResult operationResult) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(operationResult.getMessage())) {
            sb.append(operationResult.getMessage());
        }
        for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(info.getMessage());
        }
        return sb.toString();
    }
}
