/*
 * Writes demand rows into the unscheduled-orders header and entry tables in batches, and does all
 * of its work inside the constructor. It first builds the header column layout (rowMeta) from the
 * demand columns that match persisted header properties, and the entry layout in the same way.
 * From these it builds the insert and update SQL. It then streams the matched dataset: rows with a
 * non-null supplydata become UPDATE parameters carrying a change message, and the rest become a
 * new header plus one entry. Lists are flushed every 5000 rows and at the end. Finally, headers
 * under this ctxId that have no entry get a default entry.
 */
package kd.mmc.pfcs.calcnode.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.calcnode.newcalc.MpsPlanDetailFieldManager;
import kd.mmc.pfcs.common.consts.MpsPlanExcepetion;
import kd.mmc.pfcs.common.util.MpsPlanDataSetUtils;
import kd.mmc.pfcs.common.util.MpsPlanIDGen;

public class MpsSaveDataModel {
    /**
     * Sign passed to doSave to choose the update batch instead of an insert batch.
     */
    private static final String UPDATA = "updata";
    private String insertSql;
    private String insertEntitySql;
    private String uapateSql;
    private DBRoute dbRoute;
    private RowMeta mappingrowMeta;//需求数据源字段
    private RowMeta entityRowMeta;
    private List<Object[]> datas;
    private List<Object[]> entityDatas;
    private List<Object[]> updataDatas;
    private int realFieldCount;
    private int realFieldEntityCount;
    private long createOrgId;
    private int dataCount;
    private int updataCount;
    private int demanddataCount;//需求的所有数据数量
    private RowMeta matchRowMeta;
    private Long ctxId;
    private RowMeta rowMeta;//需求表字段和供给计划表字段交集

    public MpsSaveDataModel(DataSet demandData, DataSet match_demand_unschedu , long createOrgId, Long ctxId) {
        this.createOrgId = createOrgId;
        this.ctxId = ctxId;
        Set<String> unscheduFieldSet = MpsPlanDetailFieldManager.getUnscheduFieldSet();
        Map<String, String> demandDetailFieldMap = MpsPlanDetailFieldManager.getDemandDetailFieldMap();
        Map<String, String> unscheduEntityFieldMap = MpsPlanDetailFieldManager.getUnscheduEntityFieldMap();
        // The three extra slots hold fid, fseq and fentryid, which setEntityFixedField appends
        // after the mapped entry columns.
        this.realFieldEntityCount = unscheduEntityFieldMap.size()+3;
        this.mappingrowMeta = demandData.getRowMeta();
        // Besides building the layout, getRowMeta fills demandDetailFieldMap with header column
        // alias to demand field name. getRowMetaData later relies on those entries.
        this.rowMeta = this.getRowMeta(demandDetailFieldMap,unscheduFieldSet);
        this.matchRowMeta = match_demand_unschedu.getRowMeta();
        this.entityRowMeta = getEntityRowMeta();
        this.dbRoute = DBRoute.of("scm");
        // The match dataset is counted on a copy below because it is iterated afterwards.
        // demandData is only counted here.
        this.demanddataCount = demandData.count("sourcebillid",false);
        // Without a supplydata column nothing can be an update, so every demand row counts as a
        // new row.
        if(matchRowMeta.getField("supplydata", false)==null){
            this.dataCount = demanddataCount;
        }else {
            this.updataCount = match_demand_unschedu.copy().count("supplydata",false);
            // For example, 120 demand rows with an update count of 20 give 100 new rows. The count
            // of new rows sizes the bill-number request and the ID generators.
            this.dataCount = demanddataCount - updataCount;
            // 防止数据异常
            if (this.dataCount<0){
                this.dataCount = 0;
            }
        }
        // Header parameter arrays are the mapped columns followed by one slot per fixed field. The
        // same total gives the number of placeholders in insertSql.
        this.realFieldCount = rowMeta.getFieldCount() + unscheduFieldSet.size();
        this.datas = new ArrayList<>(dataCount);
        this.entityDatas = new ArrayList<>(dataCount);
        this.updataDatas = new ArrayList<>(updataCount);
        // The SQL must exist before getAndSaveDatas runs, because that method flushes batches
        // while it iterates.
        this.insertSql = buildInsertSql(unscheduFieldSet);
        this.insertEntitySql = buildInsertEntitySql();
        this.uapateSql = buildUpdateSql();
        getAndSaveDatas(match_demand_unschedu, demandDetailFieldMap, unscheduFieldSet, unscheduEntityFieldMap);
        // 处理样表无明细数据
        QFilter ctxidQFilter = new QFilter("ctxid","=", ctxId);
        // Runs after all inserts, so every header under this ctxId that still lacks an entry row
        // is caught, whatever created it.
        dealNoEntryOrder(ctxidQFilter);

    }

    private void dealNoEntryOrder(QFilter ctxidQFilter) {
        // 处理样表无明细数据
        QFilter qFilter = new QFilter("entryentity.id","=",null);
        DataSet dataSet = QueryServiceHelper.queryDataSet("insetEntityQuery","pfcs_unscheduledorders",
                "orderqty, id",new QFilter[]{ctxidQFilter,qFilter},null );
        try {
            // Counted on a copy so that dataSet can still be iterated below. When the count is
            // zero, no IDs or SQL calls are made.
            int count = dataSet.copy().count("id",false);
            if (count > 0){
                MpsPlanIDGen entryMpsPlanIDGen = new MpsPlanIDGen(count);
                DBRoute dbRoute = DBRoute.of("scm");
                List<Object[]> entityDatas  = new ArrayList<>(count);
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    // Laid out for insertEntitySql: two leading entry columns filled with
                    // orderqty, then the header id as fid, 1 as fseq, and a new entry id.
                    Object[] objects = new Object[5];
                    entityDatas.add(objects);
                    objects[0] = next.getBigDecimal("orderqty");
                    objects[1] = next.getBigDecimal("orderqty");
                    objects[2] = next.getLong("id");
                    objects[3] = 1;
                    long entryId = entryMpsPlanIDGen.next();
                    objects[4] = entryId;
                }
                // Sent in chunks of 5000 rows so that no single batch grows without bound.
                for (List<Object[]> objects : ManualScheduleHelper.partitionList(entityDatas,5000)) {
                    DB.executeBatch(dbRoute, insertEntitySql, objects);
                }
            }
        }finally {
            if (dataSet!=null){
                dataSet.close();
            }
        }
    }

    private void getAndSaveDatas(DataSet match_demand_unschedu, Map<String, String> demandDetailFieldMap, Set<String> unscheduFieldSet, Map<String, String> unscheduEntityFieldMap) {
        String[] fieldNames = this.rowMeta.getFieldNames();
        DataType[] dataTypes = this.rowMeta.getDataTypes();
        DynamicObject dataInfo = new DynamicObject(getMainEntityType());

        // Bill numbers are fetched in one call for dataCount rows. Index i advances only for
        // inserted rows, so it addresses one number per new header.
        String[] batchNumber = CodeRuleServiceHelper.getBatchNumber(getMainEntityType().getName(), dataInfo, String.valueOf(this.createOrgId), dataCount);
        // ID生成器
        MpsPlanIDGen mpsPlanIDGen = new MpsPlanIDGen(this.dataCount);
        MpsPlanIDGen entryMpsPlanIDGen = new MpsPlanIDGen(this.dataCount);
        int i = 0;
        while (match_demand_unschedu.hasNext()){
            Object[] objects =  new Object[this.realFieldCount];
            // The mapped columns plus four trailing parameters: exception message, ctxid,
            // sourcebillid and sourcebillentryid, in the order the update SQL expects.
            Object[] updateobjects = new Object[this.rowMeta.getFieldCount()+4];
            Row next = match_demand_unschedu.next();
            String supplySign = this.matchRowMeta.getField("supplydata", false) == null ? null : next.getString("supplydata");
            // 根据字段key，取出字段的值
            getRowMetaData(supplySign, next, demandDetailFieldMap, dataTypes, objects, updateobjects, fieldNames);
            // getRowMetaData has already queued this row for update, so it gets no ID, bill number
            // or entry.
            if(supplySign!=null){//已存在的数据走更新，不再插入
                continue;
            }
            // 给objects填充固定字段的值
            /* FID fBillNo fBillStatus fSchedustatus fDataSource fCreateTime fCreatorId fCtxId */
            long id = mpsPlanIDGen.next();
            String  billno = batchNumber[i];
            setFixedField(unscheduFieldSet, objects, id, billno);
            long entityId = entryMpsPlanIDGen.next();
            setEntityData(next, id, entityId, unscheduEntityFieldMap);
            datas.add(objects);
            // Headers are flushed before entries. Each inserted header adds exactly one entry, so
            // both lists reach 5000 together.
            if(datas.size() == 5000){
                doSave(false,"");
                doSave(true,"");
            }
            i++;
        }
        // Flushes whatever is left below the 5000 threshold.
        endClose();
    }

    /**
     * Position size indexes fieldNames, dataTypes and the target array together, so all three must
     * come from the same rowMeta. Only the first rowMeta.getFieldCount() slots of objects are
     * filled here; setFixedField fills the rest.
     */
    private void getRowMetaData(String supplySign, Row next, Map<String, String> demandDetailFieldMap, DataType[] dataTypes, Object[] objects, Object[] updateobjects, String[] fieldNames) {
        // 根据字段key，去取值对应的列
        int size = 0;
        StringBuilder exceptionMessage = new StringBuilder();
        for (String fieldName: fieldNames){
            String billField = demandDetailFieldMap.get(fieldName);
            if(supplySign!=null){
                // 根据字段key，取出字段的值
                updateobjects[size] = MpsPlanDataSetUtils.get(matchRowMeta, next, billField, dataTypes[size]);
            }else{
                objects[size] = MpsPlanDataSetUtils.get(this.matchRowMeta,next,billField, dataTypes[size]);
            }
            size++;
        }
        // 写入异常信息和更新条件
        if(supplySign!=null){
            updateExceptionMessage(next, exceptionMessage);
            setFixUpdateData(updateobjects, next, exceptionMessage.toString());
        }
    }

    private void updateExceptionMessage(Row next, StringBuilder exceptionMessage) {
        // 根据排程状态判断异常信息 A-表示未排程不处理异常信息
        if (!"A".equals(next.getString("schschedustatus"))) {
            //1.物料更改
            if (!next.getLong("materiel").equals(next.getLong("schmateriel"))) {
                exceptionMessage.append(MpsPlanExcepetion.maChange()).append("\n\r");
            }
            //2、需求量更改
            if (next.getBigDecimal("schorderqty").compareTo(next.getBigDecimal("orderqty")) < 0) {
                exceptionMessage.append(MpsPlanExcepetion.orderQtyChange()).append("\n\r");
                //3、需求量增加
            } else if (next.getBigDecimal("schorderqty").compareTo(next.getBigDecimal("orderqty")) > 0) {
                exceptionMessage.append(MpsPlanExcepetion.orderQtyChangeMore()).append("\n\r");
            }
            //4.日期更改
            if (next.getDate("demanddate").compareTo(next.getDate("schdemanddate")) != 0) {
                exceptionMessage.append(MpsPlanExcepetion.dateChange()).append("\n\r");
            }
            //5.单位更改
            if (next.getLong("sourceunit").compareTo(next.getLong("schsourceunit")) != 0) {
                exceptionMessage.append(MpsPlanExcepetion.unitChange()).append("\n\r");
            }
            //6.追溯号（跟踪号，跟单，订单）更改
            if (matchRowMeta.getField("tracknumber", false) != null && matchRowMeta.getField("schtracknumber", false) != null) {
                if (next.getLong("tracknumber").compareTo(next.getLong("schtracknumber")) != 0) {
                    exceptionMessage.append(MpsPlanExcepetion.tracknumberChange()).append("\n\r");
                }
            }
            //7.配置号更改
            if (matchRowMeta.getField("configure", false) != null && matchRowMeta.getField("schconfigure", false) != null) {
                if (next.getLong("configure").compareTo(next.getLong("schconfigure")) != 0) {
                    exceptionMessage.append(MpsPlanExcepetion.configureChange()).append("\n\r");
                }
            }
        }
    }

    /**
     * The last four slots are filled from the end so that they line up with the final four
     * placeholders of the update SQL, whatever the column count.
     */
    private void setFixUpdateData(Object[] updateobjects, Row next, String exceptionMessage) {
        // 过滤条件之一sourcebillentryid
        updateobjects[updateobjects.length-1] = next.getLong("sourcebillentryid");
        // 过滤条件之一sourcebillid
        updateobjects[updateobjects.length-2] = next.getLong("sourcebillid");
        // 更新的ctxid
        updateobjects[updateobjects.length-3] = this.ctxId;
        // 更新的异常信息字段
        updateobjects[updateobjects.length-4] = exceptionMessage;
        updataDatas.add(updateobjects);
        // Update rows are flushed independently of the insert lists, on their own 5000-row
        // threshold.
        if(updataDatas.size() == 5000){
            doSave(false,"updata");
        }
    }

    private void endClose() {
        // The header is flushed before its entries, the same order used inside the loop.
        if(!datas.isEmpty()){
            doSave(false,"");
            doSave(true,"");
        }
        //更新保存
        if(!updataDatas.isEmpty()){
            doSave(false,"updata");
        }
    }

    private void setEntityData(Row next, long id, long entityId, Map<String, String> unscheduEntityFieldMap) {
        int size = 0;
        Object[] objectsEntity =  new Object[this.realFieldEntityCount];
        DataType[] dataTypes = this.entityRowMeta.getDataTypes();
        next.getBigDecimal("orderqty");
        // Each entry column is translated through unscheduEntityFieldMap to its source field and
        // read from the match row with the column's declared type.
        for (String fieldName: entityRowMeta.getFieldNames()){
            //取出源字段值
            String billField = unscheduEntityFieldMap.get(fieldName);
            // 根据字段key，取出字段的值
            objectsEntity[size] = MpsPlanDataSetUtils.get(this.matchRowMeta, next, billField, dataTypes[size]);
            size++;
        }
        setEntityFixedField(size,id,entityId,objectsEntity);
        entityDatas.add(objectsEntity);
    }

    private void setEntityFixedField(int size, long id, long entityId, Object[] objectsEntity) {
        objectsEntity[size++] = id;
        // fseq is always 1 because each new header receives exactly one entry.
        objectsEntity[size++] = 1;
        objectsEntity[size++] = entityId;
    }

    private void setFixedField(Set<String> unscheduFieldSet, Object[] objects, long id, String billno) {
        int size = this.rowMeta.getFieldCount();
        // Iterates the same set in the same order as buildInsertSql, so each value lands under its
        // column. Fields not named below stay null.
        for (String field: unscheduFieldSet){
            if("fid".equals(field)){
                objects[size] =  id ;
            } else if ("fbillno".equals(field)) {
                objects[size] = billno;
            } else if ("fbillstatus".equals(field) || "fschedustatus".equals(field) || "fdatasource".equals(field)) {
                // New bills start with status A for bill status, schedule status and data source.
                objects[size] = "A";
            } else if ("fcreatetime".equals(field)) {
                objects[size] = new Date();
            }else if ("fcreatorid".equals(field)) {
                objects[size] = RequestContext.getOrCreate().getCurrUserId();
            }else if ("fctxid".equals(field)) {
                objects[size] = this.ctxId;
            }
            size++;
        }
    }

    private void doSave(Boolean isEntity, String sign) {
        // The update sign takes precedence over isEntity. Each list is cleared after its batch, so
        // it can be reused for the next rows.
        if(UPDATA.equals(sign)){
            DB.executeBatch(this.dbRoute, this.uapateSql, updataDatas);
            updataDatas.clear();
        }else if (isEntity){
            DB.executeBatch(this.dbRoute, this.insertEntitySql, entityDatas);
            entityDatas.clear();
        }else {
            DB.executeBatch(this.dbRoute, this.insertSql, datas);
            datas.clear();
        }
    }

    private String buildUpdateSql() {
        // For aliases fa and fb this yields a SET list of fa=?,fb=?,fexceptionmessage = ?,fctxid =
        // ? followed by the two source-id conditions. That is rowMeta.getFieldCount() plus four
        // placeholders.
        StringBuilder sqlBuilder =  new StringBuilder("update t_pfcs_unscheduledorders set  ");
        Field[] fields = this.rowMeta.getFields();
        for (Field field : fields) {
            //跳过异常信息和上下文ID
            if ("fexceptionmessage".equals(field.getAlias()) || "fctxid".equals(field.getAlias())) {
                continue;
            }
            sqlBuilder.append(field.getAlias()).append('=').append('?').append(',');
        }
        sqlBuilder.append("fexceptionmessage = ?,")
                .append("fctxid = ?")
                .append(" ")
                .append(" where").append(' ').append("fsourcebillid = ? and fsourcebillentryid = ?");
        return sqlBuilder.toString();
    }

    private String buildInsertSql(Set<String> unscheduFieldSet) {
        // The columns are the rowMeta aliases, then the fixed-field set without a trailing comma.
        // For example, 10 mapped and 8 fixed fields give 18 placeholders.
        StringBuilder sqlBuilder =  new StringBuilder("insert into t_pfcs_unscheduledorders(");
        Field[] fields = this.rowMeta.getFields();
        for (Field field : fields) {
            sqlBuilder.append(field.getAlias()).append(',');
        }
        int j=0;
        for (String field : unscheduFieldSet){
            sqlBuilder.append(field);
            j++;
            if(unscheduFieldSet.size()!=j){
                sqlBuilder.append(',');
            }
        }
        sqlBuilder.append(')').append(" values (");
        for (int i = 0; i < this.realFieldCount-1; i++) {
            sqlBuilder.append('?').append(',');
        }
        sqlBuilder.append("?").append(')');
        return sqlBuilder.toString();
    }

    private String buildInsertEntitySql() {
        StringBuilder sqlBuilder =  new StringBuilder("insert into t_pfcs_unscheduledentry(");

        Field[] fields = this.entityRowMeta.getFields();
        for (Field field : fields) {
            sqlBuilder.append(field.getAlias()).append(',');
        }
        // The three fixed columns follow the entry columns, so the placeholder count is the entity
        // field count plus three.
        sqlBuilder.append("fid").append(',').append("fseq").append(',').append("fentryid")
                .append(')').append(" values (");
        for (int i = 0; i < this.entityRowMeta.getFieldCount(); i++) {
            sqlBuilder.append('?').append(',');
        }
        sqlBuilder.append("?").append(',').append("?").append(',').append("?").append(')');
        return sqlBuilder.toString();
    }

    private RowMeta getRowMeta(Map<String, String> demandDetailFieldMap,Set<String> unscheduFieldSet) {
        String[] fieldNames = this.mappingrowMeta.getFieldNames();
        List<String> initFiled = new ArrayList<>(Arrays.asList(fieldNames));
        List<Field> fields = new ArrayList<>(10);
        // 获取计划表主实体模型
        DataEntityPropertyCollection properties = getEntryProperties(false);
        for (IDataEntityProperty property : properties){
            Class<?> propertyType = property.getPropertyType();
            // Properties that are not persisted, or that have no type, cannot become columns.
            if(property.isDbIgnore() || propertyType == null){
                continue;
            }
            String fieldAlias = property.getName();
            // A trailing _id is stripped before matching, so a property named unit_id matches a
            // demand field named unit.
            if (fieldAlias.endsWith("_id")){
                fieldAlias = fieldAlias.split("_id")[0];
            }
            if(initFiled.contains(fieldAlias) && property.getAlias()!=null && !property.getAlias().isEmpty()){
                // The exception message, the ctxid and the fixed fields are left out because the
                // fixed-field set and the update SQL supply them separately.
                if("fexceptionmessage".equals(property.getAlias())
                        || "fctxid".equals(property.getAlias())
                        || unscheduFieldSet.contains(property.getAlias())) {
                    //跳过标识和更新追加字段
                    continue;
                }
                fields.add(MpsPlanDataSetUtils.getField(property));
                demandDetailFieldMap.put(property.getAlias(),fieldAlias);
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    private RowMeta getEntityRowMeta() {
        String[] fieldNames = this.mappingrowMeta.getFieldNames();
        List<String> initFiled = new ArrayList<>(Arrays.asList(fieldNames));
        // The two quantity columns are always admitted to the entry layout, even when the demand
        // data lacks them.
        if(!initFiled.contains("entryentity.unscheduledqty")){
            initFiled.add("entryentity.unscheduledqty");
        }
        if(!initFiled.contains("entryentity.assaginedqty")){
            initFiled.add("entryentity.assaginedqty");
        }
        List<Field> fields = new ArrayList<>(10);
        // 获取计划明细表明细实体模型
        DataEntityPropertyCollection properties = getEntryProperties(true);
        for (IDataEntityProperty property : properties){
            if(property.isDbIgnore()){
                continue;
            }
            String fieldAlias = property.getName();
            if (fieldAlias.endsWith("_id")){
                fieldAlias = fieldAlias.split("_id")[0];
            }
            // Entry fields appear in the demand dataset under the entryentity prefix, so the name
            // is prefixed before matching.
            fieldAlias = "entryentity."+fieldAlias;
            if(initFiled.contains(fieldAlias) && property.getAlias()!=null&&!property.getAlias().isEmpty()){
                fields.add(MpsPlanDataSetUtils.getField(property));
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    private DataEntityPropertyCollection getEntryProperties(Boolean isEntity) {
        DataEntityPropertyCollection properties;
        if (isEntity){
            // With true, the properties come from the item type of the entryentity collection
            // rather than from the header.
            EntryProp entryProp = (EntryProp) getMainEntityType().getProperty("entryentity");
            properties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
        }else {
            properties = getMainEntityType().getProperties();
        }
        return properties;
    }

    private MainEntityType getMainEntityType() {
        return MetadataServiceHelper.getDataEntityType("pfcs_unscheduledorders");
    }

    /**
     * Returns the same count as getDataCount: the number of rows to insert, not the number of
     * updates.
     */
    public int getDataSize(){
        return dataCount;
    }

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public int getUpdataCount() {
        return updataCount;
    }

    public void setUpdataCount(int updataCount) {
        this.updataCount = updataCount;
    }
}
