/*
 * Reads the "orders" list from the context params and puts the same list back under the same key,
 * so the params are left as they were.
 */
package kd.mmc.pfcs.service.scheduling.task.step;

import java.util.List;

import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mpscmm.msplan.calculation.service.CalculationContext;
import kd.mpscmm.msplan.calculation.service.step.AbstractCalculationStep;

public class CreateOrdersCalculationStep extends AbstractCalculationStep {

    public CreateOrdersCalculationStep(long id, String name, int order) {
        super(id, name, order);
    }

    @Override
    protected void doExecute(CalculationContext calculationContext) {
        List<Order> orders = (List<Order>) calculationContext.getParams().get("orders");
        calculationContext.getParams().put("orders", orders);
    }
}
