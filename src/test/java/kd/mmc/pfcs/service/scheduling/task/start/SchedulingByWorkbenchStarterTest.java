/*
 * Runs the workbench example through SchedulingByWorkbenchStarter and checks the solution it
 * saves, then checks the resource set-up behind it. The first test starts the run, waits through
 * awaitLog for log status C, and loads the one pfcs_schedule_solution whose calnum is that log id.
 * Every input order must appear either as a scheduled entry or as an exception, with 9004 only
 * among the exceptions and material 1009 named there. The second test builds production lines from
 * the parameter config and capacity adjustments. It then requires the first occupied capacity
 * under key 201 to belong to production unit 1001.
 */
package kd.mmc.pfcs.service.scheduling.task.start;

import static kd.mmc.pfcs.Examples.awaitLog;
import static kd.mmc.pfcs.Examples.loadExample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson2.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.common.model.scheduleing.SchedulingParamConfig;
import kd.mmc.pfcs.service.scheduling.model.capacity.OccupiedCapacity;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.service.CapacityAdjustService;
import kd.mmc.pfcs.service.scheduling.service.ScheduleParamService;
import kd.mmc.pfcs.service.scheduling.task.node.CreateResources;

class SchedulingByWorkbenchStarterTest {

    private JSONObject input;

    @BeforeEach
    void load() throws Exception {
        input = loadExample("example/workbench.json");
    }

    @Test
    void savesSolutionWithEveryOrderScheduledOrReported() throws Exception {
        SchedulingByWorkbenchStarter starter = new SchedulingByWorkbenchStarter();
        starter.setParamId(input.getLong("paramId"));
        starter.setBaseParamModel(input.getObject("model", ScheduleBaseParamModel.class));
        List<Order> orders = input.getList("orders", Order.class);
        starter.setOrders(orders);
        long logId = starter.start();
        assertEquals("C", awaitLog(logId));

        DynamicObject[] solutions = BusinessDataServiceHelper.load("pfcs_schedule_solution", "entryentity,exceptionentry",
                new QFilter[]{new QFilter("calnum", "=", logId)});
        assertEquals(1, solutions.length);
        Set<Long> scheduled = new HashSet<>();
        for (DynamicObject entry : solutions[0].getDynamicObjectCollection("entryentity")) {
            scheduled.add(entry.getLong("sourceorderid_id"));
            // Every scheduled entry must have a positive duration, so a start equal to or after
            // its end fails the test.
            assertTrue(entry.getDate("starttime").before(entry.getDate("endtime")));
        }
        Set<Long> reported = new HashSet<>();
        Set<Long> exceptionMaterials = new HashSet<>();
        for (DynamicObject exception : solutions[0].getDynamicObjectCollection("exceptionentry")) {
            reported.add(exception.getLong("unscheduleorder_id"));
            exceptionMaterials.add(exception.getLong("exceptionmaterial_id"));
        }
        for (Order order : orders) {
            // The order id in the message tells which order was neither scheduled nor reported as
            // an exception.
            assertTrue(scheduled.contains(order.getId()) || reported.contains(order.getId()), "order " + order.getId());
        }
        assertTrue(exceptionMaterials.contains(1009L));
        assertFalse(scheduled.contains(9004L));
    }

    @Test
    void occupiedPlanFindsItsProductionUnit() {
        SchedulingParamConfig config = new ScheduleParamService().getScheduleParamById(input.getLong("paramId"));
        CreateResources createResources = new CreateResources();
        List<ProductionLine> lines = createResources.getResources(config,
                new CapacityAdjustService().getCapacityAdjust(input.getObject("model", ScheduleBaseParamModel.class)));
        // The map is keyed by a Long, here 201 from the example, and only the first occupied entry
        // under that key is checked.
        OccupiedCapacity occupied = createResources.getOccupiedCapacityMap(config, lines).get(201L).get(0);
        assertEquals(1001L, occupied.getProductionUnit().getPronumid());
    }
}
