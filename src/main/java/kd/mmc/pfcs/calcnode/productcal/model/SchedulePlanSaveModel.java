/*
 * Turns a list of scheduling results into the data that gets saved, in two forms. The first is a
 * list of DynamicObject rows for the schedule plan entity, one per result that is not a detail
 * row. The second is an Object[] record for every result, including the detail ones. init copies
 * the results and builds both outputs from them, in that order. It then registers this instance
 * with the ExecutionEnv under its own class, so later steps can fetch the prepared data. setEnv
 * has to be called before init, because both the row building and the registration use env.
 */
package kd.mmc.pfcs.calcnode.productcal.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public class SchedulePlanSaveModel {
    /**
     * Package-private, so it can be read directly inside the package. It is replaced with a fresh
     * copy on every init call.
     */
    List<ScheduleResult> sheduleResultList;
    private ExecutionEnv env;
    private List<String> entityId;
    private List<Object[]> saveValue;
    private List<DynamicObject> saveDataList;
    private List<Object[]> detailEntrySaveValue;
    /**
     * This holds the same entity key string that Order and ScheduleResult keep in their static
     * entityKey fields.
     */
    private static final String SCHEDULPLANKEY = "pfcs_schedulplan_s";

    public List<Object[]> getSaveValue() {
        return saveValue;
    }

    public void setSaveValue(List<Object[]> saveValue) {
        this.saveValue = saveValue;
    }


    public List<DynamicObject> getSaveDataList() {
        return saveDataList;
    }

    public void setSaveDataList(List<DynamicObject> saveDataList) {
        this.saveDataList = saveDataList;
    }

    public ExecutionEnv getEnv() {
        return env;
    }

    public void setEnv(ExecutionEnv env) {
        this.env = env;
    }

    public List<String> getEntityId() {
        return entityId;
    }

    public void setEntityId(List<String> entityId) {
        this.entityId = entityId;
    }


    public List<ScheduleResult> getSheduleResultList() {
        return sheduleResultList;
    }

    public void setSheduleResultList(List<ScheduleResult> sheduleResultList) {
        this.sheduleResultList = sheduleResultList;
    }


    public List<Object[]> getDetailEntrySaveValue() {
        return detailEntrySaveValue;
    }

    public void setDetailEntrySaveValue(List<Object[]> detailEntrySaveValue) {
        this.detailEntrySaveValue = detailEntrySaveValue;
    }

    /**
     * 保存数据算法请况
     */
    public void init(List<ScheduleResult> ScheduleResultList) {
        // The input is copied into a new list, so later changes to the caller's list do not affect
        // the saved data.
        sheduleResultList = new ArrayList<>(16);
        sheduleResultList.addAll(ScheduleResultList);

        // The main rows are built first, then the detail records. Only after that is the instance
        // published to env.
        setDataList(sheduleResultList);
        setDetailSaveData(sheduleResultList);
        // Registering by this.getClass() means a later init on any instance of this class replaces
        // the service entry stored in env.
        env.putService(this.getClass(), this);
    }


    /**
     * Fills saveDataList with one DynamicObject per non-detail result. The list is built locally
     * and stored with setSaveDataList only at the end, so a failure partway through leaves the
     * previous list in place.
     */
    private void setDataList(List<ScheduleResult> saveSchedule) {
        List<DynamicObject> saveDataList = new ArrayList<DynamicObject>(16);
        for (ScheduleResult scheduleResult : saveSchedule) {

            // getDetail returns a Boolean that is unboxed here. Every result therefore needs
            // isDetail set, or this line throws NullPointerException.
            Boolean detail = scheduleResult.getDetail();
            if (detail) {
                //材料的毛需求以及订单之间用时不保存
                continue;
            }

            DynamicObject schedulplan = new DynamicObject(EntityMetadataCache.getDataEntityType(SCHEDULPLANKEY));

            // Unlike setDetailSaveData, this path never checks for a null order. Every non-detail
            // result must carry an Order.
            Order order = scheduleResult.getOrder();

            String orderBillNo = scheduleResult.getBillNO() ;

            // A blank or null bill number is stored as an empty string, so "billno" is never null.
            if (!StringUtils.isNotBlank(orderBillNo)){
                orderBillNo = "";
            }

            schedulplan.set("billno", orderBillNo);
            // Reference fields are written twice, once under the plain name and once with the _id
            // suffix, both using the same id value.
            schedulplan.set("productorg", order.getOrgId());
            schedulplan.set("productorg_id", order.getOrgId());
            schedulplan.set("demandorg", order.getDemandOrgId());
            schedulplan.set("demandorg_id", order.getDemandOrgId());
            schedulplan.set("sourceorderbillno", order.getSourceorderbillno());
            schedulplan.set("sourceorderseq", order.getSourceOrderSeq());
            schedulplan.set("materiel", order.getMaterial());
            schedulplan.set("materiel_id", order.getMaterial());
            schedulplan.set("sourcebillid", order.getSourcebillid());
            schedulplan.set("sourceseq", order.getSourceseq());
            schedulplan.set("sourcebillentryid", order.getSourcebillentryid());
            schedulplan.set("auxiliary", order.getAuxiliary());
            schedulplan.set("configure", order.getConfigure());
            schedulplan.set("tracknumber", order.getTracknumber());
            schedulplan.set("orderqty", order.getOrderqty());
            schedulplan.set("demanddate", order.getRequireDate());
            schedulplan.set("scheduleqty", scheduleResult.getScheduledQty());

            schedulplan.set("schedulebaseqty", scheduleResult.getScheduledBaseQty());

            schedulplan.set("scheduleline", scheduleResult.getProductLint());
            schedulplan.set("scheduleline_id", scheduleResult.getProductLint());

            schedulplan.set("scheduledate", scheduleResult.getScheduleDate());
            schedulplan.set("shitfclass", scheduleResult.getShiftCode());
            schedulplan.set("shitfclass_id", scheduleResult.getShiftCode());

            schedulplan.set("starttime", scheduleResult.getScheduleBeginDate());
            schedulplan.set("endtime", scheduleResult.getScheduleEndDate());

            // Every row in one run is stamped with the same calculation number, taken from env's
            // context id.
            schedulplan.set("calcno", String.valueOf(env.getCtxId()));
            schedulplan.set("msg", scheduleResult.getException());
            schedulplan.set("datasource", "A");
            // The creator is taken from the current request context, so a RequestContext must be
            // available on this thread.
            schedulplan.set("creator", RequestContext.get().getCurrUserId());
            schedulplan.set("createtime", new Date());
            schedulplan.set("biztype", "A");

            schedulplan.set("sourceorderid", order.getSourceorderid());
            schedulplan.set("sourceorderentryid", order.getSourceorderentryid());
            schedulplan.set("sourcebilltype", order.getSourcebilltype());
            schedulplan.set("sourcebillno", order.getSourcebillno());

            // A null sequence is saved as 0 rather than left empty.
            schedulplan.set("scheduleseq", order.getSequence() == null ? 0 : order.getSequence());
            schedulplan.set("unit", order.getSourceunit());
            schedulplan.set("unit_id", order.getSourceunit());
            schedulplan.set("baseunit", order.getBaseUnit());
            schedulplan.set("baseunit_id", order.getBaseUnit());

            schedulplan.set("mergekey", order.getMergeKey());

            saveDataList.add(schedulplan);
        }

        setSaveDataList(saveDataList);

    }


    /**
     * Builds one 15-slot Object[] per result and stores the list with setDetailEntrySaveValue.
     * Unlike setDataList, detail results are included here. Slots 0 and 1 are never assigned in
     * this method, so they stay null.
     */
    private void setDetailSaveData(List<ScheduleResult> saveSchedule) {
        List<Object[]> saveValue = new ArrayList<Object[]>(16);
        for (ScheduleResult scheduleResult : saveSchedule) {

            //[主单ID, 订单Id, 组织内部单号, 外部订单编号, 订单物料, 源单单据ID, 源单单据分录SEQ, 源单单据分录ID, 生产线, 排产数量, 排产日期, 班次ID, 节拍起始时间, 节拍结束时间, 异常信息]
            Object[] saveObject = new Object[15];
            Order order = scheduleResult.getOrder();
            // When there is no order, the order-related slots 2 to 7 are filled with "" or zero
            // placeholders instead of nulls.
            if (null == order) {
                saveObject[2] = "";
                saveObject[3] = "";
                saveObject[4] = 0L;
                saveObject[5] = 0L;
                saveObject[6] = 0;
                saveObject[7] = 0L;
            } else {
                String orderBillNo = scheduleResult.getBillNO() ;
                if (!StringUtils.isNotBlank(orderBillNo)){
                    orderBillNo = "";
                }
                saveObject[2] = orderBillNo;
                saveObject[3] = order.getSourceorderbillno();
                saveObject[4] = order.getMaterial();
                saveObject[5] = order.getSourcebillid();
                saveObject[6] = order.getSourceseq();
                saveObject[7] = order.getSourcebillentryid();
            }

            // Null line, quantity, shift and message values are replaced with 0, ZERO, 0 and ""
            // respectively. For example, a result with no shift is saved with shift id 0.
            Long productLint = scheduleResult.getProductLint();

            if (null == productLint) {
                productLint = 0L;
            }
            saveObject[8] = productLint;

            BigDecimal scheduledQty = scheduleResult.getScheduledQty();

            if (null == scheduledQty) {
                scheduledQty = BigDecimal.ZERO;
            }
            saveObject[9] = scheduledQty;
            // The schedule date and the begin and end times get no defaults, so these slots can be
            // null.
            saveObject[10] = scheduleResult.getScheduleDate();

            Long shiftCode = scheduleResult.getShiftCode();
            if (null == shiftCode) {
                shiftCode = 0L;
            }

            saveObject[11] = shiftCode;
            saveObject[12] = scheduleResult.getScheduleBeginDate();
            saveObject[13] = scheduleResult.getScheduleEndDate();

            String exception = scheduleResult.getException();
            if (null == exception) {
                exception = "";
            }

            saveObject[14] = exception;
            saveValue.add(saveObject);
        }

        setDetailEntrySaveValue(saveValue);
    }

}
