/*
 * Extends the base Problem with per-id lookup tables for the changeover, resource-switch and
 * mutual-exclusion services and for already occupied capacity, so the scheduler can fetch the
 * rules for a given Long id. The maps are injected whole through setters and held by reference, so
 * later changes the caller makes to them are seen here.
 */
package kd.mmc.pfcs.service.scheduling.model;

import java.util.List;
import java.util.Map;

import kd.mmc.pfcs.service.scheduling.model.capacity.OccupiedCapacity;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.resource.Resource;
import kd.mmc.pfcs.service.scheduling.service.changeover.ChangeoverService;
import kd.mmc.pfcs.service.scheduling.service.changeover.ResourceSwitchService;
import kd.mmc.pfcs.service.scheduling.service.mutualexclusion.MutualExclusionService;

/**
 * 服务类问题
 * @param <T>资源类型
 */
public class ServiceProblem<T extends Resource> extends Problem{

	/**
	 * 换产服务
	 */
	private Map<Long, ChangeoverService> changeoverServiceMap;
	private Map<Long, ResourceSwitchService> resourceSwitchServiceMap;
	private Map<Long, MutualExclusionService> mutualExclusionServiceMap; // 互斥规则服务
	private Map<Long, List<OccupiedCapacity>> occupiedCapacityMap;

	/**
	 * Delegates to Map.get, so it returns null for an id with no entry and throws
	 * NullPointerException if setChangeoverService has not been called yet.
	 */
	public ChangeoverService getChangeoverService(Long id) {
		return changeoverServiceMap.get(id);
	}

	public void setChangeoverService(Map<Long,ChangeoverService> changeoverServiceMap) {
		this.changeoverServiceMap = changeoverServiceMap;
	}

	/**
	 * Same lookup rule as getChangeoverService: null for an unknown id, NullPointerException
	 * before the map is set.
	 */
	public MutualExclusionService getMutualExclusionService(Long id) {
		return mutualExclusionServiceMap.get(id);
	}

	public void setMutualExclusionService(Map<Long, MutualExclusionService> mutualExclusionServiceMap) {
		this.mutualExclusionServiceMap = mutualExclusionServiceMap;
	}

	/**
	 * Only delegates to Problem.getOrders and changes nothing.
	 */
	@Override
	public List<Order> getOrders() {
		return super.getOrders();
	}

	public Map<Long, ChangeoverService> getChangeoverServiceMap() {
		return changeoverServiceMap;
	}

	public Map<Long, MutualExclusionService> getMutualExclusionServiceMap() {
		return mutualExclusionServiceMap;
	}

	public void setResourceSwitchService(Map<Long, ResourceSwitchService> resourceSwitchServiceMap) {
		this.resourceSwitchServiceMap = resourceSwitchServiceMap;
	}
	public Map<Long, ResourceSwitchService> getResourceSwitchServiceMap() {
		return resourceSwitchServiceMap;
	}

	public Map<Long, List<OccupiedCapacity>> getOccupiedCapacityMap() {
		return occupiedCapacityMap;
	}

	public void setOccupiedCapacityMap(Map<Long, List<OccupiedCapacity>> occupiedCapacityMap) {
		this.occupiedCapacityMap = occupiedCapacityMap;
	}
}
