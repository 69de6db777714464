/*
 * Holds the inputs of one scheduling problem: the orders, the resources typed by T, a constraint
 * manager and an objective evaluator manager. Each is filled through its setter after construction
 * and starts out null.
 */
package kd.mmc.pfcs.service.scheduling.model;

import java.util.List;

import kd.mmc.pfcs.service.scheduling.constraint.ConstraintManager;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.resource.Resource;
import kd.mmc.pfcs.service.scheduling.objective.ObjectiveEvaluatorManager;

/**
 * 排程问题
 * @param <T>资源类型
 */
public class Problem<T extends Resource> {

    /**
     * The id has only a setter in this class.
     */
    private String id;
    private List<Order> orders; // 待排订单
    private List<T> resources; // 资源（产线）
    private ConstraintManager constraintManager; // 约束管理
    private ObjectiveEvaluatorManager objectiveEvaluatorManager; // 目标评估管理

    public void setId(String id) {
        this.id = id;
    }

    public List<Order> getOrders() {
        return orders;
    }

    /**
     * Keeps the caller's list itself, so later additions to or removals from that list are visible
     * through getOrders.
     */
    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }

    /**
     * T extends Resource, so callers get their concrete resource type back without casts.
     */
    public List<T> getResources() {
        return resources;
    }

    /**
     * Stores the given list without copying it, just like setOrders.
     */
    public void setResources(List<T> resources) {
        this.resources = resources;
    }

    public ConstraintManager getConstraintManager() {
        return constraintManager;
    }

    public void setConstraintManager(ConstraintManager constraintManager) {
        this.constraintManager = constraintManager;
    }

    public ObjectiveEvaluatorManager getObjectiveEvaluatorManager() {
        return objectiveEvaluatorManager;
    }

    public void setObjectiveEvaluatorManager(ObjectiveEvaluatorManager objectiveEvaluatorManager) {
        this.objectiveEvaluatorManager = objectiveEvaluatorManager;
    }
}
