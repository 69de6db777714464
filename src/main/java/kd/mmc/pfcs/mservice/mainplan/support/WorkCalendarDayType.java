/*
 * Names the day types of a work calendar, each tied to the integer stored for it.
 */
package kd.mmc.pfcs.mservice.mainplan.support;

import kd.bos.exception.KDBizException;

public enum WorkCalendarDayType {
    /**
     * 开工日
     */
    WORKDAY(1),
    /**
     * 半日制工作日
     */
    HALFWORKDAY(2),
    /**
     * 节假日
     */
    HOLIDAY(3),
    /**
     * 休息日
     */
    RESTDAY(4);
    private int value;

    WorkCalendarDayType(int value){
        this.value = value;
    }

    public int getValue(){
        return value;
    }

    /**
     * Maps a stored integer back to its constant; any value outside 1 to 4 throws KDBizException
     * naming the enum and the value.
     */
    public static WorkCalendarDayType valueOf(int dt){
        switch (dt){
            case 1:
                return WORKDAY;
            case 2:
                return HALFWORKDAY;
            case 3:
                return HOLIDAY;
            case 4:
                return RESTDAY;
            default:
                throw new KDBizException(String.format("unknown enum[%s] value: %d",
                        WorkCalendarDayType.class.getName(), dt));
        }
    }
}
