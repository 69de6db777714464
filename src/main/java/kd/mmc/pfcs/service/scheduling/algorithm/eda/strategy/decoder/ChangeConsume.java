/*
 * Holds two BigDecimal consumption amounts that the decoder carries as one value: one for material
 * changes and one for mold changes.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.decoder;

import java.math.BigDecimal;

/**
 * ChangeConsume<br>
 * [工具]
 */
public class ChangeConsume {
    /**物料转移耗材*/
    private BigDecimal matChangeConsume;
    /**陶模变化耗材*/
    private BigDecimal resChangeConsume;

    public ChangeConsume(BigDecimal matChangeConsume, BigDecimal resChangeConsume) {
        this.matChangeConsume = matChangeConsume;
        this.resChangeConsume = resChangeConsume;
    }

    /**
     * Starts both amounts at zero. The other constructor and the setters store whatever they are
     * given, null included, so only this constructor guarantees non-null amounts.
     */
    public ChangeConsume() {
        this.matChangeConsume = BigDecimal.ZERO;
        this.resChangeConsume = BigDecimal.ZERO;
    }

    public BigDecimal getMatChangeConsume() {
        return matChangeConsume;
    }

    public void setMatChangeConsume(BigDecimal matChangeConsume) {
        this.matChangeConsume = matChangeConsume;
    }

    public BigDecimal getResChangeConsume() {
        return resChangeConsume;
    }

    public void setResChangeConsume(BigDecimal resChangeConsume) {
        this.resChangeConsume = resChangeConsume;
    }
}
