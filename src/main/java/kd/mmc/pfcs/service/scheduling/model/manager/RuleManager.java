/*
 * Answers rule questions for each production line by looking up the changeover, resource switch
 * and mutual exclusion services taken from the ServiceProblem at construction. Every query first
 * finds the service for the line id. When a line has no service, the answer is a neutral default:
 * zero time, a count of zero, or not exclusive. Callers can therefore treat missing rules as no
 * constraint.
 */
package kd.mmc.pfcs.service.scheduling.model.manager;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

import kd.mmc.pfcs.service.scheduling.model.ServiceProblem;
import kd.mmc.pfcs.service.scheduling.service.changeover.ChangeoverService;
import kd.mmc.pfcs.service.scheduling.service.changeover.ResourceSwitchService;
import kd.mmc.pfcs.service.scheduling.service.mutualexclusion.MutualExclusionService;

public class RuleManager {

    private final Map<Long, ChangeoverService> changeoverServiceMap;

    private final Map<Long, ResourceSwitchService> resourceSwitchServiceMap;

    private final Map<Long, MutualExclusionService> mutualExclusionServiceMap;

    public RuleManager(ServiceProblem<?> serviceProblem) {
        Objects.requireNonNull(serviceProblem, "serviceProblem cannot be null");
        this.changeoverServiceMap = serviceProblem.getChangeoverServiceMap();
        this.resourceSwitchServiceMap = serviceProblem.getResourceSwitchServiceMap();
        this.mutualExclusionServiceMap = serviceProblem.getMutualExclusionServiceMap();
    }

    public BigDecimal getChangeoverTime(Long productionLineId, Long fromResourceId, Long toResourceId) {

        // A null or 0 source resource means there is no previous resource to change over from, so
        // no changeover time is charged whatever the line's rules are.
        if (fromResourceId == null || fromResourceId == 0) {
            return BigDecimal.ZERO;
        }

        ChangeoverService changeoverService = changeoverServiceMap.get(productionLineId);
        return changeoverService == null ? BigDecimal.ZERO :
                changeoverService.getChangeoverTime(fromResourceId, toResourceId);
    }

    public BigDecimal getResourceSwitchTime(long productionLineId, long fromResourceId, long toResourceId) {

        // Unlike getChangeoverTime, the source id is not checked for 0 and goes to the switch
        // service as it is. The primitive line id is boxed for the map lookup.
        ResourceSwitchService resourceSwitchService = resourceSwitchServiceMap.get(productionLineId);
        return resourceSwitchService == null ? BigDecimal.ZERO :
                resourceSwitchService.getSwitchTime(fromResourceId, toResourceId);
    }

    public int getMaxChangeoverCount(Long productionLineId) {
        ChangeoverService changeoverService = changeoverServiceMap.get(productionLineId);
        return changeoverService == null ? 0 : changeoverService.getMaxChangeoverCount();
    }

    /**
     * 判断是否存在资源互斥服务
     *
     * @param productionLineId 生产线ID
     * @return 是否存在
     */
    public boolean hasMutualExclusionService(Long productionLineId) {
        return mutualExclusionServiceMap.get(productionLineId) != null;
    }

    /**
     * 判断两个资源是否互斥
     *
     * @param productionLineId 生产线ID
     * @param fromResourceId   从资源
     * @param toResourceId     到资源
     * @return 是否互斥
     */
    public boolean isMutuallyExclusive(Long productionLineId, Long fromResourceId, Long toResourceId) {

        MutualExclusionService mutualExclusionService = mutualExclusionServiceMap.get(productionLineId);

        // Short-circuits to false when the line has no exclusion service, so resources on such a
        // line are never exclusive.
        return mutualExclusionService != null
                && mutualExclusionService.isMutuallyExclusive(fromResourceId, toResourceId);
    }
}
