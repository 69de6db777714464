/*
 * Exercises SchedulePlanDropTask and its undo, SchedulePlanUnDropTask, on the drop example. Both
 * tasks get the same targetEntity and data parameters, loaded before each test. The checks read
 * saved plans (pfcs_schedulplan_s), generated bills (pom_mftorder) and unscheduled orders
 * (pfcs_unscheduledorders) back by id. Each undo runs after a drop, so it works on the plans,
 * bills and quantities that drop left behind. Plans 7101 and 7103 are dropped, and 7102 stays at
 * biztype "B".
 */
package kd.mmc.pfcs.service.scheduling.task.progress;

import static kd.mmc.pfcs.Examples.loadExample;
import static kd.mmc.pfcs.Examples.runTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson2.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SchedulePlanDropTaskTest {

    private final Map<String, Object> params = new HashMap<>();

    @BeforeEach
    void load() throws Exception {
        JSONObject input = loadExample("example/drop.json");
        params.put("targetEntity", input.getString("targetEntity"));
        params.put("data", input.getString("data"));
    }

    private Map<String, Object> run(Class<?> taskClass) throws InterruptedException {
        // Each run gets its own copy of params, so a task that changes its parameter map cannot
        // change what a later run in the same test receives.
        return runTask(taskClass, new HashMap<>(params)).getData();
    }

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** Asserts an order's status and its one entry's pushed and locked quantities. */
    private static void assertOrder(long orderId, String status, int pushed, int locked) {
        DynamicObject order = load(orderId, "pfcs_unscheduledorders");
        assertEquals(status, order.getString("schedustatus"));
        DynamicObject entry = order.getDynamicObjectCollection("entryentity").get(0);
        // compareTo is used instead of equals, so 360 and 360.00 count as the same quantity
        // despite their different scales.
        assertEquals(0, BigDecimal.valueOf(pushed).compareTo(entry.getBigDecimal("pushnum")));
        assertEquals(0, BigDecimal.valueOf(locked).compareTo(entry.getBigDecimal("locknum")));
    }

    @Test
    void dropThenUndoOfTwoPlans() throws Exception {
        // After the drop, plan 7101 must be in biztype "C" and point to a new pom_mftorder, whose
        // billno it copies and whose first tree entry carries source number PCJH-000101.
        Map<String, Object> dropped = run(SchedulePlanDropTask.class);
        assertEquals(Set.of(7101L, 7103L), dropped.get("successPlanIDs"));
        DynamicObject plan = load(7101L, "pfcs_schedulplan_s");
        assertEquals("C", plan.getString("biztype"));
        DynamicObject bill = load(plan.getLong("targetbillid"), "pom_mftorder");
        assertEquals(plan.getString("targetbillno"), bill.getString("billno"));
        assertEquals("PCJH-000101", bill.getDynamicObjectCollection("treeentryentity").get(0).getString("sourcebillnumber"));
        assertEquals("B", load(7102L, "pfcs_schedulplan_s").getString("biztype"));
        // The quantities add back up after the undo below: 360 pushed + 240 locked = 600 locked
        // again for 9101, and 200 + 0 = 200 for 9103.
        assertOrder(9101L, "F", 360, 240);
        assertOrder(9103L, "G", 200, 0);

        run(SchedulePlanUnDropTask.class);
        // The undo is expected to remove every generated bill and clear the plan's link to it,
        // with targetbillid back to 0.
        assertEquals(0, BusinessDataServiceHelper.load("pom_mftorder", "id", null).length);
        plan = load(7101L, "pfcs_schedulplan_s");
        assertEquals("B", plan.getString("biztype"));
        assertEquals(0L, plan.getLong("targetbillid"));
        assertOrder(9101L, "C", 0, 600);
        assertOrder(9103L, "C", 0, 200);
    }

    @Test
    void planWhoseBillLeftStatusAIsNotUndone() throws Exception {
        run(SchedulePlanDropTask.class);
        // Putting 7103's bill in status C, out of status A, must make the undo refuse that plan,
        // name it as PCJH-000103 in msg, and still undo 7101.
        DynamicObject bill = load(load(7103L, "pfcs_schedulplan_s").getLong("targetbillid"), "pom_mftorder");
        bill.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{bill});

        Map<String, Object> undone = run(SchedulePlanUnDropTask.class);
        assertTrue(((String) undone.get("msg")).contains("PCJH-000103"));
        assertEquals(Set.of(7101L), undone.get("successPlanIDs"));
        DynamicObject plan = load(7103L, "pfcs_schedulplan_s");
        // The refused plan keeps biztype C, its bill number and its order's dropped quantities, so
        // a partial undo changes only the plans it reports as successful.
        assertEquals("C", plan.getString("biztype"));
        assertEquals(bill.getString("billno"), plan.getString("targetbillno"));
        assertOrder(9103L, "G", 200, 0);
        assertEquals("B", load(7101L, "pfcs_schedulplan_s").getString("biztype"));
        assertOrder(9101L, "C", 0, 600);
    }

    @Test
    void undoCountsScheduledUnlockedQuantityIntoStatus() throws Exception {
        // With 150 locked and 50 scheduledunlockqty, the drop pushes only 150 and sets status F,
        // not G as when all 200 were locked. After the undo only 150 is relocked, yet the status
        // is still C, which the test name credits to the 50 scheduled unlocked quantity.
        DynamicObject order = load(9103L, "pfcs_unscheduledorders");
        DynamicObject entry = order.getDynamicObjectCollection("entryentity").get(0);
        entry.set("locknum", 150);
        entry.set("scheduledunlockqty", 50);
        SaveServiceHelper.save(new DynamicObject[]{order});
        run(SchedulePlanDropTask.class);
        assertOrder(9103L, "F", 150, 0);

        run(SchedulePlanUnDropTask.class);
        assertOrder(9103L, "C", 0, 150);
    }
}
