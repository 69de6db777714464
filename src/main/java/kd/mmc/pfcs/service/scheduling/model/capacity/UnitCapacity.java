/*
 * Turns a production unit's settings into times in seconds: preparation time, time per batch and
 * production cycle. The batch time and cycle are divided by the capacity utilization rate, and
 * seconds per piece comes from the batch time and the batch size. All values are fixed at
 * construction except batch capacity and seconds per unit, which have setters. The batch size
 * itself is always read from the unit when asked for.
 */
package kd.mmc.pfcs.service.scheduling.model.capacity;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.mmc.pfcs.service.scheduling.model.resource.ProductionUnit;
import kd.mmc.pfcs.service.scheduling.util.SchedulingUtils;

/**
 * 生产单元产能
 * 生产单元产能包含批次产能，单台产能和生产周期
 * 1. 批次产能（以秒为单位）=节拍时间（秒）/产能利用率
 * 2. 台产能（以秒为单位）=批次产能（秒）/每批次大小
 * 3. 生产周期（以秒为单位）=生产周期（秒）/产能利用率
 */
public class UnitCapacity {

    /* 批次产能（以秒为单位），代表一个批次需要花费多少时间 */
    private BigDecimal batchCapacity;

    /* 单台产能（以秒为单位） */
    private BigDecimal secondsPerUnit;

    /* 生产周期（以秒为单位） */
    private final BigDecimal productionCycle;

    /* 准备时间（以秒为单位） */
    private final BigDecimal preparationTime;

    /* 生产单元 */
    private final ProductionUnit productionUnit;

    public UnitCapacity(ProductionUnit productionUnit, BigDecimal capacityUtilizationRate) {

        this.productionUnit = productionUnit;
        BigDecimal batchSize = productionUnit.getBeat();
        BigDecimal batchTime = productionUnit.getBeattime();

        this.preparationTime = SchedulingUtils.toSeconds(productionUnit.getWorkhourunit(), productionUnit.getPropreparhours());
        // Dividing by the rate stretches the time: a batch time of 60 seconds at a rate of 0.8
        // gives 75.0000000000. The rate must be non-zero, or divide throws ArithmeticException.
        this.batchCapacity = SchedulingUtils.toSeconds(productionUnit.getTimeunit(), batchTime).divide(capacityUtilizationRate, 10, RoundingMode.HALF_UP);
        this.productionCycle = SchedulingUtils.toSeconds(productionUnit.getPeriodunit(), productionUnit.getProperiod()).divide(capacityUtilizationRate, 10, RoundingMode.HALF_UP);

        // 1. 如果计件基准大于0，则设置单台产能（以秒为单位）= 批次产能（以秒为单位）/计件基准
        // 2. 如果不大于0，则设置单台产能为1
        if (batchSize.compareTo(BigDecimal.ZERO) > 0) {
            // Rounds down at 10 decimal places, so 75 seconds per batch over a batch size of 3
            // gives 25 seconds per piece, and 100 over 3 gives 33.3333333333.
            this.secondsPerUnit = this.batchCapacity.divide(batchSize, 10, RoundingMode.DOWN);
        } else {
            this.secondsPerUnit = BigDecimal.ONE;
        }
    }


    /**
     * 批次产能（以秒为单位）= 节拍时间（秒）/产能利用率
     */
    public BigDecimal getBatchCapacity() {
        return batchCapacity;
    }

    public void setBatchCapacity(BigDecimal batchCapacity) {
        this.batchCapacity = batchCapacity;
    }

    public ProductionUnit getProductionUnit() {
        return productionUnit;
    }

    /**
     * 每台产能（以秒为单位）= 批次产能（以秒为单位）/计件基准
     */
    public BigDecimal getSecondsPerUnit() {
        return secondsPerUnit;
    }

    /**
     * 生产周期（以秒为单位）= 生产周期（秒）/产能利用率
     */
    public BigDecimal getProductionCycle() {
        return productionCycle;
    }

    public BigDecimal getPreparationTime() {
        return preparationTime;
    }

    public void setSecondsPerUnit(BigDecimal secondsPerUnit) {
        this.secondsPerUnit = secondsPerUnit;
    }

    /**
     * 返回生产单元设定的一个批次大小
     */
    public BigDecimal getBatchSize() {
        return productionUnit.getBeat();
    }
}
