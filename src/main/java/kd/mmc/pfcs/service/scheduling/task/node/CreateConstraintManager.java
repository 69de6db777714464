/*
 * Builds the scheduling constraint set for a group of production lines. It reads each line's
 * changeover and mutual-exclusion rule ids, then groups the lines by rule id so each rule is
 * loaded and parsed only once. Every line is then mapped to the service built from its rule. The
 * resulting per-line maps are stored on the problem and also passed to the two registered
 * constraints, so both query the same service instances.
 */
package kd.mmc.pfcs.service.scheduling.task.node;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pfcs.service.scheduling.constraint.ChangeoverConstraint;
import kd.mmc.pfcs.service.scheduling.constraint.ConstraintManager;
import kd.mmc.pfcs.service.scheduling.constraint.MutualExclusionConstraint;
import kd.mmc.pfcs.service.scheduling.model.ServiceProblem;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.service.changeover.ChangeoverService;
import kd.mmc.pfcs.service.scheduling.service.changeover.ChangeoverServiceImpl;
import kd.mmc.pfcs.service.scheduling.service.mutualexclusion.MutualExclusionService;
import kd.mmc.pfcs.service.scheduling.service.mutualexclusion.MutualExclusionServiceImpl;

public class CreateConstraintManager {

    public ConstraintManager create(List<Long> productionLineIds, ServiceProblem<ProductionLine> problem) {
        // queryType limits each load to the listed fields, and it is reassigned below for each
        // entity that gets loaded.
        DynamicObjectType queryType = EntityMetadataCache.getSubDataEntityType("pfcs_prolineruledef", Sets.newHashSet("prochangerules_id", "mutexrules_id", "exchangeresource_id"));
        Map<Long, Set<Long>> changeoverMap = new HashMap<>(16);
        Map<Long, Set<Long>> mutualExclusionMap = new HashMap<>(16);
        // The result map is keyed by production line id, and the key is cast back to Long below.
        Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache(productionLineIds.toArray(), queryType);
        for (Map.Entry<Object, DynamicObject> entry : cache.entrySet()) {
            Long productionLineId = (Long) entry.getKey();
            DynamicObject dynamicObject = entry.getValue();
            changeoverMap.computeIfAbsent(dynamicObject.getLong("prochangerules_id"), k -> new HashSet<>()).add(productionLineId);
            mutualExclusionMap.computeIfAbsent(dynamicObject.getLong("mutexrules_id"), k -> new HashSet<>()).add(productionLineId);
        }
        Map<Long, ChangeoverService> changeoverServiceMap = new HashMap<>(16);
        queryType = EntityMetadataCache.getSubDataEntityType("pfcs_exchangerule", Sets.newHashSet("changemaxtime", "entryentity.prepronum_id", "entryentity.afterpronum_id", "entryentity.changeloss", "entryentity.timeunit"));
        // Loads each distinct changeover rule once, using the collected rule ids as keys.
        Map<Object, DynamicObject> changeoverRuleCache = BusinessDataServiceHelper.loadFromCache(changeoverMap.keySet().toArray(), queryType);
        for (Map.Entry<Object, DynamicObject> entry : changeoverRuleCache.entrySet()) {
            Long changeoverRuleId = (Long) entry.getKey();
            Set<Long> productionLineIdSet = changeoverMap.get(changeoverRuleId);
            // One ChangeoverServiceImpl is built per rule and shared by every line in its set. A
            // line whose rule is not returned by the load gets no entry in changeoverServiceMap.
            ChangeoverServiceImpl changeoverService = new ChangeoverServiceImpl();
            changeoverService.init(entry.getValue());
            for (Long productionLineId : productionLineIdSet) {
                changeoverServiceMap.put(productionLineId, changeoverService);
            }
        }
        Map<Long, MutualExclusionService> mutualExclusionServiceMap = new HashMap<>(16);
        queryType = EntityMetadataCache.getSubDataEntityType("pfcs_mutexrule", Sets.newHashSet("entryentity.objpronum_id", "entryentity.objtype"));
        Map<Object, DynamicObject> mutualExclusionRuleCache = BusinessDataServiceHelper.loadFromCache(mutualExclusionMap.keySet().toArray(), queryType);
        for (Map.Entry<Object, DynamicObject> entry : mutualExclusionRuleCache.entrySet()) {
            Long mutualExclusionRuleId = (Long) entry.getKey();
            Set<Long> productionLineIdSet = mutualExclusionMap.get(mutualExclusionRuleId);
            MutualExclusionServiceImpl mutualExclusionService = new MutualExclusionServiceImpl();
            // Mutual-exclusion rules follow the same pattern: init parses the rule's entries into
            // pair keys, and all lines that reference the rule reuse that one instance.
            mutualExclusionService.init(entry.getValue());
            for (Long productionLineId : productionLineIdSet) {
                mutualExclusionServiceMap.put(productionLineId, mutualExclusionService);
            }
        }
        // The problem receives the very maps the constraints hold, so a later change to either map
        // is visible through both.
        problem.setChangeoverService(changeoverServiceMap);
        problem.setMutualExclusionService(mutualExclusionServiceMap);
        ConstraintManager manager = new ConstraintManager();
        // Changeover is registered before mutual exclusion. The two constraints differ in their
        // integer argument, 1 versus 2, and share the value 0.5.
        manager.registerConstraint(new ChangeoverConstraint("ChangeoverConstraint", 1, 0.5, changeoverServiceMap));
        manager.registerConstraint(new MutualExclusionConstraint("MutualExclusionConstraint", 2, 0.5, mutualExclusionServiceMap));
        return manager;
    }
}
