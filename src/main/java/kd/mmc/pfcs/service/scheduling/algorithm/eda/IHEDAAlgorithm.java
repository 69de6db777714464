/*
 * Fills in the overridable steps of AbstractEDAAlgorithm for production scheduling by handing each
 * step to a strategy object. The sampler draws candidate solutions from a probability model and
 * the decoder turns them into scheduling results. The Problem's constraint and objective managers
 * then score them, the selector picks elites and fronts, and the learner rebuilds the model from
 * those elites. Two kinds of state live on the instance across calls. initPop holds the seed
 * solution from the initialization service, and it is appended to the final results. nonDominated
 * and stall drive the convergence test. assertNoDuplicateLineIds validates the problem before any
 * population is built.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.LegacyDecoderImpl;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.LegacyLearnerImpl;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.LegacySamplerImpl;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.LegacySelectorImpl;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.decoder.Decoder;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.learner.Learner;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.sampler.Sampler;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.selector.Selector;
import kd.mmc.pfcs.service.scheduling.constraint.CompositeConstraintCheckResult;
import kd.mmc.pfcs.service.scheduling.constraint.ConstraintManager;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.model.resource.Resource;
import kd.mmc.pfcs.service.scheduling.objective.ObjectiveEvaluator;
import kd.mmc.pfcs.service.scheduling.objective.ObjectiveEvaluatorManager;
import kd.mmc.pfcs.service.scheduling.service.PopulationInitializationService;
import kd.mmc.pfcs.service.scheduling.service.impl.PopulationInitializationServiceImpl;

/**
 * <h1>IHEDAAlgorithm</h1>
 *
 *
 * <p><b>Hybrid EDAAlgorithm</b> (Estimation of Distribution Algorithm, EDA)</p>
 *
 * <p>
 * Algorithm workflow (one iteration each):
 * <ol>
 *   <li>Use the <strong>current probability model</strong> to sample/generate offspring
 *       (the elite solutions are carried over to the new generation)</li>
 *   <li>Evaluate the new population (objective function / fitness)</li>
 *   <li>Select elites from the evaluated population</li>
 *   <li>Use the <strong>elites</strong> to <strong>learn and update the probability model</strong></li>
 *   <li>Check for convergence: if converged, exit the loop and output the final solutions; otherwise continue with the updated model.</li>
 * </ol>
 * </p>
 *
 * @see EDAParameters
 */
public class IHEDAAlgorithm extends AbstractEDAAlgorithm {

    /** Decoder: converts sampled solutions into scheduling solutions */
    private final LegacyDecoderImpl decoder;

    /** Learner: generates probability model parameters based on elites */
    private final LegacyLearnerImpl learner;

    /** Sampler: samples population based on current probability model */
    private final LegacySamplerImpl sampler;

    /** Selector: selects retained individuals for next generation */
    private final LegacySelectorImpl selector;

    /**
     * Builds the single seed solution that starts the population; it is created in the constructor
     * and used only by initializePopulation.
     */
    private final PopulationInitializationService populationInitializationService;

    /** Number of consecutive stalls (generations without improvement) */
    private int stall;

    /**
     * Holds the seed solution, which is decoded and evaluated in initializePopulation and appended
     * to every result of selectFinalSolutions; nothing in this class clears it.
     */
    private List<Solution> initPop = new ArrayList<>();

    /**
     * Archive of the last elite set that improved on the one stored before it; hasConverged
     * compares against it and replaces it wholesale, never merging, when any current elite
     * dominates one of its members.
     */
    private final List<Solution> nonDominated = new ArrayList<>();

    /**
     * Create a hybrid EDA algorithm instance.
     * Initializes all component strategies including Decoder, Learner, Sampler and Selector.
     *
     * @param name        Algorithm name
     * @param description Algorithm description
     * @param pb         Problem instance
     */
    public IHEDAAlgorithm(String name, String description, Problem<?> pb) {
        super(name, description);
        // The Decoder and Learner receive the inherited parameters field as it stands once the
        // super constructor has returned.
        this.decoder = new Decoder(pb, parameters);
        this.learner = new Learner(pb, parameters);
        this.sampler = new Sampler(pb);
        this.selector = new Selector();
        this.populationInitializationService = new PopulationInitializationServiceImpl();
        this.stall = 0;
    }

    /**
     * Initialize population: builds an initial solution with the population initialization service
     * and samples the remaining individuals from the probability model.
     *
     * <p><b>Workflow:</b></p>
     * <ol>
     *   <li>Validate the problem input</li>
     *   <li>Build the initial solution and keep it; a copy of it is added to the population</li>
     *   <li>Sample the remaining individuals</li>
     *   <li>Decode and evaluate the initial solution</li>
     * </ol>
     *
     * @param pb             Problem instance
     * @param pm         Initial probability model
     * @param parameters Algorithm parameters
     * @return Initialized population
     */
    @Override
    protected List<Solution> initializePopulation(Problem<?> pb, ProbabilityModel pm,
                                                  EDAParameters parameters) {
        // Validation runs first so that duplicate line ids or broken orders fail with a business
        // message before the initialization service or the sampler touch the problem.
        assertNoDuplicateLineIds(pb);
        int populationSize = parameters.getPopulationSize();
        Solution initSolution = populationInitializationService.initializePopulation(pb, parameters);
        // A second Solution object is filled with the seed's scheduling results, id, calculation
        // number and organization id; only these fields carry over, and this copy, not the seed,
        // goes into the returned population.
        Solution solution = new Solution();
        solution.setSchedulingResults(initSolution.getSchedulingResults());
        solution.setId(initSolution.getId());
        solution.setCalNum(initSolution.getCalNum());
        solution.setProductOrgId(initSolution.getProductOrgId());
        initPop.add(initSolution);
        // The sampler fills the rest: with a population size of 50 and one seed in initPop, 49
        // individuals are sampled and the copy added below makes 50.
        List<Solution> pop = sampler.sampleInitPop(populationSize - initPop.size(), pm, pb, parameters);
        pop.add(solution);

        // Only initPop is decoded and evaluated here; the sampled individuals and the copy are
        // returned exactly as the sampler and the copy step produced them.
        decode(pb, initPop, parameters);
        evaluatePopulation(pb, initPop, parameters);
        return pop;
    }

    /**
     * Evaluate population: calculate objective scores and total fitness for all feasible solutions in the population.
     *
     * <p><b>Main responsibilities:</b></p>
     * <ul>
     *   <li>Use ObjectiveEvaluatorManager for complete evaluation</li>
     *   <li>Save score map for each objective</li>
     *   <li>Skip infeasible solutions</li>
     * </ul>
     *
     * @param pb             Problem instance
     * @param population Population
     * @param parameters Algorithm parameters
     */
    @Override
    protected void evaluatePopulation(Problem<?> pb, List<Solution> population,
                                      AbstractAlgorithmParameters parameters) {
        ConstraintManager constraintManager = pb.getConstraintManager();
        ObjectiveEvaluatorManager objectiveEvaluatorManager = pb.getObjectiveEvaluatorManager();

        for (Solution solution : population) {
            // Constraints are checked before any scoring; an infeasible solution is skipped
            // entirely, so this method sets no score map or fitness on it, and
            // selectFinalSolutions later drops solutions whose score map is null.
            CompositeConstraintCheckResult compositeConstraintCheckResult = constraintManager.evaluateAll(solution);

            if (compositeConstraintCheckResult.isFeasible()) {
                Map<ObjectiveEvaluator, Double> scoreMap = objectiveEvaluatorManager.evaluateAll(solution, pb, parameters);
                compositeConstraintCheckResult.calculateTotalPenalty();

                for (Map.Entry<ObjectiveEvaluator, Double> entry : scoreMap.entrySet()) {
                    entry.setValue(entry.getValue());
                }

                solution.setF2(solution.getF2() * solution.getF1());
                solution.setF3(solution.getF3() * solution.getF1());

                // Save score map
                solution.setObjectiveScoreMap(scoreMap);
                // set Fitness
                double totalScore = objectiveEvaluatorManager.calculateTotalScore(scoreMap);
                // Fitness is the manager's single total over the per-objective scores just
                // computed, and only feasible solutions get it updated.
                solution.setFitness(totalScore);
            }
        }
    }

    /**
     * Decode population: decode each solution in the population with the Decoder.
     *
     * @param pb             Problem instance
     * @param population Population
     * @param parameters Algorithm parameters
     */
    @Override
    protected void decode(Problem<?> pb, List<Solution> population,
                          AbstractAlgorithmParameters parameters) {
        // decoding returns nothing, so its result is whatever it writes into the given solution or
        // problem; solutions are handled one at a time in list order.
        for (Solution solution : population) {
            decoder.decoding(pb, solution, parameters);
        }
    }

    /**
     * Select elites: use Selector to select the top solutions from the population.
     * The elite count is the configured elite percentage times the configured population size.
     *
     * @param pb               Problem instance
     * @param population   Population
     * @param elitePercentage Elite ratio
     * @return Elite solution list
     */
    @Override
    protected List<Solution> selectElites(Problem<?> pb, List<Solution> population,
                                          double elitePercentage) {
        // The int cast truncates: an elite percentage of 0.15 with a population of 50 gives 7.5,
        // so 7 elites, and a product below 1 gives 0 elites.
        int eliteCount = (int) (parameters.getElitePercentage() * parameters.getPopulationSize());
        return this.selector.selectN(population, eliteCount, false);
    }

    /**
     * Initialize probability model using learner's initial model.
     * Uses learner.initUniformModel to create uniform distribution model.
     *
     * @param pb     Problem instance
     * @return Initialized probability model
     */
    @Override
    protected EDAProbabilityModel initProbabilityModel(Problem<?> pb) {
        // The cast throws ClassCastException if the learner returns a ProbabilityModel of another
        // type; buildProbabilityModel relies on the same cast.
        return (EDAProbabilityModel)learner.initUniformModel(pb, this.parameters);
    }

    /**
     * Build probability model using learner.
     * Updates learner's probability parameters based on current elite solutions.
     *
     * @param elites       Elite solution list
     * @param pm       Current probability model
     * @param pb           Problem instance
     * @return Updated probability model
     */
    @Override
    protected EDAProbabilityModel buildProbabilityModel(List<Solution> elites, ProbabilityModel pm,
                                                        Problem<?> pb) {
        // pm is the previous generation's model; the learner combines it with the elites and the
        // instance's parameters, and the result is cast as in initProbabilityModel.
        return (EDAProbabilityModel)this.learner.learn(pb, pm, elites, parameters);
    }

    /**
     * Select final solutions: deduplicate the population, select and sort the best solutions,
     * limit them to the configured result count, append the initial solutions and drop
     * unevaluated solutions and occupied scheduling results.
     */
    @Override
    public List<Solution> selectFinalSolutions(List<Solution> population) {
        // The two numeric arguments go straight to the selector's deduplication and match those in
        // selectPareto, so both outputs deduplicate the same way.
        List<Solution> noRepetitionPop = selector.dedupSolutions(population,6,4);
        // At most the archive size is kept, and that list is then ordered by the DeliveryEvaluator
        // key before it is cut.
        List<Solution> res = selector.selectN(noRepetitionPop,parameters.getArchive(),true);
        res = selector.sortSolutions(res, "DeliveryEvaluator");
        // Example: with a result count of 5 and 8 selected solutions, the first 5 in sorted order
        // stay; with 3 selected, all of them stay.
        if(res.size() > parameters.getResultCount()){
            res = res.subList(0, Math.min(parameters.getResultCount(), res.size()));
        }
        // initPop is added after the cut, so the returned list can hold the result count plus the
        // seed solutions.
        res.addAll(initPop);
        // Nulls and solutions without a score map are dropped. Each kept solution has its occupied
        // scheduling results removed in place, so the same list changes for anything else that
        // holds it.
        List<Solution> validSolutions = res.stream().filter(Objects::nonNull)
                .filter(solution -> solution.getObjectiveScoreMap() != null).peek(solution ->{
                    List<SchedulingResult> results = solution.getSchedulingResults();
                    if(results != null){
                        results.removeIf(SchedulingResult::isOccupied);
                        solution.setSchedulingResults(results);
                    }
                }).collect(Collectors.toList());

        return validSolutions;
    }

    /**
     * Select Pareto solutions: deduplicate the population and return its non-dominated front.
     */
    @Override
    public List<Solution> selectPareto(List<Solution> population) {
        // The non-dominated front is taken from the deduplicated list, using the same
        // deduplication arguments as selectFinalSolutions.
        List<Solution> noRepetitionPop = selector.dedupSolutions(population,6,4);
        return this.selector.selectPareto(noRepetitionPop);
    }

    /**
     * Generate new population: the offspring count is the population size minus the number of elites.
     *
     * @param pb             Problem instance
     * @param pm         Current probability model
     * @param elites         Elite solution list
     * @return New population
     */
    @Override
    protected List<Solution> generateNewPopulation(Problem<?> pb, ProbabilityModel pm,
                                                   List<Solution> elites) {
        // Example: a population size of 50 with 10 elites asks for 40 offspring; with more elites
        // than the population size the count is negative, and only the elites come back.
        return generateNewPopulation(pb, pm, elites, parameters.getPopulationSize() - elites.size());
    }

    /**
     * Generate new population: re-learn the probability model based on the elite solutions, then repeatedly
     * sample individuals until the target new-generation population is reached.
     *
     * <p><b>Generation process:</b></p>
     * <ol>
     *   <li>Re-learn the probability model based on elite solutions</li>
     *   <li>Retain the elites in the new generation</li>
     *   <li>Repeatedly sample individuals using the probability model until the target new-generation size is reached</li>
     * </ol>
     *
     * @param pb             Problem instance
     * @param pm         Current probability model
     * @param elites         Elite solution list
     * @param count          Number of offspring to sample
     * @return New population
     */
    protected List<Solution> generateNewPopulation(Problem<?> pb, ProbabilityModel pm,
                                                   List<Solution> elites, int count) {
        // 1. Use learner to re-learn the probability model based on elite solutions
        ProbabilityModel pm_ = this.learner.learn(pb, pm, elites, this.parameters);

        // 2. Repeatedly sample individuals to the new population until it reaches
        //    the number of elites plus the offspring count
        List<Solution> next = new ArrayList<>(count + elites.size());
        // Elites are retained directly into the next generation
        next.addAll(elites);
        // The loop stops at elites plus count, so exactly count samples are drawn when count is
        // positive and none when it is zero or negative.
        while (next.size() < elites.size() + count) {
            // Every offspring is sampled from the freshly learned pm_, which stays local: the
            // caller's pm is not replaced by it.
            next.add(sampler.sampleOne(pb, pm_, parameters));
        }
        return next;
    }

    /**
     * Check convergence: check if the algorithm has converged.
     *
     * <p><b>Convergence criterion:</b></p>
     * <ul>
     *   <li>If any current solution dominates a stored non-dominated solution, the stored solutions are replaced and the stall counter is reset</li>
     *   <li>Otherwise the stall counter is increased until it reaches the convergence check window</li>
     *   <li>Once the stall counter has reached the window, consider converged</li>
     * </ul>
     *
     * @param previousElites Previous generation elites
     * @param currentElites Current generation elites
     * @return Whether converged
     */
    @Override
    protected boolean hasConverged(List<Solution> previousElites, List<Solution> currentElites) {
        // The first call only seeds the archive with the current elites, so convergence is never
        // reported on the first generation.
        if (nonDominated.isEmpty()) {

            nonDominated.addAll(currentElites);
            return false;
        }
        boolean foundDominatingSolution = false;

        for (Solution p : currentElites) {
            for (Solution q : nonDominated) {

                // One domination is enough: both loops stop at the first pair where a current
                // elite dominates a stored one.
                if (selector.dominates(p, q)) {
                    foundDominatingSolution = true;
                    break;
                }
            }
            if (foundDominatingSolution) {
                break;
            }
        }
        // On improvement the archive becomes exactly the current elites, including any that
        // dominate nothing.
        if (foundDominatingSolution) {
            // Received solution updated, reset stall, clear non-dominated solution list, save received solutions to non dominated solution list
            stall = 0;
            nonDominated.clear();
            nonDominated.addAll(currentElites);
            return false;
        } else if (stall < parameters.getConvergenceCheckWindow()) {
            // received solutions are not good enough, but nonDominated solutions can be improved furthermore, continue iterating
            stall++;
            // Example with a window of 3: non-improving calls raise stall from 0 to 1, 2 and 3 and
            // return false, and the fourth in a row returns true, so convergence needs window plus
            // one consecutive stalls.
            return false;
        } else {
            // received solutions are not good enough, and nonDominated solutions have no enough room to improve,
            // it is hard to have better solutions anymore, return true
            return true;
        }
    }

    /** Reject meaningless input early: duplicate product lines, order null, etc. Throw detailed business error messages. */
    public static void assertNoDuplicateLineIds(Problem<?> pb) {
        // Only ProductionLine resources are checked. Set.add returns false for an id already seen,
        // so the second line with the same id throws with that id in the message; a null id is
        // tracked too, so two null ids throw as well.
        Set<Long> seen = new HashSet<>();
        for (Iterator iterator = pb.getResources().iterator(); iterator.hasNext();) {
            Resource r = (Resource) iterator.next();
            if (r instanceof ProductionLine) {
                Long id = ((ProductionLine) r).getId();
                if (!seen.add(id)) {
                    throw new IllegalStateException(ResManager.loadKDString( "检测到重复的产线“{0}”。", "IHEDAAlgorithm_0",
                            "mmc-pfcs-service", new Object[]{String.valueOf(id)}));
                }
            }
        }

        // A null order list is rejected before iteration, while an empty list passes.
        if (pb.getOrders() == null) {
            throw new IllegalStateException(ResManager.loadKDString( "订单输入为空。", "IHEDAAlgorithm_1",
                    "mmc-pfcs-service", new Object[0]));
        }
        for (Order order : pb.getOrders()) {
            // Orders are checked in list order, and the first null order or null entry id ends
            // validation with its exception; the entry-id message names the order's bill number.
            if (order == null) {
                throw new IllegalStateException(ResManager.loadKDString( "待排产订单输入异常，存在空订单。", "IHEDAAlgorithm_2",
                        "mmc-pfcs-service", new Object[0]));
            }

            // Check the order's entry ID
            if (order.getEntryId() == null) {

                throw new IllegalStateException(ResManager.loadKDString( "待排产订单“{0}”输入异常，订单ID为空。", "IHEDAAlgorithm_3",
                        "mmc-pfcs-service", new Object[]{order.getBillNo()}));
            }
        }
    }
}
