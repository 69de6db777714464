/*
 * Learns a scheduling probability model from elite solutions. For every order it gives a
 * probability over the lines that can make its material, and for every line a probability over
 * which order sits at each sequence position. The constructor builds, once, the order-line maps,
 * each order's due time and each line's running shift seconds, and keeps them in initInfo for
 * every later call. learn counts the elite sequences and corrects each order's line quantities by
 * its unfinished and late amounts, spread over lines by spare time before the due date. It then
 * normalises the counts and blends them with the previous model by a moving average and optional
 * uniform mixing. initUniformModel gives the equal-weight starting model.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.learner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.EDAParameters;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.EDAProbabilityModel;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.ProbabilityModel;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.LegacyLearnerImpl;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.ScheduledItem;
import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;
import kd.mmc.pfcs.service.scheduling.model.Shift;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.model.TimeWindow;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.order.UnScheduledOrder;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionUnit;
import kd.mmc.pfcs.service.scheduling.model.resource.Resource;

public class Learner implements LegacyLearnerImpl {
    /**
     * All production lines
     */
    private final List<ProductionLine> initLines;
    
    /**
     * All orders initialized
     */
    private final List<Order> initOrders;
    
    /**
     * Problem-wide lookups built once in the constructor: due time per order, candidate lines per
     * order and its inverse, and per-line running capacity by time. Every learn call reads these
     * and never rebuilds them, so they reflect the orders and lines of the constructing problem,
     * not of the problem passed later.
     */
    private final LearnerInfo initInfo;
    
    /**
     * 构建订单与产线的映射、订单交期以及各产线截止前的累计产能
     */
    public Learner(final Problem<?> problem, final EDAParameters parameters) {
        // Lines are taken from the problem's resources in list order; any resource that is not a
        // ProductionLine is dropped.
        this.initLines  = getProductionLine(problem);
        this.initOrders = problem.getOrders();

        LearnerInfo info = new LearnerInfo();

        // 一次性构建“线<->订单”的映射
        Map<Long, Set<Long>> linesByOrder = collectLinesByOrderId();
        // The inverse holds only lines that at least one order can use. A line whose materials no
        // order needs gets no entry, and so later gets no learned position data.
        Map<Long, Set<Long>> ordersByLine = invert(linesByOrder);

        // 时间水平线，作为无需求日期订单的默认交期
        long horizonEnd = lastShiftEnd();

        // 用普通订单集合建立 dueByOrder 映射
        Map<Long, Long> dueByOrder = initOrders.stream()
                .collect(Collectors.toMap(Order::getEntryId, o -> getDueMsOrDefault(o, horizonEnd), (a,b)->a, LinkedHashMap::new));

        // 建立截止时间前的产能
        Map<Long, NavigableMap<Long, BigDecimal>> capUpToIndex = capSecUpToIndex();

        // The maps are placed on initInfo only after all are built, so initInfo is complete once
        // the constructor returns.
        info.setCapUpToIndex(capUpToIndex);
        info.setDueByOrder(dueByOrder);
        info.setLinesByOrder(linesByOrder);
        info.setOrdersByLine(ordersByLine);
        initInfo = info;
    }
    
    
    /**
     * The arguments are cast to the EDA types, so passing any other ProbabilityModel or parameter
     * type fails with ClassCastException.
     */
    @Override
    public EDAProbabilityModel learn(Problem<?> problem, ProbabilityModel model, List<Solution> elites, AbstractAlgorithmParameters params) {
        EDAParameters parameters = (EDAParameters) params;
        return buildProbabilityModel(problem, (EDAProbabilityModel) model, elites, parameters);
    }
    
    private EDAProbabilityModel buildProbabilityModel(final Problem<?> problem, final EDAProbabilityModel model, final List<Solution> elites, final EDAParameters parameters) {

        // The model from this round's elites is built first, with no history, and then blended
        // with the previous model. The blend weights and smoothing come from parameters.
        EDAProbabilityModel learned = buildFromElitesOnlyWithFeedback(elites, parameters);
        EDAProbabilityModel prev    = model;
        return learnFromHistory(prev, learned, problem, parameters);
    }
    
    private EDAProbabilityModel buildFromElitesOnlyWithFeedback(List<Solution> elites, EDAParameters parameters) {

        EDAProbabilityModel pm = new EDAProbabilityModel();

        //占比初始化为0
        Map<Long, Map<Long, BigDecimal>> allocQty = new LinkedHashMap<>();
        //位置概率
        Map<Long, Map<Integer, Map<Long, Double>>> posFreq = new LinkedHashMap<>();

        // Shared across all elites: line to (due time to seconds used before it), keeping the
        // largest value any elite reached. Unlike producedAllocQty, it is not reset per elite.
        Map<Long, Map<Long, BigDecimal>> usedSecByLineUpTo = new LinkedHashMap<>();

        double totalW = 0.0;

        for (Solution s : elites) {
            //精英解的权重是1
            double w = 1.0;

            // 未排和逾期量
            Map<Long, BigDecimal> unfinished = new LinkedHashMap<>(8);
            Map<Long, BigDecimal> lateQtyByOrder = new LinkedHashMap<>(8);
            for (UnScheduledOrder u : s.getUnScheduleOrders()) {
                Long oid = u.getOrder().getEntryId();
                // Unscheduled quantity is scaled by the elite weight, which is fixed at 1, so it
                // passes through unchanged. Its delay quantity is kept separately as the order's
                // late amount.
                unfinished.put(oid, u.getUnscheduledQty().multiply(BigDecimal.valueOf(w)));
                lateQtyByOrder.put(oid, u.getDelayQty());
            }

            Map<Long, Map<Long, BigDecimal>> producedAllocQty = new LinkedHashMap<>(8);

            Map<Long, List<ScheduledItem>> scheduleMap = s.getSequenceMap();
            // An elite with no sequences is skipped before totalW is raised, so it adds nothing to
            // counts or to the weight total.
            if(scheduleMap == null || scheduleMap.isEmpty()) {
                continue;
            }

            // This adds the elite's sequence positions into the shared posFreq and fills this
            // elite's own quantity per (order, line) from its sequences.
            getProducedAllocQty(scheduleMap, producedAllocQty, posFreq);

            totalW += w;

            // 1) 聚合精英解的 调度结果
            List<SchedulingResult> results = s.getSchedulingResults();
            // 这个精英的已排量按 (orderId, lineId)
            Map<Long, Map<Long, BigDecimal>> scheduledAllocQty = new LinkedHashMap<>(8);
            Map<Long, Map<Long, BigDecimal>> lateQtyByLine = new LinkedHashMap<>(8);
            // This skip comes after getProducedAllocQty, so an elite with sequences but no results
            // still counts in position frequencies yet adds nothing to allocation quantities.
            if(results == null || results.isEmpty()) {
                continue;
            }

            // Fills the per-elite result quantities and raises the shared used-seconds map for
            // each line and due time.
            getUsedSecAndSchQty(results, scheduledAllocQty, lateQtyByLine, usedSecByLineUpTo);

            double beta = 0.5;

            double gamma = 0.15;

            Map<Long, Map<Long, BigDecimal>> deltaAlloc = new LinkedHashMap<>(8);

            // 1) 逐订单求未排量
            for (Order o : initOrders) {
                Long orderId = o.getEntryId();
                BigDecimal R = unfinished.getOrDefault(orderId, BigDecimal.ZERO);
                // The due time comes from the constructor map; it is the demand date or, when
                // absent, the end of the last shift.
                Long due = initInfo.getDueByOrder().get(orderId);
                Long matId = o.getMaterielId();

                Set<Long> lines = initInfo.getLinesByOrder().getOrDefault(orderId, Collections.emptySet());
                // Orders whose material no line makes have no candidate lines and get no
                // correction.
                if (lines.isEmpty()) continue;

                Map<Long, BigDecimal> slackQty = new LinkedHashMap<>(8);
                Map<Long, BigDecimal> overQty  = new LinkedHashMap<>(8);
                BigDecimal S = BigDecimal.ZERO;

                for (Long lineId : lines) {
                    // 时间剩余容量
                    // 1. 到 due 为止的总产能
                    BigDecimal capUpTo = (initInfo.getCapUpToIndex().getOrDefault(lineId, new TreeMap<>()).floorEntry(due) != null ?
                            initInfo.getCapUpToIndex().get(lineId).floorEntry(due).getValue() : BigDecimal.ZERO);

                    // 2. 到 due 为止的已占用时间（已排结果工时累计）
                    BigDecimal usedUpTo = usedSecByLineUpTo.getOrDefault(lineId, Collections.emptyMap()).getOrDefault(due, BigDecimal.ZERO);

                    // 3. 到 due 为止的剩余时间 = 按时间分配后的剩余量
                    BigDecimal freeSec  = capUpTo.subtract(usedUpTo);

                    // 精英：已排量 & 逾期量
                    // 已排量
                    BigDecimal productLineQty = scheduledAllocQty.getOrDefault(orderId, Collections.emptyMap()).getOrDefault(lineId, BigDecimal.ZERO);
                    // 当前解
                    BigDecimal allocLineQty   = producedAllocQty.getOrDefault(orderId, Collections.emptyMap()).getOrDefault(lineId, BigDecimal.ZERO);

                    // 超量：如果当前解已排量大于这个精英已排量，那么有超出量
                    if (allocLineQty.compareTo(productLineQty) > 0 && allocLineQty.compareTo(BigDecimal.ZERO) > 0) {
                        overQty.put(lineId, allocLineQty.subtract(productLineQty));
                        continue;
                    } else if (allocLineQty.compareTo(productLineQty) <= 0) {
                        // 1. 每小时产能（台/小时）
                        double capPerHour = capacityPerHourOnLine(s, lineId, matId); // 台/小时
                        // Lines with no known rate for this material give no slack, so they get no
                        // share of the extra quantity.
                        if (capPerHour <= 0) continue;

                        // 2. 转换为每秒能产多少台
                        BigDecimal capPerSec = BigDecimal.valueOf(capPerHour)
                                .divide(BigDecimal.valueOf(3600L), 12, RoundingMode.HALF_UP); // 台/秒

                        // 3. 结合真正的剩余时间,可分配量
                        BigDecimal sq = freeSec.multiply(capPerSec).setScale(0, RoundingMode.HALF_UP);

                        // Only positive slack counts, so a line already past its free time before
                        // the due date gets no share. Example: 120 per hour is 0.033333333333 per
                        // second, and 7200 free seconds round to 240 units.
                        if (sq.signum() > 0) {
                            slackQty.put(lineId, sq);
                            S = S.add(sq);
                        }
                    }
                }
                // Without any slack the order is left unchanged for this elite, including any
                // excess found above.
                if (S.signum() <= 0) continue;

                // 2) 依据逾期量和剩余需求重新分配
                for (Long lineId : lines) {
                    // 线路剩余量占比
                    BigDecimal remainW = slackQty.getOrDefault(lineId, BigDecimal.ZERO)
                            .divide(S, 12, RoundingMode.HALF_UP);
                        // The amount to spread is unscheduled plus late quantity, so late output
                        // is moved as well as missing output.
                        BigDecimal effectiveRemain = R.add(lateQtyByOrder.getOrDefault(orderId, BigDecimal.ZERO));

                    // orderId线路的分配量
                    BigDecimal add = effectiveRemain.multiply(remainW);

                    // add 是未排量的一部分，表示是新增工时，覆盖逾期量

                    add = add.setScale(0, RoundingMode.HALF_UP);
                    Map<Long, BigDecimal> m = deltaAlloc.computeIfAbsent(orderId, k -> new LinkedHashMap<>());
                    // The delta is the rounded share minus that line's excess, so it can be
                    // negative and lower the line's quantity.
                    m.put(lineId, m.getOrDefault(lineId, BigDecimal.ZERO).add(add)
                            .subtract(overQty.getOrDefault(lineId, BigDecimal.ZERO)));
                }
            }

            // 把增量应用到当前 s 的排产量（用于订单-线路概率、精英融合）
            for (Map.Entry<Long, Set<Long>> e : initInfo.getLinesByOrder().entrySet()) {
                Long orderId = e.getKey();
                Set<Long> lines = e.getValue();
                Map<Long, BigDecimal> produced = producedAllocQty.getOrDefault(orderId, Collections.emptyMap());
                Map<Long, BigDecimal> delta = deltaAlloc.getOrDefault(orderId, Collections.emptyMap());
                for (Long lineId : lines) {
                    // Only orders this elite already made are adjusted, so no order gains quantity
                    // from nothing. The skip also avoids writing into the shared empty map
                    // returned when the order is absent.
                    if (produced.isEmpty()) continue; // 不创造无源单
                    // Every candidate line of the order gets an entry after this, even one with no
                    // sequence quantity before, holding just its delta.
                    produced.put(lineId, produced.getOrDefault(lineId, BigDecimal.ZERO).add(delta.getOrDefault(lineId, BigDecimal.ZERO)));
                }
            }

            // 聚合到 allocQty
            for (Map.Entry<Long, Map<Long, BigDecimal>> p : producedAllocQty.entrySet()) {
                Long orderId = p.getKey();
                for (Map.Entry<Long, BigDecimal> line2QtyMap : p.getValue().entrySet()) {
                    Long lineId = line2QtyMap.getKey();
                    Map<Long, BigDecimal> m = allocQty.computeIfAbsent(orderId, k -> new LinkedHashMap<>());
                    // Each elite's quantity is divided by the total elite count at scale 6, so the
                    // sum over elites is a mean. Example: 100 with 3 elites adds 33.333333.
                    m.put(lineId, m.getOrDefault(lineId, BigDecimal.ZERO).add(line2QtyMap.getValue().divide(BigDecimal.valueOf(elites.size()), 6, RoundingMode.HALF_UP)));
                }
            }
        }

        // 生成订单-产线的分配概率
        Map<Long, Map<Long, Double>> allocProb = new LinkedHashMap<>(8);
        // Quantities become per-order line shares; see genAllocProb for the all-zero case.
        genAllocProb(allocProb, allocQty);
        pm.setAllocProb(allocProb);

        // 4) 位置概率：拉普拉斯平滑
        double laplace = parameters.getLaplace();

        // ---- 从精英位序频次构造 posProb ----
        Map<Long, Map<Integer, Map<Long, Double>>> posProb = new LinkedHashMap<>(8);
        // Smoothing weight added to every order count at each position seen; zero means raw
        // frequencies.
        genPosProb(posProb, posFreq, laplace);
        pm.setPosProb(posProb);

        // ---- 构造 maxPositionsByLine（统一口径）----
        int g = 0;
        for (Map.Entry<Long, Set<Long>> e : initInfo.getOrdersByLine().entrySet()) {
            Long lineId = e.getKey();
            // C is the number of orders that can use this line, and cap is one past the highest
            // position seen in posProb. The result is cap clamped to between 1 and C. Example: C=5
            // and positions 0..6 give 5; no positions gives 1.
            int C = e.getValue().size();
            int cap = pm.getPosProb().getOrDefault(lineId, Collections.emptyMap())
                    .keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            int mp = Math.max(1, Math.min(C, Math.max(1, cap)));
            pm.getMaxPositionsByLine().put(lineId, mp);
            g = Math.max(g, mp);
        }
        return pm;
    }
    
    @Override
    public ProbabilityModel initUniformModel(final Problem<?> problem, final EDAParameters parameters) {
        // The starting model puts equal weight on every candidate, using only materials with
        // positive total unscheduled demand in this problem.
        EDAProbabilityModel pm = new EDAProbabilityModel();

        // 1. 预处理：构建候选映射（只包含本次问题里出现的订单/物料/产线）
        // 各个关系映射：订单需求量、订单-产线、产线-订单、
        Map<Long, BigDecimal> demandByMat = problem.getOrders().stream()
                .collect(Collectors.groupingBy(
                        Order::getMaterielId,
                        Collectors.reducing(BigDecimal.ZERO, Order::getUnscheduledQty, BigDecimal::add)
                ));

        //有需求的物料列表
        Set<Long> demandedMats = demandByMat.entrySet().stream()
                .filter(e -> e.getValue().compareTo(BigDecimal.ZERO) > 0)
                .map(Map.Entry::getKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        //订单列表
        List<Order> orders = problem.getOrders();

        //物料的待排产线列表
        Map<Long, Set<Long>> candidateLinesByMat = new LinkedHashMap<>(8);
        //产线的需要排产的物料
        Map<Long, Set<Long>> candidateMatsByLine = new LinkedHashMap<>(8);

        // Every line gets an entry, even one with no units, so lines with no candidates still
        // appear with zero positions.
        for (ProductionLine line : initLines) {
            Long lineId = line.getId();
            Set<Long> matsOnLine = candidateMatsByLine.computeIfAbsent(lineId, k -> new LinkedHashSet<>());
            if (line.getUnits() == null) continue;
            for (ProductionUnit u : line.getUnits()) {
                Long matId = u.getPronumid();
                if (!demandedMats.contains(matId)) continue; // 只关心有需求的物料
                matsOnLine.add(matId);
                candidateLinesByMat.computeIfAbsent(matId, k -> new LinkedHashSet<>()).add(lineId);
            }
            // 得到的candidateMatByLine可能存在solution产线上没有的物料

            //每条产线的订单数量最多有多少
            List<Order> candiOrder = orders.stream().filter(o -> candidateMatsByLine.get(lineId).contains(o.getMaterielId())).collect(Collectors.toList());
            pm.getMaxPositionsByLine().put(lineId, candiOrder.size());
        }

        // 2. allocProb：每个订单对其可选产线，概率均分（无可选产线时为空分布）
        Map<Long, Map<Long, Double>> newAllocProb = new LinkedHashMap<>(8);
        for (Order order : orders) {
            Long orderId = order.getEntryId();
            Long matId = order.getMaterielId();
            // Orders whose material no line makes, or with no demand, get an empty distribution
            // rather than being left out.
            Set<Long> lines = candidateLinesByMat.getOrDefault(matId, new HashSet<>());
            Map<Long, Double> dist = new LinkedHashMap<>(8);
            if (lines != null && !lines.isEmpty()) {
                double u = 1.0 / lines.size();
                for (Long lineId : lines) {
                    dist.put(lineId, u);
                }
            }
            newAllocProb.put(orderId, dist);
        }
        pm.setAllocProb(newAllocProb);

        // 3. posProb：产线内每个位置对“该产线上出现的订单”均匀
        Map<Long, Map<Integer, Map<Long, Double>>> posCount = new LinkedHashMap<>(8);
        for (Map.Entry<Long, Set<Long>> e : candidateMatsByLine.entrySet()) {
            Long lineId = e.getKey();
            int MAX_POS = pm.getMaxPositionsByLine().getOrDefault(lineId, 0);
            // Lines with zero positions get no position map at all.
            if (MAX_POS == 0) {
                continue;
            }
            List<Long> mats = e.getValue().stream().filter(demandedMats::contains).collect(Collectors.toCollection(ArrayList::new));

            //候选物料下的候选订单列表
            List<Long> orderIds = orders.stream().filter(o -> mats.contains(o.getMaterielId())).map(Order::getEntryId).collect(Collectors.toList());
            Map<Integer, Map<Long, Double>> linePos = new LinkedHashMap<>(8);
            for (int p = 0; p < MAX_POS; p++) {
                Map<Long, Double> dist = new LinkedHashMap<>(8);
                if (!orderIds.isEmpty()) {
                    // Every position on the line has the same spread over all its candidate
                    // orders. Example: 5 orders give 0.2 each at every position.
                    double u = 1.0 / orderIds.size();
                    for (Long orderId : orderIds) {
                        dist.put(orderId, u);
                    }
                }
                linePos.put(p, dist);
            }
            posCount.put(lineId, linePos);
        }
        pm.setPosProb(posCount);
        return pm;
    }


    /**
     * Blends the learned model with the previous one for every order in initOrders and every line
     * with units. The problem argument is not read; all sets come from the constructor.
     */
    public EDAProbabilityModel learnFromHistory(
            EDAProbabilityModel prev,          // 可为 null
            EDAProbabilityModel learned,
            Problem<?> problem,
            EDAParameters parameters) {
        if (learned == null) throw new IllegalArgumentException("learned model is null");

        List<Order> orders = this.initOrders;
        double eta = parameters.getEta();
        double eps = parameters.getEps();

        //物料-产线， 产线-物料
        Map<Long, Set<Long>> candidateLinesByMat = collectCandidateLinesByMat();
        // These candidate maps use every unit on every line, with no demand filter, unlike
        // initUniformModel.
        Map<Long, Set<Long>> candidateMatsByLine = collectCandidateMatsByLine();

        // 输出模型
        EDAProbabilityModel out = new EDAProbabilityModel();

        // MAX_POS 仍以“本轮 learned”为准
        out.setMaxPositionsByLine(learned.getMaxPositionsByLine());

        // ---------- allocProb：按 order 的候选产线集合，用 EMA 融合 ----------
        Map<Long, Map<Long, Double>> allocMerged = new LinkedHashMap<>(8);
        for (Order order : orders) {
            Long orderId = order.getEntryId();
            Long matId = order.getMaterielId();
            Set<Long> lines = candidateLinesByMat.getOrDefault(matId, new HashSet<>());

            Map<Long, Double> L = learned.getAllocProb().getOrDefault(orderId, Collections.emptyMap());
            Map<Long, Double> P = (prev == null) ? Collections.emptyMap()
                    : prev.getAllocProb().getOrDefault(orderId, Collections.emptyMap());

            // With no previous model P is empty, so the result is learned times eta, normalised,
            // which is learned itself when its mass lies on the candidates.
            Map<Long, Double> merged = emaMergeDistribution(L, P, lines, eta);
            if (eps > 0) merged = epsilonMix(merged, eps);
            allocMerged.put(orderId, merged);
        }
        out.setAllocProb(allocMerged);

        // ---------- posProb：按产线候选物料 → 候选订单集合（去重），用 EMA 融合 ----------
        Map<Long, Map<Integer, Map<Long, Double>>> posMerged = new LinkedHashMap<>(8);
        for (Map.Entry<Long, Set<Long>> e : candidateMatsByLine.entrySet()) {
            Long lineId = e.getKey();
            Set<Long> mats = e.getValue();
            // Collected into a plain Set, so entries in the merged position map follow that set's
            // order, not order-list order.
            Set<Long> orderIds = orders.stream().filter(o -> mats.contains(o.getMaterielId())).map(Order::getEntryId).collect(Collectors.toSet());

            int maxPosition = out.getMaxPositionsByLine().getOrDefault(lineId, 0);
            // Lines missing from learned's position counts, such as those no order can use, are
            // left out of the output.
            if (maxPosition == 0) continue;

            Map<Integer, Map<Long, Double>> Lline = learned.getPosProb().getOrDefault(lineId, Collections.emptyMap());
            Map<Integer, Map<Long, Double>> Pline = (prev == null) ? Collections.emptyMap()
                    : prev.getPosProb().getOrDefault(lineId, Collections.emptyMap());

            Map<Integer, Map<Long, Double>> lineOut = new LinkedHashMap<>(8);
            for (int p = 0; p < maxPosition; p++) {
                Map<Long, Double> Lp = Lline.getOrDefault(p, Collections.emptyMap());
                Map<Long, Double> Pp = Pline.getOrDefault(p, Collections.emptyMap());

                Map<Long, Double> merged = emaMergeDistribution(Lp, Pp, orderIds, eta);
                if (eps > 0) merged = epsilonMix(merged, eps);
                lineOut.put(p, merged);
            }
            posMerged.put(lineId, lineOut);
        }
        out.setPosProb(posMerged);

        return out;
    }

    /**
     * For each line's sequence, an order at index p adds 1 to posFreq[line][p][order], counting
     * every elite into the shared map. Its positive quantity is also added to
     * producedAllocQty[order][line]. Null line keys, sequences, items or order ids are skipped;
     * null quantities count as zero.
     */
    private void getProducedAllocQty(Map<Long, List<ScheduledItem>> scheduleMap,Map<Long, Map<Long, BigDecimal>> producedAllocQty,
                                     Map<Long, Map<Integer, Map<Long, Double>>> posFreq){
        for (Map.Entry<Long, List<ScheduledItem>> e : scheduleMap.entrySet()) {

            Long lineId = e.getKey();

            if(lineId == null){
                continue;
            }

            List<ScheduledItem> seq = e.getValue();
            if(seq == null){
                continue;
            }

            for (int p = 0; p < seq.size(); p++) {
                ScheduledItem it = seq.get(p);

                if(it == null){
                    continue;
                }

                Long orderId = it.getOrderId();
                if(orderId == null){
                    continue;
                }

                // 位置频次（只记录有追踪 orderId 的）
                Map<Integer, Map<Long, Double>> lineMap = posFreq.computeIfAbsent(lineId, k -> new LinkedHashMap<>());
                Map<Long, Double> mp = lineMap.computeIfAbsent(p, k -> new LinkedHashMap<>());
                mp.put(orderId, mp.getOrDefault(orderId, 0.0) + 1.0);

                // 排产量 按 (orderId, lineId)
                BigDecimal q = nz(it.getQty());
                if (q.signum() > 0) {
                    Map<Long, BigDecimal> m = producedAllocQty.computeIfAbsent(orderId, k -> new LinkedHashMap<>());
                    m.put(lineId, m.getOrDefault(lineId, BigDecimal.ZERO).add(q));
                }
            }
        }
    }

    /**
     * Groups results by line. For each line and every order, it sums non-occupied results'
     * schedule and delay quantities. The schedule sum overwrites the per-elite entry. The
     * used-seconds entry for that order's due time is raised only if this elite used more, so it
     * keeps the highest across elites.
     */
    private void getUsedSecAndSchQty(List<SchedulingResult> results,
                                     Map<Long, Map<Long, BigDecimal>> scheduledAllocQty,
                                     Map<Long, Map<Long, BigDecimal>> lateQtyByLine,
                                     Map<Long, Map<Long, BigDecimal>> usedSecByLineUpTo){
        Map<Long, List<SchedulingResult>> byLine = results.stream().collect(
                Collectors.groupingBy(SchedulingResult::getLineId, LinkedHashMap::new, Collectors.toList())
        );
        // 线路已排量
        for (Map.Entry<Long, List<SchedulingResult>> e : byLine.entrySet()) {
            Long lineId = e.getKey();

            List<SchedulingResult> lst = e.getValue();
            // 已排量，逾期量
            for (Order o : initOrders) {
                Long orderId = o.getEntryId();
                // 这个精英的已排量按 (orderId, lineId)
                Map<Long, BigDecimal> scheduled = scheduledAllocQty.computeIfAbsent(orderId, k -> new LinkedHashMap<>());
                Map<Long, BigDecimal> late  = lateQtyByLine.computeIfAbsent(orderId, k -> new LinkedHashMap<>());
                scheduled.put(lineId, lst.stream()
                        .filter(sc -> !sc.isOccupied() && sc.getOrder().getEntryId().equals(orderId))
                        .map(sr -> sr.getScheduleQty() != null ? sr.getScheduleQty() : BigDecimal.ZERO)
                        .reduce(BigDecimal.ZERO, BigDecimal::add));

                late.put(lineId, lst.stream()
                        .filter(sc -> !sc.isOccupied() && sc.getOrder().getEntryId().equals(orderId))
                        .map(sr -> sr.getDelayScheduleQty() != null ? sr.getDelayScheduleQty() : BigDecimal.ZERO)
                        .reduce(BigDecimal.ZERO, BigDecimal::add));

                // 线路截止前已占用工时
                Long due = initInfo.getDueByOrder().get(orderId);
                BigDecimal used = usedSecondsUpTo(lst, due);
                Map<Long, BigDecimal> m = usedSecByLineUpTo.computeIfAbsent(lineId, k -> new LinkedHashMap<>());
                BigDecimal old = m.getOrDefault(due, BigDecimal.ZERO);
                if (used.compareTo(old) > 0) m.put(due, used);
            }
        }
    }

    /**
     * Turns mean quantities into line shares over each order's candidate lines. When all are zero,
     * the divisor is 1 and every share stays 0, not uniform.
     */
    private void genAllocProb(Map<Long, Map<Long, Double>> allocProb,  Map<Long, Map<Long, BigDecimal>> allocQty){
        for (Map.Entry<Long, Set<Long>> e : initInfo.getLinesByOrder().entrySet()) {
            Long orderId = e.getKey();
            Set<Long> lines  = e.getValue();
            Map<Long, BigDecimal> produced = allocQty.getOrDefault(orderId, Collections.emptyMap());
            Map<Long, Double> count = new LinkedHashMap<>(8);
            double sum = 0.0;
            for (Long lineId : lines) {
                double v = produced.getOrDefault(lineId, BigDecimal.ZERO).doubleValue();
                count.put(lineId, v);
                sum += v;
            }
            Map<Long, Double> prob = new LinkedHashMap<>(8);
            for (Map.Entry<Long, Double> kv : count.entrySet()) {
                prob.put(kv.getKey(), kv.getValue() / (sum > 0.0 ? sum : 1.0));
            }
            allocProb.put(orderId, prob);
        }
    }

    /**
     * Builds a distribution for each position in posFreq over the line's candidate orders. Each
     * count is raised by laplace; counts for orders not on the line are dropped. Example: laplace
     * 1, counts a=3 and none for b and c give 4/6, 1/6, 1/6.
     */
    private void genPosProb(Map<Long, Map<Integer, Map<Long, Double>>> posProb, Map<Long, Map<Integer, Map<Long, Double>>> posFreq, double laplace){
        for (Map.Entry<Long, Set<Long>> e : initInfo.getOrdersByLine().entrySet()) {
            Long lineId = e.getKey();
            Set<Long> orders = e.getValue();
            Map<Integer, Map<Long, Double>> freq = posFreq.getOrDefault(lineId, Collections.emptyMap());
            Map<Integer, Map<Long, Double>> out = new LinkedHashMap<>(8);
            int maxPos = 0;
            for (Map.Entry<Integer, Map<Long, Double>> kv : freq.entrySet()) {
                int p = kv.getKey();
                maxPos = Math.max(maxPos, p + 1);
                Map<Long, Double> raw = kv.getValue();
                double sum = 0.0;
                Map<Long, Double> cnt = new LinkedHashMap<>(8);
                for (Long oid : orders) {
                    double v = raw.getOrDefault(oid, 0.0) + laplace;
                    cnt.put(oid, v);
                    sum += v;
                }
                Map<Long, Double> prob = new LinkedHashMap<>(8);
                for (Map.Entry<Long, Double> x : cnt.entrySet()) {
                    prob.put(x.getKey(), x.getValue() / (sum > 0.0 ? sum : 1.0));
                }
                out.put(p, prob);
            }
            posProb.put(lineId, out);
        }
    }

    /**
     * Material to every line with a unit for it, in line order, regardless of demand.
     */
    private Map<Long, Set<Long>> collectCandidateLinesByMat() {
        Map<Long, Set<Long>> m = new LinkedHashMap<>(8);
        for (ProductionLine line : initLines) {
            long lineId = line.getId();
            if (line.getUnits() == null) continue;
            for (ProductionUnit u : line.getUnits()) {
                final Long matId = u.getPronumid();
                m.computeIfAbsent(matId, k -> new LinkedHashSet<>()).add(lineId);
            }
        }
        return m;
    }

    /**
     * Line to its unit materials. Lines with no units still get an empty set and so still appear
     * in the blend loop.
     */
    private Map<Long, Set<Long>> collectCandidateMatsByLine() {
        Map<Long, Set<Long>> m = new LinkedHashMap<>(8);
        for (ProductionLine line : initLines) {
            long lineId = line.getId();
            Set<Long> mats = m.computeIfAbsent(lineId, k -> new LinkedHashSet<>());
            if (line.getUnits() == null) continue;
            for (ProductionUnit u : line.getUnits()) {
                mats.add(u.getPronumid());
            }
        }
        return m;
    }

    /**
     * Each candidate gets eta times learned plus (1 minus eta) times previous, and the values are
     * normalised. Keys outside candidates are ignored. Example: eta 0.3, L 0.6 and P 0.2 give 0.32
     * before normalising. If all are zero, every candidate is set to 1/n.
     */
    private Map<Long, Double> emaMergeDistribution(Map<Long, Double> learned, Map<Long, Double> prev, Set<Long> candidates, double eta) {
        Map<Long, Double> out = new LinkedHashMap<>(8);
        if (candidates == null || candidates.isEmpty()) return out;

        double sum = 0.0;
        for (Long k : candidates) {
            double L = (learned == null) ? 0.0 : learned.getOrDefault(k, 0.0);
            double P = (prev == null) ? 0.0 : prev.getOrDefault(k, 0.0);
            double v = eta * L + (1.0 - eta) * P;
            out.put(k, v);
            sum += v;
        }
        if (sum <= 0.0) {
            double u = 1.0 / candidates.size();
            for (Long k : candidates) out.put(k, u);
        } else {
            // 归一（逐项除以总和）
            double S = sum;
            out.replaceAll((k, v) -> v / S);
        }
        return out;
    }

    /**
     * Blends each value with the uniform 1/n and renormalises, so no entry stays at zero when eps
     * is positive. Example: eps 0.1, n 4 and 0.5 give 0.475. Null, empty or non-positive eps
     * returns the input as is.
     */
    private Map<Long, Double> epsilonMix(Map<Long, Double> p, double eps) {
        if (p == null || p.isEmpty() || eps <= 0) return p;
        int n = p.size();
        double uni = 1.0 / n;
        double sum = 0.0;
        Map<Long, Double> q = new LinkedHashMap<>(8);
        for (Map.Entry<Long, Double> e : p.entrySet()) {
            double v = (1.0 - eps) * e.getValue() + eps * uni;
            q.put(e.getKey(), v);
            sum += v;
        }
        if (sum > 0.0) {
            double S = sum;
            q.replaceAll((k, v) -> v / S);
        }
        return q;
    }

    /**
     * Keeps only ProductionLine resources, in resource order.
     */
    private List<ProductionLine> getProductionLine(final Problem<?> pb) {
        final List<ProductionLine> out = new ArrayList<>(8);
        for (Resource r : pb.getResources()) {
            if (r instanceof ProductionLine) {
                final ProductionLine line = (ProductionLine) r;
                out.add(line);
            }
        }
        return out;
    }

    // ==================== 辅助方法：映射构建与时间计算 ====================
    /** 订单→候选产线（按“物料→产线”的加工能力关系） */
    private Map<Long, Set<Long>> collectLinesByOrderId() {
        // 物料→产线
        Map<Long, Set<Long>> linesByMat = new LinkedHashMap<>(8);
        // Material to lines is built first, and then each order gets its own copy of its
        // material's line set. Later changes to one order's set do not reach others.
        for (ProductionLine line : initLines) {
            long lineId = line.getId();
            if (line.getUnits() == null) continue;
            for (ProductionUnit u : line.getUnits()) {
                linesByMat.computeIfAbsent(u.getPronumid(), k -> new LinkedHashSet<>()).add(lineId);
            }
        }
        // 订单→候选产线
        Map<Long, Set<Long>> out = new LinkedHashMap<>(8);
        for (Order o : initOrders) {
            long mat = o.getMaterielId();
            out.put(o.getEntryId(), new LinkedHashSet<>(linesByMat.getOrDefault(mat, Collections.emptySet())));
        }
        return out;
    }

    /**
     * Order ids are added in order-map order, and an order never appears under a line outside its
     * own set.
     */
    private Map<Long, Set<Long>> invert(final Map<Long, Set<Long>> linesByOrder) {
        final Map<Long, Set<Long>> out = new LinkedHashMap<>(8);
        for (Map.Entry<Long, Set<Long>> e : linesByOrder.entrySet()) {
            Long oid = e.getKey();
            for (Long lid : e.getValue()) {
                out.computeIfAbsent(lid, k -> new LinkedHashSet<>()).add(oid);
            }
        }
        return out;
    }

    /**
     * Adds up shift lengths in getShifts list order and keys each running total, in seconds, by
     * that shift's end time. The keyed totals rise with time only when shifts come in time order.
     * Negative lengths count as zero.
     */
    private NavigableMap<Long, BigDecimal> capUpToOne(ProductionLine line) {
        TreeMap<Long, BigDecimal> m = new TreeMap<>();
        long accMs = 0L;
        for (Shift s : line.getShifts()) {
            accMs += Math.max(0L, s.getEndTime() - s.getBeginTime());
            m.put(s.getEndTime(), BigDecimal.valueOf(accMs / 1000.0)); // 截止时刻前累计可用秒
        }
        return m;
    }

    /** 每条线 → (截止时刻→累计可用秒) */
    private Map<Long, NavigableMap<Long, BigDecimal>> capSecUpToIndex() {
        Map<Long, NavigableMap<Long, BigDecimal>> out = new LinkedHashMap<>(8);
        for (ProductionLine line : initLines) {
            out.put(line.getId(), capUpToOne(line));
        }
        return out;
    }

    /** 截止时刻前产线已占用的秒数（制造时长 + 延迟时长） */
    private BigDecimal usedSecondsUpTo(List<SchedulingResult> lst, Long due) {
        // Adds the part of each result's window that falls before the due time, plus its violate
        // time. That value is multiplied by 1000 here, so it is taken in seconds. Example: window
        // 10 to 50 with due 30 counts 20 ms. Start times below 0 are raised to 0, and empty,
        // inverted or non-positive-end windows are skipped.
        if (lst == null || lst.isEmpty()) return BigDecimal.ZERO;
        long sumMs = 0L;
        for (SchedulingResult sr : lst) {
            final TimeWindow tw = sr.getTimeWindow();
            if(tw == null){
                continue;
            }
            long st = tw.getStartTime().getTime();
            long ed = tw.getEndTime().getTime();
            if (ed <= 0 || ed <= st) continue;
            // A window starting at or after the due time gives zero here and adds nothing, not
            // even its violate time.
            long cut = Math.min(ed, due) - Math.min(Math.max(st, 0L), due);
            if (cut > 0) {
                // 占用时长： 制造时长 + 延迟时长
                sumMs += cut + sr.getViolateTime() * 1000L;
            }
        }
        return BigDecimal.valueOf(sumMs / 1000.0);
    }

    /** 估算整体时间水平线（所有shift.end的最大值） */
    private long lastShiftEnd() {
        // Returns 0 when no line has shifts, so orders without a demand date then get due time 0.
        long mx = 0L;
        for (ProductionLine line : initLines) {
            for (Shift s : line.getShifts()) mx = Math.max(mx, s.getEndTime());
        }
        return mx;
    }

    private long getDueMsOrDefault(Order o, long defaultDueMs) {
        Date d = o.getDemandDate();   // 需求日期
        if (d != null) {
            return d.getTime();       // 有需求日期 → 用它做截止
        }
        return defaultDueMs;          // 没有 → 退回 horizonEnd
    }

    /**
     * Rate for the material on the line. It first comes from the first result of this solution
     * whose line and unit material match. Otherwise it comes from the line's units, which are searched
     * by material. When the batch flag of initInfo is set, capacity is divided by beat. Returns 0
     * when nothing matches.
     */
    private double capacityPerHourOnLine(final Solution solution, Long lineId, Long materialId) {
        if (solution != null) {
            List<SchedulingResult> results = solution.getSchedulingResults();
            SchedulingResult result = results.stream().filter(x
                    -> Objects.equals(x.getLineId(), lineId) && x.getProductionUnit() != null
                    && Objects.equals(x.getProductionUnit().getPronumid(), materialId)
            ).findFirst().orElse(null);
            if(result != null){
                ProductionUnit u = result.getProductionUnit();
                if(u != null){
                    if(initInfo.isBatch){
                        // 批产
                        return (double) u.getCapacity() / (double) u.getBeat().doubleValue();
                    } else{
                        return (double) u.getCapacity();
                    }
                }
            }
        }
        for (ProductionLine line : initLines) {
            if (!Objects.equals(line.getId(), lineId)) continue;
            if (line.getUnits() == null) return 0.0;
            for (ProductionUnit u : line.getUnits()) {
                if (Objects.equals(u.getPronumid(), materialId)) {
                    if(initInfo.isBatch){
                        // 批产
                        return (double) u.getCapacity() / (double) u.getBeat().doubleValue();
                    } else{
                        return (double) u.getCapacity();
                    }
                }
            }
        }
        return 0.0;
    }

    /**
     * Lets callers treat a missing quantity as zero without checking for null.
     */
    public static BigDecimal nz(BigDecimal x) {
        return x == null ? BigDecimal.ZERO : x;
    }

}
