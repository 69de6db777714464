/*
 * Holds one mutual replacement entry read from a DynamicObject: the object's production type, its
 * id and its group type. The constructor reads the values once, and afterwards the setters are the
 * only way to change them.
 */
package kd.mmc.pfcs.calcnode.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 互替组件
 *
 */
public class MpsMutualModel {

    private String mutualProType;
    private Long  mutualPro;
    private String mutualGroup;

    public MpsMutualModel(DynamicObject mutualModelEntry) {
        this.mutualProType=mutualModelEntry.getString("objprotype");
        this.mutualPro=mutualModelEntry.getLong("objpronum_id");
        this.mutualGroup=mutualModelEntry.getString("objtype");
    }

    public String getMutualProType() {
        return mutualProType;
    }

    public void setMutualProType(String mutualProType) {
        this.mutualProType = mutualProType;
    }

    public Long getMutualPro() {
        return mutualPro;
    }

    public void setMutualPro(Long mutualPro) {
        this.mutualPro = mutualPro;
    }

    public String getMutualGroup() {
        return mutualGroup;
    }

    public void setMutualGroup(String mutualGroup) {
        this.mutualGroup = mutualGroup;
    }
}
