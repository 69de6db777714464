/*
 * Builds candidate schedules for an estimation-of-distribution search in two stages. First, each
 * order's unscheduled quantity is split across the lines whose units make its material. For an
 * initial population the weights come from line capacity; for a model-driven sample they come from
 * the model's per-order allocation probabilities. Then each line's share of orders is put in
 * sequence, either by demand date when orders have different dates or by drawing positions from
 * the model's per-line position probabilities. Orders, lines and lookup maps come from one
 * SamplerInfo built in the constructor and shared by all calls.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.sampler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.EDAProbabilityModel;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.ProbabilityModel;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.LegacySamplerImpl;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.ScheduledItem;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionUnit;

public class Sampler implements LegacySamplerImpl {
    /**
     * Built once from the constructor's problem; every sampling call reads orders, lines, orderMap
     * and demandDateMap from here.
     */
    private final SamplerInfo info;

    public Sampler(Problem<?> problem) {
        this.info = new SamplerInfo(problem);
    }

    @Override
    public Solution sampleOne(Problem<?> problem, ProbabilityModel probabilityModel,
                              AbstractAlgorithmParameters p) {
        // The problem argument is not used; sampling relies on the problem captured at
        // construction.
        return sampleSolutionByModel(probabilityModel,  p);
    }

    @Override
    public List<Solution> sampleBatch(ProbabilityModel model, Problem<?> problem, AbstractAlgorithmParameters p) {
        return null;
    }

    @Override
    public List<Solution> sampleInitPop (int popSize, ProbabilityModel model, Problem<?> problem,
                                         AbstractAlgorithmParameters p) {
        // Throws ClassCastException for any model that is not an EDAProbabilityModel.
        EDAProbabilityModel pm = (EDAProbabilityModel) model;


        List<Order> orders = problem.getOrders();
        List<Long> orderIds = orders.stream().map(Order::getEntryId).collect(Collectors.toList());
        // Date sorting happens only when at least two non-null demand dates differ; otherwise ids
        // keep the order of problem.getOrders().
        boolean multiDue = hasMultipleDemandDates(orders);
        if (multiDue) {
            sortByDate(orderIds, this.info.demandDateMap);
        }

        Map<Long, Set<Long>> matsByLine = new LinkedHashMap<>();
        Map<Long, Set<Long>> linesByMat = new LinkedHashMap<>();
        // Material id, then line id, then that line's daily capacity for the material; these
        // become the allocation weights in initAllocate.
        Map<Long, Map<Long, Double>> matsCapacity = new LinkedHashMap<>();

        for (ProductionLine line : this.info.initLines) {
            Long lineId = line.getId();
            Set<Long> mats = matsByLine.computeIfAbsent(lineId, k -> new LinkedHashSet<>());
            if (line.getUnits() == null) {
                continue;
            }
            for (ProductionUnit u : line.getUnits()) {
                Long matId = u.getPronumid();
                mats.add(matId);
                linesByMat.computeIfAbsent(matId, k -> new LinkedHashSet<>()).add(lineId);

                Map<Long, Double> cap = matsCapacity.computeIfAbsent(matId, k -> new LinkedHashMap<>());
                // Unit capacity times the line's daily factor, e.g. 5 per unit-day on a line with
                // factor 8 gives 40. A second unit of the same material on the same line
                // overwrites the first value.
                cap.put(lineId, u.getCapacity() * line.getCapacityByDay());
            }
        }

        List<Solution> pop = new ArrayList<>(popSize);
        // Each individual gets a fresh random allocation and sequence, so population members
        // differ only through the random draws.
        for (int i = 0; i < popSize; i++) {
            Map<Long, Map<Long, BigDecimal>> orderLineQty = initAllocate(orderIds, linesByMat, matsCapacity);

            Map<Long, List<ScheduledItem>> scheduleMap = genOrderSort(orderLineQty, pm, multiDue);

            Solution sol = new Solution();
            sol.setSequenceMap(scheduleMap);
            pop.add(sol);
        }

        return pop;
    }

    public Solution sampleSolutionByModel(ProbabilityModel probabilityModel,
                                          AbstractAlgorithmParameters parameters) {
        EDAProbabilityModel pm = (EDAProbabilityModel) probabilityModel;

        List<Long> orderIds = this.info.orders.stream().map(Order::getEntryId).collect(Collectors.toList());
        boolean multiDue = hasMultipleDemandDates(this.info.orders);
        if (multiDue) {
            sortByDate(orderIds, this.info.demandDateMap);
        }

        Map<Long, Set<Long>> matsByLine = new LinkedHashMap<>();
        Map<Long, Set<Long>> linesByMat = new LinkedHashMap<>();

        for (ProductionLine line : this.info.initLines) {
            Long lineId = line.getId();
            Set<Long> mats = matsByLine.computeIfAbsent(lineId, k -> new LinkedHashSet<>());
            if (line.getUnits() == null) {
                continue;
            }
            for (ProductionUnit u : line.getUnits()) {
                Long matId = u.getPronumid();
                mats.add(matId);
                linesByMat.computeIfAbsent(matId, k -> new LinkedHashSet<>()).add(lineId);
            }
        }

        // Line weights come from pm.getAllocProb keyed by order id rather than from capacity.
        Map<Long, Map<Long, BigDecimal>> orderLineQty = allocateOrder(orderIds, pm, linesByMat);

        Map<Long, List<ScheduledItem>> scheduleMap = genOrderSort(orderLineQty, pm, multiDue);

        Solution sol = new Solution();
        sol.setSequenceMap(scheduleMap);
        return sol;
    }

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private Random rng() {
        return SECURE_RANDOM;
    }

    /**
     * Orders with a null date are ignored. The method returns true at the first non-null date that
     * differs from the first non-null date seen. All-null, single-date or empty lists give false.
     */
    public boolean hasMultipleDemandDates(List<Order> orders) {
        Date first = null;
        for (Order o : orders) {
            Date d = o.getDemandDate();
            if (d == null) {
                continue;
            }
            if (first == null) {
                first = d;
                continue;
            }
            if (!first.equals(d)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits each order's unscheduled quantity across the lines that make its material, weighted
     * by their capacity. The result maps order id to line id to an integer quantity.
     */
    private Map<Long, Map<Long, BigDecimal>> initAllocate(List<Long> orderIds,
                                                          Map<Long, Set<Long>> linesByMat,
                                                          Map<Long, Map<Long, Double>> matsCapacity) {
        Map<Long, Map<Long, BigDecimal>> orderLineQty = new LinkedHashMap<>();
        // Drawn once per call, so the random-mix branch applies to every order in this call or to
        // none, about one call in five.
        double rand = SECURE_RANDOM.nextDouble();
        for (Long orderId : orderIds) {
            Order o = this.info.orderMap.get(orderId);
            Long matId = o.getMaterielId();
            BigDecimal total = o.getUnscheduledQty();
            // Orders with nothing left to schedule get no entry at all, so genOrderSort places
            // them on no line.
            if (total.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            List<Long> candidates = new ArrayList<>(linesByMat.getOrDefault(matId, Collections.emptySet()));
            // An order whose material no line makes gets an empty split and so is scheduled
            // nowhere.
            if (candidates.isEmpty()) {
                orderLineQty.put(orderId, new LinkedHashMap<>());
                continue;
            }

            Map<Long, Double> prob = new LinkedHashMap<>();
            double sum = 0.0;
            // Never null here: linesByMat and matsCapacity are filled together, so any material
            // with candidates also has capacities.
            Map<Long, Double> learned = matsCapacity.get(matId);
            // The divisor is the total capacity, so capacities 40 and 60 give 0.4 and 0.6. A zero
            // total is replaced by one, which leaves every weight at zero.
            double sumCap = learned.values().stream().reduce(0.0, Double::sum);
            if (sumCap <= 0.0) {
                sumCap = 1.0;
            }
            if (rand < 0.2) {
                // In this branch each capacity share is averaged with a random vector that sums to
                // 1, which keeps some weight on every candidate.
                double[] rutt = getRandomProb(candidates.size());
                for (int i = 0; i < candidates.size(); i++) {
                    double p = learned.getOrDefault(candidates.get(i), 0.0) / sumCap;
                    p = (p + rutt[i]) / 2;
                    prob.put(candidates.get(i), p);
                    sum += p;
                }
            } else {
                for (Long candidate : candidates) {
                    double p = learned.getOrDefault(candidate, 0.0) / sumCap;
                    prob.put(candidate, p);
                    sum += p;
                }
            }
            // When every weight is zero, for example when all capacities are zero, each candidate
            // gets an equal share.
            if (sum <= 0.0) {
                double u = 1.0 / candidates.size();
                for (Long lineId : candidates) {
                    prob.put(lineId, u);
                }
            } else {
                // Divides by the sum so the weights add up to 1. Key order is lost here, but prob
                // is only read by key afterwards.
                Map<Long, Double> tempMap = new HashMap<>(8);
                for (Map.Entry<Long, Double> entry : prob.entrySet()) {
                    Long key = entry.getKey();
                    Double value = entry.getValue();
                    if (null != value) {
                        tempMap.put(key, value / sum);
                    }
                }
                prob.clear();
                prob.putAll(tempMap);
            }

            // Shuffling picks a random line to absorb the rounding remainder in the loop below.
            Collections.shuffle(candidates, rng());
            Map<Long, BigDecimal> split = new LinkedHashMap<>();
            BigDecimal acc = BigDecimal.ZERO;
            // Every line but the last gets total times its weight, rounded half-up to a whole
            // number, and the last gets what is left. Shares therefore always sum to total. For
            // example, total 10 with weights 0.45 and 0.55, shuffled to the 0.55 line first, gives
            // 6 (5.5 rounded up) and then 4. The remainder can be zero, and genOrderSort only
            // places shares above zero.
            for (int i = 0; i < candidates.size(); i++) {
                Long lineId = candidates.get(i);
                if (i < candidates.size() - 1) {
                    BigDecimal x = total.multiply(BigDecimal.valueOf(prob.get(lineId)))
                            .setScale(0, RoundingMode.HALF_UP);
                    x = x.min(total.subtract(acc));
                    split.put(lineId, x);
                    acc = acc.add(x);
                } else {
                    split.put(lineId, total.subtract(acc));
                }
            }
            orderLineQty.put(orderId, split);
        }
        return orderLineQty;
    }

    /**
     * Same split as initAllocate, except the weights are the model's learned probabilities for
     * this order over its candidate lines.
     */
    private Map<Long, Map<Long, BigDecimal>> allocateOrder(List<Long> orderIds,
                                                           EDAProbabilityModel pm,
                                                           Map<Long, Set<Long>> linesByMat) {
        Map<Long, Map<Long, BigDecimal>> orderLineQty = new LinkedHashMap<>();
        // One draw for the whole call, so the random mix applies to all orders or to none.
        double rand = SECURE_RANDOM.nextDouble();
        for (Long orderId : orderIds) {
            Order o = this.info.orderMap.get(orderId);
            Long matId = o.getMaterielId();
            BigDecimal total = o.getUnscheduledQty();
            if (total.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            List<Long> candidates = new ArrayList<>(linesByMat.getOrDefault(matId, Collections.emptySet()));
            if (candidates.isEmpty()) {
                orderLineQty.put(orderId, new LinkedHashMap<>());
                continue;
            }

            // Unchecked cast of the model's per-order map. An order unknown to the model gets an
            // empty map, so all weights are zero and the split becomes uniform, unless the random
            // mix is drawn.
            Map<Long, Double> learned = (Map<Long, Double>) pm.getAllocProb().getOrDefault(orderId, Collections.emptyMap());
            Map<Long, Double> prob = new LinkedHashMap<>();
            double sum = 0.0;

            if (rand < 0.20) {
                double[] rutt = getRandomProb(candidates.size());
                for (int i = 0; i < candidates.size(); i++) {
                    // Unlike initAllocate, the learned value is used as is, not divided by a
                    // capacity total, before being averaged with the random share.
                    double p = (learned.getOrDefault(candidates.get(i), 0.0) + rutt[i]) / 2;
                    prob.put(candidates.get(i), p);
                    sum += p;
                }
            } else {
                for (Long candidate : candidates) {
                    double p = learned.getOrDefault(candidate, 0.0);
                    prob.put(candidate, p);
                    sum += p;
                }
            }

            if (sum <= 0.0) {
                double u = 1.0 / candidates.size();
                for (Long lineId : candidates) {
                    prob.put(lineId, u);
                }
            } else {
                Map<Long, Double> tempMap = new HashMap<>();
                for (Map.Entry<Long, Double> entry : prob.entrySet()) {
                    Long key = entry.getKey();
                    Double value = entry.getValue();
                    if (null != value) {
                        tempMap.put(key, value / sum);
                    }
                }
                prob.clear();
                prob.putAll(tempMap);
            }

            // The shuffle chooses which line takes the rounding remainder, so shares always sum
            // exactly to total.
            Collections.shuffle(candidates, rng());
            Map<Long, BigDecimal> split = new LinkedHashMap<>();
            BigDecimal acc = BigDecimal.ZERO;
            for (int i = 0; i < candidates.size(); i++) {
                Long lineId = candidates.get(i);
                if (i < candidates.size() - 1) {
                    BigDecimal x = total.multiply(BigDecimal.valueOf(prob.get(lineId)))
                            .setScale(0, RoundingMode.HALF_UP);
                    x = x.min(total.subtract(acc));
                    split.put(lineId, x);
                    acc = acc.add(x);
                } else {
                    split.put(lineId, total.subtract(acc));
                }
            }
            orderLineQty.put(orderId, split);
        }
        return orderLineQty;
    }

    /**
     * For every line, in initLines order, collects orders with a positive share on that line and
     * puts them in sequence. Each becomes a ScheduledItem built from the line's unit for the
     * order's material. Lines with no share still get an empty list, so every line appears in the
     * result.
     */
    private Map<Long, List<ScheduledItem>> genOrderSort(Map<Long, Map<Long, BigDecimal>> orderLineQty,
                                                        EDAProbabilityModel pm,
                                                        boolean multiDue) {
        Map<Long, List<ScheduledItem>> scheduleMap = new LinkedHashMap<>();

        for (ProductionLine line : this.info.initLines) {
            Long lineId = line.getId();

            Map<Long, BigDecimal> orderQtyOnLine = new LinkedHashMap<>();
            // Candidates keep orderLineQty order, which is the sorted or original order of order
            // ids. This is the fallback order when no positions are sampled.
            for (Map.Entry<Long, Map<Long, BigDecimal>> ent : orderLineQty.entrySet()) {
                Long orderId = ent.getKey();
                BigDecimal q = ent.getValue().getOrDefault(lineId, BigDecimal.ZERO);
                if (q.compareTo(BigDecimal.ZERO) > 0) {
                    orderQtyOnLine.put(orderId, q);
                }
            }
            if (orderQtyOnLine.isEmpty()) {
                scheduleMap.put(lineId, new ArrayList<>());
                continue;
            }

            List<Long> candidates = new ArrayList<>(orderQtyOnLine.keySet());
            List<Long> orderIds = new ArrayList<>(candidates);

            if (multiDue) {
                sortByDate(orderIds, this.info.demandDateMap);
            } else {
                // The model's position limit for the line, capped at the candidate count. A
                // missing limit gives 0, so no position is sampled and candidates keep their
                // allocation order.
                int Pmax = Math.min(pm.getMaxPositionsByLine().getOrDefault(lineId, 0), candidates.size());
                Map<Integer, Map<Long, Double>> linePosProb = pm.getPosProb().getOrDefault(lineId, Collections.emptyMap());
                orderIds = sampleOrderByPosProb(linePosProb, Pmax, candidates);
            }

            List<ScheduledItem> seq = new ArrayList<>(orderIds.size());
            for (Long orderId : orderIds) {
                Order order = this.info.orderMap.get(orderId);
                // Defensive skips: unknown orders, non-positive shares and lines without a
                // matching unit produce no item.
                if (order == null) {
                    continue;
                }
                Long materialId = order.getMaterielId();
                BigDecimal qty = orderQtyOnLine.getOrDefault(orderId, BigDecimal.ZERO);
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }

                ProductionUnit base = findUnitOnLineByMaterial(line, materialId);
                if (base == null) {
                    continue;
                }

                seq.add(new ScheduledItem(base, qty, orderId  ));
            }
            scheduleMap.put(lineId, seq);
        }

        return scheduleMap;
    }

    /**
     * Sorts in place by demand date, earliest first, with missing dates last. Equal dates fall
     * back to ascending order id, so the result does not depend on input order. Two missing dates
     * compare as equal.
     */
    private void sortByDate(List<Long> orderIds, Map<Long, Date> demandDateMap) {
        orderIds.sort((o1, o2) -> {
            Date d1 = demandDateMap.get(o1);
            Date d2 = demandDateMap.get(o2);
            if (d1 == null && d2 == null) {
                return 0;
            }
            if (d1 == null) {
                return 1;
            }
            if (d2 == null) {
                return -1;
            }
            int c = d1.compareTo(d2);

            if (c != 0) {
                return c;
            }

            return Long.compare(o1, o2);
        });
    }

    /**
     * Fills positions 0 to Pmax-1 one at a time, each by a weighted draw from that position's
     * probabilities among the orders not yet placed. Leftover orders follow in their original
     * order. For example, candidates [A,B,C] with a cap of 1 might draw C for position 0 and give
     * [C,A,B].
     */
    private List<Long> sampleOrderByPosProb(Map<Integer, Map<Long, Double>> posProb,
                                            int lineCap,
                                            List<Long> candidates) {
        // With one or no candidates, or no position data, the order is returned unchanged as a new
        // list.
        if (candidates.size() <= 1 || posProb == null || posProb.isEmpty()) {
            return new ArrayList<>(candidates);
        }
        int Pmax = Math.min(lineCap, candidates.size());
        List<Long> orderIds = new ArrayList<>(Pmax);
        List<Long> remain = new ArrayList<>(candidates);
        for (int p = 0; p < Pmax; p++) {
            Map<Long, Double> raw = posProb.getOrDefault(p, Collections.emptyMap());
            Long pick = rouletteOnSubset(raw, remain);
            orderIds.add(pick);
            // pick is a Long, so this removes that order id from the list rather than an index.
            remain.remove(pick);
        }
        orderIds.addAll(remain);
        return orderIds;
    }

    /**
     * Draws count uniform values and divides each by their sum to give a random vector that sums
     * to 1. It is only called with at least one candidate here.
     */
    private double[] getRandomProb(int count) {
        double[] numbers = new double[count];
        double sum = 0.0;
        for (int i = 0; i < count; i++) {
            numbers[i] = SECURE_RANDOM.nextDouble();
            sum += numbers[i];
        }
        for (int i = 0; i < count; i++) {
            numbers[i] /= sum;
        }
        return numbers;
    }

    /**
     * Weighted pick among candidates only, where ids missing from raw weigh zero. When all weights
     * are zero it picks uniformly. Otherwise it draws r in [0, sum) and returns the first entry
     * whose running total reaches r. For example, A 0.2 and B 0.8 with r 0.5 gives A at 0.2, which
     * is short, then B at 1.0, so B is picked.
     */
    private Long rouletteOnSubset(Map<Long, Double> raw, List<Long> candidates) {
        if (candidates.isEmpty()) {
            throw new IllegalStateException("No candidates");
        }
        if (candidates.size() == 1) {
            return candidates.get(0);
        }

        Map<Long, Double> filtered = new LinkedHashMap<>(8);
        double sum = 0.0;
        for (Long m : candidates) {
            double v = raw.getOrDefault(m, 0.0);
            filtered.put(m, v);
            sum += v;
        }

        if (sum <= 0.0) {
            int idx = SECURE_RANDOM.nextInt(candidates.size());
            return candidates.get(idx);
        }
        double r = SECURE_RANDOM.nextDouble() * sum;
        double acc = 0.0;
        for (Map.Entry<Long, Double> e : filtered.entrySet()) {
            acc += e.getValue();
            if (r <= acc) {
                return e.getKey();
            }
        }
        // Reached only if floating-point rounding leaves r above the final running total; the last
        // candidate is returned.
        return candidates.get(candidates.size() - 1);
    }

    /**
     * Returns the first unit on the line that makes the material, or null when there is none or
     * the line has no units. materialId must not be null.
     */
    private ProductionUnit findUnitOnLineByMaterial(ProductionLine line, Long materialId) {
        if (line.getUnits() == null) {
            return null;
        }
        for (ProductionUnit u : line.getUnits()) {
            if (materialId.equals(u.getPronumid())) {
                return u;
            }
        }
        return null;
    }
}
