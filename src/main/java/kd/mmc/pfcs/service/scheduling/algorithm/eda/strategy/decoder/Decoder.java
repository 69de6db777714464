/*
 * Turns each production line's ordered list of scheduled items into time-stamped scheduling
 * results, then sums up per order what stayed unscheduled, how early or late it finished and how
 * much was delayed. The constructor precomputes a rule per line: shifts sorted by start, orders by
 * entry id, fixed occupations grouped by shift, and production units grouped by material with the
 * highest capacity first. Decoding walks each line's sequence with a new per-line context that
 * carries the time cursor, the seconds booked per shift and the previous material. Mold bookings
 * are shared by all lines within one decoding call, so lines decoded earlier claim molds first.
 * When a solution has no sequence, coding rebuilds one from its existing results instead of
 * decoding.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.decoder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.EDAParameters;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.LegacyDecoderImpl;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.ScheduledItem;
import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;
import kd.mmc.pfcs.service.scheduling.model.ServiceProblem;
import kd.mmc.pfcs.service.scheduling.model.Shift;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.model.TimeWindow;
import kd.mmc.pfcs.service.scheduling.model.capacity.OccupiedCapacity;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.order.UnScheduledOrder;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionUnit;
import kd.mmc.pfcs.service.scheduling.model.resource.Resource;
import kd.mmc.pfcs.service.scheduling.service.mutualexclusion.MutualExclusionService;

/**
 * 排程解码器：将各产线的 ScheduledItem 序列解码为排产结果
 */
public class Decoder implements LegacyDecoderImpl {
    /**
     * 解码预计算信息
     */
    private final DecoderInfo info;

    /**
     * 生产线 <- 解码规则缓存
     */
    private final Map<Long, DecodeRule> lineDecodeRule = new HashMap<>(4);

    /**
     * 生产线 <- 占用信息缓存
     */
    private final Map<Long, List<InitResources>> lineInitResources = new HashMap<>(4);

    /**
     * 初始化：按产线预计算解码规则并缓存
     * <p>
     * {@link DecodeRule} 解码规则 <br/>
     * 配置信息： 排序后的班次、订单Map、按班次分组的初始占用信息
     *
     */
    public Decoder(Problem<?> pb, EDAParameters parameters) {
        // 预算排产单基本信息
        this.info = new DecoderInfo(pb);

        // Only lines listed in info.initLines get a rule, and decodeLine produces nothing for a
        // line without one.
        for (ProductionLine line : info.initLines) {
            Long lineId = line.getId();

            List<Shift> shifts = new ArrayList<>(line.getShifts());
            // Shifts must stay sorted by start time, because locateShift returns the first shift
            // that ends after a given instant.
            shifts.sort(Comparator.comparingLong(this::shiftStartMs));

            DecodeRule decodeRule = new DecodeRule();
            decodeRule.setProductionLineId(lineId);
            decodeRule.setSortedShifts(shifts);

            List<Order> orders = pb.getOrders();
            // On duplicate entry ids the first order is kept; the LinkedHashMap keeps the
            // problem's order sequence.
            Map<Long,Order> orderById = orders.stream()
                    .collect(Collectors.toMap(Order::getEntryId, o -> o, (a, b) -> a, LinkedHashMap::new));
            decodeRule.setOrderById(orderById);

            // 构建产线占用信息，再用于按班次分组
            List<InitResources> resources = new ArrayList<>();
            Set<OccupiedCapacity> occupiedCapacities = line.getOccupieds();
            if (occupiedCapacities != null) {
                for (OccupiedCapacity occupiedCapacity : occupiedCapacities) {
                    // Occupations with no start time cannot be placed in a shift and are skipped.
                    if (occupiedCapacity == null || occupiedCapacity.getStartTime() == null) {
                        continue;
                    }

                    // occ起始落在某一班次
                    Shift ocShift = locateShift(shifts, occupiedCapacity.getStartTime().getTime());
                    // Because locateShift picks the first shift ending after the start, an
                    // occupation that starts in a gap between shifts is attached to the next
                    // shift, and one that starts after the last shift is dropped.
                    if (ocShift == null) {
                        continue;
                    }
                    long ss = shiftStartMs(ocShift);
                    long ee = shiftEndMs(ocShift);
                    // The stored interval is the whole shift, not the occupation's own span, so an
                    // occupation blocks its entire shift: a 10:00 start inside an 08:00–16:00
                    // shift is recorded as 08:00–16:00.
                    InitResources resource = new InitResources(lineId, occupiedCapacity);
                    resource.setShiftId(ocShift.getShiftId());
                    // 占用区间取所在班次的起止时间
                    resource.setOcStartTime(ss);
                    resource.setOcEndTime(ee);
                    resources.add(resource);
                }
            }
            // Holds every occupation built for this line, including any whose occupy is null; the
            // per-shift grouping below leaves those out.
            lineInitResources.put(lineId, resources);

            // Each shift's list is sorted by start, because computeFreeEnd only looks at the first
            // unhandled entry of the list.
            Map<Long,List<InitResources>> initByShift = resources.stream()
                    .filter(rsrc -> rsrc.getOccupy() != null).collect(Collectors.groupingBy(InitResources::getShiftId,
                            LinkedHashMap::new, Collectors.toList()));
            for (List<InitResources> list : initByShift.values()) {
                list.sort(Comparator.comparingLong(InitResources::getOcStartTime));
            }
            decodeRule.setInitByShift(initByShift);

            //计算每个班次的基本物料
            Map<Long, Set<Long>> baseMatsByShift = new LinkedHashMap<>();
            // Collects, per shift, the material ids that the fixed occupations already run in that
            // shift.
            for (Map.Entry<Long, List<InitResources>> e : initByShift.entrySet()) {
                Long shiftId = e.getKey();
                for (InitResources ir : e.getValue()) {
                    baseMatsByShift.computeIfAbsent(shiftId, k -> new HashSet<>()).add(ir.getOccupy().getMaterialId());
                }
            }
            decodeRule.setBaseMatsByShift(baseMatsByShift);

            //生产线可用于生产的产品产能
            Map<Long, List<ProductionUnit>> unitsByMat = buildUnitsByMat(line);
            // Materials with no unit on this line have no entry, so decodeItemOnLine skips items
            // for them.
            decodeRule.setUnitsByMat(unitsByMat);

            //生产线维度解码规则加入缓存
            lineDecodeRule.put(lineId, decodeRule);
        }
    }


    /**
     * Decodes every line's sequence, or rebuilds sequences from existing results, and then
     * attaches one unscheduled-order summary per problem order to the solution.
     */
    @Override
    public void decoding(Problem<?> pb, Solution solution, AbstractAlgorithmParameters params) {
        // The casts assume an EDA run on a service problem; any other type throws
        // ClassCastException.
        EDAParameters parameters = (EDAParameters) params;
        ServiceProblem<?> problem = (ServiceProblem<?>) pb;
        List<SchedulingResult> results = new ArrayList<>();

        // sequenceMap 存在：按序列解码；不存在：由已有排产结果生成序列
        Map<Long, List<ScheduledItem>> scheduleMap = solution.getSequenceMap();
        if (scheduleMap == null) {
            scheduleMap = Collections.emptyMap();
        }

        // 跨产线共享的模具占用登记
        Map<Long, List<MoldUsage>> moldUsageByMold = new HashMap<>();

        // Without a sequence, the solution's existing results are only renumbered and summarised,
        // not decoded again; coding stores the rebuilt sequence for later runs.
        if (scheduleMap.isEmpty()) {
            coding(solution);
            results = solution.getSchedulingResults();
        } else {
            // Resources are decoded in the problem's resource order, and non-line resources are
            // skipped; since mold usage is shared, a line decoded earlier wins a mold that two
            // lines want for overlapping times.
            for (Iterator<?> iterator = pb.getResources().iterator(); iterator.hasNext();) {
                Resource r = (Resource) iterator.next();
                if (!(r instanceof ProductionLine)) {
                    continue;
                }
                ProductionLine line = (ProductionLine) r;

                Long lineKey = line.getId();
                List<ScheduledItem> seq = scheduleMap.getOrDefault(lineKey, Collections.emptyList());

                if (seq.isEmpty()) {
                    continue;
                }
                // 逐线串行解码，模具占用跨线共享
                results.addAll(decodeLine(problem, line, seq, moldUsageByMold));
            }
        }

        // 填充序号
        for (int i = 0; i < results.size(); i++) {
            // Numbers run 1-based across all lines in decoding order, with occupation results
            // included.
            results.get(i).setSeq(i + 1);
        }

        Map<Long, Order> orderById = problem.getOrders().stream()
                .collect(Collectors.toMap(Order::getEntryId, o -> o, (a, b) -> a, LinkedHashMap::new));
        List<UnScheduledOrder> unScheduledOrders = new ArrayList<>(8);
        // 生产结果按orderId归类
        Map<Long,List<SchedulingResult>> producedResult = results.stream()
                .filter(r -> !r.isOccupied() && r.getOrder() != null)
                .collect(Collectors.groupingBy( r -> r.getOrder().getEntryId()));

        // Every problem order gets a summary, including fully scheduled ones, which end with a
        // zero unscheduled quantity.
        for (Map.Entry<Long, Order> e : orderById.entrySet()) {
            Long orderId = e.getKey();
            Order order = e.getValue();
            List<SchedulingResult> list = producedResult.get(orderId);
            UnScheduledOrder usOrder = getUnScheduledOrder(list, order);
            unScheduledOrders.add(usOrder);
        }

        // Both the summaries and the results replace whatever the solution held before.
        solution.setUnScheduleOrders(unScheduledOrders);
        solution.setSchedulingResults(results);
    }


    /**
     * Builds one order's summary from its non-occupation slices: remaining quantity, completion
     * time, early or late duration and delayed quantity.
     */
    private UnScheduledOrder getUnScheduledOrder(List<SchedulingResult> list, Order order) {
        UnScheduledOrder usOrder = new UnScheduledOrder(order);
        // A null list means no slices: the message tells apart orders with no candidate line in
        // info.linesByOrder (zero quantity reported) from orders that had a line but got no
        // capacity (their full unscheduled quantity reported).
        if (list == null) {
            // 无可用生产线
            if (info.linesByOrder.getOrDefault(order.getEntryId(), Collections.emptySet()).isEmpty()) {
                usOrder.setUnscheduledQty(BigDecimal.ZERO);
                usOrder.setExceptionMessage(ResManager.loadKDString(
                        "未找到物料的可用生产线配置，请检查物料是否已分配生产线规则。", "Decoder_0", "mmc-pfcs-service"));
            } else {
                usOrder.setUnscheduledQty(order.getUnscheduledQty());
                usOrder.setExceptionMessage(ResManager.loadKDString(
                        "产线资源产能不足，订单无法排产。", "Decoder_1", "mmc-pfcs-service"));
            }
            return usOrder;
        }

        // 订单需求数量与已排产数量
        BigDecimal demandOfMat = order.getUnscheduledQty();
        // Sums the quantities of all the order's slices across every line.
        BigDecimal producedOfMat = list.stream()
                .map(SchedulingResult::getScheduleQty)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        BigDecimal need = demandOfMat;
        // Produced quantity only counts against a positive demand; with zero or negative demand
        // nothing is subtracted.
        BigDecimal share = demandOfMat.compareTo(BigDecimal.ZERO) > 0 ? producedOfMat : BigDecimal.ZERO;
        // Never negative: demand 100 with 60 produced leaves 40, while demand 100 with 120
        // produced leaves 0.
        BigDecimal unfinished = need.subtract(share).max(BigDecimal.ZERO);

        // Rounded half up to whole units, so a remainder of 0.5 reports 1 and a remainder of 0.4
        // reports 0.
        unfinished = unfinished.setScale(0, RoundingMode.HALF_UP);
        usOrder.setUnscheduledQty(unfinished);
        // 生成异常消息
        if (unfinished.compareTo(BigDecimal.ZERO) > 0) {
            usOrder.setExceptionMessage(ResManager.loadKDString(
                    "产线资源产能不足，剩余订单数量无法排产。", "Decoder_2", "mmc-pfcs-service"));
        }

        // 注入 延迟天数（到期 -> 完工）
        // 完成时间：该订单所有生产片段的最大结束时刻
        Date demandDate = order.getDemandDate();
        // Without a demand date the order is never late, and its early/late fields stay zero.
        long dueMs = demandDate != null ? demandDate.getTime() : 0L;

        // Sorted ascending by end time so that the last element carries the order's latest finish.
        list.sort(Comparator.comparing(SchedulingResult::getScheduleEndTime));

        // With no slices the order has no completion date and the early/late fields are all zero.
        if (list.isEmpty()) {
            usOrder.setCompletionDate(null);
            usOrder.setCompleted(false);
            fillEarlyLate(usOrder, 0L);
        } else {
            long completionDate = list.get(list.size() - 1).getScheduleEndTime().getTime();
            usOrder.setCompletionDate(new Date(completionDate));
            // Completed only when the rounded remaining quantity is zero.
            usOrder.setCompleted(unfinished.compareTo(BigDecimal.ZERO) <= 0);
            // 计算早晚时间
            long diffMs = demandDate != null ? completionDate - dueMs : 0L;
            // A positive difference fills the late fields and zero or negative fills the early
            // ones; see fillEarlyLate.
            fillEarlyLate(usOrder, diffMs);
            // 延期数量
            BigDecimal delayQty = list.stream()
                    .filter(Objects::nonNull)
                    .map(sr -> sr.getDelayScheduleQty() != null ? sr.getDelayScheduleQty() : BigDecimal.ZERO)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            usOrder.setDelayQty(delayQty);
        }

        return usOrder;
    }

    /**
     * 单产线串行解码
     */
    private List<SchedulingResult> decodeLine(
            ServiceProblem<?> pb,
            ProductionLine line,
            List<ScheduledItem> seq,
            Map<Long, List<MoldUsage>> moldUsageByMold) {

        // Decodes one line's sequence item by item; the items share one context, so each item
        // starts where the previous one stopped.
        Long lineId = line.getId();
        List<SchedulingResult> out = new ArrayList<>();
        if (seq == null || seq.isEmpty()) {
            return out;
        }

        // Lines without a precomputed rule or without shifts give no results.
        DecodeRule rule = lineDecodeRule.get(lineId);
        if (rule == null) {
            return out;
        }

        // 每次解码新建上下文，避免 DecodeRule 内部状态污染
        LineDecodeContext ctx = new LineDecodeContext(pb, line, rule);

        List<Shift> shifts = rule.getSortedShifts();
        if (shifts.isEmpty()) {
            return out;
        }

        // 逐项串行解码
        for (ScheduledItem item : seq) {
            // Mold usage registered here is seen by lines decoded later in the same decoding call.
            decodeItemOnLine(item, ctx, moldUsageByMold, out);
        }
        return out;
    }

    /**
     * Rebuilds a per-line sequence from existing results: one item per order, holding the order's
     * total quantity on that line, placed in the order in which the order first finishes.
     */
    public void coding(Solution solution) {
        Map<Long, List<ScheduledItem>> scheduleMap = new HashMap<>(4);
        List<SchedulingResult> results = solution.getSchedulingResults();
        // Collectors.groupingBy throws NullPointerException on a null key, so every result must
        // carry a line id.
        Map<Long, List<SchedulingResult>> lineOfResults = results.stream().collect(Collectors.groupingBy(SchedulingResult::getLineId));
        for (Map.Entry<Long, List<SchedulingResult>> entry : lineOfResults.entrySet()) {
            Long lineId = entry.getKey();
            List<SchedulingResult> schedulingResults = entry.getValue();
            if (schedulingResults == null || schedulingResults.isEmpty()) {
                continue;
            }

            // 过滤掉占用资源结果，按结束时间排序
            List<SchedulingResult> realResults = schedulingResults.stream()
                    .filter(sr -> !sr.isOccupied())
                    .collect(Collectors.toList());
            // Lines with only occupation results get no sequence entry.
            if (realResults.isEmpty()) continue;
            realResults.sort(Comparator.comparing(SchedulingResult::getScheduleEndTime));

            // 按订单聚合数量，保持首次出现顺序
            Map<Order, BigDecimal> allocMap = new LinkedHashMap<>(8);
            // Both maps are keyed by Order with insertion order kept; because the slices are
            // sorted by end time, an order's position follows its earliest-ending slice.
            Map<Order, ProductionUnit> unitMap = new LinkedHashMap<>(8);
            for (SchedulingResult sr : realResults) {
                Order order = sr.getOrder();
                if (order == null) continue;
                // Overwritten on every slice, so the item keeps the unit of the order's
                // latest-ending slice on this line.
                unitMap.put(order, sr.getProductionUnit());
                BigDecimal qty = allocMap.getOrDefault(order, BigDecimal.ZERO);
                qty = qty.add(sr.getScheduleQty());
                allocMap.put(order, qty);
            }

            List<ScheduledItem> items = new ArrayList<>(16);
            for (Map.Entry<Order, BigDecimal> e : allocMap.entrySet()) {
                Order order = e.getKey();
                BigDecimal qty = e.getValue();
                if (order == null) continue;
                ProductionUnit unit = unitMap.get(order);

                // One item per order per line; quantities of several slices are merged, e.g.
                // slices of 40 and 60 become one item of 100.
                ScheduledItem item = new ScheduledItem(unit, qty, order.getEntryId());
                items.add(item);
            }
            scheduleMap.put(lineId, items);
        }

        // 将生成的 sequenceMap 设置回 Solution
        solution.setSequenceMap(scheduleMap);
    }

    /**
     * 单个 ScheduledItem 在指定产线上串行解码
     */
    private void decodeItemOnLine(
            ScheduledItem item, LineDecodeContext ctx,
            Map<Long, List<MoldUsage>> moldUsageByMold,
            List<SchedulingResult> out) {

        // The item's base unit fixes the material; ctx.curMat is read by handleChangeTime and
        // consumeAcrossShiftsSeconds.
        ProductionUnit curMat = item.getBase();
        ctx.curMat = curMat;
        Long curMatId = curMat.getPronumid();

        // 取 demandDate：直接走上下文缓存
        Map<Long, Order> orderById = ctx.rule.getOrderById();
        Order order = orderById.get(item.getOrderId());
        Date demandDate = order != null ? order.getDemandDate() : null;
        // Without an order or demand date the due time is Long.MAX_VALUE, so computeDelayQty never
        // marks any quantity as delayed.
        long dueMs = demandDate != null ? demandDate.getTime() : Long.MAX_VALUE;

        BigDecimal planQty = item.getQty();
        // Returning here leaves prevMat unchanged, so the next item measures changeover from the
        // earlier material.
        if (planQty.signum() <= 0) {
            return;
        }

        // Candidates come sorted by capacity, highest first, from buildUnitsByMat.
        Map<Long, List<ProductionUnit>> unitsByMat = ctx.rule.getUnitsByMat();
        List<ProductionUnit> candidates =
                unitsByMat.getOrDefault(curMatId, Collections.emptyList());
        if (candidates.isEmpty()) {
            return;
        }

        List<Shift> shifts = ctx.rule.getSortedShifts();
        Map<Long, List<InitResources>> initByShift = ctx.rule.getInitByShift();

        // The loop below runs while at least one unit is left, because slices are floored to whole
        // units; a fraction under one is dropped. Each pass either produces one slice or moves the
        // cursor forward.
        BigDecimal leftQty = planQty;

        // Step-1：迭代消耗班次容量；每次循环推进一个班次或一个作业
        while (leftQty.compareTo(BigDecimal.ONE) >= 0) {
            // 使用 ctx.cursorMs 作为当前班次定位锚点
            Shift curShift = locateShift(shifts, ctx.cursorMs);
            // The cursor has passed the end of the last shift, so the rest of the quantity stays
            // unscheduled.
            if (curShift == null) {
                // 无有效生产时间
                break;
            }
            ctx.curShift = curShift;

            long ss = shiftStartMs(curShift);
            // 游标对齐到班次起点
            ctx.cursor = Math.max(ctx.cursorMs, ss);

            // Step-2：处理进入班次前的占用情况
            // 2.1 占用包含当前时刻 → 锁到占用结束
            InitResources inOccupy = findOccupyContainingTime(initByShift.get(curShift.getShiftId()), ctx);
            // Only occupations not handled yet are matched, so each one is written out once;
            // fillOccupy moves the cursor to its end before the next pass.
            if (inOccupy != null) {
                // 填充占用时间：登记占用模具区间
                // 占用内不进行转模时长及模具切换顺延
                fillOccupy(inOccupy, moldUsageByMold, out, ctx);
                ctx.handledInit.add(inOccupy);
                continue;
            }

            // Step-3：计算换模时间 & 模具顺延
            if (ctx.prevMat != null && ctx.prevMat.getPronumid() != ctx.curMat.getPronumid()) {
                // 3.1：换模等待时间
                ChangeConsume changeConsume = handleChangeTime(ctx);
                // This check runs on every pass, but prevMat is set to the current material once
                // the changeover is consumed. Resource switch time is consumed only together
                // with a positive material changeover time.
                if (changeConsume.getMatChangeConsume().compareTo(BigDecimal.ZERO) > 0) {

                    // 重新定位班次
                    curShift = locateShift(shifts, ctx.cursorMs);
                    // The shift is looked up again from ctx.cursorMs, which nothing has moved
                    // since the top of this pass.
                    if (curShift == null) {
                        // 无可用班次，结束解码
                        break;
                    }
                    ss = shiftStartMs(curShift);
                    ctx.cursor = Math.max(ctx.cursorMs, ss);
                    // The free span ends at the shift end or at the start of the first unhandled
                    // occupation in ctx.curShift.
                    long freeEnd = computeFreeEnd(initByShift, ctx);

                    // 3.2：消耗换型时间
                    if (freeEnd <= ctx.cursor) {
                        // No room before the next occupation: the cursor jumps there and the next
                        // pass handles the occupation.
                        ctx.cursorMs = freeEnd;
                        continue;
                    }

                    // Changeover may run over several shifts; an empty slice list means it was cut
                    // short by an occupation, and then no resource usage is recorded.
                    List<ResourcesOcSlice> slices = consumeAcrossShiftsSeconds(
                            shifts, changeConsume, initByShift, ctx);
                    // 登记换模期间的模具占用
                    if (!slices.isEmpty()) {
                        // Resource switch periods are booked as mold usage of this line, so other
                        // lines see them as conflicts.
                        for (ResourcesOcSlice slice : slices) {
                            registerMoldUsage(slice.getResourceId(), ctx.line.getId(), slice.getSliceStartTime(), slice.getSliceEndTime(), moldUsageByMold);
                        }
                    }
                    ctx.prevMatId = curMatId;
                    ctx.prevMat = ctx.curMat;
                    // 不 continue，下面重新定位班次后继续推进生产
                }
            }

            // Step-4：载入生产信息及相关约束条件
            // 4.1：定位班次
            curShift = locateShift(shifts, ctx.cursorMs);
            // Changeover may have pushed the cursor past the last shift.
            if (curShift == null) {
                break;
            }
            ctx.curShift = curShift;
            ss = shiftStartMs(curShift);
            ctx.cursor = Math.max(ctx.cursorMs, ss);

            // 4.2：当前可用区间的终点（下一个占用开始或班次结束）
            long freeEnd = computeFreeEnd(initByShift, ctx);
            // freeEnd 不晚于游标时无法推进生产，游标跳到 freeEnd
            if (freeEnd <= ctx.cursor) {
                // Jumping to freeEnd lets the next pass find the occupation that starts there, or
                // reach the next shift.
                ctx.cursorMs = freeEnd;
                continue;
            }

            // 4.3：当前班次剩余秒数
            BigDecimal capSec = BigDecimal.valueOf((freeEnd - ctx.cursor) / 1000.0);
            // Free seconds are the span from the cursor to freeEnd; the seconds already booked on
            // this shift lie before the cursor.
            BigDecimal usedSec = ctx.usedSecByShift
                    .getOrDefault(curShift.getShiftId(), BigDecimal.ZERO);
            BigDecimal freeSec = capSec;

            // Nothing left in this shift: move on to freeEnd.
            if (freeSec.signum() <= 0) {
                ctx.cursorMs = freeEnd;
                continue;
            }

            // Step-5：互斥校验：班次内已有互斥物料
            if (violatesMutex(curShift, curMatId, ctx.mex, ctx.matsByShift)) {
                // 记录违规时长到上一条结果
                if (out.size() > 0) {
                	// The whole free span is skipped and its length in seconds is written on this
                	// line's last result, if there is one.
                	out.get(out.size() -1).setViolateTime(freeSec.longValue());
                }
                ctx.cursorMs = freeEnd;
                continue;
            }

            // Step-6：批量选机 + 模具就绪性校验
            ChooseResult choose = chooseProductionUnit(candidates, leftQty, freeSec, ctx, moldUsageByMold);

            // Null means no candidate can produce here; the rest of the free span is skipped.
            if (choose == null) {
                ctx.cursorMs = freeEnd;
                continue;
            }
            // 产量为零：需等待模具释放，推进游标
            if (choose.getProduced().signum() <= 0) {
            	// 等待到模具释放时刻
            	if (choose.isWaiting()) {
            		// With a mold wait, the cursor jumps to the release time of the conflicting
            		// usage instead of to freeEnd.
            		freeEnd = choose.getWaitTime();
            	}
                ctx.cursorMs = freeEnd;
                continue;
            }

            // The end is truncated to whole milliseconds, e.g. a take of 750.0000000 s from
            // 08:00:00 ends at 08:12:30.
            long endMs = ctx.cursor + choose.getTakeSec().multiply(BigDecimal.valueOf(1000L)).longValue();
            // Step-: 延迟标记
            BigDecimal overQty = computeDelayQty(choose, dueMs, ss, endMs);

            // Step-: 产物标记
            SchedulingResult sr = new SchedulingResult();

            // Order may be null when the item's order id is not among the problem's orders; the
            // result is still written.
            sr.setOrder(order);
            sr.setProductionLineId(ctx.line.getProductionlineid());
            sr.setLineId(ctx.line.getId());

            // The unit id stored is the item's own material id, while the chosen unit is kept in
            // productionUnit below.
            sr.setProductionUnitId(item.getMaterialIdLong());
            sr.setShiftId(curShift.getShiftRealId());
            sr.setShiftTimeId(curShift.getShiftId());
            sr.setScheduleQty(choose.getProduced());
            sr.setDelayScheduleQty(overQty);
            sr.setDemandDate(order == null ? null : order.getDemandDate());
            sr.setCreatorgid(ctx.line.getCreatorgid());
            // The counter lives in the context, so numbering restarts for each line.
            sr.setScheduleSeq(ctx.scheduleCount++);

            sr.setProductionUnit(choose.getUnit());
            sr.setOccupied(false);

            // Step-: 时间窗口
            long startMs = ctx.cursor;
            sr.setTimeWindow(makeTimeWindow(startMs, endMs));
            sr.setScheduleDate(sr.getTimeWindow().getStartTime());
            sr.setScheduleStartTime(sr.getTimeWindow().getStartTime());
            sr.setScheduleEndTime(sr.getTimeWindow().getEndTime());
            out.add(sr);
            // 并更新状态
            ctx.usedSecByShift.put(curShift.getShiftId(), usedSec.add(choose.getTakeSec()));
            ctx.matsByShift
                    .computeIfAbsent(curShift.getShiftId(), k -> new HashSet<>())
                    .add(curMatId);
            // 占用模具
            registerMoldUsage(choose.getMolds(), ctx.line.getId(), startMs, endMs, moldUsageByMold);

            // The loop ends once less than one unit is left.
            leftQty = leftQty.subtract(choose.getProduced());

            // 记录前位
            ctx.cursorMs = endMs;
        }
        
        // Recorded only after the whole item, so the next item's changeover is measured from this
        // material.
        ctx.prevMatId = curMatId;
        ctx.prevMat = curMat;
    }


    /**
     * 填充产线占用时间
     */
    private void fillOccupy(InitResources init, Map<Long, List<MoldUsage>> moldUsageByMold,
                            List<SchedulingResult> out, LineDecodeContext ctx) {
        // The interval is the whole shift the occupation was attached to in the constructor.
        long initSs = init.getOcStartTime();
        long initEe = init.getOcEndTime();
        // Whole seconds are added to the occupation's shift, so later free-time checks count it as
        // used.
        long durationSec = (initEe - initSs) / 1000L;
        
        Shift cur = ctx.curShift;
        BigDecimal used = ctx.usedSecByShift.getOrDefault(init.getShiftId(), BigDecimal.ZERO);
        used = used.add(BigDecimal.valueOf(durationSec));
        
        ctx.usedSecByShift.put(init.getShiftId(), used);

        Set<Long> occupiedMoldIds = init.getOccupy().getResourceIds();
        // The occupation's molds are booked for its full span, blocking other lines from using
        // them at that time.
        registerMoldUsage(new ArrayList<>(occupiedMoldIds),  ctx.line.getId(), initSs, initEe, moldUsageByMold);
        // 设置上下文：prevMat 为占用对应的物料
        Long prevMatId = init.getOccupy().getMaterialId();
        // 更新上下文游标（占用结束点）
        long cursorMs = initEe;
        // The result carries no order and is flagged occupied, so per-order summaries and coding
        // leave it out.
        SchedulingResult sr = new SchedulingResult();
        sr.setProductionLineId(ctx.line.getProductionlineid());
        sr.setLineId(ctx.line.getId());
        sr.setProductionUnitId(init.getOccupy().getMaterialId());
        sr.setShiftId(cur.getShiftRealId());
        sr.setShiftTimeId(cur.getShiftId());
        // The reported quantity is the occupation's own scheduled quantity.
        sr.setScheduleQty(init.getOccupy().getScheduledQty());
        sr.setOccupied(true);
        sr.setTimeWindow(makeTimeWindow(initSs, initEe));
        sr.setScheduleDate(sr.getTimeWindow().getStartTime());
        sr.setScheduleStartTime(sr.getTimeWindow().getStartTime());
        sr.setScheduleEndTime(sr.getTimeWindow().getEndTime());
        out.add(sr);

        // The next material's changeover is measured from the occupation's unit, and production
        // resumes at the occupation's end.
        ctx.prevMatId = prevMatId;
        ctx.prevMat = init.getOccupy().getProductionUnit();
        ctx.ocResIds = new ArrayList<>(occupiedMoldIds);
        ctx.cursorMs = cursorMs;
    }

    /**
     * 判定 cursor 是否落在当前班次已定义的占用区间内
     */
    private InitResources findOccupyContainingTime(List<InitResources> list, LineDecodeContext ctx) {
        // Uses the shift-aligned ctx.cursor, not ctx.cursorMs.
        long cursor = ctx.cursor;
        Set<InitResources> handled = ctx.handledInit;
        
        if (list == null || list.isEmpty()) return null;
        
        for (InitResources ir : list) {
            if (handled.contains(ir)) {
                continue;
            }
            long ss = ir.getOcStartTime(), ee = ir.getOcEndTime();
            // Half-open match: a cursor equal to the occupation's end is not inside it.
            if (cursor >= ss && cursor < ee) {
            	return ir;
            }
        }
        return null;
    }
    
    /**
     * 当前班次内的空闲结束点：下一个未处理占用的开始或班次结束
     */
    private long computeFreeEnd(Map<Long, List<InitResources>> initByShift,
                                  LineDecodeContext ctx) {
        // Uses ctx.curShift, so callers must set it to the shift being worked on.
        Shift curShift = ctx.curShift;
        Set<InitResources> handledInit = ctx.handledInit;
        // Defaults to the shift end when the shift has no unhandled occupation.
        long freeEnd = shiftEndMs(curShift);
        List<InitResources> shiftInits = initByShift.get(curShift.getShiftId());
        if (shiftInits != null && !shiftInits.isEmpty()) {
            for (InitResources ir : shiftInits) {
                if (handledInit.contains(ir)) {
                    continue;
                }
                long ocSs = ir.getOcStartTime();
                freeEnd = Math.min(freeEnd, ocSs);
                // Stops at the first unhandled entry, which is the earliest because the lists are
                // sorted by start; the result can lie before the cursor, and callers then jump
                // back to it.
                break;
            }
        }
        return freeEnd;
    }

    /**
     * 选机
     *
     * @return {@link ChooseResult} 选机结果, 为null表示不可选, 返回值的<code>produced</code>为0表示需等待模具释放
     */
    private ChooseResult chooseProductionUnit(List<ProductionUnit> candidates, BigDecimal leftQty,
        BigDecimal freeSec, LineDecodeContext ctx, Map<Long, List<MoldUsage>> moldUsageByMold) {
    	// Collects the earliest mold release time reported by any molded candidate.
    	ChooseResult waitRes = new ChooseResult();
    	waitRes.setProduced(BigDecimal.ZERO);
    	waitRes.setWaitTime(0L);
    	
        // 存在模具的产品
        for (ProductionUnit u : candidates) {
            // The effective period is checked against ctx.cursorMs at day granularity.
            if (!isWithinEffectivePeriod(u,ctx.cursorMs)) {
                continue;
            }
            List<Long> molds = safeList(u.getAuxResource());
            if (molds.isEmpty()) {
            	continue;
            }
            // A non-waiting outcome, null included, is returned at once, so later candidates are
            // not tried.
            ChooseResult res = tryProduceWithUnit(u, molds, leftQty, freeSec, ctx, moldUsageByMold);
            if (res != null && res.isWaiting()) {
            	// Keeps the smallest release time: waits of 10:00 then 09:30 end at 09:30. A zero
            	// stored value means nothing is recorded yet.
            	if (waitRes.getWaitTime() <= res.getWaitTime() && waitRes.getWaitTime() != 0) {
            		continue;
            	}
            	waitRes.setWaitTime(res.getWaitTime());
            	waitRes.setWaiting(true);
            	continue;
            }
            return res;
        }
        
        // 不存在模具的产品
        for (ProductionUnit u : candidates) {
            // Units without molds are only tried after every molded unit waited or was skipped;
            // the first one in its period decides the result.
            if (!isWithinEffectivePeriod(u,ctx.cursorMs)) {
                continue;
            }

            List<Long> molds = safeList(u.getAuxResource());
            if (molds.isEmpty() == false) {
            	continue;
            }
        	// With no molds, tryProduceWithUnit skips the mold check entirely.
        	return tryProduceWithUnit(u, molds, leftQty, freeSec, ctx, moldUsageByMold);
        }
        
        // A wait result has produced = 0 and waiting = true, which makes the caller jump to the
        // release time.
        if (waitRes.isWaiting()) {
        	return waitRes;
        }
        return null;
    }
    
    private ChooseResult tryProduceWithUnit(ProductionUnit unit, List<Long> molds,
    		BigDecimal leftQty, BigDecimal freeSec,
    		LineDecodeContext ctx, Map<Long, List<MoldUsage>> moldUsageByMold) {
    	// Returns a filled result, null when the unit cannot produce, or a wait result when
    	// another line holds a mold.
    	ChooseResult res = new ChooseResult();
    	res.setUnit(unit);
    	ProductionLine line = ctx.line;

        // Fills produced quantity, capacity per second and take seconds on res as a side effect.
        BigDecimal takeSec = calSliceByUnit(res, unit, leftQty, freeSec);
        if (takeSec == null) { //无法生产
            return null;
        }
        
        long startMs = ctx.cursor;
        // The slice is planned from the aligned cursor and truncated to whole milliseconds.
        long endMs = ctx.cursor + takeSec.multiply(BigDecimal.valueOf(1000)).longValue();
        if (molds.isEmpty() == false) {
            if (!areMoldsAvailable(molds, line.getId(), startMs, endMs, moldUsageByMold)) {
            	// The wait time comes from the slice length planned now; after the wait a new
            	// slice is computed.
            	long moldEndMs = getEndMsFromUnitMolds(molds, line.getId(), startMs, endMs, moldUsageByMold);
            	// A zero end means no release time was found, and the unit is treated as unable to
            	// produce.
            	if (moldEndMs > 0) {
            		ChooseResult waitRes = new ChooseResult();
            		waitRes.setWaiting(true);
            		waitRes.setWaitTime(moldEndMs);
            		return waitRes;
            	}
            	return null;
            }
        }
        res.setTakeSec(takeSec);
        res.setMolds(molds);
        res.setWaiting(false);
        return res;
    }
    
    
    /**
     * 计算产能切片（按班次剩余空余秒）
     */
    private BigDecimal calSliceByUnit(ChooseResult choose, ProductionUnit unit, BigDecimal leftQty, BigDecimal freeSec) {
        // Units with zero or negative hourly capacity can never produce.
        double capPerHour = unit.getCapacityPerHour();
        if (capPerHour <= 0D) {
            return null;
        }
        // 每秒产能
        BigDecimal capPerSec = BigDecimal.valueOf(capPerHour).divide(BigDecimal.valueOf(3600L), 10, RoundingMode.DOWN);

        // freeSec内可产能
        BigDecimal maxQtyThisShift = freeSec.multiply(capPerSec);
        // With no free seconds the shift gives no quantity.
        if (maxQtyThisShift.signum() <= 0) {
            return null;
        }

        // this切片产量，取整到整数（floor）
        BigDecimal producedSlice = leftQty.min(maxQtyThisShift);
        // Floored to whole units: 360 per hour gives 0.1 per second, 2400 free seconds give 240,
        // and 500 left yields 240 while 75.5 left yields 75.
        producedSlice = producedSlice.setScale(0, RoundingMode.DOWN);
        if (producedSlice.signum() <= 0) {
            return null;
        }

        // 精确占用秒数 = floor后的产量 / 每秒产能
        BigDecimal takeSec = producedSlice.divide(capPerSec, 10, RoundingMode.DOWN);
        // Take seconds are derived back from the floored quantity, so 75 units at 0.1 per second
        // take 750 s, not the whole free span.
        choose.setCapPerSec(capPerSec);
        choose.setProduced(producedSlice);
        choose.setTakeSec(takeSec);
        return takeSec;
    }
    
    
    /**
     * Counts how much of a slice falls after the due time, in whole units, measured up to the
     * slice end.
     */
    private BigDecimal computeDelayQty(ChooseResult choose,
                                         long dueMs, long shiftStart, long sliceEnd) {
        BigDecimal overQty = BigDecimal.ZERO;

        // Due before the shift starts: the whole slice counts as delayed.
        if (dueMs < shiftStart) {
            overQty = choose.getProduced();
        } else if (dueMs < sliceEnd && dueMs >= shiftStart) {
            // Due before the slice end: e.g. slice 10:00–16:00, due 12:00, 14400 s after due,
            // min 21600 s take, at 0.1 per second gives 1440 units delayed.
            BigDecimal capDelaySec = BigDecimal.valueOf((sliceEnd - dueMs) / 1000.0);
            BigDecimal takeDelaySec = choose.getTakeSec().min(capDelaySec);
            BigDecimal producedDelaySlice = takeDelaySec.multiply(choose.getCapPerSec())
                    .setScale(8, RoundingMode.HALF_UP);
            // Floored toward zero; a zero or negative result leaves the delayed quantity at zero.
            // Due at or after the slice end also gives zero.
            producedDelaySlice = producedDelaySlice.setScale(0, RoundingMode.DOWN);
            if (producedDelaySlice.signum() > 0) {
                overQty = producedDelaySlice;
            }
        }
        return overQty;
    }
    
    /**
     * 检查产品是否在有效期间内
     */
    private boolean isWithinEffectivePeriod(ProductionUnit unit, long cursorMs) {
        // Missing bounds are open: no dates means always valid, and one null bound only limits the
        // other side.
        Date effectStart = unit.getEffectPeriodStartDate();
        Date effectEnd = unit.getEffectPeriodEndDate();
        if (effectStart == null && effectEnd == null) {
            return true;
        }
        // 天对齐：将日期截断到天，仅比较日期不考虑具体时间
        // Days align to local midnight, as SchedulePlanHelper.getShortData truncates them.
        long targetDay = SchedulePlanHelper.getShortData(new Date(cursorMs)).getTime();
        long startDay = effectStart != null ? SchedulePlanHelper.getShortData(effectStart).getTime() : Long.MIN_VALUE;
        long endDay = effectEnd != null ? SchedulePlanHelper.getShortData(effectEnd).getTime() : Long.MAX_VALUE;
        // Both bounds are inclusive by day, so a unit ending on a date is still valid for the
        // whole of that date.
        return targetDay >= startDay && targetDay <= endDay;
    }
    
    /**
     * Groups the line's units by pronumid, skipping null units and null ids.
     */
    private Map<Long, List<ProductionUnit>> buildUnitsByMat(ProductionLine line) {
        Map<Long, List<ProductionUnit>> map = new HashMap<>();

        if (line.getUnits() == null) {
            return map;
        }

        for (ProductionUnit u : line.getUnits()) {

            if (u == null) {
                continue;
            }

            Long matId = u.getPronumid();
            if (matId == null) {
                continue;
            }

            map.computeIfAbsent(matId, k -> new ArrayList<>()).add(u);
        }

        // 按产能从大到小排序
        for (List<ProductionUnit> list : map.values()) {
            // Highest capacity first, which sets the order in which chooseProductionUnit tries
            // units.
            list.sort(Comparator
                    .comparingDouble(ProductionUnit::getCapacityPerHour)
                    .reversed());
        }

        return map;
    }

    /**
     * 计算物料换型时间及资源切换时间（秒）
     */
    private ChangeConsume handleChangeTime(LineDecodeContext ctx) {
        // Both times are in seconds; a missing table or missing entry counts as zero.
        ChangeConsume changeConsume = new ChangeConsume();
        Long curMatId = ctx.curMat.getPronumid();
        // 换型时间；可选
        BigDecimal chgSec = ctx.changeover != null ? nz(ctx.changeover.getChangeoverTime(ctx.prevMat.getPronumid(), curMatId)) : BigDecimal.ZERO;
        changeConsume.setMatChangeConsume(chgSec);
        // Resource switch time is looked up only when both units have auxiliary resources, and
        // only between their first resources.
        List<Resource> prevRes = ctx.prevMat.getAuxResource();
        List<Resource> curRes = ctx.curMat.getAuxResource();

        // 换资源时间
        if (prevRes != null && curRes != null && !prevRes.isEmpty() && !curRes.isEmpty()) {
            BigDecimal resChgSec = ctx.rss != null ? nz(ctx.rss.getSwitchTime(prevRes.get(0).getId(), curRes.get(0).getId())) : BigDecimal.ZERO;
            changeConsume.setResChangeConsume(resChgSec);
        }
        return changeConsume;
    }

    /**
     * 跨班次消耗换型时间，遇到占用时提前结束；返回资源占用切片
     */
    private List<ResourcesOcSlice> consumeAcrossShiftsSeconds(
            List<Shift> shifts,
            ChangeConsume durationSec,
            Map<Long, List<InitResources>> initByShift,
            LineDecodeContext ctx) {
        // 资源切换时间
        BigDecimal resRemain = durationSec.getResChangeConsume();
        // 合并消耗时间
        BigDecimal remain = durationSec.getMatChangeConsume().add(resRemain);
        // Returns the resource switch intervals; it returns an empty list when an occupation cuts
        // the changeover short.
        List<ResourcesOcSlice> slices = new ArrayList<>();
        // 当前物料的模具
        ProductionUnit unit = ctx.curMat;
        // Switch slices are booked on the current unit's resources.
        List<Long> resources = safeList(unit.getAuxResource());
        long cursorMs = ctx.cursorMs;
        while (remain.compareTo(BigDecimal.ZERO) > 0) {
            // Past the last shift the remaining changeover time is dropped.
            Shift cur = locateShift(shifts, cursorMs);
            if (cur == null) {
                break;
            }
            ctx.curShift = cur;
            long ss = shiftStartMs(cur), ee = shiftEndMs(cur);
            long cursor = Math.max(cursorMs, ss);
            // Capacity here is the span from the cursor to the shift end; the seconds already
            // booked on this shift lie before the cursor.
            BigDecimal capSec = BigDecimal.valueOf((ee - cursor) / 1000.0);
            BigDecimal usedSec = ctx.usedSecByShift.getOrDefault(cur.getShiftId(), BigDecimal.ZERO);
            BigDecimal freeSec = capSec;

            // A fully booked shift is skipped by moving to its end.
            if (freeSec.compareTo(BigDecimal.ZERO) <= 0) {
                cursorMs = ee;
                ctx.cursorMs = cursorMs;
                continue;
            }
            // 检测保护区间 freeEnd
            long freeEnd = computeFreeEnd(initByShift, ctx);
            // 换型在下一个占用开始前无法完成：消耗到占用开始并返回
            long chgEndMs = cursor + remain.multiply(BigDecimal.valueOf(1000)).longValue();
            // An occupation starting before the shift end and before the changeover could finish
            // stops the changeover: only the seconds up to the occupation are booked, and the rest
            // is dropped.
            if (freeEnd < ee && freeEnd <= chgEndMs) {
                ctx.usedSecByShift.put(cur.getShiftId(), usedSec.add(BigDecimal.valueOf((freeEnd - cursor) / 1000.0)));
                ctx.cursorMs = freeEnd;
                return new ArrayList<>();
            }
            // 本班可占用秒数
            BigDecimal take = min(remain, freeSec);
            // Each shift takes as much of the remaining time as its free seconds allow, e.g. 900 s
            // remaining with 2000 s free is taken in one go.
            long takeMs = take.multiply(BigDecimal.valueOf(1000L)).longValue();

            // 1. 推进时间
            cursorMs = cursor + takeMs;
            // 2. 统计班次占用
            ctx.usedSecByShift.put(cur.getShiftId(), usedSec.add(take));
            // 3. 更新上下文游标
            ctx.cursorMs = cursorMs;
            // 4. 统计剩余消耗时间
            remain = remain.subtract(take);
            // 5. 标记资源切片
            if (resRemain.signum() > 0) {
                // Switch time is placed first: with 600 s of material changeover and 300 s of
                // resource switch, the slice is cursor to cursor + 300 s.
                long sliceEnd = cursor + takeMs;
                if (resRemain.subtract(take).signum() <= 0) {
                    sliceEnd = cursor + resRemain.multiply(BigDecimal.valueOf(1000L)).longValue();
                    resRemain = BigDecimal.ZERO;
                }
                ResourcesOcSlice slice = new ResourcesOcSlice(resources, null, cursor, sliceEnd);
                slices.add(slice);
                // After the last switch slice, resRemain turns zero or negative, so no further
                // slices are made.
                resRemain = resRemain.subtract(take);
            }
        }
        return slices;
    }


    /**
     * 早晚填充
     * @param stat 订单统计信息对象
     * @param diffMs 差值 = 完成时间 - 需求时间，单位：毫秒
     */
    private void fillEarlyLate(UnScheduledOrder stat, long diffMs) {
        // Splits the absolute difference into days, hours and minutes, dropping seconds:
        // 90,061,000 ms gives 1 day 1 hour 1 minute.
        long ms = Math.abs(diffMs);
        long totalMinutes = ms / 60_000L;
        int minutes = (int) (totalMinutes % 60L);
        long totalHours = totalMinutes / 60L;
        int hours = (int) (totalHours % 24L);
        long days = totalHours / 24L;

        // Zero counts as early, so an order finishing exactly on time shows all zeros.
        if (diffMs <= 0L) {
            stat.setEarlyDays((int) days);
            stat.setEarlyHours(hours);
            stat.setEarlyMinutes(minutes);
            stat.setLateDays(0);
            stat.setLateHours(0);
            stat.setLateMinutes(0);
        } else {
            stat.setEarlyDays(0);
            stat.setEarlyHours(0);
            stat.setEarlyMinutes(0);
            stat.setLateDays((int) days);
            stat.setLateHours(hours);
            stat.setLateMinutes(minutes);
        }
    }

    /**
     * Without a mutual-exclusion service nothing is ever blocked.
     */
    private boolean violatesMutex(Shift cur, Long curMatId,
                                  MutualExclusionService mex,
                                  Map<Long, Set<Long>> matsByShift) {
        if (mex == null) {
            return false;
        }
        // Only materials already produced by this decoder in the same shift count, not those of
        // fixed occupations.
        Set<Long> seen = matsByShift.get(cur.getShiftId());
        if (seen == null || seen.isEmpty()) {
            return false;
        }
        long curId = curMatId;
        // One exclusive pair with any material already in the shift is enough to block the whole
        // free span.
        for (Long m : seen) {
            long other = m;
            if (mex.isMutuallyExclusive(curId, other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps resources to their ids; null input gives an immutable empty list.
     */
    private List<Long> safeList(List<Resource> resources) {
        if (resources == null) {
            return Collections.emptyList();
        }
        List<Long> ids = new ArrayList<>(4);
        for (Resource r : resources) {
            ids.add(r.getId());
        }
        return ids;
    }

    /**
     * 检查模具就绪性
     * <p>规则： 模具被其他产线在重叠时段占用即冲突</p>
     */
    private boolean areMoldsAvailable(List<Long> molds, Long lineId, long startMs, long endMs,
        Map<Long, List<MoldUsage>> moldUsageByMold) {
        // Null mold ids and molds with no recorded usage never conflict.
        if (molds == null || molds.isEmpty()) {
            return true;
        }
        for (Long moldId : molds) {

            if (moldId == null) {
                continue;
            }

            List<MoldUsage> uses = moldUsageByMold.get(moldId);

            if (uses == null) {
                continue;
            }

            // Usage by the same line never conflicts, so a line can reuse its own molds right
            // away.
            for (MoldUsage u : uses) {
                // 同线不算
                if (!lineId.equals(u.lineId) && intervalOverlap(u.startMs, u.endMs, startMs, endMs)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the latest release time over all molds, or zero when none conflicts.
     */
    private long getEndMsFromUnitMolds(List<Long> molds, Long lineId, long startMs, long endMs,
            Map<Long, List<MoldUsage>> moldUsageByMold) {
        if (molds.isEmpty()) {
            return 0L;
        }
        long reEnd = 0;
        for (Long moldId : molds) {
            if (moldId == null) continue;
            List<MoldUsage> uses = moldUsageByMold.get(moldId);
            if (uses == null) continue;
            long reEndMs = getEndMsFromMoldUsage(uses, lineId, startMs, endMs);
            // Taking the maximum makes the caller wait until every conflicting mold is free.
            reEnd = Math.max(reEnd, reEndMs);
        }
        return reEnd;
    }
    
    /**
     * Returns the end of the first conflicting usage found in the list, not necessarily the latest
     * one.
     */
    private long getEndMsFromMoldUsage(List<MoldUsage> uses, Long lineId, long startMs, long endMs) {
        for (MoldUsage u : uses) {
            if (!lineId.equals(u.lineId) && intervalOverlap(u.startMs, u.endMs, startMs, endMs)) {
                return u.endMs;
            }
        }
        return 0L;
    }
    
    /**
     * Adds one usage per mold id; entries are never removed during a decoding call.
     */
    private void registerMoldUsage(List<Long> molds, Long lineId, long startMs, long endMs, Map<Long, List<MoldUsage>> moldUsageByMold) {
         if (molds == null || molds.isEmpty()) {
             return;
         }
         for (Long moldId : molds) {
             if (moldId == null) continue;
             MoldUsage usage = new MoldUsage();
             usage.lineId = lineId;
             usage.startMs = startMs;
             usage.endMs = endMs;
             moldUsageByMold.computeIfAbsent(moldId, k -> new ArrayList<>()).add(usage);
         }
     }

    /**
     * （SS1,EE1)  vs(SS2,EE2)判定重叠区间
     */
    private boolean intervalOverlap(long aStart, long aEnd, long bStart, long bEnd) {
        // Half-open intervals: touching spans such as 08:00–10:00 and 10:00–12:00 do not overlap.
        return aStart < bEnd && bStart < aEnd;
    }

    private long shiftStartMs(Shift s) {
        return s.getBeginTime();
    }

    private long shiftEndMs(Shift s) {
        return s.getEndTime();
    }

    /**
     * 定位并返回当前时刻所在（或之后第一个）的班次
     */
    private Shift locateShift(List<Shift> shifts, long cursorMs) {
        // Returns the shift containing the instant or, in a gap, the next one: with shifts 08–16
        // and 16–24, 17:00 gives the second and 24:00 gives null.
        for (Shift s : shifts) {
            if (cursorMs < shiftEndMs(s)) {
                return s;
            }
        }
        return null;
    }

    /**
     * 毫秒时间戳转换为时间窗口
     */
    private TimeWindow makeTimeWindow(long startMs, long endMs) {
        return new TimeWindow(new Date(startMs), new Date(endMs));
    }


    private static BigDecimal nz(BigDecimal x) {
        return x == null ? BigDecimal.ZERO : x;
    }

    /**
     * On a tie the first argument is returned.
     */
    private static BigDecimal min(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) <= 0 ? a : b;
    }


    /**
     * One booking of a mold by a line for a half-open time span, compared across lines by
     * areMoldsAvailable.
     */
    public static class MoldUsage {
        long lineId, startMs, endMs;
    }
}
