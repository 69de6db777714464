/*
 * One calendar day node that holds its day type and list position, and is linked by
 * OrgBasedCalendarModel to the nearest working days before and after it.
 */
package kd.mmc.pfcs.mservice.mainplan.support;

import java.io.Serializable;
import java.util.Calendar;

public class MRPDate implements Serializable {

    private static final long serialVersionUID = 3827445695711572649L;

    private Calendar date;
    /**
     * The neighbour links are transient, so Java serialization does not follow the chain of days
     * one nested call per day; OrgBasedCalendarModel links them again when it is read back.
     */
    private transient MRPDate previousWorkDay;
    private transient MRPDate nextWorkDay;
    private WorkCalendarDayType dayType;

    private int dateIdx;
    
    public MRPDate(Calendar date, WorkCalendarDayType dateType, int dateIdx) {
        this.date = date;
        this.dayType = dateType;
        this.dateIdx = dateIdx;
    }
    
    public MRPDate getPreviousWorkDay() {
        return previousWorkDay;
    }

    public void setPreviousWorkDay(MRPDate previousWorkDay) {
        this.previousWorkDay = previousWorkDay;
    }

    public MRPDate getNextWorkDay() {
        return nextWorkDay;
    }

    public void setNextWorkDay(MRPDate nextWorkDay) {
        this.nextWorkDay = nextWorkDay;
    }

    public Calendar getDate() {
        return date;
    }

    public WorkCalendarDayType getDayType() {
        return dayType;
    }

    /**
     * Returns the day's index in the sorted list of calendar entries.
     */
    public int getPeriod() {
        return this.dateIdx;
    }

}
