// Stand-in for the calculation framework's log service: the log record with its step and sub-step rows (treeentryentity).
package kd.mpscmm.msplan.calculation.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalculationLogService {
    private static final String ENTRY = "treeentryentity";

    private final DynamicObject log;

    CalculationLogService(DynamicObject log) {
        this.log = log;
    }

    long createStepLog(String name) {
        return addRow(0L, name);
    }

    public long createSubStepLog(long stepLogId, String desc) {
        return addRow(stepLogId, desc);
    }

    public void updateSubStepLog(long subStepLogId, long stepLogId, String field, Object value) {
        for (DynamicObject row : log.getDynamicObjectCollection(ENTRY)) {
            if (row.getLong("id") == subStepLogId && row.getLong("pid") == stepLogId) {
                row.set(field, value);
            }
        }
        save();
    }

    public void updateStepLog(long id, String field, Object value) {
        for (DynamicObject row : log.getDynamicObjectCollection(ENTRY)) {
            if (row.getLong("id") == id) {
                row.set(field, value);
            }
        }
        save();
    }

    void updateLog(String field, Object value) {
        log.set(field, value);
        save();
    }

    private long addRow(long pid, String name) {
        DynamicObject row = log.getDynamicObjectCollection(ENTRY).addNew();
        long id = ID.genLongId();
        row.set("id", id);
        row.set("pid", pid);
        row.set("entry_stepname", name);
        save();
        return id;
    }

    synchronized void save() {
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }
}
