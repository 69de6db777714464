/*
 * Base for scheduling objectives. It holds an immutable name, description, weight and optimisation
 * direction. Its evaluate method returns 0 for a solution with no scheduling results and hands
 * every other solution to the subclass's doEvaluate. Evaluators are equal when they have the same
 * concrete class and the same name, so weight and description play no part in equality or hashing.
 */
package kd.mmc.pfcs.service.scheduling.objective;

import java.util.List;
import java.util.Objects;

import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;
import kd.mmc.pfcs.service.scheduling.model.Solution;

/**
 * @Description: 排产目标评估器抽象基类
 */
public abstract class AbstractObjectiveEvaluator implements ObjectiveEvaluator {

    /** 目标评估器名称 */
    private final String name;

    /** 目标评估器描述 */
    private final String description;

    /** 目标评估器权重 */
    private final double weight;

    /** true: 表示目标函数需要最大化; false: 表示目标函数需要最小化 */
    private final boolean isMaximized;

    public AbstractObjectiveEvaluator(String name, String description, double weight, boolean isMaximized) {
        this.name = name;
        this.description = description;
        this.weight = weight;
        this.isMaximized = isMaximized;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    @Override
    public boolean isMaximized() {
        return isMaximized;
    }

    /**
     * @Description 核心方法：评估求解方案
     * @params [solution 求解方案, problem 求解问题, p 算法参数]
     * @return 当前求解方案该维度的评估结果
     */
    @Override
    public double evaluate(Solution solution, Problem<?> problem, AbstractAlgorithmParameters p) {
        List<SchedulingResult> schedulingResults = solution.getSchedulingResults();
        // Because of this guard, subclasses may assume a non-empty result list; a solution that
        // has only unscheduled orders also scores 0 here.
        if (schedulingResults == null || schedulingResults.isEmpty()) {
            return 0;
        }

        return doEvaluate(solution, problem, p);
    }

    /**
     * @Description 子类具体实现评估逻辑（使用此方法）
     * @params [solution 求解方案, problem 求解问题, p 算法参数]
     * @return 当前求解方案该维度的评估结果
     */
    protected abstract double doEvaluate(Solution solution, Problem<?> problem, AbstractAlgorithmParameters p);

    @Override
    public boolean equals(Object o) {
        // Two evaluators of one class with the same name but different weights count as equal, so
        // a hash set keeps only the first one added.
        if (o == null || getClass() != o.getClass()) return false;
        AbstractObjectiveEvaluator that = (AbstractObjectiveEvaluator) o;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

}
