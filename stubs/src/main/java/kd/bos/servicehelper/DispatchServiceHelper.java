// Stand-in for the platform's cross-application service call: answers the work-calendar service from mpdm_calendar records.
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        // Only ICalendarService.getCalendarData is answered here, reading params[0], [4] and [5];
        // any other call throws, whereas the platform dispatches to whatever service the named app
        // provides.
        if ("ICalendarService".equals(serviceName) && "getCalendarData".equals(methodName)) {
            return getCalendarData(params[0], (Date) params[4], (Date) params[5]);
        }
        throw new UnsupportedOperationException(appId + "." + serviceName + "." + methodName);
    }

    /** The day types ("yyyy-MM-dd" to datetype) between two dates of the calendar set on a work centre. */
    private static JSONObject getCalendarData(Object workCentreId, Date startDate, Date endDate) {
        JSONObject result = new JSONObject();
        DynamicObject centre = QueryServiceHelper.queryOne("mpdm_workcentre", "calendar",
                new QFilter[]{new QFilter("id", "=", workCentreId)});
        if (centre == null || centre.getLong("calendar") == 0L) {
            result.put("issuccessful", false);
            return result;
        }
        QFilter filter = new QFilter("id", "=", centre.getLong("calendar"));
        filter.and(new QFilter("dateentry.workdate", ">=", startDate));
        filter.and(new QFilter("dateentry.workdate", "<=", endDate));
        JSONObject workdateentry = new JSONObject();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject day : QueryServiceHelper.query("mpdm_calendar",
                "dateentry.workdate workdate,dateentry.datetype datetype", new QFilter[]{filter})) {
            workdateentry.put(sdf.format(day.getDate("workdate")), String.valueOf(day.getInt("datetype")));
        }
        JSONObject calendar = new JSONObject();
        calendar.put("workdateentry", workdateentry);
        JSONArray data = new JSONArray();
        data.add(calendar);
        result.put("issuccessful", true);
        result.put("data", data);
        return result;
    }
}
