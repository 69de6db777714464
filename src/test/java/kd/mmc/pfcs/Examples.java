package kd.mmc.pfcs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.db.StubDatabase;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.QueryServiceHelper;

/** Shared setup of the job tests: the example record files, the calculation log and the job scheduler. */
public final class Examples {

    private Examples() {
    }

    /** Clears the store, saves the records of an example file and answers its "input". */
    public static JSONObject loadExample(String file) throws Exception {
        JSONObject records = JSON.parseObject(Files.readString(Path.of(file)));
        JSONObject input = (JSONObject) records.remove("input");
        StubDatabase.reset();
        StubDatabase.loadRecords(records);
        return input;
    }

    /** Polls the calculation log until it leaves A and B and answers its status. */
    public static String awaitLog(long logId) throws InterruptedException {
        QFilter[] byId = {new QFilter("id", "=", logId)};
        for (int i = 0; i < 600; i++) {
            String status = QueryServiceHelper.queryOne("pfcs_calculate_log", "calculatestatus", byId)
                    .getString("calculatestatus");
            if (!"A".equals(status) && !"B".equals(status)) {
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("calculation " + logId + " did not finish");
    }

    /** Dispatches a task through the job scheduler and waits for its end. */
    public static TaskInfo runTask(Class<?> taskClass, Map<String, Object> params) throws InterruptedException {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(taskClass.getSimpleName() + "-" + ID.genLongId());
        jobInfo.setTaskClassname(taskClass.getName());
        jobInfo.setParams(params);
        JobDispatcherProxy dispatcher = new JobDispatcherProxy();
        dispatcher.dispatch(jobInfo);
        TaskInfo task = dispatcher.queryTask(jobInfo.getId());
        for (int i = 0; i < 300 && !task.isTaskEnd(); i++) {
            Thread.sleep(100);
        }
        return task;
    }
}
