package kd.mmc.pfcs.service.scheduling;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.mmc.pfcs.common.model.scheduleing.SchedulingParamConfig;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.EDAParameters;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.decoder.Decoder;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.selector.Selector;
import kd.mmc.pfcs.service.scheduling.application.Scheduler;
import kd.mmc.pfcs.service.scheduling.constraint.*;
import kd.mmc.pfcs.service.scheduling.model.*;
import kd.mmc.pfcs.service.scheduling.model.capacity.OccupiedCapacity;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.order.UnScheduledOrder;
import kd.mmc.pfcs.service.scheduling.model.resource.*;
import kd.mmc.pfcs.service.scheduling.objective.CapacityEvaluator;
import kd.mmc.pfcs.service.scheduling.objective.ChangeoverEvaluator;
import kd.mmc.pfcs.service.scheduling.service.changeover.*;
import kd.mmc.pfcs.service.scheduling.service.impl.PopulationInitializationServiceImpl;
import kd.mmc.pfcs.service.scheduling.service.mutualexclusion.*;
import kd.mmc.pfcs.service.scheduling.task.node.CreateObjectiveEvaluatorManager;

/** A small problem built the way task/node/CreateResources builds one: two lines, three materials, two days of two shifts. */
class SchedulingAlgorithmTest {

    /**
     * Millisecond spans used to build every shift and expected time.
     */
    static final long DAY = 86_400_000L, HOUR = 3_600_000L;
    /**
     * Material ids made by the lines. Material 14, used later, has no unit on either line.
     */
    static final long M1 = 11, M2 = 12, M3 = 13;
    /**
     * All times are offsets from midnight of this day in the default time zone.
     */
    final Date day0 = new GregorianCalendar(2026, Calendar.JANUARY, 5).getTime();

    /**
     * The planning window is day0 plus two days, with granularity "A".
     */
    SchedulingParamConfig config = new SchedulingParamConfig();
    List<Order> orders = new ArrayList<>();
    ProductionLine l1 = line(101, 1, M1, M2, M3);
    ProductionLine l2 = line(102, 2, M1, M3);
    /**
     * Keyed by basedata id. Both lines get the same ChangeoverServiceImpl instance, so changing
     * its settings affects both.
     */
    Map<Long, ChangeoverService> changeover = new HashMap<>();
    Map<Long, MutualExclusionService> mutex = new HashMap<>();
    /**
     * Keyed by production line id (1 or 2), not by basedata id. It is filled by busy().
     */
    Map<Long, List<OccupiedCapacity>> occupied = new HashMap<>();

    SchedulingAlgorithmTest() {
        config.setStartDate(day0);
        config.setEndDate(new Date(day0.getTime() + 2 * DAY));
        config.setGranularity("A");
        DynamicObject rule = ORM.create().newDynamicObject("pfcs_exchangerule");
        // A loss of 30 with unit "B". The expected times treat this as a 30-minute gap.
        changeRow(rule, M1, M2, "30", "B");
        changeRow(rule, M2, M1, "30", "B");
        ChangeoverServiceImpl co = new ChangeoverServiceImpl();
        co.init(rule);
        changeover.put(l1.getBasedataId(), co);
        changeover.put(l2.getBasedataId(), co);
        DynamicObject mrule = ORM.create().newDynamicObject("pfcs_mutexrule");
        for (long m : new long[]{M1, M3}) {
            DynamicObject row = mrule.getDynamicObjectCollection("entryentity").addNew();
            row.set("objpronum_id", m);
            row.set("objtype", "G1");
        }
        MutualExclusionServiceImpl me = new MutualExclusionServiceImpl();
        me.init(mrule);
        mutex.put(l1.getBasedataId(), me);
    }

    static void changeRow(DynamicObject rule, long from, long to, String loss, String unit) {
        DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
        row.set("prepronum_id", from);
        row.set("afterpronum_id", to);
        row.set("changeloss", new BigDecimal(loss));
        row.set("timeunit", unit);
    }

    ProductionLine line(long basedataId, long lineId, long... materials) {
        ProductionLine line = new ProductionLine(basedataId, "produlinedefEntryentity");
        line.setBasedataId(basedataId);
        line.setProductionlineid(lineId);
        line.setProductionLineiNumber("L" + lineId);
        line.setCapacityType("A");
        line.setProductionutilization(new BigDecimal(100));
        Set<ProductionUnit> units = new HashSet<>();
        for (long m : materials) {
            ProductionUnit unit = new ProductionUnit(basedataId * 100 + m, "produnitEntryentity");
            unit.setProductionLineId(lineId);
            unit.setRowid(basedataId);
            unit.setPronumid(m);
            unit.setBeat(BigDecimal.ONE);
            unit.setBeattime(new BigDecimal(60));
            unit.setTimeunit("C");
            unit.setProperiod(BigDecimal.ZERO);
            unit.setPropreparhours(BigDecimal.ZERO);
            unit.setProlineprio(Integer.MAX_VALUE);
            unit.setAuxResource(new ArrayList<>());
            unit.setCapacity(60.0);
            units.add(unit);
        }
        line.setProdUnit(units);
        List<Shift> shifts = new ArrayList<>();
        for (int d = 0; d < 2; d++) {
            shifts.add(shift(d, 8, 12));
            shifts.add(shift(d, 13, 17));
        }
        line.setShifts(shifts);
        return line;
    }

    Shift shift(int d, int from, int to) {
        Shift shift = new Shift();
        shift.setShiftId(kd.bos.id.ID.genLongId());
        // The real id is the start hour, 8 or 13, so it repeats on the second day, while shiftId
        // is unique.
        shift.setShiftRealId(from);
        Date date = new Date(day0.getTime() + d * DAY);
        shift.setShiftDate(date);
        shift.setBeginTime(date.getTime() + from * HOUR);
        shift.setEndTime(date.getTime() + to * HOUR);
        // Work time is in hours, 4 for each shift.
        shift.setWorkTime(new BigDecimal(to - from));
        return shift;
    }

    /**
     * Every order is due at 17:00 on the second day unless a test overrides it. The id also serves
     * as the entry id, which of() matches on.
     */
    Order order(long id, long material, int qty, int priority) {
        Order order = new Order();
        order.setId(id);
        order.setEntryId(id);
        order.setMaterielId(material);
        order.setUnscheduledQty(new BigDecimal(qty));
        order.setOrderQty(new BigDecimal(qty));
        order.setPriority(priority);
        order.setDemandDate(new Date(day0.getTime() + DAY + 17 * HOUR));
        orders.add(order);
        return order;
    }

    /**
     * Builds a new problem from the current fields, so a test must add its orders and busy() work
     * before calling this. All three constraints are registered with weight 0.5 and priorities 1
     * to 3.
     */
    ServiceProblem<ProductionLine> problem() {
        ServiceProblem<ProductionLine> problem = new ServiceProblem<>();
        problem.setOrders(orders);
        problem.setResources(new ArrayList<>(List.of(l1, l2)));
        problem.setChangeoverService(changeover);
        problem.setMutualExclusionService(mutex);
        problem.setResourceSwitchService(new HashMap<>());
        problem.setOccupiedCapacityMap(occupied);
        ConstraintManager constraints = new ConstraintManager();
        constraints.registerConstraint(new ChangeoverConstraint("ChangeoverConstraint", 1, 0.5, changeover));
        constraints.registerConstraint(new MutualExclusionConstraint("MutualExclusionConstraint", 2, 0.5, mutex));
        constraints.registerConstraint(new MoldUseConstraint("MoldUseConstraint", 3, 0.5));
        problem.setConstraintManager(constraints);
        problem.setObjectiveEvaluatorManager(new CreateObjectiveEvaluatorManager().create());
        return problem;
    }

    /**
     * Only the schedule config is set; the other EDA parameters keep their defaults.
     */
    EDAParameters params() {
        EDAParameters params = new EDAParameters();
        params.setParameter("SchedulingParamConfig", config);
        return params;
    }

    Date at(int d, int hour, int minute) {
        return new Date(day0.getTime() + d * DAY + hour * HOUR + minute * 60_000L);
    }

    static ProductionUnit unit(ProductionLine line, long material) {
        return line.getUnits().stream().filter(u -> u.getPronumid() == material).findFirst().orElseThrow();
    }

    /**
     * Skips results flagged as occupied and keeps the order's slices in the order the solution
     * lists them.
     */
    static List<SchedulingResult> of(Solution solution, long orderId) {
        List<SchedulingResult> list = new ArrayList<>();
        for (SchedulingResult r : solution.getSchedulingResults()) {
            if (!r.isOccupied() && r.getOrder().getEntryId() == orderId) {
                list.add(r);
            }
        }
        return list;
    }

    /** Decodes the given per-line sequences the way each EDA generation does. */
    Solution decode(ServiceProblem<ProductionLine> problem, Map<Long, List<ScheduledItem>> sequences) {
        Solution solution = new Solution();
        solution.setSequenceMap(sequences);
        EDAParameters params = params();
        // The decoder fills the passed solution in place, so the same object is returned.
        new Decoder(problem, params).decoding(problem, solution, params);
        return solution;
    }

    @Test
    void initialSolutionPlacesOrdersByPriorityWithChangeover() {
        order(1, M1, 300, 1);
        order(2, M2, 100, 2);
        order(3, M3, 200, 3);
        ServiceProblem<ProductionLine> problem = problem();
        Solution solution = new PopulationInitializationServiceImpl().initializePopulation(problem, params());

        List<SchedulingResult> first = of(solution, 1);
        // 300 pieces at 60 s exceed the morning's 240, so order 1 splits: 240 pieces from 08:00 to
        // 12:00, then 60 pieces from 13:00 to 14:00.
        assertEquals(2, first.size());
        assertEquals(at(0, 8, 0), first.get(0).getScheduleStartTime());
        assertEquals(0, new BigDecimal(240).compareTo(first.get(0).getScheduleQty()));
        assertEquals(at(0, 14, 0), first.get(1).getScheduleEndTime());
        // M1 to M2 changes over for 30 minutes before order 2 starts
        SchedulingResult second = of(solution, 2).get(0);
        assertEquals(at(0, 14, 30), second.getScheduleStartTime());
        // 100 pieces at 60 s take 100 minutes, so 14:30 plus 1:40 gives 16:10.
        assertEquals(at(0, 16, 10), second.getScheduleEndTime());
        // M3 excludes M1 on line 1, so it waits for the next day's first shift
        SchedulingResult third = of(solution, 3).get(0);
        assertEquals(l1.getId(), third.getLineId());
        assertEquals(at(1, 8, 0), third.getScheduleStartTime());
        // All 200 pieces fit in one slice, which is 200 of the morning shift's 240 minutes.
        assertEquals(0, new BigDecimal(200).compareTo(third.getScheduleQty()));

        // 36000 s of production and one 1800 s changeover over 115200 shift seconds
        assertEquals(0.328125, new CapacityEvaluator("MachineEvaluator", "", 0.2).evaluate(solution, problem, params()), 1e-9);
    }

    @Test
    void edaScheduleKeepsOrdersWholeAndMutexOnItsLine() {
        order(1, M1, 300, 1);
        order(2, M2, 100, 2);
        order(3, M3, 200, 3);
        Map<String, Object> params = new HashMap<>(params().getAllParameters());
        params.put(EDAParameters.POPULATION_SIZE, 20);
        params.put(EDAParameters.MAX_ITERATIONS, 10);
        List<Solution> solutions = new Scheduler().scheduleIHEDAAlgorithm(problem(), params);

        assertFalse(solutions.isEmpty());
        for (Solution solution : solutions) {
            Map<Long, BigDecimal> done = new HashMap<>();
            Map<Long, Set<Long>> l1MatsByShift = new HashMap<>();
            for (SchedulingResult r : solution.getSchedulingResults()) {
                // Adds up the placed quantity per order entry across all of its slices and lines.
                done.merge(r.getOrder().getEntryId(), r.getScheduleQty(), BigDecimal::add);
                if (r.getLineId().equals(l1.getId())) {
                    l1MatsByShift.computeIfAbsent(r.getShiftTimeId(), k -> new HashSet<>()).add(r.getProductionUnitId());
                }
            }
            for (UnScheduledOrder u : solution.getUnScheduleOrders()) {
                // For each order left partly or wholly open, placed plus open quantity must equal
                // the order's unscheduled quantity. Orders that were fully placed are not checked
                // by this loop.
                BigDecimal qty = done.getOrDefault(u.getOrder().getEntryId(), BigDecimal.ZERO).add(u.getUnscheduledQty());
                assertEquals(0, u.getOrder().getUnscheduledQty().compareTo(qty));
            }
            l1MatsByShift.values().forEach(mats -> assertFalse(mats.contains(M1) && mats.contains(M3)));
        }
    }

    @Test
    void mutexConstraintTakesALineWithoutRuleAsFree() {
        order(1, M1, 60, 1);
        order(3, M3, 60, 2);
        ServiceProblem<ProductionLine> problem = problem();
        Map<Long, List<ScheduledItem>> seq = new HashMap<>();
        seq.put(l2.getId(), List.of(new ScheduledItem(unit(l2, M1), new BigDecimal(60), 1L),
                new ScheduledItem(unit(l2, M3), new BigDecimal(60), 3L)));
        Solution solution = decode(problem, seq);
        List<SchedulingResult> results = solution.getSchedulingResults();
        assertEquals(results.get(0).getShiftTimeId(), results.get(1).getShiftTimeId());
        assertTrue(problem.getConstraintManager().evaluateAll(solution).isFeasible());

        results.forEach(r -> r.setLineId(l1.getId()));
        assertFalse(problem.getConstraintManager().evaluateAll(solution).isFeasible());
    }

    @Test
    void decoderFillsAShiftAfterTheBookedSecondsAndCountsLateUnits() {
        order(1, M1, 180, 1).setDemandDate(at(0, 10, 0));
        order(2, M1, 60, 2).setDemandDate(at(0, 9, 0));
        Map<Long, List<ScheduledItem>> seq = new HashMap<>();
        seq.put(l1.getId(), List.of(new ScheduledItem(unit(l1, M1), new BigDecimal(180), 1L),
                new ScheduledItem(unit(l1, M1), new BigDecimal(60), 2L)));
        Solution solution = decode(problem(), seq);

        // the first slice, 08:00-11:00, runs one hour (59 pieces, floored) past its 10:00 due time
        assertEquals(59, of(solution, 1).get(0).getDelayScheduleQty().intValue());

        // Order 1's 180 pieces book 10800 s from 08:00, so order 2 fills 11:00 to 12:00.
        SchedulingResult second = of(solution, 2).get(0);
        assertEquals(at(0, 11, 0), second.getScheduleStartTime());
        // the whole slice lies after the 09:00 due time
        assertTrue(second.getScheduleQty().signum() > 0);
        assertEquals(0, second.getScheduleQty().compareTo(second.getDelayScheduleQty()));
    }

    @Test
    void decoderChargesAChangeoverOnceWhenTheNewMaterialRunsIntoTheNextShift() {
        order(1, M1, 120, 1);
        order(2, M2, 180, 2);
        Map<Long, List<ScheduledItem>> seq = new HashMap<>();
        seq.put(l1.getId(), List.of(new ScheduledItem(unit(l1, M1), new BigDecimal(120), 1L),
                new ScheduledItem(unit(l1, M2), new BigDecimal(180), 2L)));
        List<SchedulingResult> second = of(decode(problem(), seq), 2);

        // 10:00-10:30 changeover, then production until 12:00 and on from 13:00
        assertEquals(at(0, 10, 30), second.get(0).getScheduleStartTime());
        // No second 30-minute charge is added at the afternoon start, so the second slice begins
        // at 13:00, not 13:30.
        assertEquals(at(0, 13, 0), second.get(1).getScheduleStartTime());
    }

    @Test
    void paretoFrontLeavesOutASolutionThatIsWorseInOneObjectiveOnly() {
        Solution better = new Solution();
        better.setF1(2);
        Solution worse = new Solution();
        worse.setF1(1);
        assertEquals(List.of(better), new Selector().selectPareto(List.of(better, worse)));
    }

    @Test
    void decoderTellsOrdersWithoutLineFromOrdersWithoutCapacity() {
        order(1, M1, 60, 1);
        order(4, 14, 60, 2);
        order(5, M2, 60, 3);
        Map<Long, List<ScheduledItem>> seq = new HashMap<>();
        seq.put(l1.getId(), List.of(new ScheduledItem(unit(l1, M1), new BigDecimal(60), 1L)));
        Map<Long, UnScheduledOrder> open = new HashMap<>();
        decode(problem(), seq).getUnScheduleOrders().forEach(u -> open.put(u.getOrder().getEntryId(), u));

        // Order 4 is reported with an open quantity of 0, and order 5 with its full 60. Each gets
        // its own message.
        assertEquals(0, BigDecimal.ZERO.compareTo(open.get(4L).getUnscheduledQty()));
        assertTrue(open.get(4L).getExceptionMessage().contains("未找到物料的可用生产线配置"));
        assertEquals(0, new BigDecimal(60).compareTo(open.get(5L).getUnscheduledQty()));
        assertTrue(open.get(5L).getExceptionMessage().startsWith("产线资源产能不足，订单无法排产"));
    }

    /** Work already planned on line 1 on the first day. */
    OccupiedCapacity busy(long material, int fromHour, int toHour) {
        OccupiedCapacity busy = new OccupiedCapacity();
        busy.setStartTime(at(0, fromHour, 0));
        busy.setEndTime(at(0, toHour, 0));
        busy.setMaterialId(material);
        busy.setProductionLineId(l1.getProductionlineid());
        busy.setScheduledQty(new BigDecimal(60 * (toHour - fromHour)));
        busy.setResources(new ArrayList<>());
        occupied.computeIfAbsent(l1.getProductionlineid(), k -> new ArrayList<>()).add(busy);
        return busy;
    }

    @Test
    void initialSolutionKeepsMutexWithWorkAlreadyOnTheLine() {
        busy(M1, 8, 10);
        order(3, M3, 60, 1).setSpecifiedLineId(l1.getProductionlineid());
        Solution solution = new PopulationInitializationServiceImpl().initializePopulation(problem(), params());

        assertEquals(at(0, 13, 0), of(solution, 3).get(0).getScheduleStartTime());
    }

    @Test
    void initialSolutionCountsChangeoversOfWorkAlreadyOnTheLine() {
        ((ChangeoverServiceImpl) changeover.get(l1.getBasedataId())).setMaxChangeoverCount(1);
        busy(M1, 8, 9);
        busy(M2, 9, 10);
        order(1, M1, 60, 1).setSpecifiedLineId(l1.getProductionlineid());
        Solution solution = new PopulationInitializationServiceImpl().initializePopulation(problem(), params());

        // the planned work used up the shift's one changeover, so order 1 changes over at the next shift's start
        assertEquals(at(0, 13, 30), of(solution, 1).get(0).getScheduleStartTime());
    }

    @Test
    void changeoverScoreCountsNoChangeoverIntoWorkAlreadyOnTheLine() {
        OccupiedCapacity planned = busy(M2, 13, 17);
        planned.setProductionUnit(unit(l1, M2));
        l1.setOccupieds(Set.of(planned));
        order(1, M1, 300, 1);
        Map<Long, List<ScheduledItem>> seq = new HashMap<>();
        seq.put(l1.getId(), List.of(new ScheduledItem(unit(l1, M1), new BigDecimal(300), 1L)));
        ServiceProblem<ProductionLine> problem = problem();
        Solution solution = decode(problem, seq);

        // the planned M2 work takes the afternoon; only the change back to M1 is charged, 1800 of 115200 s
        assertEquals(at(1, 8, 30), of(solution, 1).get(1).getScheduleStartTime());
        // 1 - 1800 / 115200 = 0.984375.
        assertEquals(0.984375, new ChangeoverEvaluator("ChangeoverEvaluator", "", 0.3).evaluate(solution, problem, params()), 1e-9);
    }

    @Test
    void perPieceRuleWithTwoPiecesABeatSchedulesTheOrderExactly() {
        // Two pieces per 120-second beat keeps the rate at 60 s a piece. The placed slices must
        // add up to exactly 400 pieces.
        for (ProductionLine line : List.of(l1, l2)) {
            unit(line, M1).setBeat(new BigDecimal(2));
            unit(line, M1).setBeattime(new BigDecimal(120));
        }
        order(1, M1, 400, 1);
        List<SchedulingResult> placed = of(new PopulationInitializationServiceImpl().initializePopulation(problem(), params()), 1);

        // 240 pieces at 60 s fill the first shift, the other 160 take 160 minutes of the second
        assertEquals(0, new BigDecimal(400).compareTo(placed.stream().map(SchedulingResult::getScheduleQty).reduce(BigDecimal.ZERO, BigDecimal::add)));
        assertEquals(at(0, 15, 40), placed.get(placed.size() - 1).getScheduleEndTime());
    }
}
