/*
 * Collects the outcome of choosing a production unit for one allocation step: the unit, its rate
 * per second, the quantity to produce, the run time in seconds, the mold ids needed, and whether
 * and how long it must wait for molds. It is a plain mutable holder with no checks. Any link
 * between its values has to be kept by the code that fills it.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.decoder;

import java.math.BigDecimal;
import java.util.List;

import kd.mmc.pfcs.service.scheduling.model.resource.ProductionUnit;

/**
 * 选单位结果（用于分配）<br>
 * [分配]
 */
public class ChooseResult {

    /** 选中/临时生成的生产单位 */
    private ProductionUnit unit;
    /** 每秒可生产数量 */
    private BigDecimal capPerSec;
    /** 当前需要生产的数量 */
    private BigDecimal produced;
    /** 执行时间 秒 */
    private BigDecimal takeSec;
    /** 所需陶模Id*/
    private List<Long> molds;
    /** 是否等待陶模 */
    private boolean isWaiting;
    /** 等待时间 */
    private long waitTime;

    /**
     * Quantity per second. Nothing here relates it to produced or takeSec, so the caller has to
     * keep the three values consistent.
     */
    public void setCapPerSec(BigDecimal capPerSec) {
        this.capPerSec = capPerSec;
    }

    public BigDecimal getCapPerSec() {
        return capPerSec;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getMolds.
     */
    public void setMolds(List<Long> molds) {
        this.molds = molds;
    }

    public List<Long> getMolds() {
        return molds;
    }

    public void setProduced(BigDecimal produced) {
        this.produced = produced;
    }

    public BigDecimal getProduced() {
        return produced;
    }

    public void setUnit(ProductionUnit unit) {
        this.unit = unit;
    }

    public ProductionUnit getUnit() {
        return unit;
    }

    public void setTakeSec(BigDecimal takeSec) {
        this.takeSec = takeSec;
    }

    public BigDecimal getTakeSec() {
        return takeSec;
    }

    /**
     * The field is named isWaiting while the accessors are setWaiting and isWaiting, which follows
     * the JavaBean boolean convention.
     */
    public void setWaiting(boolean waiting) {
        isWaiting = waiting;
    }

    public boolean isWaiting() {
        return isWaiting;
    }

    /**
     * Unlike takeSec, this is a primitive long that defaults to 0, and its unit is not stated
     * here.
     */
    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    public long getWaitTime() {
        return waitTime;
    }
}
