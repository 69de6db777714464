/*
 * Runs one job of the scheduling and MPS code from the command line and prints what the job
 * returns and writes. Argument 0 picks the job. Argument 1 names a JSON file: its "input" object
 * becomes the job's parameters, and each other key is an entity name whose records are saved
 * first. The database must be booted before the records load, and both steps come before any job.
 * startWorkbench, runMps and runTask start the work and answer a log or run id. awaitLog,
 * printSolutions and printRows then use that id to find and print what the run wrote.
 */
package kd.mmc.pfcs.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StubDatabase;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.common.util.MPSScheduleUtils;
import kd.mmc.pfcs.controller.CapacityAdjustController;
import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.order.UnScheduledOrder;
import kd.mmc.pfcs.service.scheduling.service.CapacityAdjustService;
import kd.mmc.pfcs.service.scheduling.service.SchedulingApiServiceImpl;
import kd.mmc.pfcs.service.scheduling.task.progress.ProgressTask;
import kd.mmc.pfcs.service.scheduling.task.progress.SchedulePlanDropTask;
import kd.mmc.pfcs.service.scheduling.task.progress.SchedulePlanUnDropTask;
import kd.mmc.pfcs.service.scheduling.task.start.SchedulingApiStarter;
import kd.mmc.pfcs.service.scheduling.task.start.SchedulingByWorkbenchStarter;
import kd.mmc.pfcs.service.scheduling.task.start.SchedulingTaskStarter;
import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CalcPipelineRunner;

/**
 * The start: {@code Main <job> <record file>}. Boots the stand-in platform, saves the records of the file
 * (entity name to records) and runs the job with the file's "input" object, printing what it gives back and wrote.
 */
public class Main {

    /**
     * Both arguments are required; with fewer, reading args throws ArrayIndexOutOfBoundsException
     * before anything is booted.
     */
    public static void main(String[] args) throws Exception {
        String job = args[0];
        JSONObject records = JSON.parseObject(Files.readString(Path.of(args[1])));
        // Taking "input" out of the map keeps it from being loaded as an entity's records. If the
        // file has no "input", this is null and any job that reads it throws NullPointerException.
        JSONObject input = (JSONObject) records.remove("input");
        // The database has to be booted before records can be saved into it, so this call must
        // stay ahead of loadRecords.
        StubDatabase.boot();
        StubDatabase.loadRecords(records);
        switch (job) {
            // The first getCapacityAdjustId result is printed as the created id, with its record.
            // A second call with the same model is printed for comparison. After
            // updateCapacityAdjust runs with "changedModel", the record under the first id is
            // loaded again, so the before and after states can be compared.
            case "capacity-adjust" -> {
                CapacityAdjustController controller = new CapacityAdjustController();
                ScheduleBaseParamModel model = input.getObject("model", ScheduleBaseParamModel.class);
                Long id = controller.getCapacityAdjustId(model);
                print("created " + id, new CapacityAdjustService().getCapacityAdjustById(id));
                print("found", controller.getCapacityAdjustId(model));
                controller.updateCapacityAdjust(input.getObject("changedModel", ScheduleBaseParamModel.class));
                print("updated " + id, new CapacityAdjustService().getCapacityAdjustById(id));
            }
            // awaitLog blocks until the log leaves status A or B and then answers the same id;
            // printSolutions uses it to match the calnum of the saved solutions.
            case "workbench" -> printSolutions(awaitLog(startWorkbench(input)));
            // The workbench log id is passed to ProgressTask as "logid". Nothing waits for the log
            // here, because runTask itself polls until the task ends.
            case "progress" -> runTask(ProgressTask.class, Map.of("logid", startWorkbench(input)));
            case "fetch-orders" -> {
                // Two passes run. The first uses null, so it fetches from the records as loaded.
                // The second saves "changed" over them and fetches again, so the two printouts
                // show how the unscheduled orders react. If "changed" is absent, both passes run
                // on the same data.
                for (JSONObject changed : new JSONObject[]{null, input.getJSONObject("changed")}) {
                    if (changed != null) {
                        StubDatabase.loadRecords(changed);
                    }
                    // Each pass starts a new task for the parameter record and waits for its log
                    // to finish before the rows are printed.
                    awaitLog(new SchedulingTaskStarter(input.getLong("paramId")).createTask());
                    printRows("pfcs_unscheduledorders", "billno,schedustatus,sourcebillno,sourceseq,materiel.number,orderqty,"
                            + "orderbaseqty,orderunscheduledqty,demanddate,ctxid,exceptionmessage", "sourcebillno,sourceseq");
                }
            }
            case "api-starter" -> {
                // Runs once without saving and once with saving. The count of every
                // pfcs_schedule_solution row, printed after each pass, shows what the saving pass
                // added.
                for (boolean saveResult : new boolean[]{false, true}) {
                    SchedulingApiStarter starter = new SchedulingApiStarter();
                    starter.setParamId(input.getLong("paramId"));
                    starter.setBaseParamModel(input.getObject("model", ScheduleBaseParamModel.class));
                    starter.setOrders(input.getList("orders", Order.class));
                    starter.setSaveResult(saveResult);
                    List<Solution> solutions = starter.scheduleAndReturn();
                    System.out.println("saveResult " + saveResult + ": " + solutions.size() + " solution(s), "
                            + QueryServiceHelper.query("pfcs_schedule_solution", "id", null).size() + " saved in all");
                    for (Solution solution : solutions) {
                        System.out.println("solution " + solution.getId() + " fitness " + solution.getFitness());
                        for (SchedulingResult r : solution.getSchedulingResults()) {
                            // In the format, %<tR reuses the argument just before it, so the start
                            // and end times are each printed as a date and then as an hour and
                            // minute.
                            System.out.printf("  line %s shift %s qty %s %tF %<tR - %tF %<tR order %s%n", r.getProductionLineId(),
                                    r.getShiftId(), r.getScheduleQty().stripTrailingZeros().toPlainString(),
                                    r.getScheduleStartTime(), r.getScheduleEndTime(), r.getOrder().getId());
                        }
                        for (UnScheduledOrder u : solution.getUnScheduleOrders()) {
                            System.out.println("  unscheduled order " + u.getOrder().getId() + ": " + u.getExceptionMessage());
                        }
                    }
                }
            }
            // runMps is evaluated before the query and answers the new run id. Only unscheduled
            // orders whose ctxid equals that id are printed.
            case "mps-orders" -> printRows("pfcs_unscheduledorders", "billno,materiel.number,orderqty,demanddate,"
                    + "sourcebillno,exceptionmessage,entryentity.unscheduledqty unscheduledqty", "sourcebillno",
                    new QFilter("ctxid", "=", runMps("mps_unscheduledorders", input)));
            case "mps-branch" -> {
                runMps("mps_branchline", input);
                // No filter is given here, so every unscheduled order and branch detail row in the
                // database is printed, not just those of this run.
                printRows("pfcs_unscheduledorders", "billno,materiel.number,entryentity.seq seq,entryentity.calcline.number "
                        + "calcline,entryentity.unscheduledqty unscheduledqty,entryentity.exception exception", "billno,entryentity.seq");
                printRows("pfcs_branchdetail", "plsoperationno,entryentity.billno billno,entryentity.calcline.number calcline,"
                        + "entryentity.assaginedqty assaginedqty,entryentity.exceptionmessage exceptionmessage", "entryentity.seq");
            }
            case "mps-schedule" -> {
                // The parameter record is loaded, changed and saved again on each pass, before the
                // pipeline runs. That way each of the three runs reads its own granularity value.
                for (String granularity : new String[]{"A", "B", "C"}) {
                    DynamicObject param = BusinessDataServiceHelper.loadSingle(input.getLong("paramid"), "pfcs_proplanparamset");
                    param.set("granularity", granularity);
                    SaveServiceHelper.save(new DynamicObject[]{param});
                    System.out.println("granularity " + granularity);
                    long runLogId = runMps("mps_schedule", input);
                    printRows("pfcs_schedulplan_s", "billno,sourceorderbillno,scheduleline.number,shitfclass,scheduledate,"
                            + "starttime,endtime,scheduleqty,lock,msg", "scheduleline.number,starttime");
                    // Plan details are filtered by plsoperationno equal to this pass's run id, but
                    // the schedule plan rows above are printed without a filter.
                    printRows("pfcs_plandetail", "entryentity.billno billno,entryentity.calcline calcline,entryentity.assaginedqty "
                            + "qty,entryentity.starttime starttime,entryentity.endtime endtime,entryentity.exception exception",
                            "entryentity.seq", new QFilter("plsoperationno", "=", runLogId));
                }
            }
            case "api" -> {
                SchedulingApiServiceImpl api = new SchedulingApiServiceImpl();
                // The same service is called with "request" and then with "ordersRequest". Each
                // bad request in the array is sent after that, and its answer printed.
                print("fetched orders", api.schedule(input.getJSONObject("request")));
                print("given orders, saved", api.schedule(input.getJSONObject("ordersRequest")));
                printRows("pfcs_schedulplan_s", "billno,calcno,scheduleline.number,materiel.number,scheduledate,scheduleqty,"
                        + "starttime,endtime,sourceorderid", "billno");
                for (Object request : input.getJSONArray("badRequests")) {
                    print("bad request", api.schedule((JSONObject) request));
                }
            }
            // runMps runs first. Its answered id filters the master plan detail rows through their
            // runlog field.
            case "masterplan" -> printRows("pfcs_masterplan_detail", "source_billno,material_id,demand_qty,supply_org_id,"
                    + "supply_date,supply_qty,supply_billno,supply_billentryseq,exception_type", "source_billno,supply_org_id,"
                    + "supply_date", new QFilter("runlog", "=", runMps("masterplan", input)));
            case "drop", "undrop" -> {
                String targetEntity = input.getString("targetEntity");
                // "drop" runs only the drop task. "undrop" runs the drop task and then the undrop
                // task, and the plans and orders are printed after each task.
                for (Class<?> task : "drop".equals(job) ? List.of(SchedulePlanDropTask.class)
                        : List.of(SchedulePlanDropTask.class, SchedulePlanUnDropTask.class)) {
                    runTask(task, input);
                    printRows("pfcs_schedulplan_s", "billno,biztype,scheduleqty,sourceorderid,targetbillentity,targetbillno,"
                            + "targetbillid", "billno");
                    printRows("pfcs_unscheduledorders", "billno,schedustatus,orderqty,entryentity.appointline.number line,"
                            + "entryentity.pushnum pushnum,entryentity.locknum locknum", "billno");
                    // Target bills are printed only when the input names a non-empty target
                    // entity. Each bill of that entity is loaded and printed, since no filter is
                    // given.
                    if (targetEntity != null && !targetEntity.isEmpty()) {
                        for (DynamicObject bill : BusinessDataServiceHelper.loadFromCache(targetEntity, null).values()) {
                            System.out.println("  " + bill);
                        }
                    }
                }
            }
            // Any job name not listed above stops the run with this exception, after the records
            // have already been saved.
            default -> throw new IllegalArgumentException("Unknown job " + job);
        }
    }

    /** Starts a workbench run with the input's parameter record, base model and orders; answers its log id. */
    static long startWorkbench(JSONObject input) {
        // Sets the same three inputs as the api-starter job. start() answers the calculation log
        // id that awaitLog and ProgressTask expect.
        SchedulingByWorkbenchStarter starter = new SchedulingByWorkbenchStarter();
        starter.setParamId(input.getLong("paramId"));
        starter.setBaseParamModel(input.getObject("model", ScheduleBaseParamModel.class));
        starter.setOrders(input.getList("orders", Order.class));
        return starter.start();
    }

    /** Runs an MPS pipeline for a new run log, with the plan parameter and selections of the input in Redis; answers the log id. */
    static long runMps(String pipeline, JSONObject input) {
        DynamicObject runLog = BusinessDataServiceHelper.newDynamicObject("msplan_runlog");
        // The generated id serves as the run log id, as the suffix of its number (for example
        // "MPS-" followed by the id), and as part of the Redis keys below, so all three stay tied
        // to one run.
        long ctxId = ID.genLongId();
        runLog.set("id", ctxId);
        runLog.set("number", "MPS-" + ctxId);
        runLog.set("plangram", input.getLongValue("plangram"));
        JedisManager jedisManager = new JedisManager(MPSScheduleUtils.getUrl());
        // Only keys present in the input are written, each as a string under "mpsnewcalc", then
        // the run id, then "_" and the key name. A run with id 42 and a "paramid" gets the key
        // "mpsnewcalc42_paramid".
        for (String key : new String[]{"paramid", "ids", "entryid"}) {
            if (input.containsKey(key)) {
                jedisManager.get().set("mpsnewcalc" + ctxId + "_" + key, input.getString(key));
            }
        }
        // The Redis connection is closed before the pipeline starts, because it is not needed
        // after the keys are written.
        jedisManager.close();
        // The finally block prints the run log's steps even when the pipeline throws. The
        // exception then still propagates, so the id is returned only after a run that completes.
        try {
            CalcPipelineRunner.run(pipeline, runLog);
        } finally {
            System.out.println("run log " + runLog.getString("number"));
            for (DynamicObject r : runLog.getDynamicObjectCollection("stepentry")) {
                System.out.println("  " + r.getInt("stepidx") + "." + r.getInt("substepno") + " " + r.getString("stepname")
                        + " " + r.getString("entryresult") + " " + r.get("entryprocessdata") + " " + r.getString("entrydetailmsg"));
            }
        }
        return ctxId;
    }

    /** Dispatches a task through the job scheduler, prints each new progress and then what its TaskInfo holds. */
    static void runTask(Class<?> taskClass, Map<String, Object> params) throws InterruptedException {
        JobInfo jobInfo = new JobInfo();
        // The task class name plus a generated id makes the job id unique even when the same task
        // is dispatched twice, as in the undrop job.
        jobInfo.setId(taskClass.getSimpleName() + "-" + ID.genLongId());
        jobInfo.setTaskClassname(taskClass.getName());
        // Copying into a HashMap hands the job a mutable map even when the caller passed an
        // immutable Map.of or a JSONObject.
        jobInfo.setParams(new HashMap<>(params));
        JobDispatcherProxy dispatcher = new JobDispatcherProxy();
        dispatcher.dispatch(jobInfo);
        // The TaskInfo is fetched once and then read on every pass. The loop ends only when this
        // same object reports the end.
        TaskInfo task = dispatcher.queryTask(jobInfo.getId());
        String seen = null;
        while (!task.isTaskEnd()) {
            String desc = task.getDesc();
            String now = task.getProgress() + "% " + desc;
            // A line is printed only when a description exists and the progress text differs from
            // the last one printed. For example, "40% step" polled twenty times prints once.
            if (desc != null && !now.equals(seen)) {
                // Replacing CRLF keeps a multi-line description on one output line, with " | "
                // between its parts.
                System.out.println("  " + now.replace("\r\n", " | "));
                seen = now;
            }
            Thread.sleep(50);
        }
        System.out.println("task end: progress " + task.getProgress() + ", " + task.getDesc()
                + (task.isFailure() ? ", failure " + task.getFailureReason() : ""));
        // Prints the task's data object as pretty JSON.
        print("custom data", task.getData());
    }

    /** Prints the rows of an entity query, one a line. */
    static void printRows(String entity, String fields, String orderBy, QFilter... filters) {
        // When no filters are passed, the varargs array is empty and the query covers every row of
        // the entity.
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, filters, orderBy)) {
            System.out.println("  " + row);
        }
    }

    /** Waits for a calculation log to leave A (not started) and B (running), then prints it with its steps. */
    static long awaitLog(long logId) throws InterruptedException {
        QFilter[] byId = {new QFilter("id", "=", logId)};
        String status;
        // The assignment inside the condition keeps the last status read, and that is the value
        // printed once the loop ends. Any status other than A or B ends the wait.
        while ("A".equals(status = QueryServiceHelper.queryOne("pfcs_calculate_log", "calculatestatus", byId)
                .getString("calculatestatus")) || "B".equals(status)) {
            Thread.sleep(200);
        }
        // Only after the wait is the full log loaded, so its progress and step entries are final.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "pfcs_calculate_log");
        System.out.println("log " + log.getString("number") + " (" + logId + ") status " + status
                + " progress " + log.getBigDecimal("progress"));
        for (DynamicObject step : log.getDynamicObjectCollection("treeentryentity")) {
            System.out.println("  " + step.getString("entry_stepname") + " " + step.getString("entry_calculatestatus")
                    + " " + step.getString("entry_detailinfo"));
        }
        // Returns the id it was given, so that a call can be nested straight into printSolutions.
        return logId;
    }

    /** Prints the pfcs_schedule_solution records of a calculation: entries, then exception entries. */
    static void printSolutions(long calNum) {
        // A calculation can have several solutions, and each is printed with its schedule entries
        // and then its exception entries.
        for (DynamicObject solution : BusinessDataServiceHelper.loadFromCache("pfcs_schedule_solution",
                new QFilter[]{new QFilter("calnum", "=", calNum)}).values()) {
            System.out.println("solution " + solution.getString("billno") + " fitness " + solution.getBigDecimal("fitness"));
            for (DynamicObject e : solution.getDynamicObjectCollection("entryentity")) {
                System.out.printf("  line %s unit %s shift %s %tF qty %s %tF %<tR - %tF %<tR order %s%n",
                        e.getString("scheduleline.number"), e.getString("unit.number"), e.getLong("shitfclass_id"),
                        e.getDate("scheduledate"), e.getBigDecimal("scheduleqty").stripTrailingZeros().toPlainString(),
                        e.getDate("starttime"), e.getDate("endtime"), e.getLong("sourceorderid_id"));
            }
            for (DynamicObject e : solution.getDynamicObjectCollection("exceptionentry")) {
                System.out.println("  exception order " + e.getLong("unscheduleorder_id") + " material "
                        + e.getString("exceptionmaterial.number") + ": " + e.getString("exceptionmsg"));
            }
        }
    }

    static void print(String label, Object value) {
        // Prints the label, then the value serialized as indented JSON.
        System.out.println(label + ": " + JSON.toJSONString(value, JSONWriter.Feature.PrettyFormat));
    }
}
