/*
 * Does date arithmetic through a Calendar in the default time zone and returns a new Date, leaving
 * the input unchanged.
 */
package kd.mmc.pfcs.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    private DateUtils() {
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addSecond(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    /**
     * Calendar.add carries into larger fields, so adding 90 seconds to 23:59:00 gives 00:00:30 of
     * the next day. A negative amount subtracts, and a null date throws NullPointerException.
     */
    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
