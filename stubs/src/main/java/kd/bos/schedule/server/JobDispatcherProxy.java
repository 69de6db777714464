// Stand-in for the job scheduler's dispatcher: runs each job's task class on a thread pool of this process.
package kd.bos.schedule.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobDispatcherProxy {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "job-dispatcher");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    public void dispatch(JobInfo jobInfo) {
        String taskId = jobInfo.getTaskId() != null ? jobInfo.getTaskId() : jobInfo.getId();
        TaskInfo taskInfo = new TaskInfo();
        TASKS.put(taskId, taskInfo);
        RequestContext requestContext = RequestContext.getOrCreate();
        POOL.execute(() -> {
            try {
                AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname())
                        .getDeclaredConstructor().newInstance();
                task.setTaskInfo(taskInfo);
                task.execute(requestContext, jobInfo.getParams());
            } catch (Throwable e) {
                taskInfo.setFailureReason(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                taskInfo.setTaskEnd(true);
            }
        });
    }

    public TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }
}
