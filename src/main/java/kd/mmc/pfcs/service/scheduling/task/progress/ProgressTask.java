/*
 * Polls the calculation log record whose id comes from the "logid" parameter until its status
 * leaves "A" or "B", checking once per second. Each check in getCalcStatus queries the header
 * status, the progress fraction and the tree-entry steps. It then pushes a progress value and a
 * localized message built from the status label and the steps running now. When polling ends,
 * execute returns the final status, a success flag and the original parameters as custom data.
 */
package kd.mmc.pfcs.service.scheduling.task.progress;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.MapUtils;

public class ProgressTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ProgressTask.class);

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "ProgressTask_0", "mmc-pfcs-service"), null);
        // A missing "logid" becomes 0, which then filters the query on id 0.
        long logid = MapUtils.getLong(params, "logid", 0L);
        Map<String, Object> result = new HashMap<>();
        result.put("success", "true");
        // The first query already pushes real progress, replacing the initial 0 message.
        String status = getCalcStatus(logid);
        int i = 0;
        // 	status为 B、A、为未完成状态，重新触发进度条拉取
        while ("B".equals(status) || "A".equals(status)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt ends the task here, so feedbackCustomdata is never sent.
                throw new RuntimeException(e);
            }
            i++;
            status = getCalcStatus(logid);
            // i is raised before this check, so the loop gives up after 10001 re-polls, about
            // 10001 seconds plus query time, and reports success "false".
            if (i > 10000) {
                result.put("success", "false");
                break;
            }
        }
        result.put("logid", logid);
        result.put("status", status);
        // Added last, so any parameter named "success", "logid" or "status" overwrites the
        // computed value.
        result.putAll(params);
        feedbackCustomdata(result);
    }

    private String getCalcStatus(Long id) {
        String status = "";
        int progressInt = 0;
        List<String> stepNames = new LinkedList<>();
        StringBuilder sb = new StringBuilder();
        // The header is joined with its tree entries, so there is one row per entry.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("pfcs_calculate_log", "pfcs_calculate_log",
            "calculatestatus,progress,treeentryentity.id,treeentryentity.entry_stepname,treeentryentity.entry_calculatestatus",
            new QFilter[]{new QFilter("id", "=", id)}, null)) {
            if (dataSet != null && !dataSet.isEmpty()) {
                for (Row row : dataSet) {
                    // 获取日志主表状态
                    String rowStatus = row.getString("calculatestatus");
                    BigDecimal progress = row.getBigDecimal("progress");
                    // 获取分录中的当前正在执行的任务名称
                    String entryStatus = row.getString("treeentryentity.entry_calculatestatus");
                    String stepName = row.getString("treeentryentity.entry_stepname");

                    // Header fields repeat on every row, so the last row's values win.
                    status = rowStatus;
                    if (progress != null) {
                        // The fraction is scaled and truncated, e.g. 0.456 becomes 45.
                        progressInt = (progress.multiply(BigDecimal.valueOf(100))).intValue();
                    }
                    // Only entries in status "B" count as steps running now.
                    if ("B".equals(entryStatus)) {
                        stepNames.add(stepName);
                    }
                }
                Map<String, String> statusMap = getStatusMap();
                sb.append(ResManager.loadKDString("当前任务状态：", "ProgressTask_1", "mmc-pfcs-service"))
                    .append(statusMap.getOrDefault(status, status));
                if ("B".equals(status)) {
                    sb.append("\r\n");
                    if (!stepNames.isEmpty()) {
                        sb.append(ResManager.loadKDString("当前正在执行的步骤是：\r\n", "ProgressTask_2", "mmc-pfcs-service"))
                            .append(String.join("\r\n", stepNames));
                    }
                }
            }
        } catch (Exception e) {
            // status keeps whatever was read before the failure, "" if nothing was, so a failed
            // first read ends polling.
            sb.append(ResManager.loadKDString("当前任务状态：", "ProgressTask_1", "mmc-pfcs-service"))
                .append(ResManager.loadKDString("查询异常", "ProgressTask_3", "mmc-pfcs-service"));
        }
        // 反馈当前进度值
        feedbackProgress(progressInt, sb.toString(), null);
        return status;
    }

    /**
     * A new map is built and its strings loaded on every call.
     */
    private static Map<String, String> getStatusMap() {
        Map<String, String> statusMap = new HashMap<>();
        statusMap.put("A", ResManager.loadKDString("未开始", "ProgressTask_4", "mmc-pfcs-service"));
        statusMap.put("B", ResManager.loadKDString("进行中", "ProgressTask_5", "mmc-pfcs-service"));
        statusMap.put("C", ResManager.loadKDString("已完成", "ProgressTask_6", "mmc-pfcs-service"));
        statusMap.put("D", ResManager.loadKDString("异常终止", "ProgressTask_7", "mmc-pfcs-service"));
        statusMap.put("E", ResManager.loadKDString("手工终止", "ProgressTask_8", "mmc-pfcs-service"));
        return statusMap;
    }

}
