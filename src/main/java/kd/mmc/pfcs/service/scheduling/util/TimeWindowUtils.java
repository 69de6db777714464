/*
 * Operations on start/end time windows: merging overlapping windows, summing the seconds two
 * window lists share, and testing whether two intervals intersect. calculateOverlapTime expects
 * each list to be sorted and free of internal overlaps, which is the form merge produces.
 */
package kd.mmc.pfcs.service.scheduling.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.mmc.pfcs.service.scheduling.model.TimeWindow;

/**
 * TimeWindowUtils类提供了与时间窗口相关的工具方法。
 * <br>
 */
public class TimeWindowUtils {
	
	/**
	 * 合并重叠的时间窗口
	 *
	 * 该方法接收一个时间窗口的列表，并返回一个合并了重叠窗口的新列表
	 * 为了确保结果的准确性，在处理之前，该方法会先对输入的时间窗口
	 * 根据开始时间进行排序。这样做的目的是为了在处理时，可以按照时间顺序逐个合并重叠的窗口
	 *
	 * @param timeWindows 待处理的时间窗口列表
	 * @return 合并后的时间窗口列表
	 */
	public static List<TimeWindow> merge(List<TimeWindow> timeWindows) {
		// Null or single-element input is returned as the same list object, without a copy.
		if (timeWindows == null) {
			return timeWindows;
		}
		if (timeWindows.size() <= 1) {
			return timeWindows;
		}
		// 排序
		timeWindows.sort(Comparator.comparing(TimeWindow::getStartTime));
		// 合并时间窗口
		TimeWindow current = timeWindows.get(0);
		List<TimeWindow> result = new ArrayList<>();
		for (int i = 1; i < timeWindows.size(); i++) {
			TimeWindow next = timeWindows.get(i);
			// Windows that only touch, where the end equals the next start, are merged too. For
			// example, 8–10, 9–11, 11–12 and 13–14 become 8–12 and 13–14.
			if (current.getEndTime().compareTo(next.getStartTime()) >= 0) {
				Date newEndTime = current.getEndTime().after(next.getEndTime()) ? current.getEndTime() : next.getEndTime();
				current = new TimeWindow(current.getStartTime(), newEndTime);
			} else {
				result.add(current);
				current = next;
			}
		}
		result.add(current);
		return result;
	}
	
	/**
	 * 计算两组时间窗口列表的重叠时间。
	 *
	 * @param timeWindows1 第一组时间窗口列表
	 * @param timeWindows2 第二组时间窗口列表
	 * @return 两组时间窗口的重叠时间
	 */
	public static BigDecimal calculateOverlapTime(List<TimeWindow> timeWindows1, List<TimeWindow> timeWindows2) {
		int i = 0;
		int j = 0;
		BigDecimal totalOverlapTime = BigDecimal.ZERO;
		// Two-pointer sweep over both lists. After each pair, the window that ends first is
		// dropped because it cannot overlap anything later in the other list. Both pointers
		// advance when the windows end together.
		while (i < timeWindows1.size() && j < timeWindows2.size()) {
			TimeWindow timeWindow1 = timeWindows1.get(i);
			TimeWindow timeWindow2 = timeWindows2.get(j);
			Date overlapStartTime = timeWindow1.getStartTime().after(timeWindow2.getStartTime()) ? timeWindow1.getStartTime() : timeWindow2.getStartTime();
			Date overlapEndTime = timeWindow1.getEndTime().before(timeWindow2.getEndTime()) ? timeWindow1.getEndTime() : timeWindow2.getEndTime();
			if (overlapStartTime.compareTo(overlapEndTime) < 0) {
				// Each overlap is truncated to whole seconds separately. For example, 8–10 and
				// 11–12 against 9–11:30 contribute 3600 + 1800 = 5400 seconds.
				totalOverlapTime = totalOverlapTime.add(BigDecimal.valueOf( (overlapEndTime.getTime() - overlapStartTime.getTime()) / 1000));
			}
			// window1没有重合部分, 下一个
			if (timeWindow1.getEndTime().before(timeWindow2.getEndTime())) {
				i += 1;
				continue;
			} else if (timeWindow2.getEndTime().before(timeWindow1.getEndTime())) {
				// window2没有重合部分，下一个
				j += 1;
				continue;
			} else {
				i += 1;
				j += 1;
			}
		}
		return totalOverlapTime;
	}
	
	/**
	 * 判断两个时间段是否有重叠部分
	 *
	 * @param startTime1 第一个时间段的开始时间
	 * @param endTime1   第一个时间段的结束时间
	 * @param startTime2 第二个时间段的开始时间
	 * @param endTime2   第二个时间段的结束时间
	 * @return 如果两个时间段有重叠，则返回true；否则返回false
	 */
	public static boolean isOverlap(Date startTime1, Date endTime1, Date startTime2, Date endTime2) {
		// A missing bound on either interval counts as no overlap.
		if (startTime1 == null || endTime1 == null || startTime2 == null || endTime2 == null) {
			return false;
		}
		// The comparisons are strict, so intervals that only touch, such as 8–10 and 10–12, do not
		// overlap.
		return startTime1.before(endTime2) && startTime2.before(endTime1);
	}

}
