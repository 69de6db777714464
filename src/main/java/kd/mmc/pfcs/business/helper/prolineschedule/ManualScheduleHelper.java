/*
 * Helpers for manual scheduling. One recomputes the merge key of every bill matched by a filter
 * and saves those bills in one call. The other splits a list into consecutive slices of a given
 * size.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 手工排产帮助类
 */
public class ManualScheduleHelper {

    /** 组合key的取值字段 */
    private static final String[] MERGE_FIELDS = {"materiel", "auxiliary", "configure", "tracknumber"};

    /**
     * 按过滤条件重算单据的组合key（物料、辅助属性、配置号、跟踪号相同的单据可合并排产）
     */
    public static void updateMergeKeyByFilter(QFilter filter, String entityName) {
        // Loads only the id, the key field and the four fields the key is built from.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id,mergekey," + String.join(",", MERGE_FIELDS),
                new QFilter[]{filter});
        for (DynamicObject bill : bills) {
            List<String> keys = new ArrayList<>(MERGE_FIELDS.length);
            for (String field : MERGE_FIELDS) {
                // Each part of the key is the id the field refers to. For example, material 101,
                // auxiliary 0, configure 0 and track number 7 give "101_0_0_7".
                keys.add(String.valueOf(bill.getLong(field + "_id")));
            }
            bill.set("mergekey", String.join("_", keys));
        }
        SaveServiceHelper.save(bills);
    }

    public static <T> List<List<T>> partitionList(List<T> list, int size) {
        // A size of 0 throws ArithmeticException here. A list of 5 with size 2 gives slices [0,2),
        // [2,4) and [4,5), and an empty list gives no slices.
        List<List<T>> parts = new ArrayList<>(list.size() / size + 1);
        for (int i = 0; i < list.size(); i += size) {
            // subList returns views backed by the given list, so changing that list's structure
            // later invalidates the slices.
            parts.add(list.subList(i, Math.min(i + size, list.size())));
        }
        return parts;
    }
}
