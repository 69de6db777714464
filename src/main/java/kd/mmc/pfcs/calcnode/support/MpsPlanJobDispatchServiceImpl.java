/*
 * Submits a calculation request to the job scheduler as a realtime job and lets the caller block
 * until it finishes. The request id becomes both the job id and the task id, so after dispatch the
 * caller passes that same id to waitForResponse. That method polls the task and throws when it
 * waits too long or when the task ends in failure.
 */
package kd.mmc.pfcs.calcnode.support;

import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.mmc.pfcs.common.consts.MpsPlanErrors;
import kd.mmc.pfcs.common.plan.MpsPlanRequest;

/**
 * 试算任务提交服务
 */
public class MpsPlanJobDispatchServiceImpl implements MpsPlanDispatchService {
    /**
     * Wait limit in milliseconds (one hour), measured from the start of waitForResponse.
     */
    private static final int TIMEOUT = 3600000;

    @Override
    public void dispatch(MpsPlanRequest request) {
        new JobDispatcherProxy().dispatch(toJobInfo(request));
    }

    @Override
    public void waitForResponse(String id) {
        long now = System.currentTimeMillis();
        JobDispatcherProxy jobDispatcherProxy = new JobDispatcherProxy();
        TaskInfo taskInfo = jobDispatcherProxy.queryTask(id);
        try {
            while (!taskInfo.isTaskEnd()) {
                // Polling every 200 ms means a full one-hour wait makes about 3600000 / 200 =
                // 18000 queries.
                TimeUnit.MILLISECONDS.sleep(200L);
                taskInfo = jobDispatcherProxy.queryTask(id);
                // The elapsed time is checked after each refresh, so the limit fires within about
                // one poll interval after the hour has passed.
                if (System.currentTimeMillis() - now > TIMEOUT) {
                    throw new KDBizException(MpsPlanErrors.waitForResponseTimeout(), TIMEOUT);
                }
            }
            // 失败原因为空时重新查询一次任务信息
            if (taskInfo.isFailure()) {
                String failureReason = taskInfo.getFailureReason();
                if (StringUtils.isBlank(failureReason)) {
                    failureReason = jobDispatcherProxy.queryTask(id).getFailureReason();
                }
                // If the reason is still blank after the second query, that blank text becomes the
                // exception message.
                throw new KDBizException(failureReason);
            }
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    private JobInfo toJobInfo(MpsPlanRequest request) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(request.getId());
        // Job and task share the request id, so queryTask(id) in waitForResponse finds this job.
        jobInfo.setTaskId(request.getId());
        jobInfo.setAppId(request.getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(request.getParams());
        jobInfo.setTimeout(request.getTimeout());
        jobInfo.setRetryTime(request.getRetryTime());
        jobInfo.setTaskClassname(request.getTaskClassName());
        jobInfo.setlName(new LocaleString(request.getName()));
        return jobInfo;
    }
}
