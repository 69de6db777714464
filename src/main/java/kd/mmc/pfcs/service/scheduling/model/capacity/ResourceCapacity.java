/*
 * Keeps the time windows during which one resource is already occupied. The list is created on the
 * first add, so getOccupiedTimeWindows returns null until a window has been recorded.
 */
package kd.mmc.pfcs.service.scheduling.model.capacity;

import java.util.ArrayList;
import java.util.List;

import kd.mmc.pfcs.service.scheduling.model.TimeWindow;

/**
 * 资源产能，以资源为维度的产能模型
 */
public class ResourceCapacity {

    /* 生产计划被占用的时间段 */
    private List<TimeWindow> occupiedTimeWindows;

    public List<TimeWindow> getOccupiedTimeWindows() {
        return occupiedTimeWindows;
    }

    public void addOccupiedTimeWindow(TimeWindow timeWindow) {
        if (occupiedTimeWindows == null) {
            occupiedTimeWindows = new ArrayList<>(10);
        }
        occupiedTimeWindows.add(timeWindow);
    }
}
