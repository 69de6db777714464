/*
 * Drives SchedulingApiServiceImpl.schedule with requests taken from example/api.json and reads its
 * answer map by the keys success, message, schedulingResults, unScheduledOrders and calNums. The
 * tests check three things. Every fetched sales order line must be placed. A saved run must write
 * one pfcs_schedulplan_s row per result under its calculation number. Invalid requests must come
 * back unsuccessful with an exact message.
 */
package kd.mmc.pfcs.service.scheduling.service;

import static kd.mmc.pfcs.Examples.loadExample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson2.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class SchedulingApiServiceImplTest {

    private final SchedulingApiServiceImpl api = new SchedulingApiServiceImpl();
    private JSONObject input;

    @BeforeEach
    void load() throws Exception {
        input = loadExample("example/api.json");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> answer, String key) {
        return (List<Map<String, Object>>) answer.get(key);
    }

    @Test
    void schedulesTheSalesOrderLinesItFetches() {
        Map<String, Object> answer = api.schedule(input.getJSONObject("request"));
        // The answer's message is passed as the failure text, so a failed run shows its reason.
        assertEquals(Boolean.TRUE, answer.get("success"), String.valueOf(answer.get("message")));
        Set<Object> sourceEntryIds = new HashSet<>();
        for (Map<String, Object> result : list(answer, "schedulingResults")) {
            sourceEntryIds.add(result.get("sourceBillEntryId"));
        }
        // A Set is used because several results may share one source entry; each of the three
        // entries must appear at least once.
        assertEquals(Set.of(5101L, 5102L, 5103L), sourceEntryIds);
        assertTrue(list(answer, "unScheduledOrders").isEmpty());
    }

    @Test
    void savedRunCopiesTheBestSolutionIntoSchedulePlans() {
        Map<String, Object> answer = api.schedule(input.getJSONObject("ordersRequest"));
        assertEquals(Boolean.TRUE, answer.get("success"), String.valueOf(answer.get("message")));
        // Takes the first calculation number in the answer and reads back the plans saved under
        // it, sorted by start time.
        String calNum = (String) list(answer, "calNums").get(0).get("calNum");
        DynamicObjectCollection plans = QueryServiceHelper.query("pfcs_schedulplan_s",
                "scheduleline,sourceorderid,scheduleqty,starttime", new QFilter[]{new QFilter("calcno", "=", calNum)}, "starttime");
        List<Map<String, Object>> results = list(answer, "schedulingResults");
        // The run must save exactly one plan row for each result it returns.
        assertEquals(results.size(), plans.size());
        BigDecimal planned = BigDecimal.ZERO;
        for (DynamicObject plan : plans) {
            planned = planned.add(plan.getBigDecimal("scheduleqty"));
        }
        // The saved quantities across all rows must total 800.
        assertEquals(0, new BigDecimal(800).compareTo(planned));
    }

    @Test
    void badRequestsAnswerTheirMessage() {
        // The first bad request lacks planSchemeId and the second lacks the materielId of the
        // order at index 0. The messages must match exactly.
        Map<String, Object> noScheme = api.schedule(input.getJSONArray("badRequests").getJSONObject(0));
        assertEquals(Boolean.FALSE, noScheme.get("success"));
        assertEquals("参数错误：排产计划方案ID[planSchemeId]不能为空", noScheme.get("message"));
        Map<String, Object> noMaterial = api.schedule(input.getJSONArray("badRequests").getJSONObject(1));
        assertEquals(Boolean.FALSE, noMaterial.get("success"));
        assertEquals("参数错误：订单[0]物料ID[materielId]不能为空", noMaterial.get("message"));
    }
}
