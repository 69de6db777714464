/*
 * Carries one changeover line of a plan: the product type and id before and after the change, the
 * changeover loss, and a time unit stored as a word. The entry constructor reads all of these from
 * one DynamicObject in a single pass. The no-argument constructor leaves every field unset for
 * callers that fill it through the setters.
 */
package kd.mmc.pfcs.calcnode.model;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class MpsChangeLineModel {


    private String changeBeforeType;
    private String changeBeforePro;
    private String changeAfterType;
    private String changeAfterPro;
    private BigDecimal changeLoss;
    /**
     * The entry constructor does not fill this, so it stays 0 unless setTimeunit is called; the
     * time unit read from the entry is kept in timeunitNumbers instead.
     */
    private long timeunit;
    private String timeunitNumbers;

    public MpsChangeLineModel(DynamicObject changeLineEntry) {
        this.changeBeforeType=changeLineEntry.getString("preprotype");

        this.changeBeforePro=changeLineEntry.getString("prepronum_id");

        this.changeAfterType=changeLineEntry.getString("afterprotype");

        this.changeAfterPro=changeLineEntry.getString("afterpronum_id");

        this.changeLoss=changeLineEntry.getBigDecimal("changeloss");

        // The raw code is stored first and then replaced by its word, so after construction the
        // field never holds the code itself.
        this.timeunitNumbers=changeLineEntry.getString("timeunit");
        this.timeunitNumbers=getTimeunitNumbers(this.timeunitNumbers);


    }

    public MpsChangeLineModel() {
    }

    public String getChangeBeforeType() {
        return changeBeforeType;
    }

    public void setChangeBeforeType(String changeBeforeType) {
        this.changeBeforeType = changeBeforeType;
    }

    public String getTimeunitNumbers() {
        return timeunitNumbers;
    }

    public void setTimeunitNumbers(String timeunitNumbers) {
        this.timeunitNumbers = timeunitNumbers;
    }

    /**
     * Maps a code to a unit word: "A" gives hour, "B" gives minute, and anything else, null
     * included, gives second.
     */
    public final String getTimeunitNumbers(String timeunitNumber) {
        if("A".equals(timeunitNumber)){
            return "hour";
        }else if("B".equals(timeunitNumber)){
            return "minute";
        }else {
            return "second";
        }
    }



    public String getChangeBeforePro() {
        return changeBeforePro;
    }

    public void setChangeBeforePro(String changeBeforePro) {
        this.changeBeforePro = changeBeforePro;
    }

    public String getChangeAfterPro() {
        return changeAfterPro;
    }

    public void setChangeAfterPro(String changeAfterPro) {
        this.changeAfterPro = changeAfterPro;
    }

    public String getChangeAfterType() {
        return changeAfterType;
    }

    public void setChangeAfterType(String changeAfterType) {
        this.changeAfterType = changeAfterType;
    }

    public BigDecimal getChangeLoss() {
        return changeLoss;
    }

    public void setChangeLoss(BigDecimal changeLoss) {
        this.changeLoss = changeLoss;
    }


    public long getTimeunit() {
        return timeunit;
    }

    public void setTimeunit(long timeunit) {
        this.timeunit = timeunit;
    }
}
