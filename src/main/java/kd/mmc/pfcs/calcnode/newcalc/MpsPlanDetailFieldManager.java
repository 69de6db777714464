/*
 * Holds the default field names used by plan detail processing: unscheduled-order columns, fields
 * selected from unscheduled orders, quantity-column sources and demand-detail column mappings. The
 * static block fills the shared sets and maps once at class load. In the maps, each key is a
 * column name starting with "f" and each value is the field name it takes its value from. Every
 * getter returns a new HashSet or HashMap copy, so callers may add to or remove from the result
 * without altering the shared defaults other callers see.
 */
package kd.mmc.pfcs.calcnode.newcalc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 
 * <p>
 * 计划明细默认取值字段
 * </p>
 */
public class MpsPlanDetailFieldManager {

    /** 默认未排订单字段 */
    public static final Set<String> DEFAULT_UNSCHEDU_FIELDS = new HashSet<>(8);
    /** 默认查询未排订单字段 */
    public static final Set<String> SELECT_UNSCHEDU_FIELDS = new HashSet<>(8);
    /** 默认未排订单分配字段 */
    public static final Map<String, String> DEFAULT_UNSCHEDUENTITY_FIELDS = new HashMap<>(3);
    /** 默认需求明细字段 */
    public static final Map<String, String> DEFAULT_DEMAND_DETAIL_MAPPING = new HashMap<>(32);
    /** 默认供应明细字段 */
    public static final Map<String, String> DEFAULT_SUPPLY_DETAIL_MAPPING = new HashMap<>(3);
    /** 默认拆分字段 */
    public static final Set<String> DEFAULT_BRANCHING_FIELDS = new HashSet<>(8);

    static {
        // 默认未排订单字段
        DEFAULT_UNSCHEDU_FIELDS.add("fid");
        DEFAULT_UNSCHEDU_FIELDS.add("fbillno");
        DEFAULT_UNSCHEDU_FIELDS.add("fbillstatus");
        DEFAULT_UNSCHEDU_FIELDS.add("fschedustatus");
        DEFAULT_UNSCHEDU_FIELDS.add("fdatasource");
        DEFAULT_UNSCHEDU_FIELDS.add("fcreatorid");
        DEFAULT_UNSCHEDU_FIELDS.add("fcreatetime");
        DEFAULT_UNSCHEDU_FIELDS.add("fctxid");
        //默认未排订单分录字段
        DEFAULT_UNSCHEDUENTITY_FIELDS.put("funscheduledqty","orderqty");
        DEFAULT_UNSCHEDUENTITY_FIELDS.put("fassaginedqty","orderqty");
        // 默认需求明细字段
        DEFAULT_DEMAND_DETAIL_MAPPING.put("fproductorg","productorg");
        DEFAULT_DEMAND_DETAIL_MAPPING.put("fdemandorg","demandorg");
        DEFAULT_DEMAND_DETAIL_MAPPING.put("fsourcebilltype","sourcebilltype");
        DEFAULT_DEMAND_DETAIL_MAPPING.put("fsourcebillno","sourcebillno");
        DEFAULT_DEMAND_DETAIL_MAPPING.put("fsourcebillid","sourcebillid");
        DEFAULT_DEMAND_DETAIL_MAPPING.put("fsourceseq","sourceseq");
        DEFAULT_DEMAND_DETAIL_MAPPING.put("fsourcebillentryid","sourcebillentryid");
        DEFAULT_DEMAND_DETAIL_MAPPING.put("fmateriel","materiel");
        DEFAULT_DEMAND_DETAIL_MAPPING.put("fconfigure","configure");
        DEFAULT_DEMAND_DETAIL_MAPPING.put("ftracknumber","tracknumber");
        DEFAULT_DEMAND_DETAIL_MAPPING.put("forderqty","orderqty");
        DEFAULT_DEMAND_DETAIL_MAPPING.put("funitfield","sourceunit");
        DEFAULT_DEMAND_DETAIL_MAPPING.put("fdemanddate","demanddate");
        DEFAULT_DEMAND_DETAIL_MAPPING.put("fsourceentity","sourceentity");

        // These are field names, not column names, and they match values used in the demand
        // mapping above.
        SELECT_UNSCHEDU_FIELDS.add("configure");
        SELECT_UNSCHEDU_FIELDS.add("materiel");
        SELECT_UNSCHEDU_FIELDS.add("tracknumber");
        SELECT_UNSCHEDU_FIELDS.add("demanddate");
        SELECT_UNSCHEDU_FIELDS.add("orderqty");
        SELECT_UNSCHEDU_FIELDS.add("sourceunit");
        SELECT_UNSCHEDU_FIELDS.add("sourcebillid");
        SELECT_UNSCHEDU_FIELDS.add("sourcebillentryid");
        SELECT_UNSCHEDU_FIELDS.add("sourcebilltype");
        SELECT_UNSCHEDU_FIELDS.add("schedustatus");

   }




    /**
     * 
     * <p>
     * 操作说明 默认未排订单查询字段
     * </p>
     *
     */
    public static Set<String> getUnscheduSelectFieldSet() {

        // The copy is sized independently of the source set; only its contents are shared, not the
        // instance.
        Set<String> fields = new HashSet<>(16);
        fields.addAll(SELECT_UNSCHEDU_FIELDS);
        return fields;
    }

    /**
     * 
     * <p>
     * 操作说明 默认需求明细字段
     * </p>
     *
     */
    public static Map<String, String> getDemandDetailFieldMap() {

        // The result is a new map each call, so adding custom mappings to it leaves
        // DEFAULT_DEMAND_DETAIL_MAPPING unchanged.
        Map<String, String> detailFieldMap = new HashMap<>(16);
        detailFieldMap.putAll(DEFAULT_DEMAND_DETAIL_MAPPING);
        return detailFieldMap;
    }

    /**
     * 
     * <p>
     * 操作说明 默认供应明细字段
     * </p>
     *
     */
    public static Map<String, String> getSupplyDetailFieldMap() {

        // Returns a copy of whatever DEFAULT_SUPPLY_DETAIL_MAPPING holds at call time; the static
        // block above adds nothing to it.
        Map<String, String> detailFieldMap = new HashMap<>(16);
        detailFieldMap.putAll(DEFAULT_SUPPLY_DETAIL_MAPPING);
        return detailFieldMap;
    }

    /**
     *
     * <p>
     * 操作说明 默认未排订单字段
     * </p>
     *
     */
    public static Set<String> getUnscheduFieldSet() {

        // The returned set holds the eight column names added in the static block.
        Set<String> fields = new HashSet<>(16);
        fields.addAll(DEFAULT_UNSCHEDU_FIELDS);
        return fields;
    }

    /**
     * 
     * <p>
     * 操作说明 默认未排订单分录字段
     * </p>
     *
     */
    public static Map<String, String> getUnscheduEntityFieldMap() {

        // Returns the two quantity-column mappings, both pointing to orderqty.
        Map<String, String> detailFieldMap = new HashMap<>(16);
        detailFieldMap.putAll(DEFAULT_UNSCHEDUENTITY_FIELDS);
        return detailFieldMap;
    }
}
