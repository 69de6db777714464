/*
 * Precomputes, once per problem, the data the sampler reads on every call: the problem's orders,
 * the resources that are production lines, and two lookups keyed by order entry id, one for demand
 * date and one for the order itself. All are built in the constructor, and both maps keep the
 * orders' list order.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.sampler;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.model.resource.Resource;

public class SamplerInfo {

    /**
     * Only resources that are ProductionLine instances, in resource order. Units and capacities
     * are read from these lines.
     */
    public final List<ProductionLine> initLines;

    public final List<Order> orders;

    /**
     * Order entry id to demand date. Null dates are stored as values, so a lookup returns null
     * both for missing ids and for orders without a date.
     */
    public Map<Long, Date> demandDateMap;

    /**
     * Order entry id to order. When two orders share an id, the first one is kept.
     */
    public Map<Long, Order> orderMap;

    public SamplerInfo(Problem<?> problem) {
        this.orders = problem.getOrders();
        this.initLines = getProductionLine(problem);
        this.demandDateMap = demandDateByOrder(this.orders);
        this.orderMap = getOrderMap(this.orders);
    }

    private static List<ProductionLine> getProductionLine(Problem<?> pb) {
        List<ProductionLine> out = new ArrayList<>();
        for (Object o : pb.getResources()) {
            // Every resource must be a Resource, or the cast throws ClassCastException; non-line
            // resources are then skipped.
            Resource r = (Resource) o;
            if (r instanceof ProductionLine) {
                ProductionLine line = (ProductionLine) r;
                out.add(line);
            }
        }
        return out;
    }

    private static Map<Long, Date> demandDateByOrder(List<Order> orders) {
        Map<Long, Date> out = new LinkedHashMap<>();
        // Null orders and null entry ids are skipped.
        orders.stream().filter(Objects::nonNull).forEach(order -> {
            Long key = order.getEntryId();
            java.util.Date value = order.getDemandDate();
            if (key != null && !out.containsKey(key)) out.put(key, value);
        });
        return out;
    }

    private static Map<Long, Order> getOrderMap(List<Order> orders) {
        Map<Long, Order> orderMap = orders.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(
                        Order::getEntryId,
                        Function.identity(),
                        (a, b) -> a,
                        LinkedHashMap::new));
        return orderMap;
    }
}
