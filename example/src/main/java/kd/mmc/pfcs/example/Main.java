package kd.mmc.pfcs.example;

import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;

import kd.bos.db.StubDatabase;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.controller.CapacityAdjustController;
import kd.mmc.pfcs.service.scheduling.service.CapacityAdjustService;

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
            default -> throw new IllegalArgumentException("Unknown job " + job);
        }
    }

    static void print(String label, Object value) {
        System.out.println(label + ": " + JSON.toJSONString(value, JSONWriter.Feature.PrettyFormat));
    }
}
