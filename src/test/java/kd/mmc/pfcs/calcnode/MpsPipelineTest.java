/*
 * Runs the mps pipelines end to end against example record files. Each test loads an example,
 * writes its run selections to Redis under a new run id, runs a named pipeline through
 * CalcPipelineRunner, and checks the rows left in the store. The tests cover turning demand into
 * unscheduled orders and updating them on change, splitting orders across production lines, and
 * scheduling orders into shifts, dates or periods. Helpers render queried rows as strings so that
 * whole result lists can be compared in one assertion.
 */
package kd.mmc.pfcs.calcnode;

import static kd.mmc.pfcs.Examples.loadExample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson2.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StubDatabase;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.common.util.MPSScheduleUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CalcPipelineRunner;

class MpsPipelineTest {

    /** Runs a pipeline for a new run log with the given Redis selections; answers the run log. */
    private static DynamicObject run(String pipeline, Map<String, String> redis) {
        DynamicObject runLog = BusinessDataServiceHelper.newDynamicObject("msplan_runlog");
        // A fresh id per run keeps the Redis keys and the run log number of repeated runs within
        // one test apart.
        long ctxId = ID.genLongId();
        runLog.set("id", ctxId);
        runLog.set("number", "MPS-" + ctxId);
        JedisManager jedisManager = new JedisManager(MPSScheduleUtils.getUrl());
        // Keys are mpsnewcalc, then the run id, an underscore and the selection name. For example,
        // paramid for run 42 becomes mpsnewcalc42_paramid.
        redis.forEach((key, value) -> jedisManager.get().set("mpsnewcalc" + ctxId + "_" + key, value));
        // The connection is closed before the pipeline starts, and the pipeline is handed only the
        // run log.
        jedisManager.close();
        CalcPipelineRunner.run(pipeline, runLog);
        // The same runLog object is returned, and the callers read the step entries the run
        // recorded on it.
        return runLog;
    }

    private static List<String> orders(String fields) {
        // Rows are sorted by sourcebillno and rendered with toString, so the expectations list one
        // string per order in bill-number order.
        return QueryServiceHelper.query("pfcs_unscheduledorders", fields, null, "sourcebillno").stream()
                .map(DynamicObject::toString).toList();
    }

    /**
     * The first run inserts one order per demand line. After three direct edits to the store, a
     * second run updates the two existing rows instead of inserting new ones, and each row gets
     * exactly one exception message.
     */
    @Test
    void demandBecomesUnscheduledOrdersAndAChangeUpdatesTheOrderWithOneMessage() throws Exception {
        loadExample("example/mps-orders.json");
        DynamicObject runLog = run("mps_unscheduledorders", Map.of("paramid", "7001"));
        // The merge key here is the material id followed by three zero parts, as in 1001_0_0_0 for
        // SO-1.
        assertEquals(List.of(
                "pfcs_unscheduledorders{sourcebillno=SO-1, materiel=1001, orderqty=120, baseunit=11, billstatus=A, unscheduledqty=120, mergekey=1001_0_0_0}",
                "pfcs_unscheduledorders{sourcebillno=SO-2, materiel=1002, orderqty=80, baseunit=11, billstatus=A, unscheduledqty=80, mergekey=1002_0_0_0}"),
                orders("sourcebillno,materiel,orderqty,baseunit,billstatus,entryentity.unscheduledqty unscheduledqty,mergekey"));
        // Step entry 3 of the run log reports the counts: two rows inserted and none updated.
        assertEquals("插入数据行：2;更新数据行：0。", runLog.getDynamicObjectCollection("stepentry").get(3).getString("entrydetailmsg"));

        StubDatabase.execute("update t_pfcs_unscheduledorders set fschedustatus = ?", "B");
        // The expected rows tie these edits to orders. SO-1 goes from 120 to 150 with the
        // demand-quantity-increased message. SO-2 keeps 80 and gets the track-number-changed
        // message.
        StubDatabase.execute("update t_pfcs_masterplan_detail set fsupply_qty = ? where fid = ?", 150, 8001L);
        StubDatabase.execute("update t_pfcs_unscheduledorders set ftracknumberid = ? where fsourcebillno = ?", 5L, "SO-2");
        runLog = run("mps_unscheduledorders", Map.of("paramid", "7001"));
        assertEquals(List.of(
                "pfcs_unscheduledorders{sourcebillno=SO-1, orderqty=150, exceptionmessage=需求数量增加。\n\r}",
                "pfcs_unscheduledorders{sourcebillno=SO-2, orderqty=80, exceptionmessage=跟踪号变更。\n\r}"),
                orders("sourcebillno,orderqty,exceptionmessage"));
        // The updated SO-1 row carries the second run's id as ctxid, so an update rewrites ctxid
        // as well as quantities.
        assertEquals(runLog.getLong("id"), QueryServiceHelper.queryOne("pfcs_unscheduledorders", "ctxid",
                new QFilter[]{new QFilter("sourcebillno", "=", "SO-1")}).getLong("ctxid"));
    }

    @Test
    void ordersAreSplitAcrossLinesWithTheOverflowOnTheNextLineAndAnUnmadeMaterialReported() throws Exception {
        loadExample("example/mps-branch.json");
        // the batch line's first entry is a material group none of whose materials is among the orders
        StubDatabase.execute("insert into t_pfcs_prolineruleentry (fentryid, fid, fseq, fprotype, fpronumid, fbeat, fbeattime,"
                + " ftimeunit, fprolineprio) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", 6021L, 602L, 0, "bd_materialgroup", 903L, 10, 1, "A", 0);
        // The ids select the three orders to split. In the results, calcline 0 holds quantity that
        // got no line.
        DynamicObject runLog = run("mps_branchline", Map.of("paramid", "7001", "ids", "7101,7102,7103"));
        assertEquals(List.of(
                "pfcs_unscheduledorders{billno=DPC-1, calcline=201, unscheduledqty=48, exception=}",
                "pfcs_unscheduledorders{billno=DPC-1, calcline=202, unscheduledqty=12, exception=}",
                "pfcs_unscheduledorders{billno=DPC-2, calcline=203, unscheduledqty=100, exception=}",
                "pfcs_unscheduledorders{billno=DPC-3, calcline=0, unscheduledqty=10, exception=没有可生产该物料的产线。}"),
                splits());
        assertEquals(List.of("201:产线可用产能不足。", "202:", "203:", "0:没有可生产该物料的产线。"),
                QueryServiceHelper.query("pfcs_branchdetail", "entryentity.calcline calcline,entryentity.exceptionmessage msg",
                        new QFilter[]{new QFilter("plsoperationno", "=", runLog.getLong("id"))}, "entryentity.seq").stream()
                        .map(d -> d.getLong("calcline") + ":" + d.getString("msg")).toList());
        // Step entry 5 records 4 processed rows, the same count as the four entries listed above.
        assertEquals(4L, runLog.getDynamicObjectCollection("stepentry").get(5).getLong("entryprocessdata"));
    }

    /** The orders' entries after a line split, by bill number and sequence. */
    private static List<String> splits() {
        // Sorting by bill number and then entry sequence gives one string per entry, so a split
        // order shows one row for each line it was spread over.
        return QueryServiceHelper.query("pfcs_unscheduledorders", "billno,entryentity.calcline calcline,"
                + "entryentity.unscheduledqty unscheduledqty,entryentity.exception exception", null,
                "billno,entryentity.seq").stream().map(DynamicObject::toString).toList();
    }

    @Test
    void aGroupOrderFirstOnADailyOutputLineGetsTheGroupsDailyOutputOverTheWorkingDays() throws Exception {
        loadExample("example/mps-branch.json");
        StubDatabase.execute("update t_pfcs_prolineruleentry set fdayoutput = ? where fid = ?", 20, 603L);
        run("mps_branchline", Map.of("paramid", "7001", "ids", "7102"));
        // subList(1, 3) skips the first row, DPC-1's entry, which this run did not select.
        assertEquals(List.of("pfcs_unscheduledorders{billno=DPC-2, calcline=203, unscheduledqty=60, exception=}",
                "pfcs_unscheduledorders{billno=DPC-2, calcline=0, unscheduledqty=40, exception=产线“Daily-output line”产能不足，剩余数量未分配产线。}"),
                splits().subList(1, 3));
    }

    @Test
    void twoOrdersOfAMaterialShareTheDailyOutputOverTheWorkingDays() throws Exception {
        loadExample("example/mps-branch.json");
        StubDatabase.execute("update t_pfcs_prolineruleentry set fprotype = ?, fdayoutput = ? where fid = ?", "bd_material", 20, 603L);
        StubDatabase.execute("update t_pfcs_prolineruleentry set fpronumid = ? where fid = ? and fpronumid = ?", 1002L, 603L, 901L);
        StubDatabase.execute("update t_pfcs_unscheduledorders set fmaterielid = ? where fid = ?", 1002L, 7103L);
        StubDatabase.execute("update t_pfcs_unscheduledentry set funscheduledqty = ? where fid in (?, ?)", 35, 7102L, 7103L);
        run("mps_branchline", Map.of("paramid", "7001", "ids", "7102,7103"));
        assertEquals(List.of("pfcs_unscheduledorders{billno=DPC-2, calcline=203, unscheduledqty=35, exception=}",
                "pfcs_unscheduledorders{billno=DPC-3, calcline=203, unscheduledqty=25, exception=}",
                "pfcs_unscheduledorders{billno=DPC-3, calcline=0, unscheduledqty=10, exception=产线“Daily-output line”产能不足，剩余数量未分配产线。}"),
                splits().subList(1, 4));
    }

    /**
     * Selections shared by the scheduling tests: the three orders by id and their entries by
     * entryid.
     */
    private static final Map<String, String> SCHEDULE = Map.of("paramid", "7001", "ids", "7101,7102,7103",
            "entryid", "7111,7112,7113");

    /** The unlocked plans as order@line date start-end qty, by line and start. */
    private static List<String> plans() {
        SimpleDateFormat time = new SimpleDateFormat("MM-dd HH:mm");
        // Only unlocked plans are kept, sorted by line and then start. substring(6) cuts the
        // month, day and space off the formatted end, so a row reads like DPC-1@201 01-05
        // 12:00-14:00 8.
        return QueryServiceHelper.query("pfcs_schedulplan_s", "sourceorderbillno,scheduleline,starttime,endtime,scheduleqty",
                new QFilter[]{new QFilter("lock", "=", false)}, "scheduleline,starttime").stream()
                .map(p -> p.getString("sourceorderbillno") + "@" + p.getLong("scheduleline") + " " + time.format(p.getDate("starttime"))
                        + "-" + time.format(p.getDate("endtime")).substring(6) + " " + p.getBigDecimal("scheduleqty").intValue())
                .toList();
    }

    @Test
    void shiftSchedulingPutsOrdersIntoShiftsInDateOrderAroundALockedPlan() throws Exception {
        loadExample("example/mps-schedule.json");
        DynamicObject runLog = run("mps_schedule", SCHEDULE);
        assertEquals(List.of("DPC-1@201 01-05 12:00-14:00 8", "DPC-1@201 01-06 08:00-12:00 12", "DPC-2@201 01-06 14:00-14:00 4",
                "DPC-2@201 01-07 08:00-08:00 4", "DPC-3@203 01-05 08:00-08:57 6"), plans());
        // The count of detail entries with a bill number for this run equals the five plans listed
        // above.
        assertEquals(5, QueryServiceHelper.query("pfcs_plandetail", "entryentity.billno billno",
                new QFilter[]{new QFilter("plsoperationno", "=", runLog.getLong("id")),
                        new QFilter("entryentity.billno", "!=", "")}).size());
    }

    @Test
    void aMaterialGroupChangeoverRuleLetsTheDaysFirstOrderStartWithoutARunningMaterial() throws Exception {
        loadExample("example/mps-schedule.json");
        StubDatabase.loadRecords(JSON.parseObject("{\"pfcs_exchangerule\": [{\"id\": 651, \"number\": \"CHG-C\", \"entryentity\":"
                + " [{\"preprotype\": \"bd_materialgroup\", \"prepronum\": 901, \"afterprotype\": \"bd_material\","
                + " \"afterpronum\": 1002, \"changeloss\": 10, \"timeunit\": \"B\"}]}]}"));
        StubDatabase.execute("update t_pfcs_prolineruledef set fprochangerulesid = ? where fid = ?", 651L, 603L);
        run("mps_schedule", SCHEDULE);
        assertEquals("DPC-3@203 01-05 08:00-08:57 6", plans().get(4));
    }

    @Test
    void dateAndPeriodSchedulingPlaceEveryOrderWhenTheRuleHasNoPeriod() throws Exception {
        loadExample("example/mps-schedule.json");
        StubDatabase.execute("update t_pfcs_prolineruleentry set fproperiod = null");
        for (String granularity : new String[]{"B", "C"}) {
            StubDatabase.execute("update t_pfcs_proplanparamset set fgranularity = ?", granularity);
            // The store is not reloaded between iterations, so the C run starts from what the B
            // run left.
            run("mps_schedule", SCHEDULE);
            Map<String, Integer> qty = new TreeMap<>();
            // The first five characters are the bill number, such as DPC-1, and the text after the
            // last space is the quantity. merge sums the quantities per bill.
            plans().forEach(p -> qty.merge(p.substring(0, 5), Integer.parseInt(p.substring(p.lastIndexOf(' ') + 1)), Integer::sum));
            // The granularity is passed as the assertion message, so a failure names the setting
            // that broke.
            assertEquals("{DPC-1=20, DPC-2=8, DPC-3=6}", qty.toString(), granularity);
        }
    }

    @Test
    void periodSchedulingBelowFullUtilizationKeepsEveryPlanInsideTheShift() throws Exception {
        loadExample("example/mps-schedule.json");
        StubDatabase.execute("update t_pfcs_proplanparamset set fgranularity = ?", "C");
        StubDatabase.execute("update t_pfcs_prolineruledef set fproutiliz = ? where fid = ?", 75, 601L);
        StubDatabase.execute("delete from t_pfcs_scheduleplans1");
        run("mps_schedule", SCHEDULE);
        List<String> plans = plans().stream().filter(p -> p.contains("@201 ")).toList();
        assertEquals(28, plans.stream().mapToInt(p -> Integer.parseInt(p.substring(p.lastIndexOf(' ') + 1))).sum());
        for (String plan : plans) {
            // Positions 16–21 and 22–27 pick the start and end times. This relies on a
            // five-character bill number and a three-digit line, as in DPC-1@201 01-06
            // 08:00-12:00.
            String start = plan.substring(16, 21);
            String end = plan.substring(22, 27);
            // Lexical comparison matches time order only because HH:mm is zero-padded.
            assertTrue(start.compareTo("08:00") >= 0 && end.compareTo(start) > 0 && end.compareTo("16:00") <= 0, plan);
        }
    }
}
