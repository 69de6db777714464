/*
 * Turns rows fetched from a configured data source into Order objects, applying the caller's
 * filter at fetch time. Rows are mapped one by one, in the order the data set yields them.
 */
package kd.mmc.pfcs.service.scheduling.task.node;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

public class CreateOrders {

    public List<Order> create(Long dataSourceId, QFilter qFilter) {
        List<Order> orders = new ArrayList<>(16);
        // try-with-resources closes the DataSet even when reading or mapping a row throws, and in
        // that case no partial list is returned.
        try (
                DataSet resourceDataSet = DataSourceFetchDataUtil.getDataSetByModel(dataSourceId, null, qFilter)
        ) {
            while (resourceDataSet.hasNext()) {
                Row next = resourceDataSet.next();
                Order order = createOrderByDataSetRow(next);
                orders.add(order);
            }
        }
        return orders;
    }

    /**
     * Copies one row into a new Order. Header columns and entryentity columns share the row, so
     * each row gives one Order that carries both the bill id and the entry id.
     */
    private static Order createOrderByDataSetRow(Row row) {
        Order order = new Order();
        order.setId(row.getLong("id"));
        order.setEntryId(row.getLong("entryentity.id"));
        order.setBillNo(row.getString("billno"));
        order.setMaterielId(row.getLong("materiel"));
        order.setSourceUnitId(row.getLong("sourceunit"));
        order.setSourceBillId(row.getLong("sourcebillid"));
        order.setProductOrgId(row.getLong("productorg"));
        order.setDemandDate(row.getDate("demanddate"));
        order.setSourceBillType(row.getString("sourcebilltype"));
        order.setOrderQty(row.getBigDecimal("orderqty"));
        order.setSourceBillNo(row.getString("sourcebillno"));
        order.setUnscheduledQty(row.getBigDecimal("entryentity.unscheduledqty"));
        order.setDemandOrgId(row.getLong("demandorg"));
        return order;
    }
}
