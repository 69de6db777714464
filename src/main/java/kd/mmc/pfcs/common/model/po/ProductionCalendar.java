/*
 * ConvertObjectHelper maps this class to and from one calendar entry row of the capacity
 * adjustment bill, using the property id named in each field's annotation. The shiftList field
 * becomes the nested shift subentry, one ProductionShift per row, so loading or saving a day also
 * carries all of its shifts.
 */
package kd.mmc.pfcs.common.model.po;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.mmc.pfcs.common.annotation.ConvertPropertyConfig;
import kd.mmc.pfcs.common.annotation.SeqField;

/**
 * 产能调整中一条生产线某一天的日历：是否工作日、班制和班次。
 */
public class ProductionCalendar {

    /**
     * When saving, a null or zero seq is replaced by the row's 1-based position in the calendar
     * entry. For example, the second day with seq 0 is written as 2. When loading, seq is read
     * like any other field.
     */
    @SeqField
    @ConvertPropertyConfig(fieldId = "seq")
    private Integer seq;

    /**
     * Null values are skipped when loading, so this primitive keeps 0 if the row has no entry id.
     */
    @ConvertPropertyConfig(fieldId = "calendarentryid")
    private long calendarEntryId;

    @ConvertPropertyConfig(fieldId = "calendarproductline")
    private Long calendarproductline;

    @ConvertPropertyConfig(fieldId = "date")
    private Date date;

    /**
     * A null workday value leaves this field false, so a missing flag reads as a non-working day.
     */
    @ConvertPropertyConfig(fieldId = "workday")
    private boolean workDay;

    @ConvertPropertyConfig(fieldId = "classsystem")
    private long classSystem;

    @ConvertPropertyConfig(fieldId = "workhour")
    private BigDecimal workHour;

    @ConvertPropertyConfig(fieldId = "initmaterial")
    private long initMaterial;

    /**
     * When saving, each shift in list order adds a new subentry row, and a null list adds no rows.
     * When loading, the list is rebuilt from the shiftentity rows.
     */
    @ConvertPropertyConfig(fieldId = "shiftentity")
    private List<ProductionShift> shiftList;

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public long getCalendarEntryId() {
        return calendarEntryId;
    }

    public void setCalendarEntryId(long calendarEntryId) {
        this.calendarEntryId = calendarEntryId;
    }

    public Long getCalendarproductline() {
        return calendarproductline;
    }

    public void setCalendarproductline(Long calendarproductline) {
        this.calendarproductline = calendarproductline;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean getWorkDay() {
        return workDay;
    }

    public void setWorkDay(boolean workDay) {
        this.workDay = workDay;
    }

    public void setClassSystem(long classSystem) {
        this.classSystem = classSystem;
    }

    public void setWorkHour(BigDecimal workHour) {
        this.workHour = workHour;
    }

    public long getInitMaterial() {
        return initMaterial;
    }

    public List<ProductionShift> getShiftList() {
        return shiftList;
    }

    public void setShiftList(List<ProductionShift> shiftList) {
        this.shiftList = shiftList;
    }
}
