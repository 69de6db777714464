/*
 * Gives each alternative solution an id made of the calculation log id plus its position (log 900
 * gives "900_0", "900_1"), sets the log id as its calculation number, and drops scheduling results
 * flagged occupied. The whole list is then saved through SolutionSaveService.
 */
package kd.mmc.pfcs.service.scheduling.task.step;

import java.util.List;
import java.util.stream.Collectors;

import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.service.SolutionSaveService;
import kd.mpscmm.msplan.calculation.service.CalculationContext;
import kd.mpscmm.msplan.calculation.service.step.AbstractCalculationStep;

/**
 * 生成并保存备选方案
 */
public class CreateSolutionCalculationStep extends AbstractCalculationStep {

    public CreateSolutionCalculationStep(long id, String name, int order) {
        super(id, name, order);
    }

    @Override
    protected void doExecute(CalculationContext calculationContext) {
        List<Solution> solutionList = (List<Solution>)calculationContext.getParams().get("solutionList");
        int i = 0;
        for (Solution solution : solutionList) {
            solution.setId(calculationContext.getLogId() + "_" + (i++));
            solution.setCalNum(String.valueOf(calculationContext.getLogId()));
            solution.setSchedulingResults(solution.getSchedulingResults()
                    .stream().filter(x -> !x.isOccupied()).collect(Collectors.toList()));
        }
        // A missing or false "skipSave" still saves; only Boolean.TRUE skips, and the stamped and
        // filtered solutions stay in the params either way.
        Boolean skipSave = (Boolean)calculationContext.getParams().get("skipSave");
        if (Boolean.TRUE.equals(skipSave)) {
            return;
        }
        SolutionSaveService.saveSolutions(solutionList);
    }
}
