/*
 * Checks that ProgressTask reports the state of a scheduling run that SchedulingByWorkbenchStarter
 * starts from the workbench example. followRun starts the run, passes the returned log id to the
 * task as its only "logid" parameter, and requires the task to echo that id back in its data. The
 * two tests differ only in the orders handed to the starter. The example's orders must end in
 * status "C" and a null list in status "D", while success is the string "true" in both.
 */
package kd.mmc.pfcs.service.scheduling.task.progress;

import static kd.mmc.pfcs.Examples.loadExample;
import static kd.mmc.pfcs.Examples.runTask;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.schedule.api.TaskInfo;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.task.start.SchedulingByWorkbenchStarter;

class ProgressTaskTest {

    private JSONObject input;

    @BeforeEach
    void load() throws Exception {
        input = loadExample("example/workbench.json");
    }

    private Map<String, Object> followRun(List<Order> orders) throws InterruptedException {
        SchedulingByWorkbenchStarter starter = new SchedulingByWorkbenchStarter();
        starter.setParamId(input.getLong("paramId"));
        starter.setBaseParamModel(input.getObject("model", ScheduleBaseParamModel.class));
        starter.setOrders(orders);
        long logId = starter.start();
        Map<String, Object> params = new HashMap<>();
        params.put("logid", logId);
        TaskInfo task = runTask(ProgressTask.class, params);
        assertEquals(logId, task.getData().get("logid"));
        return task.getData();
    }

    @Test
    void finishedRunReportsItsStatus() throws Exception {
        Map<String, Object> data = followRun(input.getList("orders", Order.class));
        assertEquals("true", data.get("success"));
        assertEquals("C", data.get("status"));
    }

    @Test
    void failedRunReportsItsStatus() throws Exception {
        // A null order list is what makes this run fail, yet success is still expected to be
        // "true", so that flag and the run's status are checked separately.
        Map<String, Object> data = followRun(null);
        assertEquals("true", data.get("success"));
        assertEquals("D", data.get("status"));
    }
}
