/*
 * Turns an operation result into a single message string.
 */
package kd.mmc.pfcs.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 汇总操作结果的错误与校验信息。
 */
public class ErrorHelper {

    public static String getErrorString(OperationResult operationResult) {
        List<IOperateInfo> infos = operationResult.getAllErrorOrValidateInfo();
        // If there are no error or validation entries, the result's own message is returned, which
        // may be null. Otherwise the entry messages are joined with newline characters.
        if (infos.isEmpty()) {
            return operationResult.getMessage();
        }
        return infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
