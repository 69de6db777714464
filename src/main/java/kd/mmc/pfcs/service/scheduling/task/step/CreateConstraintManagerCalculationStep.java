/*
 * Groups the production lines by their changeover rule, mutual exclusion rule and resource switch
 * rule ids, and loads each referenced rule once from cache. For every rule it builds one
 * initialised service, which all the lines sharing that rule point to. The three maps from line id
 * to service, plus a ConstraintManager holding the changeover, mutual exclusion and mold use
 * constraints, are stored in the context params for the problem-building step. The step needs the
 * "resources" list that the resource creation step puts there.
 */
package kd.mmc.pfcs.service.scheduling.task.step;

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
import kd.mmc.pfcs.service.scheduling.constraint.MoldUseConstraint;
import kd.mmc.pfcs.service.scheduling.constraint.MutualExclusionConstraint;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.service.changeover.ChangeoverService;
import kd.mmc.pfcs.service.scheduling.service.changeover.ChangeoverServiceImpl;
import kd.mmc.pfcs.service.scheduling.service.changeover.ResourceSwitchService;
import kd.mmc.pfcs.service.scheduling.service.changeover.ResourceSwitchServiceImpl;
import kd.mmc.pfcs.service.scheduling.service.mutualexclusion.MutualExclusionService;
import kd.mmc.pfcs.service.scheduling.service.mutualexclusion.MutualExclusionServiceImpl;
import kd.mpscmm.msplan.calculation.service.CalculationContext;
import kd.mpscmm.msplan.calculation.service.step.AbstractCalculationStep;

/**
 * 创建约束管理器
 */
public class CreateConstraintManagerCalculationStep extends AbstractCalculationStep {

    public CreateConstraintManagerCalculationStep(long id, String name, int order) {
        super(id, name, order);
    }

    @Override
    protected void doExecute(CalculationContext calculationContext) {
        List<ProductionLine> resources = (List<ProductionLine>)calculationContext.getParams().get("resources");
        create(resources);
    }

    /**
     * Writes its results through the inherited calculationContext field, so it has to run with
     * that field set, as it is when called from doExecute.
     */
    public void create(List<ProductionLine> resources) {
        Map<Long, Set<Long>> changeoverMap = new HashMap<>(16);
        Map<Long, Set<Long>> resourceSwitchMap = new HashMap<>(16);
        Map<Long, Set<Long>> mutualExclusionMap = new HashMap<>(16);
        for (ProductionLine productionLine : resources) {
            changeoverMap.computeIfAbsent(productionLine.getChangelineid(), k -> new HashSet<>()).add(productionLine.getBasedataId());
            mutualExclusionMap.computeIfAbsent(productionLine.getMutualid(), k -> new HashSet<>()).add(productionLine.getBasedataId());
            resourceSwitchMap.computeIfAbsent(productionLine.getChangeResourceId(), k -> new HashSet<>()).add(productionLine.getBasedataId());
        }
        Map<Long, ChangeoverService> changeoverServiceMap = new HashMap<>(16);
        // Loads only the rule fields that ChangeoverServiceImpl.init reads: the header maximum
        // time and the entry rows of before and after products, loss and time unit.
        DynamicObjectType queryType = EntityMetadataCache.getSubDataEntityType("pfcs_exchangerule",
                Sets.newHashSet("changemaxtime", "entryentity.prepronum_id", "entryentity.afterpronum_id", "entryentity.changeloss", "entryentity.timeunit"));
        // Only rules present in the returned map produce a service, so a line whose rule is absent
        // gets no entry in changeoverServiceMap.
        Map<Object, DynamicObject> changeoverRuleCache = BusinessDataServiceHelper.loadFromCache(changeoverMap.keySet().toArray(), queryType);
        for (Map.Entry<Object, DynamicObject> entry : changeoverRuleCache.entrySet()) {
            Long changeoverRuleId = (Long)entry.getKey();
            Set<Long> productionLineIdSet = changeoverMap.get(changeoverRuleId);
            // One instance per rule is shared by all of that rule's lines, so init runs once per
            // rule rather than once per line.
            ChangeoverServiceImpl changeoverService = new ChangeoverServiceImpl();
            changeoverService.init(entry.getValue());
            for (Long productionLineId : productionLineIdSet) {
                changeoverServiceMap.put(productionLineId, changeoverService);
            }
        }
        Map<Long, MutualExclusionService> mutualExclusionServiceMap = new HashMap<>(16);
        // Mutual exclusion rules are loaded with only their entry object and object type fields,
        // and are then grouped the same way as changeover rules.
        queryType = EntityMetadataCache.getSubDataEntityType("pfcs_mutexrule", Sets.newHashSet("entryentity.objpronum_id", "entryentity.objtype"));
        Map<Object, DynamicObject> mutualExclusionRuleCache = BusinessDataServiceHelper.loadFromCache(mutualExclusionMap.keySet().toArray(), queryType);
        for (Map.Entry<Object, DynamicObject> entry : mutualExclusionRuleCache.entrySet()) {
            Long mutualExclusionRuleId = (Long)entry.getKey();
            Set<Long> productionLineIdSet = mutualExclusionMap.get(mutualExclusionRuleId);
            MutualExclusionServiceImpl mutualExclusionService = new MutualExclusionServiceImpl();
            mutualExclusionService.init(entry.getValue());
            for (Long productionLineId : productionLineIdSet) {
                mutualExclusionServiceMap.put(productionLineId, mutualExclusionService);
            }
        }
        Map<Long, ResourceSwitchService> resourceSwitchServiceMap = new HashMap<>(16);
        // Resource switch rules are loaded with the before and after resource, switch time and
        // time unit entry fields.
        queryType = EntityMetadataCache.getSubDataEntityType("pfcs_exchangeresource",
                Sets.newHashSet("entryentity.beforeresource_id", "entryentity.afterresource_id", "entryentity.changetime", "entryentity.timeunit"));
        Map<Object, DynamicObject> resourceSwitchRuleCache = BusinessDataServiceHelper.loadFromCache(resourceSwitchMap.keySet().toArray(), queryType);
        for (Map.Entry<Object, DynamicObject> entry : resourceSwitchRuleCache.entrySet()) {
            Long ruleId = (Long)entry.getKey();
            Set<Long> productionLineIdSet = resourceSwitchMap.get(ruleId);
            ResourceSwitchServiceImpl resourceSwitchService = new ResourceSwitchServiceImpl();
            resourceSwitchService.init(entry.getValue());
            for (Long productionLineId : productionLineIdSet) {
                resourceSwitchServiceMap.put(productionLineId, resourceSwitchService);
            }
        }
        // 约束注册
        ConstraintManager constraintManager = new ConstraintManager();
        // Resource switch services are not wrapped in a constraint here; they are only published
        // in the params.
        constraintManager.registerConstraint(new ChangeoverConstraint("ChangeoverConstraint", 1, 0.5, changeoverServiceMap));
        constraintManager.registerConstraint(new MutualExclusionConstraint("MutualExclusionConstraint", 2, 0.5, mutualExclusionServiceMap));
        constraintManager.registerConstraint(new MoldUseConstraint("MoldUseConstraint", 3, 0.5));
        calculationContext.getParams().put("changeoverServiceMap", changeoverServiceMap);
        calculationContext.getParams().put("resourceSwitchServiceMap", resourceSwitchServiceMap);
        calculationContext.getParams().put("mutualExclusionServiceMap", mutualExclusionServiceMap);
        calculationContext.getParams().put("constraintManager", constraintManager);
    }
}
