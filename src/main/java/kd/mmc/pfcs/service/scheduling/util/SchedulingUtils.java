/*
 * Helpers for the scheduling engine that convert durations to seconds and translate between
 * quantity and capacity, plus a query that turns unscheduled-order records into one row per
 * schedulable portion. sortUnScheduledOrders depends on getAllOrderFields to build its select list
 * from the entity metadata. It queries the orders, folds each order's entry rows into the rows
 * still needing scheduling, and can then reorder them with a priority model. All durations and
 * capacities here are whole or fractional seconds held as BigDecimal.
 */
package kd.mmc.pfcs.service.scheduling.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.service.scheduling.model.Shift;
import kd.mpscmm.msplan.business.helper.PriorityCalculationHelper;
import kd.mpscmm.msplan.calculation.util.convert.ConvertUtils;

public class SchedulingUtils {

	private static final BigDecimal SECONDS_PER_HOUR = BigDecimal.valueOf(3600L);
	private static final BigDecimal SECONDS_PER_MINUTE = BigDecimal.valueOf(60L);
	
	/**
	 * 将与时间单位相关的时间乘以合适的系数，转换为秒
	 * @param timeunit
	 * @param time
	 * @return
	 */
	public static BigDecimal toSeconds(String timeunit, BigDecimal time) {
		// 时间单位转换
		if ("A".equals(timeunit)) { // 小时
			time = time.multiply(SECONDS_PER_HOUR);
		} else if ("B".equals(timeunit)) { // 分钟
			time = time.multiply(SECONDS_PER_MINUTE);
		}
		return time;
	}
	
	/**
	 * 计算班次持续时间
	 * @param shift
	 * @return
	 */
	public static BigDecimal calculateDuration(Shift shift) {
		return calculateDuration(shift.getBeginTime(), shift.getEndTime());
	}
	
	/**
	 * 计算时间段的持续时间
	 * @param startTime 开始时间
	 * @param endTime 结束时间
	 * @return 持续时间(秒)
	 */
	public static BigDecimal calculateDuration(long startTime, long endTime) {
		// The millisecond difference is divided as a long, so the fraction of a second is
		// truncated toward zero. For example, 90,500 ms becomes 90 s.
		return BigDecimal.valueOf((endTime - startTime) / 1000);
	}
	
	/**
	 * 根据数量与工时计算产能
	 * @param qty 数量
	 * @param secondsPerUnit 单件工时(as seconds)
	 * @return
	 */
	public static BigDecimal calculateCapacity(BigDecimal qty, BigDecimal secondsPerUnit) {
		// Scale 0 with UP rounds any fractional second up. For example, 3 units at 2.5 s give 7.5,
		// which returns 8.
		return qty.multiply(secondsPerUnit).setScale(0, RoundingMode.UP);
	}
	
	/**
	 * 根据产能与工时计算数量
	 * @param capacity 产能(as seconds)
	 * @param secondsPerUnit 单件工时
	 * @return
	 */
	public static BigDecimal calculateQty(BigDecimal capacity, BigDecimal secondsPerUnit) {
		// Rounds down to whole units so the result never exceeds the capacity. For example, 100 s
		// at 30 s per unit gives 3. A zero secondsPerUnit throws ArithmeticException.
		return capacity.divide(secondsPerUnit, 0, RoundingMode.DOWN);
	}
	
	/**
	 * 根据给定的订单ID，查询并排序出符合条件的订单记录。
	 *
	 * @param ids 订单ID数组，用于指定查询哪些订单
	 * @param priorityModelId 优先级模型ID，用于指定排序时使用的优先级模型
	 * @return 排序后的订单数据集
	 *
	 * 此方法首先构造一个查询条件，包括订单ID的过滤，然后执行查询并分组，
	 * 最后根据优先级模型ID进行排序（如果传入了有效的ID）。
	 */
	public static DataSet sortUnScheduledOrders(Object[] ids, long priorityModelId) {
		String selectFields = getAllOrderFields();
		// The calcline/appointline and priority fields are appended when the metadata-derived list
		// lacks them, because the reduce step and the priority sort read them.
		if (!selectFields.contains("entryentity.calcline")) {
			selectFields += ",entryentity.calcline,entryentity.appointline";
		}
		if (!selectFields.contains("priority")) {
			selectFields += ",priority";
		}
		QFilter[] filters = {new QFilter("id","in",ids)};
		DataSet dataSet = QueryServiceHelper.queryDataSet("", "pfcs_unscheduledorders", selectFields, filters, null, -1);
		// Captured before grouping so the reducer can find field indexes and report the same
		// layout as its result.
		final RowMeta rowMeta = dataSet.getRowMeta();
		
		// 分组统计，产生一行标准数据
		dataSet = dataSet.groupBy(new String[] {"id"})
				.reduceGroup(new ReduceGroupFunctionWithCollector() {
					private static final long serialVersionUID = -4731410724685278784L;
	
					/**
					 * 重写方法：根据分录信息过滤数据集中的行。
					 *
					 * @param iterator 行迭代器
					 * @param collector 数据收集器，用于收集处理后的行数据
					 *
					 * 该方法用于遍历 iterator 中的每一行, 检查每行的 entryentity 列中是否包含有效的 calcline | appointline 值
					 * 如果包含，则根据指定的条件收集行数据到 collector 中。
					 */
					@Override
					public void reduce(Iterator<Row> iterator, Collector collector) {
						Row persistedRow = null;
						// 1. 累计已下达数量
						BigDecimal totolAssaginedQty = BigDecimal.ZERO;
						while (iterator.hasNext()) {
							Row row = iterator.next();
							if (persistedRow == null) {
								// The first row is persisted and kept so its header fields can
								// still be read after the iterator has moved on.
								persistedRow = RowUtil.persist(row);
								row = persistedRow;
							}
							long appointline = ConvertUtils.toLong(row.get("entryentity.appointline_id"));
							// An appointed line takes precedence over a calculated line. Rows with
							// neither are skipped entirely, so they add nothing to the assigned
							// total and are not emitted.
							if (appointline == 0L) {
								appointline = ConvertUtils.toLong(row.get("entryentity.calcline_id"));
							}
							if (appointline == 0L) {
								continue;
							}
							// 计算已下达数量
							BigDecimal assaginedQty = row.getBigDecimal("entryentity.assaginedqty");
							if (assaginedQty != null) {
								totolAssaginedQty = totolAssaginedQty.add(assaginedQty);
							}
							// 只收集有未排产量的记录
							BigDecimal unScheduledQty = row.getBigDecimal("entryentity.unscheduledqty");
							// Entry rows are emitted as they are only when their own unscheduled
							// quantity is positive.
							if (unScheduledQty != null && unScheduledQty.compareTo(BigDecimal.ZERO) > 0) {
								collector.collect(RowUtil.toArray(row));
							}
						}
						// 2. 计算未排产量
						if (persistedRow != null) {
							Long id = persistedRow.getLong("id");
							BigDecimal orderQty = persistedRow.getBigDecimal("orderqty");
							// Whatever part of the order quantity is not yet assigned becomes one
							// synthetic row. For example, orderqty 100 with entries assigned 30
							// and 50 yields an extra row with unscheduledqty 20. When the entries
							// already assign 100 or more, no row is produced.
							if (orderQty.compareTo(totolAssaginedQty) > 0) {
								// 按此方式循环，当前一定有未排产量
								// 产生一行最终结果
								// 复制一份
								Object[] values = RowUtil.toArray(persistedRow);
								Object[] newValues = Arrays.copyOf(values, values.length);
								// 将主实体的 ID 赋值给分录的 ID
								newValues[rowMeta.getFieldIndex("entryentity.id")] = id;
								// 清空相关字段
								newValues[rowMeta.getFieldIndex("entryentity.calcline_id")] = 0L;
								newValues[rowMeta.getFieldIndex("entryentity.appointline_id")] = 0L;
								newValues[rowMeta.getFieldIndex("entryentity.appointschedudate")] = null;
								newValues[rowMeta.getFieldIndex("entryentity.unscheduledqty")] = orderQty.subtract(totolAssaginedQty);
								collector.collect(newValues);
							}
						}
					}
	
					/**
					 * 获取结果行的行数据结构
					 * 
					 * 本方法重写了一个父类或接口的方法，旨在返回一个特定的行数据结构。
					 * 它负责提供关于结果集中每一行的元数据信息，以便于对结果集进行后续处理或展示。
					 * 
					 * @return RowMeta 返回一个描述结果集每一行结构的对象。
					 */
					@Override
					public RowMeta getResultRowMeta() {
						// Returns the queried layout unchanged, so every collected array must
						// follow its field order.
						return rowMeta;
					}
				});
		// A zero model id skips prioritising, and the rows stay in the order groupBy/reduce
		// produced them.
		if (priorityModelId != 0L) {
			// 应用优先级
			dataSet = PriorityCalculationHelper.sortByDataSet(priorityModelId, dataSet);
		} 
		return dataSet;
	}
	
	/**
	 * 获取查询未排产订单实体的所有字段
	 * 
	 * 本方法获取未排产订单实体下所有字段的名称，包括简单属性和分录 entryentity 中的简单属性。
	 * 每个字段名称之间用逗号分隔，如果是分录中的字段，则字段名称将自动添加一个"entryentity"前缀。
	 * 
	 * @return String 返回一个包含所有字段名称的字符串，字段名称之间用逗号分隔。
	 */
	public static String getAllOrderFields() {
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pfcs_unscheduledorders");
		StringBuilder sb = new StringBuilder(16);
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		List<ISimpleProperty> simpleProperties = properties.getSimpleProperties(true);
		// Header simple properties come first as bare names. Checking the builder length keeps a
		// leading comma out of the list.
		for (ISimpleProperty simpleProperty : simpleProperties) {
			if (sb.length() != 0) {
				sb.append(',');
			}
			sb.append(simpleProperty.getName());
		}
		List<ICollectionProperty> collectionProperties = properties.getCollectionProperties(true);
		for (ICollectionProperty collectionProperty : collectionProperties) {
			// Only the collection named entryentity is expanded, and its simple properties are
			// written as "entryentity.name". All other collections are left out of the select
			// list.
			if ("entryentity".equals(collectionProperty.getName())) {
				properties = collectionProperty.getItemType().getProperties();
				simpleProperties = properties.getSimpleProperties(true);
				for (IDataEntityProperty entryProperty : simpleProperties) {
					if (sb.length() != 0) {
						sb.append(',');
					}
					String propertyName = entryProperty.getName();
					sb.append("entryentity").append('.').append(propertyName);
				}
			}
		}
		return sb.toString();
	}
}
