/*
 * Splits one shift capacity into consecutive, non-overlapping pieces along a list of occupied time
 * windows. Each piece is marked occupied or free. The isScheduledOccupied flag decides whether the
 * mark goes on the scheduled-occupied flag or on the resource-occupied flag. The occupied windows
 * must already be merged and sorted by start, because the loop stops at the first window starting
 * at or after the shift end.
 */
package kd.mmc.pfcs.service.scheduling.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.mmc.pfcs.service.scheduling.model.TimeWindow;
import kd.mmc.pfcs.service.scheduling.model.capacity.ShiftCapacity;

/**
 * 班次工具类
 * <br>
 */
public class ShiftUtils {
	
	/**
	 * 分割班次产能以排除被占用时间，同时识别出被真实占用的部分
	 * @param shiftCapacity 班次产能
	 * @param occupiedTimeWindows 被占用时间窗口(已合并排序)
	 * @param isScheduledOccupied 是否由于排产占用，否则是资源计划占用
	 * @return 分割后的班次产能
	 */
	public static List<ShiftCapacity> splitShiftCapacity(ShiftCapacity shiftCapacity, List<TimeWindow> occupiedTimeWindows, boolean isScheduledOccupied) {
		Date shiftEndTime = shiftCapacity.getEndTime();
		Date currentStartTime = shiftCapacity.getStartTime();
		List<ShiftCapacity> splitResult = new ArrayList<>(10);
		
		// Example: a shift from 8 to 12 with windows 9–10 and 11–13 yields 8–9 free, 9–10
		// occupied, 10–11 free and 11–12 occupied. It returns at 12 because no time remains.
		for (TimeWindow occupiedTimeWindow : occupiedTimeWindows) {
			Date occupiedStartTime = occupiedTimeWindow.getStartTime();
			Date occupiedEndTime = occupiedTimeWindow.getEndTime();
			// 1. 占用时间段比班次产能段早，忽略
			if (currentStartTime.compareTo(occupiedEndTime) >= 0) {
				continue;
			}
			// 2. 占用时间段比班次产能段晚, 直接退出
			if (shiftEndTime.compareTo(occupiedStartTime) <= 0) {
				// The break is valid only because the windows are sorted, so every later window
				// also starts at or after the shift end.
				break;
			}
			// 3. 重叠
			// 重叠部分开始时间
			Date overlapStartTime = currentStartTime.after(occupiedStartTime) ? currentStartTime : occupiedStartTime;
			// 重叠部分结束时间
			Date overlapEndTime = shiftEndTime.before(occupiedEndTime) ? shiftEndTime : occupiedEndTime;
			// 3.1 前段, 未被占用
			if (currentStartTime.before(overlapStartTime)) {
				splitResult.add(createShiftCapacity(shiftCapacity, currentStartTime, overlapStartTime, isScheduledOccupied, false));
			}
			// 3.2 中间段, 已被占用
			ShiftCapacity newShiftCapacity = createShiftCapacity(shiftCapacity, overlapStartTime, overlapEndTime, isScheduledOccupied, true);
			splitResult.add(newShiftCapacity);
			// 4. 重置currentStartTime为占用段结束时间，继续后面的循环
			currentStartTime = overlapEndTime;
			if (currentStartTime.compareTo(shiftEndTime) >= 0) {
				// 没有剩余时间了，直接退出
				return splitResult;
			}
		}

		// 5. 后面的未占用时间段
		if (currentStartTime.before(shiftEndTime)) {
			splitResult.add(createShiftCapacity(shiftCapacity, currentStartTime, shiftEndTime, isScheduledOccupied, false));
		}
		return splitResult;
	}
	
	/**
	 * 根据给定的班次产能、开始时间、结束时间和占用状态，创建一个新的班次产能对象。
	 *
	 * @param shiftCapacity 原始的班次产能对象，用于复制属性。
	 * @param startTime 新班次产能的开始时间。
	 * @param endTime 新班次产能的结束时间。
	 * @param isScheduledOccupied 是否按已排产处理占用
	 * @param occupied 该时间段是否被占用
	 * @return 返回一个新的班次产能对象。
	 *
	 * 此方法创建一个新的班次产能对象，其属性基于给定的原始班次产能对象。
	 * 按排产占用时设置排产占用状态，否则设置资源占用状态和源ID。
	 */
	private static ShiftCapacity createShiftCapacity(ShiftCapacity shiftCapacity, Date startTime, Date endTime, boolean isScheduledOccupied, boolean occupied) {
		// Each piece is built from the original capacity with new bounds. For resource occupancy,
		// the piece also records the original's id as its source id, for free and occupied pieces
		// alike.
		ShiftCapacity newShiftCapacity = new ShiftCapacity(shiftCapacity, startTime, endTime);
		if (isScheduledOccupied) {
			newShiftCapacity.setScheduledOccupied(occupied);
		} else {
			newShiftCapacity.setResourceOccupied(occupied);
			newShiftCapacity.setSourceId(shiftCapacity.getId());
		}
		return newShiftCapacity;
	}
}
