/*
 * Hard constraint that fails a solution when two mutually exclusive ids are scheduled on the same
 * line in the same shift. Results are grouped by line id. Within each line, the production unit
 * ids of non-occupied results are collected per shift. Every unordered pair in a shift is then put
 * to that line's MutualExclusionService from the map; a line with no service has no rule. The
 * first exclusive pair returns failure with penalty 1000.
 */
package kd.mmc.pfcs.service.scheduling.constraint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.service.mutualexclusion.MutualExclusionService;

/**
 * 互斥约束
 */
public class MutualExclusionConstraint extends AbstractConstraint {

    private final Map<Long, MutualExclusionService> mutualExclusionServiceMap;

    public MutualExclusionConstraint(String name, int priority, double weight,
                                     Map<Long, MutualExclusionService> mutualExclusionServiceMap) {
        super(name, priority, weight, true);
        this.mutualExclusionServiceMap = mutualExclusionServiceMap;
    }

    @Override
    public ConstraintCheckResult check(Solution solution) {
        List<SchedulingResult> schedulingResults = solution.getSchedulingResults();
        // 收集所有的产线
        Set<Long> lines = schedulingResults.stream()
                .map(SchedulingResult::getLineId).collect(Collectors.toSet());
        // 按产线分类解的结果
        Map<Long, List<SchedulingResult>> lineOfResults = schedulingResults.stream()
                .collect(Collectors.groupingBy(SchedulingResult::getLineId));

        for (Long lineId : lines) {
            // 收集产线排程下班次对应的物料
            Map<Long, Set<Long>> matsByShift = new HashMap<>();
            for (SchedulingResult schedule1 : lineOfResults.get(lineId)) {
                if (schedule1.isOccupied()) {
                    // 已占用的结果不参与互斥判断
                    continue;
                }
                // A Set per shift drops duplicates, so an id scheduled twice in one shift is
                // compared once and never against itself.
                Long matId = schedule1.getProductionUnitId();
                matsByShift.computeIfAbsent(schedule1.getShiftTimeId(), k -> new HashSet<>())
                        .add(matId);
            }

            // 检查产线的每个班次下，物料是否存在互斥关系
            MutualExclusionService service = mutualExclusionServiceMap.get(lineId);
            if (service == null) {
                // 产线无互斥规则
                continue;
            }
            for (Set<Long> mats : matsByShift.values()) {
                List<Long> list = new ArrayList<>(mats);
                // Visits each unordered pair once; ids {a, b, c} give a-b, a-c and b-c. Which id
                // comes first in a pair follows HashSet iteration order.
                for (int i = 0; i < list.size(); i++) {
                    for (int j = i + 1; j < list.size(); j++) {
                        if (service.isMutuallyExclusive(list.get(i), list.get(j))) {
                            // 互斥返回约束验证失败
                            ConstraintCheckResult result = new ConstraintCheckResult(this, false,
                                    1000, ResManager.loadKDString("违反互斥约束", "MutualExclusionConstraint_0", "mmc-pfcs-service", new Object[0]));
                            return result;
                        }
                    }
                }
            }
        }
        // Reached only when no shift on any line contains an exclusive pair, which includes a
        // solution with no results.
        return new ConstraintCheckResult(this, true, 0,
                ResManager.loadKDString("满足互斥约束", "MutualExclusionConstraint_1", "mmc-pfcs-service", new Object[0]));
    }
}
