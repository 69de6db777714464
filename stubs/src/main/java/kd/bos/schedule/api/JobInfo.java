// Stand-in for the job scheduler's job description: which task class to run with which parameters.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class JobInfo {
    private String id;
    private String taskId;
    private String appId;
    private JobType jobType;
    private Map<String, Object> params;
    private int timeout;
    private int retryTime;
    private String taskClassname;
    private LocaleString lName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setlName(LocaleString lName) {
        this.lName = lName;
    }
}
