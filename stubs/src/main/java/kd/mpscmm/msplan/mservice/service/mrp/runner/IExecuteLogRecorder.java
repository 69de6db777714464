// Stand-in for the runner's log recorder: step and sub-step rows of the run log.
package kd.mpscmm.msplan.mservice.service.mrp.runner;

public interface IExecuteLogRecorder {
    void createSubStepLog(int subStepNo, String desc, int stepIdx);

    void updateSubStepLog(int subStepNo, String field, Object value);

    void updateStepLog(String field, Object value);

    void saveStepLog(boolean finished);
}
