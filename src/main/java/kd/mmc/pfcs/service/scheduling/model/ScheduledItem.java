/*
 * Records one piece of a line's scheduled sequence: a production unit, the quantity placed on it
 * and, optionally, the order it serves. The material id, line id and hourly capacity getters read
 * straight through to the wrapped unit, so they reflect that object's current values.
 */
package kd.mmc.pfcs.service.scheduling.model;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionUnit;

/**
 * 排产顺序项，记录一个生产单元的排产结果
 */
public class ScheduledItem {
	//排产生产图
	private ProductionUnit base;
	//排产数量
	private BigDecimal qty;
	//排产订单id
	private Long orderId;

	public ScheduledItem(ProductionUnit base, BigDecimal qty) {
		if (base == null) {
			throw new IllegalArgumentException(ResManager.loadKDString("排产对象为空", "ScheduledItem_0", "mmc-pfcs-service", new Object[0]));
		}
		this.base = base;
		// 确保数量非负
		this.qty = qty == null ? BigDecimal.ZERO : qty.max(BigDecimal.ZERO);
	}

	/**
	 * orderId stays null when the two-argument constructor is used.
	 */
	public ScheduledItem(ProductionUnit base, BigDecimal qty, Long orderId) {
		this(base, qty);
		this.orderId = orderId;
	}

	public ProductionUnit getBase() {
		return base;
	}

	public BigDecimal getQty() {
		return qty;
	}

	/**
	 * 物料id
	 *
	 * @return
	 */
	public String getMaterialIdStr() {
		return String.valueOf(base.getPronumid());
	}

	public Long getMaterialIdLong() {
		return base.getPronumid();
	}

	/**
	 * 生产线id
	 *
	 * @return
	 */
	public Long getLineId() {
		return base.getProductionLineId();
	}

	public Long getOrderId() {
		return orderId;
	}

	public double getCapacityPerHour() {
		return base.getCapacityPerHour();
	}
}
