package kd.mmc.pfcs.example;

import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StubDatabase;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.controller.CapacityAdjustController;
import kd.mmc.pfcs.common.util.MPSScheduleUtils;
import kd.mmc.pfcs.service.scheduling.service.CapacityAdjustService;
import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CalcPipelineRunner;

/**
 * The start: {@code Main <job> <record file>}. Boots the stand-in platform, saves the records of the file
 * (entity name to records) and runs the job with the file's "input" object, printing what it gives back.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        String job = args[0];
        JSONObject records = JSON.parseObject(Files.readString(Path.of(args[1])));
        JSONObject input = (JSONObject) records.remove("input");
        StubDatabase.boot();
        StubDatabase.loadRecords(records);
        switch (job) {
            case "capacity-adjust" -> {
                CapacityAdjustController controller = new CapacityAdjustController();
                ScheduleBaseParamModel model = input.getObject("model", ScheduleBaseParamModel.class);
                Long id = controller.getCapacityAdjustId(model);
                print("created " + id, new CapacityAdjustService().getCapacityAdjustById(id));
                print("found", controller.getCapacityAdjustId(model));
                controller.updateCapacityAdjust(input.getObject("changedModel", ScheduleBaseParamModel.class));
                print("updated " + id, new CapacityAdjustService().getCapacityAdjustById(id));
            }
            case "mps-orders" -> {
                DynamicObject runLog = runMps("mps_unscheduledorders", input);
                print("unscheduled orders", QueryServiceHelper.query("pfcs_unscheduledorders", "billno,materiel.number material,"
                        + "orderqty,demanddate,sourcebillno,sourcebillid,exceptionmessage,entryentity.unscheduledqty unscheduledqty",
                        new QFilter[]{new QFilter("ctxid", "=", runLog.getLong("id"))}, "sourcebillno").stream()
                        .map(DynamicObject::toString).toList());
            }
            default -> throw new IllegalArgumentException("Unknown job " + job);
        }
    }

    /** Runs an MPS pipeline for a new run log, with the plan parameter and selections of the input in Redis. */
    static DynamicObject runMps(String pipeline, JSONObject input) {
        DynamicObject runLog = BusinessDataServiceHelper.newDynamicObject("msplan_runlog");
        long ctxId = ID.genLongId();
        runLog.set("id", ctxId);
        runLog.set("number", "MPS-" + ctxId);
        JedisManager jedisManager = new JedisManager(MPSScheduleUtils.getUrl());
        for (String key : new String[]{"paramid", "ids", "entryid"}) {
            if (input.containsKey(key)) {
                jedisManager.get().set("mpsnewcalc" + ctxId + "_" + key, input.getString(key));
            }
        }
        jedisManager.close();
        try {
            CalcPipelineRunner.run(pipeline, runLog);
        } finally {
            print("run log " + runLog.getString("number"), runLog.getDynamicObjectCollection("stepentry").stream()
                    .map(r -> r.getInt("stepidx") + "." + r.getInt("substepno") + " " + r.getString("stepname") + ": "
                            + r.getString("entryresult") + " " + r.get("entryprocessdata") + " " + r.getString("entrydetailmsg"))
                    .toList());
        }
        return runLog;
    }

    static void print(String label, Object value) {
        System.out.println(label + ": " + JSON.toJSONString(value, JSONWriter.Feature.PrettyFormat));
    }
}
