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
        return createSubStepLog(0L, name);
    }

    public long createSubStepLog(long stepLogId, String desc) {
        DynamicObject row = log.getDynamicObjectCollection(ENTRY).addNew();
        long id = ID.genLongId();
        row.set("id", id);
        row.set("pid", stepLogId);
        row.set("entry_stepname", desc);
        save();
        return id;
    }

    /** Row ids are unique, so the sub-step row is found by its own id. */
    public void updateSubStepLog(long subStepLogId, long stepLogId, String field, Object value) {
        updateStepLog(subStepLogId, field, value);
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

    synchronized void save() {
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }
}
