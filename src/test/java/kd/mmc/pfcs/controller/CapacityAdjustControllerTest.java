/*
 * Checks the capacity adjust record built by CapacityAdjustController from the capacity-adjust
 * example. The tests cover creating the record from line rules, calendar and shifts; finding it
 * again instead of creating a second one; rebuilding it after the model changes while keeping a
 * day set to rest; and doing nothing when no record is saved. Each test reloads the example first,
 * and the service reads the record back as a ProductionCapacityRule.
 */
package kd.mmc.pfcs.controller;

import static kd.mmc.pfcs.Examples.loadExample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.common.model.po.ProductionCapacityRule;
import kd.mmc.pfcs.common.model.po.ProductionRule;
import kd.mmc.pfcs.service.scheduling.service.CapacityAdjustService;

class CapacityAdjustControllerTest {

    private final CapacityAdjustController controller = new CapacityAdjustController();
    private final CapacityAdjustService service = new CapacityAdjustService();
    /**
     * One formatter both parses the model's start date and formats calendar dates in days.
     */
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

    @BeforeEach
    void load() throws Exception {
        loadExample("example/capacity-adjust.json");
    }

    private ScheduleBaseParamModel model(Long line, int planDays) throws Exception {
        // A null line sets no line filter, so rules and calendar days of every line come back.
        ScheduleBaseParamModel model = new ScheduleBaseParamModel();
        model.setUserOptId(9001L);
        model.setProductOrg(100L);
        model.setProductLine(line);
        model.setStartDate(day.parse("2026-01-05"));
        model.setPlanDays(planDays);
        return model;
    }

    /** Each calendar day as line/date:shift count, or line/date:rest. */
    private List<String> days(ProductionCapacityRule rule) {
        return rule.getCalendarList().stream().map(c -> c.getCalendarproductline() + "/" + day.format(c.getDate())
                + ":" + (c.getWorkDay() ? String.valueOf(c.getShiftList().size()) : "rest")).toList();
    }

    @Test
    void createsTheRecordFromLineRulesCalendarAndShiftsThenFindsIt() throws Exception {
        Long id = controller.getCapacityAdjustId(model(null, 2));

        ProductionCapacityRule rule = service.getCapacityAdjustById(id);
        // the disabled rule of line 202 stays out
        assertEquals(List.of(1001L, 1002L, 1001L), rule.getRuleList().stream().map(ProductionRule::getRuleProduct).toList());
        assertEquals(List.of("201/2026-01-05:2", "201/2026-01-06:2", "202/2026-01-05:1", "202/2026-01-06:1"), days(rule));
        assertTrue(rule.getCalendarList().get(3).getShiftList().get(0).getCross());

        // A second call with an equal model returns the same id and still leaves exactly one
        // record.
        assertEquals(id, controller.getCapacityAdjustId(model(null, 2)));
        assertEquals(1, QueryServiceHelper.queryPrimaryKeys("pfcs_schedule_capaadjust", null, null, -1).size());
        // Only the third rule carries a resource, 701. The others have empty resource lists.
        assertEquals(List.of(List.of(), List.of(), List.of(701L)), service.getCapacityAdjust(model(null, 2))
                .getRuleList().stream().map(ProductionRule::getResourceList).toList());
    }

    @Test
    void updateFollowsTheChangedModelAndKeepsAdjustedDays() throws Exception {
        Long id = controller.getCapacityAdjustId(model(null, 2));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "pfcs_schedule_capaadjust");
        saved.getDynamicObjectCollection("calendarentity").get(0).set("workday", false);
        SaveServiceHelper.save(new DynamicObject[]{saved});

        // No id is passed to the update, yet reading by the original id shows the changed rows, so
        // the same record was rebuilt.
        controller.updateCapacityAdjust(model(201L, 7));

        ProductionCapacityRule rule = service.getCapacityAdjustById(id);
        assertEquals(List.of(201L, 201L), rule.getRuleList().stream().map(ProductionRule::getRuleProductLine).toList());
        assertEquals(List.of("201/2026-01-05:rest", "201/2026-01-06:2", "201/2026-01-07:2", "201/2026-01-08:2",
                "201/2026-01-09:2", "201/2026-01-10:rest", "201/2026-01-11:rest"), days(rule));
    }

    @Test
    void updateWithoutSavedRecordChangesNothing() throws Exception {
        controller.updateCapacityAdjust(model(null, 2));
        assertNull(service.getCapacityAdjustId(model(null, 2)));
    }
}
