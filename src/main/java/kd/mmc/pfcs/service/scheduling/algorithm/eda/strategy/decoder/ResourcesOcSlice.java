/*
 * Pairs a list of resource ids with a time slice given by an id and start and end times. It is a
 * plain mutable holder, and the constructor sets all four values.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.decoder;

import java.util.List;

/**
 * 资源与占用的切片<br>
 * [资源时间匹配]
 */
public class ResourcesOcSlice {
    private List<Long> resourceIds;
    private Long sliceId;
    private Long sliceStartTime;
    private Long sliceEndTime;

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through the
     * getter.
     */
    public ResourcesOcSlice(List<Long> resourceIds, Long sliceId, Long sliceStartTime, Long sliceEndTime) {
        this.resourceIds = resourceIds;
        this.sliceId = sliceId;
        this.sliceStartTime = sliceStartTime;
        this.sliceEndTime = sliceEndTime;
    }

    /**
     * The accessor names are singular but they get and set the whole resourceIds list.
     */
    public List<Long> getResourceId() {
        return resourceIds;
    }

    public void setResourceId(List<Long> resourceId) {
        this.resourceIds = resourceId;
    }

    public Long getSliceId() {
        return sliceId;
    }

    public void setSliceId(Long sliceId) {
        this.sliceId = sliceId;
    }

    public Long getSliceStartTime() {
        return sliceStartTime;
    }

    public void setSliceStartTime(Long sliceStartTime) {
        this.sliceStartTime = sliceStartTime;
    }

    public Long getSliceEndTime() {
        return sliceEndTime;
    }

    public void setSliceEndTime(Long sliceEndTime) {
        this.sliceEndTime = sliceEndTime;
    }
}
