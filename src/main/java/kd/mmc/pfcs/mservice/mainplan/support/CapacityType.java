/*
 * Pairs each capacity type with a lowercase code and the entity number it targets; of resolves a
 * code without regard to case.
 */
package kd.mmc.pfcs.mservice.mainplan.support;

public enum CapacityType {
    
    PROJECT("project", "bd_project"),
    MATERIAL("material", "bd_material");

    private final String code;
    private final String targetEntityNum;

    CapacityType(String code, String table) {
        this.code = code;
        this.targetEntityNum = table;
    }

    public String getCode() {
        return code;
    }

    public String getEntityNum() {
        return targetEntityNum;
    }

    /**
     * Returns null when nothing matches, including for a null code.
     */
    public static CapacityType of(String code) {
        for (CapacityType o : values()) {
            if (o.code.equalsIgnoreCase(code)) {
                return o;
            }
        }
        return null;
    }
    
}
