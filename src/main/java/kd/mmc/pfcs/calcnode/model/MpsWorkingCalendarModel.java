/*
 * Holds one production line's calendar day (line id, day start in epoch milliseconds, work-day
 * flag, daily available time, first material and its shifts), built either from a working-calendar
 * record or from a shift-system record with a caller-supplied date and line. The three range
 * methods take a list of such days and walk a date range one calendar day at a time. They match
 * entries by exact millisecond equality of the stored date, so stored dates must equal the range
 * start plus whole days. getLineDateTime sums shift lengths, getWorkDayNum counts work days and
 * getInitMat picks an initial material per line.
 */
package kd.mmc.pfcs.calcnode.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mmc.pfcs.calcnode.newcalc.MpsPlanSchemeModel;

/**
 * 工作日历模型
 */
public class MpsWorkingCalendarModel {
    /**
     * 产线ID
     */
    private long proLineid;
    /**
     * 日期
     */
    private Long date;
    /**
     * 是否工作日
     */
    private Boolean isWorkDay;
    /**
     * 日可用时间
     */
    private BigDecimal dateTime;
    /**
     * 第一个生产的物料
     */
    private Long initMat;

    public MpsWorkingCalendarModel() {
    }

    //班次
    private List<MpsShiftModel> shiftModels;
    /**
     * Reads a working-calendar record, in which prolinenum must be set. The stored date is
     * whatever getBeginData returns for the record's date, and the range methods find it only if
     * it equals the range start plus whole days. Shifts are built with the flag false.
     */
    public MpsWorkingCalendarModel (DynamicObject workingCalendar, MpsPlanSchemeModel planSchemeModel) {
        this.shiftModels = new ArrayList<>(16);
        this.proLineid = workingCalendar.getDynamicObject("prolinenum").getLong("id");
        Date beginData = planSchemeModel.getBeginData(workingCalendar.getDate("date"));
        this.date = beginData.getTime();
        this.isWorkDay = workingCalendar.getBoolean("isworkday");
        this.dateTime = workingCalendar.getBigDecimal("workhour");
        DynamicObject initMatDyn = workingCalendar.getDynamicObject("material");
        // A missing material is stored as 0, which getInitMat treats the same as having no initial
        // material.
        if (initMatDyn == null){
            this.initMat =0L;
        }else {
            this.initMat = initMatDyn.getLong("id");
        }
        DynamicObjectCollection dynamicObjectCollection = workingCalendar.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            this.shiftModels.add(new MpsShiftModel(dynamicObject,false));
        }
    }

    /**
     * Takes available time from classsystemtime and shifts from the record's entries, but the date
     * and line come from the caller. The initial material is always 0, and shifts are built with
     * the flag true.
     */
    public MpsWorkingCalendarModel (DynamicObject workingCalendar, Date time,String workDay,Long lineId) {
        this.shiftModels = new ArrayList<>(16);
        this.proLineid = lineId;
        this.date = time.getTime();
        // Only the codes "1" and "2" mark a work day; any other value, including null, gives
        // false.
        this.isWorkDay = "1".equals(workDay) || "2".equals(workDay) ? true : false;
        this.dateTime = workingCalendar.getBigDecimal("classsystemtime");
        this.initMat=0L;
        DynamicObjectCollection dynamicObjectCollection = workingCalendar.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            this.shiftModels.add(new MpsShiftModel(dynamicObject,true));
        }
    }

    public Long getInitMat() {
        return initMat;
    }

    public void setInitMat(Long initMat) {
        this.initMat = initMat;
    }

    public void setDate(Long date) {
        this.date = date;
    }


    public long getProLineid() {
        return proLineid;
    }

    public void setProLineid(long proLineid) {
        this.proLineid = proLineid;
    }

    /**
     * Unboxes the Long field, so it throws if the date was set to null through setDate(Long).
     */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public Boolean getWorkDay() {
        return isWorkDay;
    }

    public void setWorkDay(Boolean workDay) {
        isWorkDay = workDay;
    }

    public BigDecimal getDateTime() {
        return dateTime;
    }

    public void setDateTime(BigDecimal dateTime) {
        this.dateTime = dateTime;
    }

    public List<MpsShiftModel> getShiftModels() {
        return shiftModels;
    }

    public void setShiftModels(List<MpsShiftModel> shiftModels) {
        this.shiftModels = shiftModels;
    }

    //计算时间范围内工作日的生产时间
    public BigDecimal getLineDateTime(List<MpsWorkingCalendarModel> mpsWorkingCalendarModels,Long lineId,Date scheduBeginDate,Date scheduEndDate){
        // Steps from scheduBeginDate (inclusive) to scheduEndDate (exclusive) one day at a time in
        // the default time zone. Every entry for lineId on that day that is a work day adds all
        // its shift lengths, so duplicate entries are counted twice. No state of this instance is
        // read.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(scheduBeginDate);
        //总的工作时长
        BigDecimal totalTime=BigDecimal.ZERO;
        while (calendar.getTime().compareTo(scheduEndDate)<0){
            for (MpsWorkingCalendarModel mpsWorkingCalendarModel : mpsWorkingCalendarModels) {
                if ((lineId.equals(mpsWorkingCalendarModel.getProLineid()) && calendar.getTime().getTime() == mpsWorkingCalendarModel.getDate())) {
                    if (mpsWorkingCalendarModel.isWorkDay) {
                        List<MpsShiftModel> shiftModels = mpsWorkingCalendarModel.shiftModels;
                        for (MpsShiftModel mpsShiftModel : shiftModels) {
                            long useTime = mpsShiftModel.getEndTime() - mpsShiftModel.getBeginTime();
                            // An end that is not after the begin is read as a shift crossing
                            // midnight, and a day of 24*3600 is added to the negative difference.
                            // For example, begin 79200 and end 21600 give -57600 + 86400 = 28800.
                            // Equal times count as a full day.
                            if (mpsShiftModel.getEndTime() <= mpsShiftModel.getBeginTime()) {
                                // 需要跨天
                                BigDecimal time = new BigDecimal(24 * 3600).add(BigDecimal.valueOf(useTime));
                                totalTime = totalTime.add(time);
                                continue;
                            }
                            totalTime = totalTime.add(new BigDecimal(useTime));
                        }
                    }
                }
            }
            calendar.add(Calendar.DAY_OF_MONTH,1);
        }
        return totalTime;
    }

    //计算时间范围内工作日的工作天数
    public Integer getWorkDayNum(List<MpsWorkingCalendarModel> mpsWorkingCalendarModels,Long lineId,Date scheduBeginDate,Date scheduEndDate){
        // Uses the same day walk and matching as getLineDateTime, counting one for each matching
        // work-day entry.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(scheduBeginDate);
        //总的工作天数
        Integer workDayNum=0;
        while (calendar.getTime().compareTo(scheduEndDate)<0){
            for (MpsWorkingCalendarModel mpsWorkingCalendarModel : mpsWorkingCalendarModels) {
                if ((lineId.equals(mpsWorkingCalendarModel.getProLineid()) && calendar.getTime().getTime() == mpsWorkingCalendarModel.getDate())) {
                    if (mpsWorkingCalendarModel.isWorkDay) {
                        workDayNum++;
                    }
                }
            }
            calendar.add(Calendar.DAY_OF_MONTH,1);
        }
        return workDayNum;
    }

    //获取各产线最早的一天的初始物料
    public Map<Long,Long> getInitMat(List<MpsWorkingCalendarModel> mpsWorkingCalendarModels,Date scheduBeginDate,Date scheduEndDate){

        Map<Long,Long> lineToInitMat=new HashMap<>(16);
        Calendar calendar = Calendar.getInstance();
        // Each entry gets its own walk from scheduBeginDate. For each line, the first work-day
        // entry in list order whose date lies in the range and whose material is non-zero wins,
        // and later entries never overwrite it.
        for (MpsWorkingCalendarModel mpsWorkingCalendarModel : mpsWorkingCalendarModels) {
            calendar.setTime(scheduBeginDate);
            long proLineid = mpsWorkingCalendarModel.getProLineid();
            while (calendar.getTime().compareTo(scheduEndDate)<0){
                if ((calendar.getTime().getTime() == mpsWorkingCalendarModel.getDate())) {
                    if (mpsWorkingCalendarModel.isWorkDay) {
                        Long initMat = mpsWorkingCalendarModel.getInitMat();
                        if (initMat == null||initMat.equals(0L)){
                            //如果不存在初始物料，进入下一天
                            calendar.add(Calendar.DAY_OF_MONTH,1);
                            continue;
                        }
                        if (!lineToInitMat.containsKey(proLineid))
                            lineToInitMat.put(proLineid,initMat);
                    }
                }
                calendar.add(Calendar.DAY_OF_MONTH,1);
            }
        }
        return lineToInitMat;
    }
}
