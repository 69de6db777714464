/*
 * Hard constraint that fails a solution when two non-occupied scheduling results use the same
 * auxiliary resource at overlapping times. It first collects each result's schedule start/end
 * window under every auxiliary resource id of its production unit. It then sorts each resource's
 * windows by start and compares neighbours.
 */
package kd.mmc.pfcs.service.scheduling.constraint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.model.TimeWindow;
import kd.mmc.pfcs.service.scheduling.model.resource.Resource;

/**
 * 模具使用约束
 */
public class MoldUseConstraint extends AbstractConstraint {
    public MoldUseConstraint(String name, int priority, double weight) {
        // true marks this as hard, so a failure here makes the whole solution infeasible.
        super(name, priority, weight, true);
    }

    @Override
    public ConstraintCheckResult check(Solution solution) {
        List<SchedulingResult> schedulingResults = solution.getSchedulingResults();
        // [模具ID-模具使用时间窗]
        Map<Long, List<TimeWindow>> auxResourceRelTimeWindow = new HashMap<>(16);
        for (SchedulingResult schedulingResult : schedulingResults) {
            // Occupied results are left out entirely, so they never conflict with anything,
            // including each other.
            if (schedulingResult.isOccupied()) {
                // 已占用的结果不参与冲突判断
                continue;
            }
            List<Resource> auxResources = schedulingResult.getProductionUnit().getAuxResource();
            for (Resource auxResource : auxResources) {
                // A result whose production unit lists several auxiliary resources is recorded
                // once under each of them.
                List<TimeWindow> timeWindows = auxResourceRelTimeWindow.computeIfAbsent(auxResource.getId(), k -> new ArrayList<>());
                timeWindows.add(new TimeWindow(schedulingResult.getScheduleStartTime(), schedulingResult.getScheduleEndTime()));
            }
        }

        // 判断时间窗是否有冲突
        for (Map.Entry<Long, List<TimeWindow>> entry : auxResourceRelTimeWindow.entrySet()) {
            List<TimeWindow> timeWindows = entry.getValue();
            // Once windows are sorted by start, checking adjacent pairs is enough. If windows i
            // and j overlap with i before j, window i+1 starts no later than j, so it also starts
            // before i ends.
            timeWindows.sort(Comparator.comparing(TimeWindow::getStartTime));

            for (int i = 0; i < timeWindows.size() - 1; i++) {
                TimeWindow timeWindow = timeWindows.get(i);
                TimeWindow nextTimeWindow = timeWindows.get(i + 1);
                // The strict after test lets a window end exactly when the next begins. For
                // example, 8:00–10:00 followed by 10:00–12:00 passes, while 8:00–10:30 fails. The
                // first overlap returns at once with a fixed penalty of 1000.
                if (timeWindow.getEndTime().after(nextTimeWindow.getStartTime())) {
                    // 重叠则返回失败
                    ConstraintCheckResult result = new ConstraintCheckResult(this, false,
                            1000, ResManager.loadKDString("违反模具占用约束", "MoldUseConstraint_0", "mmc-pfcs-service", new Object[0]));
                    return result;
                }
            }
        }

        // 模具占用无冲突返回成功
        return new ConstraintCheckResult(this, true, 0,
                ResManager.loadKDString("满足模具占用约束", "MoldUseConstraint_1", "mmc-pfcs-service", new Object[0]));
    }
}
