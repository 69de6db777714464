// Stand-in for the runner's log recorder: writes the current step's row and its sub-step rows of the run log.
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ExecuteLogRecorder implements IExecuteLogRecorder {
    static final String ENTRY = "stepentry";

    private final DynamicObject runLog;

    public ExecuteLogRecorder(DynamicObject runLog) {
        this.runLog = runLog;
    }

    @Override
    public void createSubStepLog(int subStepNo, String desc, int stepIdx) {
        DynamicObjectCollection rows = runLog.getDynamicObjectCollection(ENTRY);
        long pid = rows.stream().filter(r -> r.getLong("pid") == 0L && r.getInt("stepidx") == stepIdx)
                .findFirst().get().getLong("id");
        DynamicObject row = rows.addNew();
        row.set("pid", pid);
        row.set("stepidx", stepIdx);
        row.set("substepno", subStepNo);
        row.set("stepname", desc);
    }

    @Override
    public void updateSubStepLog(int subStepNo, String field, Object value) {
        long pid = currentStep().getLong("id");
        runLog.getDynamicObjectCollection(ENTRY).stream()
                .filter(r -> r.getLong("pid") == pid && r.getInt("substepno") == subStepNo)
                .findFirst().get().set(field, value);
    }

    @Override
    public void updateStepLog(String field, Object value) {
        currentStep().set(field, value);
    }

    @Override
    public void saveStepLog(boolean finished) {
        save(runLog);
    }

    DynamicObject currentStep() {
        DynamicObject step = null;
        for (DynamicObject row : runLog.getDynamicObjectCollection(ENTRY)) {
            if (row.getLong("pid") == 0L) {
                step = row;
            }
        }
        return step;
    }

    static void save(DynamicObject runLog) {
        synchronized (runLog) {
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(new DynamicObject[]{runLog});
            }
        }
    }
}
