/*
 * Describes a trial calculation task to submit: its id, app id and display name, the class name of
 * the task to run and its parameter map. It also carries a timeout in seconds and a retry count.
 */
package kd.mmc.pfcs.common.plan;

import java.util.Map;

/**
 * 试算任务请求
 */
public class MpsPlanRequest {

    private String id;
    private String appId;
    private String name;
    private String taskClassName;
    private Map<String, Object> params;
    /** 超时时间（秒） */
    private int timeout = 3600;
    /** 重试次数 */
    private int retryTime = 0;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaskClassName() {
        return taskClassName;
    }

    public void setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getRetryTime() {
        return retryTime;
    }
}
