/*
 * Holds the field keys for reading work-calendar records and their date entries, including the
 * per-weekday rest flags and the year and month validity bounds.
 */
package kd.mmc.pfcs.mservice.mainplan.support;

public class WorkCalendarFields {
    public static final String CreateOrgId = "createorg.id"; //工作日历创建组织

    public static final String IsDefault = "isfault"; //默认工作日历
    public static final String Enabled = "enable"; //启用状态
    public static final String Entrys = "dateentry"; //分录

    public static final String YearStart = "expiringyearfrom"; //年度开始
    public static final String YearEnd = "expiringyearto"; //年度结束
    public static final String MonthStart = "expiringmonthfrom"; //月度开始
    public static final String MonthEnd = "expiringmonthto"; //月度结束

    public static final String Entry_Date = "workdate"; //日期
    public static final String Entry_DateType = "datetype"; //日期类型
    public static final String Entry_Seq = "seq"; //序号

    public static final String IsSunRest = "issunrest"; //周日休息
    public static final String IsMonRest = "ismonrest"; //周一休息
    public static final String IsTueRest = "istuerest"; //周二休息
    public static final String IsWenRest = "iswedrest"; //周三休息
    public static final String IsThuRest = "isthurest"; //周四休息
    public static final String IsFriRest = "isfrirest"; //周五休息
    public static final String IsSatRest = "issatrest"; //周六休息

    /**
     * 一天的毫秒数
     */
    public static final long ONE_DAY_MILLISECONDS = 24 * 60 * 60 * 1000L;
}
