/*
 * Matches demand rows to unscheduled orders and caches the result for one planning run. The
 * constructor gathers source bill type ids from a copy of the demand, queries
 * pfcs_unscheduledorders in batches, unions the parts and adds supplydata. It then left-joins the
 * demand to the orders on bill type, bill id and entry id, and stores the cache id under the
 * detail demand key for ctxId. selectField must be built before any query, and sourcebilltypeIds
 * is the batch buffer shared by getUnscedu and getUnsceduDataSet.
 */
package kd.mmc.pfcs.calcnode.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.calcnode.newcalc.MpsPlanDetailFieldManager;
import kd.mmc.pfcs.common.plan.MpsPlanCacheManager;
import kd.mmc.pfcs.common.util.MpsConvertUtils;
import kd.mmc.pfcs.mservice.plan.MpsPlanCacheKeys;

/**
 * 根据需求源单单据类型、单据ID、分录主键  进行 未排产订单对需求进行匹配
 *
 */
public class MpsMatchUnsceduModel {
    /**
     * The largest number of distinct type ids gathered before a query runs, which keeps each in
     * filter bounded.
     */
    private static final int MAXSIZE = 5000;

    private String selectField;
    private Set<Long> sourcebilltypeIds;

    public MpsMatchUnsceduModel(DataSet demandData, Long ctxId) {
        sourcebilltypeIds = new HashSet<>(16);

        selectField = this.getUnsceduSelectField();

        // Reading rows consumes a data set, so the ids are gathered from a copy and the original
        // stays whole for the join.
        DataSet unsceduData = this.getUnscedu(demandData.copy());

        DataSet unsceduFilterData = filterDataset(unsceduData);
        //匹配需求与未排产订单,并缓存
        DataSet match_demand_unschedu = matchDemandAndUnschedu(demandData, unsceduFilterData);
        CachedDataSet cache = match_demand_unschedu.cache(new CacheHint());
        String cacheId = cache.getCacheId();

        MpsPlanCacheManager.put(MpsPlanCacheKeys.detailDemandDataCacheKey(ctxId), cacheId);

    }

    public MpsMatchUnsceduModel() {
    }

    /**
     * 获取未排产订单的查询字段，每个字段以sch前缀作为别名
     */
    private String getUnsceduSelectField() {

        // For the fields billno and qty this yields "billno schbillno,qty schqty". The last comma
        // is cut off, so the set needs at least one field.
        StringBuilder selectFieldBu = new StringBuilder();
        Set<String> unscheduSelectFieldMap = MpsPlanDetailFieldManager.getUnscheduSelectFieldSet();
        for (String fieldName : unscheduSelectFieldMap) {
            selectFieldBu.append(fieldName).append(' ').append("sch").append(fieldName).append(",");
        }
        return selectFieldBu.substring(0, selectFieldBu.length() - 1);
    }

    private DataSet matchDemandAndUnschedu(DataSet demandData, DataSet unsceduFilterData) {

        if (demandData == null || demandData.isEmpty()) {
            return demandData;
        }
        String[] demandField = demandData.getRowMeta().getFieldNames();

        if (unsceduFilterData == null || unsceduFilterData.isEmpty()) {

            // With no unscheduled orders, the result has only the demand fields plus a null
            // supplydata column, and no sch fields.
            return demandData.addNullField("supplydata");
        }
        // A left join keeps every demand row; a row with no matching order gets nulls on the order
        // side, supplydata included.
        JoinDataSet join_demand_unschuedu = demandData.leftJoin(unsceduFilterData)
                .on("sourcebilltype", "schsourcebilltype")
                .on("sourcebillid", "schsourcebillid")
                .on("sourcebillentryid", "schsourcebillentryid");


        String[] dataSelectField = this.getDataSelectField();

        DataSet match_demand_unschedu = join_demand_unschuedu.select(demandField, dataSelectField).finish();

        return match_demand_unschedu;
    }

    /**
     * 获取匹配结果中未排产订单一侧的字段列表（带sch前缀），最后附加supplydata字段
     */
    private String[] getDataSelectField() {
        // Iterates the same field set as getUnsceduSelectField, so these sch names match the
        // aliases used in the query.
        Set<String> unscheduSelectFieldSet = MpsPlanDetailFieldManager.getUnscheduSelectFieldSet();
        List<String> unscheduSelectFieldList = new ArrayList<>(unscheduSelectFieldSet.size() + 1);
        for (String fieldName : unscheduSelectFieldSet) {
            String schFieldName = "sch" + fieldName;
            unscheduSelectFieldList.add(schFieldName);
        }

        unscheduSelectFieldList.add("supplydata");

        return unscheduSelectFieldList.toArray(new String[unscheduSelectFieldList.size()]);
    }

    /**
     * 处理数据
     * 以schsourcebillid的值添加supplydata字段
     */
    private DataSet filterDataset(DataSet matchData) {
        //非空判断
        if (matchData != null && !matchData.isEmpty()) {
            // supplydata is a copy of schsourcebillid, so after the join a non-null supplydata
            // marks a demand row that found an order.
            matchData = matchData.addField("schsourcebillid", "supplydata");
        }
        return matchData;
    }

    private DataSet getUnscedu(DataSet demandData) {

        // Stays null when the demand has no rows; a null input is also returned as null.
        DataSet unscheduDataset = null;
        if (demandData == null) {
            return demandData;
        }
        while (demandData.hasNext()) {
            Row next = demandData.next();
            sourcebilltypeIds.add(MpsConvertUtils.toLong(next.get("sourcebilltype")));
            // Each time the buffer reaches 5000 distinct ids, it is queried and cleared, and the
            // remainder is queried after the loop. For 12000 distinct ids this gives queries of
            // 5000, 5000 and 2000 ids, unioned in that order.
            if (sourcebilltypeIds.size() >= MAXSIZE) {
                unscheduDataset = getUnsceduDataSet(unscheduDataset);
            }
        }

        if (!sourcebilltypeIds.isEmpty()) {
            unscheduDataset = getUnsceduDataSet(unscheduDataset);
        }

        return unscheduDataset;
    }

    private DataSet getUnsceduDataSet(DataSet unscheduDataset) {
        QFilter qFilter = new QFilter("sourcebilltype", "in", sourcebilltypeIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("pfcs", "pfcs_unscheduledorders",
                selectField, new QFilter[]{qFilter}, "");
        if (unscheduDataset != null) {

            unscheduDataset = unscheduDataset.union(dataSet);
        } else {
            unscheduDataset = dataSet;
        }
        sourcebilltypeIds.clear();
        return unscheduDataset;
    }

    /**
     * Adds sourcebilltype and sourcebillentryid as constant 0L long columns when the demand lacks
     * them, so columns with those join key names exist; columns already present are left
     * untouched.
     */
    public DataSet addFixField(DataSet demandData) {
        List<String> addField = new ArrayList<>(16);
        List<String> addFieldvalue = new ArrayList<>(16);

        RowMeta rowMeta = demandData.getRowMeta();

        List<String> initFiled = new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));
        if (!initFiled.contains("sourcebilltype")) {
            addField.add("sourcebilltype");
            addFieldvalue.add("0L");
        }

        if (!initFiled.contains("sourcebillentryid")) {
            addField.add("sourcebillentryid");
            addFieldvalue.add("0L");
        }


        if (!addField.isEmpty()) {
            demandData = demandData.addFields(addFieldvalue.toArray(new String[0]), addField.toArray(new String[0]));
        }

        return demandData;
    }


}
