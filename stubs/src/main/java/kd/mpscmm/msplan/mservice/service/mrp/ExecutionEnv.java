// Stand-in for the runner's environment of one run: the run log, its context id and the services the steps share.
package kd.mpscmm.msplan.mservice.service.mrp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msplan.mservice.service.mrp.runner.ExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

public class ExecutionEnv {
    private final DynamicObject runLog;
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public ExecutionEnv(DynamicObject runLog) {
        this.runLog = runLog;
    }

    public Long getCtxId() {
        return runLog.getLong("id");
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    public void putService(Class<?> type, Object service) {
        services.put(type, service);
    }

    public IExecuteLogRecorder createLogRecorder() {
        return new ExecuteLogRecorder(runLog);
    }

    public DynamicObject getRunLog() {
        return runLog;
    }
}
