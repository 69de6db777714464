/*
 * Keeps in-memory scheduling state for supply lines and tells how much a supply can still produce
 * on a given day. Callers first load supplies, changeover rules and calendars through the add
 * methods, and findSupplyData then picks and orders the candidate supplies for a demand. For each
 * day, getDailyTotalOutput reports the quantity still available. After a quantity is placed, the
 * caller records it with addOccupiedCapacity or refreshMutexGroupCapacity, and later queries read
 * that record back. Supplies without a line-sharing group are limited by an output quantity, while
 * grouped supplies draw on a shared pool of seconds.
 */
package kd.mmc.pfcs.mservice.mainplan.manager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.pfcs.mservice.mainplan.model.ChangeoverRule;
import kd.mmc.pfcs.mservice.mainplan.model.MutexGroup;
import kd.mmc.pfcs.mservice.mainplan.model.SupplyData;
import kd.mmc.pfcs.mservice.mainplan.model.groupkey.ChangeoverGroupKey;
import kd.mmc.pfcs.mservice.mainplan.model.groupkey.MatchGroupKey;
import kd.mmc.pfcs.mservice.mainplan.model.groupkey.MutexGroupKey;
import kd.mmc.pfcs.mservice.mainplan.model.groupkey.OccupiedGroupKey;
import kd.mmc.pfcs.mservice.mainplan.model.groupkey.SupplyGroupKey;
import kd.mmc.pfcs.mservice.mainplan.support.OrgBasedCalendarModel;

public class SupplyManager {
    /**
     * 日历id映射到对应的日历
     */
    private final Map<Long, OrgBasedCalendarModel> calendarMap = new HashMap<>(16);
    /**
     * The key is supply id, scheduling day and line-sharing group. Each value tracks the seconds
     * left and the resource used last, and getDailyTotalOutput creates it on the first query.
     */
    private final Map<MutexGroupKey, MutexGroup> mutexGroupMap = new HashMap<>(16);
    /**
     * 供给分录及排程日期映射到已占用产量，用于存放不共线的供给
     */
    private final Map<OccupiedGroupKey, BigDecimal> occupiedOutputMap = new HashMap<>(16);
    /**
     * Holds changeover loss in seconds, keyed by rule id and by the from and to resources. A pair
     * with no entry counts as zero loss.
     */
    private final Map<ChangeoverGroupKey, BigDecimal> changeoverLossMap = new HashMap<>(16);
    /**
     * 需求匹配到供给的结果缓存，以减少重复计算
     */
    private final Map<MatchGroupKey, List<SupplyData>> matchedResultCache = new HashMap<>(16);
    /**
     * 组织及资源映射到对应的供给，以提高运行效率
     */
    private final Map<SupplyGroupKey, List<SupplyData>> supplyGroupDataMap = new HashMap<>(16);

    /**
     * Appends each supply to the list for its org and resource id. Duplicates are kept and nothing
     * is replaced.
     */
    public void addSupplyDatas(List<SupplyData> supplyDatas) {
        for (SupplyData supplyData : supplyDatas) {
            Long orgId = supplyData.getOrgId();
            SupplyGroupKey supplyGroupKey = new SupplyGroupKey(orgId, supplyData.getResourceId());
            List<SupplyData> supplyGroupDatas = supplyGroupDataMap.computeIfAbsent(supplyGroupKey, k -> new ArrayList<>(10));
            supplyGroupDatas.add(supplyData);
        }
    }

    /**
     * Each rule's loss is converted to seconds when it is loaded. A later rule with the same id
     * and resource pair overwrites an earlier one.
     */
    public void addChangeoverRules(List<ChangeoverRule> changeoverRules) {
        for (ChangeoverRule changeoverRule : changeoverRules) {
            ChangeoverGroupKey changeoverGroupKey = new ChangeoverGroupKey(changeoverRule.getId(), changeoverRule.getFromResourceId(), changeoverRule.getToResourceId());
            changeoverLossMap.put(changeoverGroupKey, changeoverRule.convertLossToSeconds());
        }
    }

    public void addCalendars(Set<Long> calendarIds) {
        for (Long calendarId : calendarIds) {
            calendarMap.put(calendarId, new OrgBasedCalendarModel(calendarId));
        }
    }

    /**
     * A calendar that was not registered through addCalendars counts as a non-workday, so
     * addCalendars must run first.
     */
    public boolean isWorkday(long calendarId, Date date) {
        OrgBasedCalendarModel orgBasedCalendarModel = calendarMap.get(calendarId);
        return orgBasedCalendarModel != null && orgBasedCalendarModel.isWorkday(date);

    }

    /**
     * The cache key leaves out startDate, so repeat calls for the same org, material and project
     * return the first result, even an empty one. That list is the same object held in
     * supplyGroupDataMap, so later sorts can reorder it.
     */
    public List<SupplyData> findSupplyData(Long orgId, Long materialId, Long projectId, Date startDate) {
        MatchGroupKey matchGroupKey = new MatchGroupKey(orgId, materialId, projectId);
        List<SupplyData> supplyDatas = matchedResultCache.get(matchGroupKey);
        if (supplyDatas != null) {
            return supplyDatas;
        }
        // 根据物料先匹配
        supplyDatas = findSupplyData(orgId, materialId, startDate);
        if (supplyDatas.isEmpty()) {
            // 再根据项目匹配
            supplyDatas = findSupplyData(orgId, projectId, startDate);
        }
        matchedResultCache.put(matchGroupKey, supplyDatas);
        return supplyDatas;
    }

    /**
     * Callers pass either a material id or a project id in the resource position.
     */
    public List<SupplyData> findSupplyData(Long orgId, Long resourceId, Date startDate) {
        List<SupplyData> supplyDatas = supplyGroupDataMap.get(new SupplyGroupKey(orgId, resourceId));
        if (supplyDatas == null || supplyDatas.isEmpty()) {
            return Collections.emptyList();
        }
        if (supplyDatas.size() > 1) {
            // The shared group list is sorted in place, so its order reflects the most recent
            // startDate.
            sort(supplyDatas, startDate);
        }
        return supplyDatas;
    }

    private void sort(List<SupplyData> supplyDatas, Date startDate) {
        // 共线组为空者优先，再按生效日期为空者优先，再按生效日期与开始日期的距离，最后按小时产出率、产线条目数和分录id倒序
        supplyDatas.sort(Comparator.comparing((SupplyData supplyData) -> supplyData.getLineSharingGroup() == null ? 0 : 1)
                .thenComparing(supplyData -> supplyData.getEffectiveDate() == null ? 0 : 1)
                .thenComparing(supplyData -> {
                    Date effectiveDate = supplyData.getEffectiveDate();
                    if (effectiveDate == null) {
                        return 0L;
                    }
                    // Both branches come out as effective minus start, so the net order is by
                    // effective date, earliest first. A date 10 days before the start gives -10
                    // days, 1 day before gives -1 day and 2 days after gives +2 days, and they
                    // sort in that order.
                    if (effectiveDate.before(startDate)) {
                        return -Math.abs(effectiveDate.getTime() - startDate.getTime());
                    }
                    return Math.abs(effectiveDate.getTime() - startDate.getTime());
                })
                .thenComparing(SupplyData::getOutputPerHour, Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(SupplyData::getProductionLineCount, Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(SupplyData::getEntryId, Comparator.nullsLast(Comparator.reverseOrder()))
        );
    }

    public BigDecimal getDailyTotalOutput(SupplyData supplyData, Date schedulingDate) {
        String lineSharingGroup = supplyData.getLineSharingGroup();
        // Without a group, capacity is daily output times line count, less what
        // addOccupiedCapacity stored for that entry and day. For example, an output of 100 on 2
        // lines with 50 occupied gives 150.
        if (StringUtils.isBlank(lineSharingGroup)) {
            BigDecimal occupiedOutput = occupiedOutputMap.get(new OccupiedGroupKey(supplyData.getEntryId(), schedulingDate));
            BigDecimal dailyTotalOutput = supplyData.getDailyOutput().multiply(BigDecimal.valueOf(supplyData.getProductionLineCount()));
            return occupiedOutput == null ? dailyTotalOutput : dailyTotalOutput.subtract(occupiedOutput);
        }
        // Grouped supplies share one pool for each supply id, day and group, measured in seconds
        // rather than units.
        MutexGroupKey mutexGroupKey = new MutexGroupKey(supplyData.getId(), schedulingDate, lineSharingGroup);
        MutexGroup mutexGroup = mutexGroupMap.get(mutexGroupKey);
        long toResourceId = supplyData.getResourceId();
        // The first query for a group-day opens the pool and returns the full daily output with no
        // changeover loss. For example, 8 hours on 2 lines opens a pool of 57600 seconds.
        if (mutexGroup == null) {
            BigDecimal totalCapacity = supplyData.getDailyWorkHours()
                    .multiply(BigDecimal.valueOf(supplyData.getProductionLineCount()))
                    .multiply(BigDecimal.valueOf(3600));
            mutexGroupMap.put(mutexGroupKey, new MutexGroup(toResourceId, totalCapacity));
            return supplyData.getDailyOutput().multiply(BigDecimal.valueOf(supplyData.getProductionLineCount()));
        }
        // A pool that clearMutexGroupCapacity emptied, or that was used up exactly, stops here.
        if (mutexGroup.getRemainingCapacity().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // 计算可排产数量
        long fromResourceId = mutexGroup.getLatestUsedResourceId();
        // The loss is for switching from the group's last used resource to this one. A pair with
        // no rule costs zero.
        BigDecimal changeoverLoss = getChangeoverLoss(supplyData.getChangeoverRuleId(), fromResourceId, toResourceId);
        BigDecimal remainingCapacity = mutexGroup.getRemainingCapacity().subtract(changeoverLoss);
        if (remainingCapacity.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        // Only whole units count. With 3600 seconds left, a 600 second loss and 45 seconds per
        // unit, 3000 / 45 = 66.67, which rounds down to 66.
        return remainingCapacity.divide(supplyData.getSecondsPerUnit(), 0, RoundingMode.DOWN);
    }

    private BigDecimal getChangeoverLoss(long changeoverRuleId, long fromResourceId, long toResourceId) {
        ChangeoverGroupKey changeoverGroupKey = new ChangeoverGroupKey(changeoverRuleId, fromResourceId, toResourceId);
        return changeoverLossMap.getOrDefault(changeoverGroupKey, BigDecimal.ZERO);
    }

    /**
     * Sets the group-day pool to zero, so every later getDailyTotalOutput for it returns zero.
     * Supplies without a group are left unchanged.
     */
    public void clearMutexGroupCapacity(SupplyData supplyData, Date schedulingDate) {
        String lineSharingGroup = supplyData.getLineSharingGroup();
        if (StringUtils.isNotBlank(lineSharingGroup)) {
            mutexGroupMap.put(new MutexGroupKey(supplyData.getId(), schedulingDate, lineSharingGroup), new MutexGroup(supplyData.getResourceId(), BigDecimal.ZERO));
        }
    }

    /**
     * Must follow a getDailyTotalOutput call for the same supply and day, because the group is
     * read here without a null check.
     */
    public void refreshMutexGroupCapacity(SupplyData supplyData, Date schedulingDate, BigDecimal schedulingQty) {
        String lineSharingGroup = supplyData.getLineSharingGroup();
        if (StringUtils.isNotBlank(lineSharingGroup)) {
            MutexGroupKey mutexGroupKey = new MutexGroupKey(supplyData.getId(), schedulingDate, lineSharingGroup);
            MutexGroup mutexGroup = mutexGroupMap.get(mutexGroupKey);
            // The production seconds and the changeover loss from the last used resource to this
            // one are both subtracted here, before the resource is set below.
            BigDecimal changeoverLoss = getChangeoverLoss(supplyData.getChangeoverRuleId(), mutexGroup.getLatestUsedResourceId(), supplyData.getResourceId());
            BigDecimal remainingCapacity = mutexGroup.getRemainingCapacity().subtract(changeoverLoss).subtract(schedulingQty.multiply(supplyData.getSecondsPerUnit()));
            mutexGroup.setRemainingCapacity(remainingCapacity);
            mutexGroup.setLatestUsedResourceId(supplyData.getResourceId());
        }
    }

    public void addOccupiedCapacity(SupplyData supplyData, Date schedulingDate, BigDecimal schedulingQty) {
        // 没有共线组的供给，记录对应分录的当日已排数量
        if (StringUtils.isBlank(supplyData.getLineSharingGroup())) {
            occupiedOutputMap.merge(new OccupiedGroupKey(supplyData.getEntryId(), schedulingDate), schedulingQty, BigDecimal::add);
        }
    }
}
