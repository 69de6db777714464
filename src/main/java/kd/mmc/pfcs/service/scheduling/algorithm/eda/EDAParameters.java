/*
 * Holds the named settings of the EDA solver in the generic parameter store and fills in defaults
 * at construction. Each key is a string constant, and the typed getters read values through the
 * parent's getInt or getDouble. Callers change a value by calling setParameter with the same key
 * after construction. SEED, LEARN_RATE and EPSILON get no default here, so they hold only what a
 * caller sets.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda;

import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;

/**
 * EDA算法参数
 */
public class EDAParameters extends AbstractAlgorithmParameters {

    /**
     * 参数名称常量
     */
    // 种群大小参数名
    public static final String POPULATION_SIZE = "population_size";
    // 最大迭代次数参数名
    public static final String MAX_ITERATIONS = "max_iterations";
    // 档案缓存参数名
    public static final String MAX_ARCHIVE = "max_archive";
    // 随机数种子参数名
    public static final String SEED = "seed";
    // 精英百分比参数名
    public static final String ELITE_PERCENTAGE = "elite_percentage";
    // 学习率参数名
    public static final String LEARN_RATE = "learn_rate";
    // epsilon参数名
    public static final String EPSILON = "epsilon";
    // 分配阶段的alpha参数名
    public static final String ALLOCALPHA  = "allocalpha";
    // 位置阶段的alpha参数名
    public static final String POSALPHA  = "posalpha";
    // 拉普拉斯平滑参数名
    public static final String LAPLACE = "laplace";
    // eta参数名
    public static final String ETA  = "eta";
    // eps参数名
    public static final String EPS = "eps";
    // 分配变异率参数名
    public static final String MUTATIONRATEALLOC = "mutationratealloc";
    // 位置变异率参数名
    public static final String MUTATIONRATEPOS = "mutationratepos";
    // 惩罚系数lambda参数名
    public static final String SHIFTMUTEXPENALTYLAMBDA = "shiftmutexpenaltylambda";
    // 最大位置数量提示参数名
    public static final String MAXPOSITIONSHINT = "maxpositionshint";

    // 精英保留率参数名
    public static final String ELITE_PRESERVATION_RATE = "elite_preservation_rate";
    // 收敛检查窗口大小参数名
    public static final String CONVERGENCE_CHECK_WINDOW = "convergence_check_window";
    // 收敛阈值参数名
    public static final String CONVERGENCE_THRESHOLD = "convergence_threshold";
    // 结果数量参数名
    public static final String RESULT_COUNT = "result_count";
    // 最优解历史大小参数名
    public static final String BEST_SOLUTION_HISTORY_SIZE = "best_solution_history_size";
    /**
     * 构造函数，初始化EDA算法的默认参数
     * 默认参数包括种群大小、最大迭代次数、精英保留率、收敛检查窗口、收敛阈值以及最优解历史大小等
     */
    public EDAParameters() {
        //设置种群大小默认值为300
        setParameter(POPULATION_SIZE,300);
        //设置最大迭代次数默认值为600
        setParameter(MAX_ITERATIONS, 600);
        //设置档案缓存默认值为100，精英百分比与精英保留率默认值均为0.3
        setParameter(MAX_ARCHIVE, 100);
        // Read by solve on each iteration and passed to selectElites as the elite share of the
        // population.
        setParameter(ELITE_PERCENTAGE, 0.3);
        // Kept under its own key, so it can differ from the elite percentage even though both
        // default to 0.3.
        setParameter(ELITE_PRESERVATION_RATE, 0.3);
        //设置收敛检查窗口默认值为150
        setParameter(CONVERGENCE_CHECK_WINDOW, 150);
        //设置收敛阈值默认值为0.001
        setParameter(CONVERGENCE_THRESHOLD, 0.001);
        //设置结果数量默认值为30，表示最终返回的解的数量
        setParameter(RESULT_COUNT, 30);
        //设置最优解历史大小默认值为20，用于维护历史最优解的规模
        setParameter(BEST_SOLUTION_HISTORY_SIZE, 20);
        //概率模型参数
        setParameter(ALLOCALPHA, 0.85);
        setParameter(POSALPHA, 0.85);
        setParameter(LAPLACE, 1e-9);
        setParameter(ETA, 0.4);
        setParameter(EPS, 0.05);
        setParameter(MUTATIONRATEALLOC, 0.08);
        setParameter(MUTATIONRATEPOS, 0.06);
        // Set as the int 1000 to match getPenaltylambda, which reads it through getInt.
        setParameter(SHIFTMUTEXPENALTYLAMBDA, 1000);
        // This class has no typed getter for this key.
        setParameter(MAXPOSITIONSHINT, 16);
    }

    //档案缓存
    public int getArchive() { return getInt(MAX_ARCHIVE); }
    // 分配阶段的alpha参数
    public double getAllocalpha() { return getDouble(ALLOCALPHA); }
    // 位置阶段的alpha参数
    public double getPosalpha() { return getDouble(POSALPHA); }
    // 拉普拉斯平滑参数
    public double getLaplace() { return getDouble(LAPLACE); }
    // eta参数
    public double getEta() { return getDouble(ETA); }
    // eps参数
    public double getEps() { return getDouble(EPS); }
    // 分配变异率参数
    public double getMutationratealloc() { return getDouble(MUTATIONRATEALLOC); }
    // 位置变异率参数
    public double getMutationratepos() { return getDouble(MUTATIONRATEPOS); }
    // 惩罚系数lambda参数
    public int getPenaltylambda() { return getInt(SHIFTMUTEXPENALTYLAMBDA); }

    /**
     * 获取结果数量
     * @return 结果数量
     */
    public int getResultCount() {
        // solve never reads this; it returns whatever selectFinalSolutions gives.
        return getInt(RESULT_COUNT);
    }
    /**
     * 获取种群大小
     * @return 种群大小
     */
    public int getPopulationSize() {
        // solve never reads this either; population size is handled in the subclass's
        // initialisation and sampling steps.
        return getInt(POPULATION_SIZE);
    }
    
    /**
     * 获取最大迭代次数
     * @return 最大迭代次数
     */
    public int getMaxIterations() {
        // Upper bound for the solve loop; convergence or stop() can end the loop earlier.
        return getInt(MAX_ITERATIONS);
    }
    
    /**
     * 获取精英百分比
     * @return 精英百分比
     */
    public double getElitePercentage() {
        return getDouble(ELITE_PERCENTAGE);
    }
    
    /**
     * 获取精英保留率
     * @return 精英保留率
     */
    public double getElitePreservationRate() {
        // solve passes this to no step, so only subclasses can act on it.
        return getDouble(ELITE_PRESERVATION_RATE);
    }
    
    /**
     * 获取收敛检查窗口
     * @return 收敛检查窗口
     */
    public int getConvergenceCheckWindow() {
        // Not read by the solve loop itself. hasConverged receives no parameters, so a subclass
        // can reach this value only through the parameters field set by solve.
        return getInt(CONVERGENCE_CHECK_WINDOW);
    }
    
    /**
     * 获取收敛阈值
     * @return 收敛阈值
     */
    public double getConvergenceThreshold() {
        return getDouble(CONVERGENCE_THRESHOLD);
    }
    
    /**
     * 获取最优解历史大小
     * @return 最优解历史大小
     */
    public int getBestSolutionHistorySize() {
        // After each new entry, solve trims the best-solution history to this many entries.
        return getInt(BEST_SOLUTION_HISTORY_SIZE);
    }
}
