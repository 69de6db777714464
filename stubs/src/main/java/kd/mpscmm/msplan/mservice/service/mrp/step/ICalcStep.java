// Stand-in for the runner's step contract: one step of a pipeline, run with the shared env.
package kd.mpscmm.msplan.mservice.service.mrp.step;

import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public interface ICalcStep {
    String doWork(ExecutionEnv env, int stepIdx);
}
