// Stand-in for the job scheduler's task state: what the running task fed back, its end and failure.
package kd.bos.schedule.api;

import java.util.Map;

public class TaskInfo {
    private volatile boolean taskEnd;
    private volatile String failureReason;
    private volatile int progress;
    private volatile String desc;
    private volatile Map<String, Object> data;

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public boolean isFailure() {
        return failureReason != null;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
