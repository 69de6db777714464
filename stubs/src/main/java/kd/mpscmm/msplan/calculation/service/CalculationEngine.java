// Stand-in for the calculation framework's engine: writes the numbered log, then runs the business plan's steps in order on a background thread.
package kd.mpscmm.msplan.calculation.service;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mpscmm.msplan.calculation.enums.CalculationStatus;
import kd.mpscmm.msplan.calculation.service.step.AbstractCalculationStep;

public class CalculationEngine {
    private static final Log log = LogFactory.getLog(CalculationEngine.class);
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "calculation-engine");
        thread.setDaemon(true);
        return thread;
    });

    public static long execute(CalculationContext context) {
        DynamicObjectCollection steps = BusinessDataServiceHelper.loadSingle(context.getBizSchemeId(), "emps_businessplan")
                .getDynamicObjectCollection("entryentity");
        DynamicObject logDyn = BusinessDataServiceHelper.newDynamicObject(context.getLogEntity());
        logDyn.set("number", context.getLogNumber() != null ? context.getLogNumber()
                : CodeRuleServiceHelper.getNumber(context.getLogEntity(), logDyn, String.valueOf(context.getOrgId())));
        logDyn.set("calculatestatus", CalculationStatus.NOT_STARTED.getCode());
        CalculationLogService logService = new CalculationLogService(logDyn);
        long[] stepLogIds = new long[steps.size()];
        for (int i = 0; i < stepLogIds.length; i++) {
            stepLogIds[i] = logService.createStepLog(steps.get(i).getString("stepname"));
        }
        logService.save();
        context.setLogId(logDyn.getLong("id"));
        POOL.execute(() -> run(context, steps, stepLogIds, logService));
        return context.getLogId();
    }

    private static void run(CalculationContext context, DynamicObjectCollection steps, long[] stepLogIds,
                            CalculationLogService logService) {
        logService.updateLog("calculatestatus", CalculationStatus.IN_PROGRESS.getCode());
        for (int i = 0; i < stepLogIds.length; i++) {
            DynamicObject step = steps.get(i);
            long startTime = System.currentTimeMillis();
            logService.updateStepLog(stepLogIds[i], "entry_calculatestatus", CalculationStatus.IN_PROGRESS.getCode());
            try {
                AbstractCalculationStep calculationStep = (AbstractCalculationStep) Class.forName(step.getString("stepclass"))
                        .getConstructor(long.class, String.class, int.class)
                        .newInstance(step.getLong("id"), step.getString("stepname"), i + 1);
                calculationStep.execute(context, stepLogIds[i], logService);
            } catch (Throwable e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                log.error("calculation step " + step.getString("stepclass") + " failed", cause);
                logService.updateStepLog(stepLogIds[i], "entry_detailinfo", String.valueOf(cause.getMessage()));
                logService.updateStepLog(stepLogIds[i], "entry_calculatestatus", CalculationStatus.ABORTED.getCode());
                logService.updateLog("calculatestatus", CalculationStatus.ABORTED.getCode());
                return;
            }
            logService.updateStepLog(stepLogIds[i], "entry_duration", BigDecimal.valueOf(System.currentTimeMillis() - startTime)
                    .divide(BigDecimal.valueOf(60000L), 4, RoundingMode.CEILING));
            logService.updateStepLog(stepLogIds[i], "entry_progress", BigDecimal.ONE);
            logService.updateStepLog(stepLogIds[i], "entry_calculatestatus", CalculationStatus.COMPLETED.getCode());
            logService.updateLog("progress", BigDecimal.valueOf(i + 1).divide(BigDecimal.valueOf(stepLogIds.length), 4, RoundingMode.DOWN));
        }
        logService.updateLog("calculatestatus", CalculationStatus.COMPLETED.getCode());
    }
}
