/*
 * Loads the masterplan example, runs the "masterplan" calculation pipeline once against a new run
 * log for plan 6001, and flattens every detail row it writes into one line of text. The tests then
 * compare slices of that shared list. The query sorts by bill number, then supply org, then supply
 * date, so the subList indexes depend on that order: SO-1 on org 101 is at 0-1, SO-1 on org 102 at
 * 2-3, SO-2 at 4, SO-3 at 5-6 and SO-4 at 7.
 */
package kd.mmc.pfcs.mservice.mainplan.step;

import static kd.mmc.pfcs.Examples.loadExample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CalcPipelineRunner;

/** Runs the masterplan pipeline on the example's records. */
class MasterPlanJobTest {

    /**
     * Kept after the run so a test can read the result each pipeline step wrote into its
     * "stepentry" rows.
     */
    private static DynamicObject runLog;
    /**
     * Filled once in run and shared by all tests, so tests must only read it.
     */
    private static final List<String> rows = new ArrayList<>();

    @BeforeAll
    static void run() throws Exception {
        loadExample("example/masterplan.json");
        runLog = BusinessDataServiceHelper.newDynamicObject("msplan_runlog");
        runLog.set("plangram", 6001L);
        CalcPipelineRunner.run("masterplan", runLog);
        // Each row becomes bill, supply org and demand qty, then supply day (or "-" when the row
        // has no supply date), supply qty and exception type. stripTrailingZeros makes a stored
        // 120.00 print as "120".
        SimpleDateFormat day = new SimpleDateFormat("MM-dd");
        for (DynamicObject r : QueryServiceHelper.query("pfcs_masterplan_detail", "source_billno,demand_qty,supply_org_id,"
                + "supply_date,supply_qty,exception_type", null, "source_billno,supply_org_id,supply_date")) {
            rows.add(r.getString("source_billno") + " " + r.getLong("supply_org_id") + " "
                    + r.getBigDecimal("demand_qty").stripTrailingZeros().toPlainString() + ": "
                    + (r.getDate("supply_date") == null ? "-" : day.format(r.getDate("supply_date"))) + " "
                    + r.getBigDecimal("supply_qty").stripTrailingZeros().toPlainString() + " " + r.getString("exception_type"));
        }
    }

    @Test
    void demandBeyondADaysCapacityMovesOnToTheNextWorkday() {
        // 01-05 is a holiday; on the shared line a changeover of 30 minutes leaves 25 of material 2003 on 01-04
        assertEquals(List.of("SO-1 101 120: 01-04 80 null", "SO-1 101 120: 01-06 40 null"), rows.subList(0, 2));
        // SO-4's row has no supply date, org 0 and exception type A, while SO-3's 60 is split 25
        // and 35 across the two working days.
        assertEquals(List.of("SO-2 101 100: 01-04 100 null", "SO-3 101 60: 01-04 25 null", "SO-3 101 60: 01-06 35 null",
                "SO-4 0 10: - 10 A"), rows.subList(4, 8));
        // Every step row of the run log must end with the FINISHED alias, not only the last one.
        assertTrue(runLog.getDynamicObjectCollection("stepentry").stream().allMatch(
                step -> ExecuteStatus.FINISHED.getAlias().equals(step.getString("entryresult"))));
    }

    @Test
    void quotaSplitsADemandBetweenOrgs() {
        // The same bill SO-1 also appears under org 102 with demand 80, next to its org 101 rows
        // with demand 120. The 80 is supplied 40 per working day.
        assertEquals(List.of("SO-1 102 80: 01-04 40 null", "SO-1 102 80: 01-06 40 null"), rows.subList(2, 4));
    }
}
