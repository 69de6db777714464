/*
 * Runs an estimation-of-distribution search. It builds an initial probability model and
 * population, then on each iteration picks elites, rebuilds the model from them, samples a new
 * population, and decodes and evaluates it before any fitness is read. Subclasses supply every
 * problem-specific step, while this class owns the loop, the stop and convergence exits, a bounded
 * history of per-iteration best solutions, and the listener events. Higher fitness counts as
 * better throughout.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.algorithm.AbstractHeuristicAlgorithm;
import kd.mmc.pfcs.service.scheduling.algorithm.AlgorithmListener;
import kd.mmc.pfcs.service.scheduling.algorithm.AlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.Solution;

/**
 * The parameters field is set at the start of each solve, so subclass steps can read it. The
 * best-solution history is cleared at the start of each solve and takes only solutions that beat
 * its last entry, so it holds the current run's successive bests.
 */
public abstract class AbstractEDAAlgorithm extends AbstractHeuristicAlgorithm {
    //EDA参数
    protected EDAParameters parameters;
    //历史最优解
    private final List<Solution> bestSolutions = new ArrayList<>(10);

    /**
     * EDA算法抽象类的构造方法
     * @param name 算法名称，用于标识当前EDA算法实例
     * @param description 算法描述，用于说明EDA算法的主要用途、特点等信息
     */
    public AbstractEDAAlgorithm(String name, String description) {
        super(name, description);
    }

    /**求解逻辑
     *
     * @param problem 待解决的优化问题，包含问题的定义和约束条件
     * @param algorithmParameters EDA算法的参数配置，用于控制算法的行为
     * @param algorithmListener 算法监听器，用于接收算法执行过程中的回调事件
     * @return 解集
     */
    @Override
    public List<Solution> solve(Problem<?> problem, AlgorithmParameters algorithmParameters,AlgorithmListener algorithmListener) {
        //参数注入
        if (algorithmParameters instanceof EDAParameters) {
            parameters = (EDAParameters) algorithmParameters;
        } else {
            // Thrown before the try block, so a wrong parameter type leaves the status untouched,
            // fires no listener event and is not wrapped.
            throw new IllegalArgumentException("Parameters must be of type EDAParameters");
        }
        try {
            bestSolutions.clear();
            //初始化
            beforeSolve(algorithmListener);
            //构建概率模型及其参数
            ProbabilityModel probabilityModel = initProbabilityModel(problem);
            //初始化种群
            List<Solution> population = initializePopulation(problem, probabilityModel, parameters);
            //解码
            decode(problem, population, parameters);
            //评价
            evaluatePopulation(problem, population, parameters);
            //迭代算法
            for (int iteration = 0; iteration < parameters.getMaxIterations(); iteration++) {
                // Checked at the top of each iteration, so a stop() from another thread takes
                // effect after the current iteration finishes. Because the stop flag is never
                // cleared, a second solve on a stopped instance leaves the loop at once.
                if (shouldStop()){
                    System.out.println("算法于第" + (iteration + 1) + "次迭代收敛。");
                    break;
                }
                //选择精英解集
                List<Solution> elites = selectElites(problem, population, parameters.getElitePercentage());
                //建立概率模型
                probabilityModel = buildProbabilityModel(elites, probabilityModel, problem);
                //产生新种群
                population = generateNewPopulation(problem, probabilityModel, elites);
                //解码
                decode(problem, population, parameters);
                //评价
                evaluatePopulation(problem, population, parameters);
                //找到本次迭代最优解
                Solution bestSolution = findBestSolution(population);
                //如果当前解比上一次记录的最优解更优，则通知监听器
                if (bestSolution != null && (bestSolutions.isEmpty()
                        || bestSolution.getFitness() > bestSolutions.get(bestSolutions.size() - 1).getFitness())) {
                    //添加到历史最优解集
                    bestSolutions.add(bestSolution);

                    //维护固定大小的历史最优解集
                    if (bestSolutions.size() > parameters.getBestSolutionHistorySize()) {
                        // Drops the oldest entry once the history exceeds its limit: with the
                        // default of 20, adding the 21st best removes the first.
                        bestSolutions.remove(0);
                    }
                    notifyNewBestSolutionFound(bestSolution, algorithmListener);
                }

                //迭代完成回调
                notifyIterationCompleted(iteration + 1, bestSolution, algorithmListener);
                //检查是否收敛
                List<Solution> curPareto = selectPareto(population);
                // The previous-solutions argument is always empty, so the decision rests on the
                // current Pareto set and the subclass alone. Calling stop() here makes afterSolve
                // report STOPPED, not COMPLETED.
                if (hasConverged(Collections.emptyList(), curPareto)) {
                    this.stop();
                    System.out.println("算法于第" + (iteration + 1) + "次迭代收敛。");
                    break;
                }


                // Printed only for iterations that neither stopped nor converged.
                System.out.println("第" + (iteration + 1) + "次迭代");

            }
            //选择最终解集
            List<Solution> finalSolutions = selectFinalSolutions(population);
            //求解完成回调
            afterSolve(finalSolutions, algorithmListener);
            // The result is chosen from the last population, not from the best-solution history.
            return finalSolutions;
        } catch (Exception exception) {
            // Any failure after the parameter check, including one in a listener or in afterSolve,
            // sets ERROR, notifies the listener and is rethrown wrapped in a RuntimeException,
            // even if it already was one.
            notifyAlgorithmError(exception, algorithmListener);
            throw new RuntimeException(exception);
        }
    }

    /**选择最终解集
     *
     * @param population 种群
     * @return 最终解集
     */
    public abstract List<Solution> selectFinalSolutions(List<Solution> population);

    /** 选择pareto解集
     *
     * @param population 种群
     * @return pareto解集
     */
    public abstract List<Solution> selectPareto(List<Solution> population);


    /** 初始化种群
     *
     * @param problem 待解决的优化问题
     * @param probabilityModel 概率模型
     * @param parameters 算法参数
     * @return 初始种群
     */
    protected abstract List<Solution> initializePopulation(Problem<?> problem, ProbabilityModel probabilityModel, EDAParameters parameters);

    /** 初始化概率模型
     *
     * @param problem 待解决的优化问题
     * @return 概率模型参数
     */
    protected abstract ProbabilityModel initProbabilityModel(Problem<?> problem);

    /** 评估个体
     *
     * @param problem 待解决的优化问题
     * @param population 种群
     * @param parameters 算法参数
     */
    protected abstract void evaluatePopulation(Problem<?> problem, List<Solution> population, AbstractAlgorithmParameters parameters);

    /** 编码转译算法
     *
     * @param problem 待解决的优化问题
     * @param population 种群
     * @param parameters 算法参数
     */
    protected abstract void decode(Problem<?> problem, List<Solution> population, AbstractAlgorithmParameters parameters);

    /** 选择精英个体
     *
     * @param problem 待解决的优化问题
     * @param population 种群
     * @param elitePercentage 精英比例
     * @return 精英个体集合
     */
    protected abstract List<Solution> selectElites(Problem<?> problem, List<Solution> population, double elitePercentage);

    /** 产生概率模型
     *
     * @param elites 精英个体集合
     * @param previousModel 之前概率模型参数
     * @param problem 待解决的优化问题
     * @return 新概率模型参数
     */
    protected abstract ProbabilityModel buildProbabilityModel(List<Solution> elites, ProbabilityModel previousModel, Problem<?> problem);

    /**
     * 产生新种群
     * @param problem 待解决的优化问题
     * @param probabilityModel 概率模型
     * @param elites 精英个体
     * @return 新种群
     */
    protected abstract List<Solution> generateNewPopulation(Problem<?> problem, ProbabilityModel probabilityModel, List<Solution> elites);

    /** 寻找最优解
     *
     * @param population 种群
     * @return 适应度最高的解，种群为空时返回null
     */
    private Solution findBestSolution(List<Solution> population) {
        // Returns the highest-fitness solution; on a tie the earlier one in the list wins, and an
        // empty population gives null.
        return population.stream()
                .max(Comparator.comparingDouble(Solution::getFitness))
                .orElse(null);
    }

    /**
     * 判断是否收敛
     * @param previousSolutions 之前的解
     * @param currentSolutions 当前的解
     * @return 是否收敛
     */
    protected abstract boolean hasConverged(List<Solution> previousSolutions, List<Solution> currentSolutions);
}
