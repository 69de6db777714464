/*
 * Tests SchedulingTaskStarter, which fetches demand into pfcs_unscheduledorders under a run logged
 * in pfcs_calculate_log. run creates the task for the fetch-orders example's paramId and waits for
 * status C. orders() then indexes the resulting orders by their sourcebillentryid. The tests cover
 * a first run, a second run after StubDatabase.loadRecords changes the source data, and a plan
 * definition with no data source. That last case must end in status D, with its message on the
 * failed log step.
 */
package kd.mmc.pfcs.service.scheduling.task.start;

import static kd.mmc.pfcs.Examples.awaitLog;
import static kd.mmc.pfcs.Examples.loadExample;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StubDatabase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.common.consts.ScheduleGetOrderExcepetion;

class SchedulingTaskStarterTest {

    private JSONObject input;

    @BeforeEach
    void load() throws Exception {
        input = loadExample("example/fetch-orders.json");
    }

    private long run() throws InterruptedException {
        long logId = new SchedulingTaskStarter(input.getLong("paramId")).createTask();
        assertEquals("C", awaitLog(logId));
        return logId;
    }

    /** Unscheduled orders by source entry id. */
    private Map<Long, DynamicObject> orders() {
        Map<Long, DynamicObject> orders = new HashMap<>();
        // All cached orders are read here. Two orders with the same source entry id would collapse
        // into one entry, so the size checks count distinct source entries.
        for (DynamicObject order : BusinessDataServiceHelper.loadFromCache("pfcs_unscheduledorders", null).values()) {
            orders.put(order.getLong("sourcebillentryid"), order);
        }
        return orders;
    }

    @Test
    void keepsDemandOfTheOrgWithMaterialInBaseUnitsAsNewOrdersInStatusA() throws Exception {
        long logId = run();
        Map<Long, DynamicObject> orders = orders();
        assertEquals(2, orders.size());
        DynamicObject boxes = orders.get(5102L);
        // Entry 5102 is checked in base units: orderbaseqty 300 with base unit 11.
        assertEquals(0, new BigDecimal(300).compareTo(boxes.getBigDecimal("orderbaseqty")));
        assertEquals(11L, boxes.getLong("baseunit_id"));
        assertEquals("A", boxes.getString("billstatus"));
        assertEquals("A", boxes.getString("schedustatus"));
        // ctxid records the log id of the run that wrote the order.
        assertEquals(logId, boxes.getLong("ctxid"));
        assertEquals(1001L, orders.get(5101L).getLong("materiel_id"));
    }

    @Test
    void secondRunMessagesTheChangesOfAScheduledOrderOnly() throws Exception {
        run();
        // The "changed" records alter the source data the second run reads, and that run must
        // still leave exactly two orders.
        StubDatabase.loadRecords(input.getJSONObject("changed"));
        long logId = run();
        Map<Long, DynamicObject> orders = orders();
        assertEquals(2, orders.size());
        DynamicObject changed = orders.get(5101L);
        assertEquals(0, new BigDecimal(650).compareTo(changed.getBigDecimal("orderqty")));
        // Order 5101 takes the new quantity 650 and both change messages, quantity first and then
        // date, each ended by CRLF.
        assertEquals(ScheduleGetOrderExcepetion.orderQtyChange() + "\r\n" + ScheduleGetOrderExcepetion.dateChange() + "\r\n",
                changed.getString("exceptionmessage"));
        // Order 5102 gets no message, but the second run restamps it with its log id and it keeps
        // its whole quantity unscheduled.
        assertEquals("", orders.get(5102L).getString("exceptionmessage"));
        assertEquals(logId, orders.get(5102L).getLong("ctxid"));
        assertEquals(0, orders.get(5102L).getBigDecimal("orderqty").compareTo(orders.get(5102L).getBigDecimal("orderunscheduledqty")));
    }

    @Test
    void planWithoutDataSourceFailsWithItsMessage() throws Exception {
        // Plan 8200 has a new-order model but no data source and is loaded before the task is
        // created, so the run is expected to fail.
        StubDatabase.loadRecords(JSONObject.of("pfcs_prodschedulplandef", JSONArray.of(
                JSONObject.of("id", 8200, "number", "PSP-02", "name", "Order intake", "newordermodel", 8300))));
        long logId = new SchedulingTaskStarter(input.getLong("paramId")).createTask();
        assertEquals("D", awaitLog(logId));
        // The failed step is found by the log id together with an entry status of D. Its detail
        // text must be the message for a plan without a data source.
        DynamicObject step = QueryServiceHelper.queryOne("pfcs_calculate_log", "treeentryentity.entry_detailinfo info",
                new QFilter[]{new QFilter("id", "=", logId), new QFilter("treeentryentity.entry_calculatestatus", "=", "D")});
        assertEquals("排产计划方案中未找到参与运算的数据源。", step.getString("info"));
    }
}
