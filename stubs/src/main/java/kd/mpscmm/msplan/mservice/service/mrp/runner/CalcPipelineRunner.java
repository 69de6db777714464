// Stand-in for the runner: runs the steps of a pipeline (an emps_businessplan record by number) in order for one run log, with one env.
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class CalcPipelineRunner {

    public static ExecutionEnv run(String pipelineName, DynamicObject runLog) {
        ExecuteLogRecorder.save(runLog);
        ExecutionEnv env = new ExecutionEnv(runLog);
        int stepIdx = 0;
        for (DynamicObject step : QueryServiceHelper.query("emps_businessplan",
                "entryentity.stepclass stepclass, entryentity.stepname stepname",
                new QFilter[]{new QFilter("number", "=", pipelineName)}, "entryentity.seq")) {
            stepIdx++;
            DynamicObject row = runLog.getDynamicObjectCollection(ExecuteLogRecorder.ENTRY).addNew();
            row.set("stepidx", stepIdx);
            row.set("stepname", step.getString("stepname"));
            row.set("entryresult", ExecuteStatus.RUNNING.getAlias());
            ExecuteLogRecorder.save(runLog);
            long startTime = System.currentTimeMillis();
            try {
                ICalcStep calcStep = (ICalcStep) Class.forName(step.getString("stepclass")).getDeclaredConstructor().newInstance();
                row.set("entrydetailmsg", calcStep.doWork(env, stepIdx));
                row.set("entryresult", ExecuteStatus.FINISHED.getAlias());
            } catch (Exception e) {
                row.set("entrydetailmsg", String.valueOf(e.getMessage()));
                row.set("entryresult", ExecuteStatus.ERROR_STOP.getAlias());
                throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
            } finally {
                row.set("entryoperatmin", BigDecimal.valueOf(System.currentTimeMillis() - startTime)
                        .divide(BigDecimal.valueOf(60000L), 4, RoundingMode.CEILING));
                ExecuteLogRecorder.save(runLog);
            }
        }
        return env;
    }
}
