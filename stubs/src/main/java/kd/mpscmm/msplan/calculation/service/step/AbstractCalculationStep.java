// Stand-in for the calculation framework's step base: the engine sets context, step log and log service, then runs doExecute.
package kd.mpscmm.msplan.calculation.service.step;

import kd.mpscmm.msplan.calculation.service.CalculationContext;
import kd.mpscmm.msplan.calculation.service.CalculationLogService;

public abstract class AbstractCalculationStep {
    protected final long id;
    protected final String name;
    protected final int order;
    protected CalculationContext calculationContext;
    protected long stepLogId;
    protected CalculationLogService logService;

    public AbstractCalculationStep(long id, String name, int order) {
        this.id = id;
        this.name = name;
        this.order = order;
    }

    public void execute(CalculationContext calculationContext, long stepLogId, CalculationLogService logService) {
        this.calculationContext = calculationContext;
        this.stepLogId = stepLogId;
        this.logService = logService;
        doExecute(calculationContext);
    }

    protected abstract void doExecute(CalculationContext calculationContext);
}
