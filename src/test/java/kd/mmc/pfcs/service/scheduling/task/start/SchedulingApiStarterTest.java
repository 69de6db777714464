/*
 * Tests SchedulingApiStarter.scheduleAndReturn, which schedules the workbench example's orders and
 * hands the solutions back to the caller. The starter helper fills a new instance from the example
 * with a chosen paramId and saveResult flag. With the flag false, the caller must get one solution
 * with 5 results and order 9004 unscheduled, while pfcs_schedule_solution stays empty. With the
 * flag true, exactly one row must be saved and the returned solution must carry its id. An unknown
 * paramId must raise IllegalArgumentException.
 */
package kd.mmc.pfcs.service.scheduling.task.start;

import static kd.mmc.pfcs.Examples.loadExample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson2.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.model.order.Order;

class SchedulingApiStarterTest {

    private JSONObject input;

    @BeforeEach
    void load() throws Exception {
        input = loadExample("example/workbench.json");
    }

    private SchedulingApiStarter starter(Long paramId, boolean saveResult) {
        SchedulingApiStarter starter = new SchedulingApiStarter();
        starter.setParamId(paramId);
        starter.setBaseParamModel(input.getObject("model", ScheduleBaseParamModel.class));
        starter.setOrders(input.getList("orders", Order.class));
        starter.setSaveResult(saveResult);
        return starter;
    }

    @Test
    void unsavedRunReturnsTheScheduleAndSavesNothing() {
        List<Solution> solutions = starter(input.getLong("paramId"), false).scheduleAndReturn();
        assertEquals(1, solutions.size());
        assertEquals(5, solutions.get(0).getSchedulingResults().size());
        assertEquals(9004L, solutions.get(0).getUnScheduleOrders().get(0).getOrder().getId());
        assertTrue(QueryServiceHelper.query("pfcs_schedule_solution", "id", null).isEmpty());
    }

    @Test
    void savedRunReturnsTheScheduleFromTheTable() {
        List<Solution> solutions = starter(input.getLong("paramId"), true).scheduleAndReturn();
        DynamicObjectCollection saved = QueryServiceHelper.query("pfcs_schedule_solution", "id", null);
        assertEquals(1, saved.size());
        // The ids are compared as strings: the saved row's id is read with getString to match the
        // returned solution's id.
        assertEquals(saved.get(0).getString("id"), solutions.get(0).getId());
        assertEquals(5, solutions.get(0).getSchedulingResults().size());
    }

    @Test
    void unknownParamIdIsRejected() {
        // 999 is not a parameter id in the example data, so the starter has no configuration to
        // schedule with.
        assertThrows(IllegalArgumentException.class, () -> starter(999L, false).scheduleAndReturn());
    }
}
