/*
 * Loads a work calendar from mpdm_calendar and answers working-day questions about it. The
 * constructor reads the weekly rest flags and the dated entries, normalizes each entry to
 * midnight, and builds a sorted MRPDate list, a date-to-index map, and previous/next working-day
 * links between nodes. Lookups inside the calendar's range follow those links, while lookups
 * beyond it fall back to search, which steps day by day using only the weekday rest flags.
 * setRequireStartDate and setEndDate clamp a plan window to the first and last working days found.
 */
package kd.mmc.pfcs.mservice.mainplan.support;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgBasedCalendarModel implements Serializable {

    private static final long serialVersionUID = -6959794082952601246L;

    /**
     * First and last working-day nodes, set in initData; they stay null if no entry is a working
     * day.
     */
    private MRPDate maxDate = null;
    private MRPDate minDate = null;
    private transient Long calendarId = null;
    private List<MRPDate> dates;
    /**
     * Maps each entry's midnight date to its list index, so a lookup only hits when it uses a
     * midnight date.
     */
    private HashMap<Date, Integer> periods;
    private boolean isSatRest;
    private boolean isSunRest;
    private boolean isMonRest;
    private boolean isTueRest;
    private boolean isWenRest;
    private boolean isThuRest;
    private boolean isFriRest;
    private transient Date requireStartDate;
    private transient Date endDate;

    /**
     * Loads the calendar immediately, so construction throws KDBizException if the calendar is
     * missing or rests on every weekday.
     */
    public OrgBasedCalendarModel(Long calendarId) {
        this.calendarId = calendarId;
        this.initData();
    }

    public Date getRequireStartDate() {
        return requireStartDate;
    }

    public void setRequireStartDate(Date planDate, int delayPeriod) {
        this.requireStartDate = getStartDate(planDate, delayPeriod);
    }

    /**
     * Goes back delayPeriod days from planDate but never earlier than minDate. For example, plan
     * day 10 with a delay of 3 gives day 7, and a negative delay yields minDate.
     */
    private Date getStartDate(Date planDate, int delayPeriod) {
        if (delayPeriod < 0) {
            return this.minDate.getDate().getTime();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(planDate);
        calendar.add(Calendar.DAY_OF_MONTH, -delayPeriod);
        return calendar.getTime().before(minDate.getDate().getTime()) 
                ? minDate.getDate().getTime() : calendar.getTime();
    }

    public Date getMinDate() {
        return minDate.getDate().getTime();
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Adds planOutLook days to planDate and caps the result at the last working day.
     */
    public void setEndDate(Date planDate, int planOutLook) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(planDate);
        calendar.add(Calendar.DAY_OF_MONTH, planOutLook);
        endDate = (calendar.getTime().after(maxDate.getDate().getTime()) ?
                maxDate.getDate().getTime() : calendar.getTime());
    }

    private void initData() {
        this.dates = new ArrayList<>(16);
        this.periods = new HashMap<>(16);
        DynamicObject defCal = BusinessDataServiceHelper.loadSingle(this.calendarId, "mpdm_calendar");
        if (defCal == null) {
            throw new KDBizException("no calendar");
        }
        this.isSatRest = defCal.getBoolean("issatrest");
        this.isSunRest = defCal.getBoolean("issunrest");
        this.isMonRest = defCal.getBoolean("ismonrest");
        this.isTueRest = defCal.getBoolean("istuerest");
        this.isWenRest = defCal.getBoolean("iswedrest");
        this.isThuRest = defCal.getBoolean("isthurest");
        this.isFriRest = defCal.getBoolean("isfrirest");
        if (this.isSatRest && this.isSunRest
                && this.isMonRest && this.isTueRest && this.isWenRest
                && this.isThuRest && this.isFriRest) {
            throw new KDBizException("no calendar");
        }
        DynamicObjectCollection entrys = defCal.getDynamicObjectCollection("dateentry");
        // Sorting by workdate makes list position follow date order, which the index map and the
        // links rely on.
        entrys.sort(Comparator.comparing(o1 -> o1.getDate("workdate")));
        MRPDate previousWork = null;
        MRPDate date;
        int len = entrys.size();
        for (int i = 0; i < len; i++) {
            DynamicObject entry = (DynamicObject) entrys.get(i);
            Calendar cal = Calendar.getInstance();
            cal.setTime(entry.getDate("workdate"));
            // Midnight keys make entries comparable and findable through periods.
            nomalize(cal);
            WorkCalendarDayType dt =
                    WorkCalendarDayType.valueOf(entry.getInt("datetype"));
            date = new MRPDate(cal, dt, i);
            this.dates.add(date);
            this.periods.put(cal.getTime(), i);
            // Each entry points back to the last working day before it, so a working day's
            // previous link is the prior working day, not itself.
            date.setPreviousWorkDay(previousWork);
            if (isWorkday(dt.getValue())) {
                previousWork = date;
                // Back-fills nextWorkDay on the preceding entries that lack one and stops at the
                // first that already has one. As a result, every entry from the previous working
                // day up to the one just before this entry now points here.
                setNextWork(this.dates, previousWork, i);
                if (this.minDate == null) {
                    this.minDate = date;
                }
                this.maxDate = date;
            }
        }
        
    }

    private void setNextWork(List<MRPDate> dates, MRPDate nextDate, int index) {
        for (int i = index - 1; i >= 0; i--) {
            MRPDate date = dates.get(i);
            if (date.getNextWorkDay() == null) {
                date.setNextWorkDay(nextDate);
            } else {
                break;
            }
        }
    }

    /**
     * MRPDate's working-day links are transient, so they are linked again as initData links them.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        MRPDate previousWork = null;
        for (int i = 0; i < this.dates.size(); i++) {
            MRPDate date = this.dates.get(i);
            date.setPreviousWorkDay(previousWork);
            if (isWorkday(date.getDayType().getValue())) {
                previousWork = date;
                setNextWork(this.dates, previousWork, i);
            }
        }
    }

    public boolean isEmpty() {
        return dates.isEmpty();
    }

    /**
     * Returns the nearest working day at or before the date when isBack is true, otherwise at or
     * after it. Inside the loaded range the node itself is used if it is a working day, and the
     * links are followed if not; a day without an entry is a rest day, so the nearest entry in the
     * search direction stands for it. Outside the range, search moves one weekly working day away,
     * so the date itself is never returned.
     */
    public Calendar getDate(Date date, boolean isBack) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        nomalize(cal);
        date = cal.getTime();
        if (date.compareTo(dates.get(0).getDate().getTime()) >= 0
                && date.compareTo(dates.get(dates.size() - 1).getDate().getTime()) <= 0) {
            while (!periods.containsKey(date)) {
                cal.add(Calendar.DAY_OF_MONTH, isBack ? -1 : 1);
                date = cal.getTime();
            }
            MRPDate mrpDate = dates.get(periods.get(date));
            if (isBack) {
                while (mrpDate != null && !isWorkday(mrpDate.getDayType().getValue())) {
                    mrpDate = mrpDate.getPreviousWorkDay();
                }
            } else {
                while (mrpDate != null && !isWorkday(mrpDate.getDayType().getValue())) {
                    mrpDate = mrpDate.getNextWorkDay();
                }
            }
            return this.getWorkDate(cal, mrpDate, isBack, 1);
        }
        search(isBack, cal, 1);
        return cal;
    }

    /**
     * With a node, returns that node's own Calendar object rather than a copy. With null, it
     * clones the first entry (going back) or the last entry (going forward) and searches n weekly
     * working days from there.
     */
    private Calendar getWorkDate(Calendar cal, MRPDate mrpDate, boolean isBack, int n) {
        if (mrpDate != null) {
            return mrpDate.getDate();
        } else {
            if (isBack) {
                MRPDate date = dates.get(0);
                cal = (Calendar) date.getDate().clone();
            } else {
                MRPDate date = dates.get(dates.size() - 1);
                cal = (Calendar) date.getDate().clone();
            }
            search(isBack, cal, n);
            return cal;
        }
    }

    /**
     * Moves n working days from the date in the chosen direction. For example, starting on a
     * Monday with n = 2 going forward, where Tuesday and Wednesday are working entries, gives
     * Wednesday. A day without an entry is a rest day: the entry on its other side links to the
     * same working days, so the steps start there.
     */
    public Calendar getDate(Date date, boolean isBack, int n) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        nomalize(cal);
        date = cal.getTime();
        Date calStart = dates.get(0).getDate().getTime();
        Date calEnd = dates.get(dates.size() - 1).getDate().getTime();
        if (date.compareTo(calStart) >= 0 && date.compareTo(calEnd) <= 0) {
            while (!periods.containsKey(date)) {
                cal.add(Calendar.DAY_OF_MONTH, isBack ? 1 : -1);
                date = cal.getTime();
            }
            MRPDate mrpDate = dates.get(periods.get(date));
            if (mrpDate != null) {
                if (isBack) {
                    while (n > 0 && mrpDate != null) {
                        mrpDate = mrpDate.getPreviousWorkDay();
                        n--;
                    }
                } else {
                    while (n > 0 && mrpDate != null) {
                        mrpDate = mrpDate.getNextWorkDay();
                        n--;
                    }
                }
            }
            // The step that ran off the list was already counted, so n is raised back by one. For
            // example, n = 3 with a null on the second step leaves n = 1, which becomes 2, and
            // getWorkDate then searches 2 days from the edge entry.
            if (mrpDate == null) {
                n++;
            }
            return this.getWorkDate(cal, mrpDate, isBack, n);
        }
        search(isBack, cal, n);
        return cal;
    }

    /**
     * A Timestamp is turned into a plain Date because a Timestamp never equals a Date key. Dates
     * missing from the map, including those not at midnight, count as rest days.
     */
    public boolean isWorkday(Date date) {
        if (date instanceof Timestamp) {
            date = new Date(date.getTime());
        }
        Integer index = periods.get(date);
        if (index == null) {
            return false;
        }
        MRPDate mrpDate = dates.get(index);
        return mrpDate != null && isWorkday(mrpDate.getDayType().getValue());
    }

    /**
     * Steps one day at a time. A rest weekday continues the loop without counting, so the call
     * ends on the days-th non-rest weekday, and the all-rest check keeps the loop from running
     * forever.
     */
    private void search(boolean isBack, Calendar cal, int days) {
        int dayInWeek;
        if (isMonRest && isTueRest && isWenRest && isThuRest && isFriRest && isSatRest && isSunRest) {
            throw new KDBizException(new ErrorCode("NO_WORK_DAYS", "NO_WORK_DAYS"));
        }
        while (days > 0) {
            if (isBack) {
                cal.add(Calendar.DAY_OF_MONTH, -1);
            } else {
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            dayInWeek = cal.get(Calendar.DAY_OF_WEEK);
            switch (dayInWeek) {
                case Calendar.SUNDAY:
                    if (isSunRest) {
                        continue;
                    }
                    break;
                case Calendar.MONDAY:
                    if (isMonRest) {
                        continue;
                    }
                    break;
                case Calendar.TUESDAY:
                    if (isTueRest) {
                        continue;
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if (isWenRest) {
                        continue;
                    }
                    break;
                case Calendar.THURSDAY:
                    if (isThuRest) {
                        continue;
                    }
                    break;
                case Calendar.FRIDAY:
                    if (isFriRest) {
                        continue;
                    }
                    break;
                case Calendar.SATURDAY:
                    if (isSatRest) {
                        continue;
                    }
                    break;
            }
            days--;
        }
    }

    /**
     * Half working days count as working days.
     */
    private boolean isWorkday(int dateType) {
        return dateType == WorkCalendarDayType.WORKDAY.getValue() ||
                dateType == WorkCalendarDayType.HALFWORKDAY.getValue();
    }

    /**
     * Truncates the time to midnight in the Calendar's own time zone, changing the Calendar in
     * place.
     */
    public static void nomalize(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
    
}
