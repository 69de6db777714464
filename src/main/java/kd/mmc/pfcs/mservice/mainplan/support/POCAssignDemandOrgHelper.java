/*
 * Splits unscheduled demand lines across production organizations. The entry point loads, once for
 * the whole batch, the enabled production-capacity rows and quota documents keyed by material and
 * by project. Only capacity rows whose validity overlaps the plan window from the plan scheme are
 * kept. Each demand is then matched in memory: one capable organization takes the full quantity,
 * several capable organizations trigger a quota split, and no match or no usable quota sends the
 * full quantity to a placeholder organization. Every outcome is appended as an
 * AssignedOrgDemandData holding the organization, the quantity and an exception code.
 */
package kd.mmc.pfcs.mservice.mainplan.support;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.mservice.mainplan.model.AssignedOrgDemandData;
import kd.mmc.pfcs.mservice.mainplan.model.DemandData;

/**
 * description: 需求分派到生产组织
 */
public class POCAssignDemandOrgHelper {

    private static final String PRODUCT_PLAN_ENTITYNUMBER = "pfcs_pocscheduleplandef";
    private static final String QUOTADATA_ENTITYNUMBER = "mds_quotadata";
    /**
     * Placeholder organization id for demands that cannot be placed; every call that passes it
     * also passes exception code A.
     */
    private static final Long dummyOrgId = 0L;

    /**
     * 获取分派到生产组织的需求数据
     *
     * @param unscheduledOrderIds 未排程的需求单据
     * @param paramId             生产计划方案
     * @return 分派到生产组织的需求数据
     */
    public static List<AssignedOrgDemandData> getAssignedDemandDataList(List<DemandData> unscheduledOrderIds, Long paramId) {
        // 根据单据的产品id，查找可生产组织，支持物料或项目，物料优先
        List<Long> objIds = unscheduledOrderIds.stream().map(DemandData::getMaterialId).collect(Collectors.toList());
        // 物料生产能力
        List<DynamicObject> capacityDataToMaterial = getCapacityData(paramId, objIds, CapacityType.MATERIAL);
        // Quota documents are not date filtered here; each demand's own required date is checked
        // later in filterQuotaDataByRequireDate.
        List<DynamicObject> quotaDataToMaterial = getAllQuotaDataByobjIds(objIds, CapacityType.MATERIAL);

        // 项目生产能力
        objIds = unscheduledOrderIds.stream().map(DemandData::getProjectId).collect(Collectors.toList());
        List<DynamicObject> capacityDataToProject = getCapacityData(paramId, objIds, CapacityType.PROJECT);
        List<DynamicObject> quotaDataToProject = getAllQuotaDataByobjIds(objIds, CapacityType.PROJECT);

        // 分派可生产组织
        List<AssignedOrgDemandData> assignDemandOrgList = getAssignDemandOrgList(unscheduledOrderIds, capacityDataToMaterial, capacityDataToProject, quotaDataToMaterial, quotaDataToProject);

        return assignDemandOrgList;
    }

    /**
     * 获取生产能力组织单据
     *
     * @param paramId      生产计划方案
     * @param objIds       物料或项目id
     * @param capacityType 物料或项目
     * @return 匹配生产能力单据
     */
    private static List<DynamicObject> getCapacityData(Long paramId, List<Long> objIds, CapacityType capacityType) {
        // 生产能力单据，满足：
        // 已审核 且 已启用
        // 维度类型 == 物料或项目的实体编码
        // 维度内容 in 物料或项目
        String entityNum = capacityType.getEntityNum();
        // The query returns entry fields, so each row stands for one capacity entry; defobj holds
        // the material or project id and defdimension selects which kind, so material ids never
        // match project entries.
        QFilter qFilter = new QFilter("entryentity.defobj", "in", objIds);
        qFilter.and("entryentity.defdimension", "=", entityNum);
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1"); // 业务状态：启用
        String sourceField = "id,entryentity.defobj,entryentity.productionorg,entryentity.effectivedate,entryentity.expirydate";

        DynamicObjectCollection capacityDataCol = QueryServiceHelper.query("pfcs_productcapacitydef", sourceField,
                new QFilter[]{qFilter});

        // 【有效日期】或者【失效日期】，在排程计划的【开始日期】和【排程计划结束日期】
        //  递推条件：
        //（1）这两个字段都不为空时，  有交集
        //（2）一个字段有值一个字段为空，          有交集
        String effectiveDateField = "entryentity.effectivedate";
        String expiryDateField = "entryentity.expirydate";
        // 先过滤出有效的生产能力单据
        return useDataFilter(paramId, capacityDataCol, effectiveDateField, expiryDateField);
    }


    /**
     * 获取所有配额单据
     *
     * @param objIds       物料或项目id
     * @param capacityType 物料或项目
     * @return 所有配额单据
     */
    private static List<DynamicObject> getAllQuotaDataByobjIds(List<Long> objIds, CapacityType capacityType) {
        // 配额单据，满足：
        // 已审核 且 已启用
        // 配额类型 == 物料或项目的实体编码
        // 维度内容 in 物料或项目
        QFilter qFilter = new QFilter("quotatype", "=", capacityType.getEntityNum());
        // The material field is matched against project ids too when quotatype selects the project
        // kind, which is why the project quota filter later also reads material.
        qFilter.and("material", "in", objIds);
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1"); // 业务状态：启用

        String sourceField = "id,quotatype,material,effectdate,losedate,entryentity.allocateorg,entryentity.quotamod";

        DynamicObjectCollection quotaDataCol = QueryServiceHelper.query(QUOTADATA_ENTITYNUMBER, sourceField,
                new QFilter[]{qFilter});

        return quotaDataCol.stream().collect(Collectors.toList());
    }


    /**
     * 使用日期过滤
     *
     * @param paramId         生产计划方案
     * @param filterDataCol   待过滤的单据数据
     * @param effectiveDate   待比对的【有效日期】字段
     * @param invalidFailDate 待比对的【失效日期】字段
     * @return 过滤过的数据集合
     */
    private static List<DynamicObject> useDataFilter(Long paramId, DynamicObjectCollection filterDataCol,
                                                     String effectiveDate, String invalidFailDate) {
        // Index 0 is the plan start and index 1 the plan end, as built by getPlanDate.
        List<Date> planDate = getPlanDate(paramId);
        Date proPlanStartDate = planDate.get(0);
        Date proPlanEndDate = planDate.get(1);

        List<DynamicObject> dataList = filterDataCol.stream().filter(capacityData -> {
            Date effect = capacityData.getDate(effectiveDate);
            Date expire = capacityData.getDate(invalidFailDate);

            // Keeps a row unless it starts after the plan ends or expires before the plan starts,
            // and a null bound counts as open. With a plan from the 1st to the 31st, a row
            // effective on the 15th with no expiry is kept, and one expiring on the previous 28th
            // is dropped.
            if (effect != null && effect.compareTo(proPlanEndDate) > 0) {
                return false;
            }
            if (expire != null && expire.compareTo(proPlanStartDate) < 0) {
                return false;
            }
            return true;
        }).collect(Collectors.toList());

        return dataList;
    }


    /**
     * 需求分派到生产组织
     *
     * @param demandDataList               未排程的需求单据
     * @param capacityDataToMaterial       物料生产能力单据
     * @param capacityDataToProject        项目生产能力单据
     * @param quotaDataToMaterial          物料配额单据
     * @param quotaDataToProject           项目配额单据
     * @return 需求分派到生产组织
     */
    private static List<AssignedOrgDemandData> getAssignDemandOrgList(List<DemandData> demandDataList,
                                                                      List<DynamicObject> capacityDataToMaterial, List<DynamicObject> capacityDataToProject,
                                                                      List<DynamicObject> quotaDataToMaterial, List<DynamicObject> quotaDataToProject
                                                                      ) {
        // A quota split adds several lines for one demand, so this list can be longer than the
        // input.
        List<AssignedOrgDemandData> AssignedOrgDemandDataList = new ArrayList<>(10);

        for (DemandData demandData : demandDataList) {
            long orderMaterielId = demandData.getMaterialId();
            Date requireDate = demandData.getDate();

            // Without a required date no quota validity can be checked, so the whole quantity goes
            // to the placeholder organization.
            if (requireDate == null) {
                // 分派到虚拟生产组织
                addAssignedOrgDemandData(AssignedOrgDemandDataList, demandData, dummyOrgId, demandData.getQty(), "A");
                continue;
            }


            // The TreeSet keyed on productionorg collapses rows for the same organization, so the
            // size checks below count distinct organizations, and the list comes out ordered by
            // organization id.
            List<DynamicObject> capacityList = capacityDataToMaterial.stream()
                    .filter(o -> (long) o.getLong("entryentity.defobj") == orderMaterielId)
                    .collect(Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getLong("entryentity.productionorg")))),
                            ArrayList::new));

            // 判断此待生产物料生产组织唯一
            if (capacityList.size() == 1) {
                DynamicObject capacityDym = capacityList.get(0);
                long assignOrgId = capacityDym.getLong("entryentity.productionorg");
                // A null exception type can still become C in addAssignedOrgDemandData when the
                // demand quantity is zero.
                addAssignedOrgDemandData(AssignedOrgDemandDataList, demandData, assignOrgId, demandData.getQty(), null);
                continue;
            }


            // 2. 在此待生产物料生产组织非唯一情况下，找出配额单据的分配组织
            if (capacityList.size() > 1) {

                // 2.1 找出有效的配额单据，按配额比例分配需求数量
                findQuotaData(capacityList, quotaDataToMaterial, quotaDataToProject, requireDate, demandData, AssignedOrgDemandDataList, orderMaterielId);
                continue;
            }


            //  3.1 待生产物料生产组织，没有找到生产能力
            // 3.2 判断项目生产组织唯一
            long projectId = demandData.getProjectId();
            capacityList = capacityDataToProject.stream()
                    .filter(o -> (long) o.getLong("entryentity.defobj") == projectId)
                    .collect(Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getLong("entryentity.productionorg")))),
                            ArrayList::new));
            // 3.2.1 项目生产组织唯一，直接落实分配组织
            if (capacityList.size() == 1) {
                DynamicObject capacityDym = capacityList.get(0);
                long assignOrgId = capacityDym.getLong("entryentity.productionorg");
                addAssignedOrgDemandData(AssignedOrgDemandDataList, demandData, assignOrgId, demandData.getQty(), null);
                continue;
            }

            // 3.2.2 在项目生产组织非唯一情况下，找出配额单据的分配组织
            if (capacityList.size() > 1) {

                // 3.2.2.1 找出有效的配额单据，按配额比例分配需求数量
                findQuotaData(capacityList, quotaDataToMaterial, quotaDataToProject, requireDate, demandData, AssignedOrgDemandDataList, orderMaterielId);
                continue;
            }


            // 存在分派到虚拟生产组织
            addAssignedOrgDemandData(AssignedOrgDemandDataList, demandData, dummyOrgId, demandData.getQty(), "A");
        }

        return AssignedOrgDemandDataList;
    }

    private static void findQuotaData(List<DynamicObject> capacityList, List<DynamicObject> quotaDataToMaterial, List<DynamicObject> quotaDataToProject, Date requireDate, DemandData demandData, List<AssignedOrgDemandData> AssignedOrgDemandDataList, long orderMaterielId) {
        // The capable organizations only mark quota lines whose organization lies outside them
        // with code B; they do not limit which quota lines are used.
        List<Long> orgList = capacityList.stream()
                .map(o -> o.getLong("entryentity.productionorg"))
                .collect(Collectors.toList());

        // 先按物料配额分配，没有时再按项目配额分配
        List<DynamicObject> quotaDataList = filterQuotaDataByRequireDate(quotaDataToMaterial, requireDate, orderMaterielId);
        if (quotaDataList.size() > 0) {
            assignDemandOrgByQuotaData(quotaDataList, demandData, AssignedOrgDemandDataList, orgList);
        } else {
            // The project id is compared against the quota's material field, matching how project
            // quotas were queried.
            long project = demandData.getProjectId();
            List<DynamicObject> projectQuotaDataList = filterQuotaDataByRequireDate(quotaDataToProject, requireDate, project);
            if (projectQuotaDataList.size() > 0) {
                assignDemandOrgByQuotaData(projectQuotaDataList, demandData, AssignedOrgDemandDataList, orgList);
            } else {
                // 分派到虚拟生产组织
                addAssignedOrgDemandData(AssignedOrgDemandDataList, demandData, dummyOrgId, demandData.getQty(), "A");
            }
        }
    }

    private static List<DynamicObject> filterQuotaDataByRequireDate(List<DynamicObject> filterDataCol, Date requireDate, Long objIds) {
        List<DynamicObject> quotaDataList = filterDataCol
                .stream()
                .filter(o -> (long)o.getLong("material") == objIds)
                .filter(capacityData -> {
                    // Same open-bound test as useDataFilter but against a single required date:
                    // the quota must take effect on or before it and lose effect on or after it.
                    Date effect = capacityData.getDate("effectdate");
                    Date expire = capacityData.getDate("losedate");

                    if (effect != null && effect.compareTo(requireDate) > 0) {
                        return false;
                    }
                    if (expire != null && expire.compareTo(requireDate) < 0) {
                        return false;
                    }
                    return true;
                }).collect(Collectors.toList());
        return quotaDataList;
    }

    /**
     * Each quota line gets its percentage of the original quantity, rounded up and capped by what
     * is still unassigned, so larger percentages are served first and later lines may get zero.
     * Example: quantity 10 with quotas 60, 45 and 10 gives 6 leaving 4, then 4.5 rounds to 5 and
     * is capped to 4, then 1 is capped to 0 and that line gets code C.
     */
    private static void assignDemandOrgByQuotaData(List<DynamicObject> quotaDataList, DemandData demandData, List<AssignedOrgDemandData> AssignedOrgDemandDataList, List<Long> orgList) {
        BigDecimal planQty = demandData.getQty(); // 原需求数量
        BigDecimal noAssignQty = planQty; // 未分配配额数量
        // 按配额比例降序，需求数量 * 配额比例，已分配的总数不超过需求数量
        quotaDataList.sort((o1, o2) -> o2.getBigDecimal("entryentity.quotamod")
                .compareTo( o1.getBigDecimal("entryentity.quotamod") ));
        for (DynamicObject quotaData : quotaDataList)
        {
            String errorType = null;

            // quotamod is a percentage, so 60 becomes 0.6; dividing by 100 always ends in a finite
            // decimal, so no rounding mode is needed.
            BigDecimal quotaMod = quotaData.getBigDecimal("entryentity.quotamod")
                    .divide(BigDecimal.valueOf(100));
            // 每个计划数量向上取整
            BigDecimal assignQty = planQty.multiply(quotaMod)
                    .setScale(0, BigDecimal.ROUND_UP);

            // 分配数量不超过剩余未分配数量
            assignQty = assignQty.compareTo(noAssignQty)>0? noAssignQty : assignQty;
            noAssignQty = noAssignQty.subtract(assignQty);

            long assignOrg = quotaData.getLong("entryentity.allocateorg");

            // The list holds boxed ids, so contains compares organizations by value.
            if (!orgList.contains(assignOrg)) {
                // 配额生产组织，不在理论可生产组织范围内，异常类型记为 B
                errorType = "B";
            }

            addAssignedOrgDemandData(AssignedOrgDemandDataList, demandData, assignOrg, assignQty, errorType);
        }
    }

    private static void addAssignedOrgDemandData(List<AssignedOrgDemandData> AssignedOrgDemandDataList, DemandData demandData, Long assignOrg, BigDecimal assignQty, String errorType) {
        // A new wrapper is built per call, so a split demand appears once per quota line.
        AssignedOrgDemandData assignedDemandData = new AssignedOrgDemandData(demandData);

        assignedDemandData.setAssignedOrgId(assignOrg);
        assignedDemandData.setAssignedQty(assignQty);
        // 无其它异常且分配数量为0时，异常类型记为 C
        if (errorType == null && assignQty.compareTo(BigDecimal.ZERO) == 0) {
            errorType = "C";
        }
        // Codes: A is the placeholder organization, B a quota organization outside the capable
        // ones, C a zero quantity with no other code; A and B are never overwritten by C.
        assignedDemandData.setExceptionType(errorType);

        AssignedOrgDemandDataList.add(assignedDemandData);
    }

    /**
     * 获取计算方案 给定的【排程计划开始日期】和【排程计划结束日期】
     *
     * @param paramId 生产计划方案
     * @return 【排程计划开始日期】和【排程计划结束日期】
     */
    private static List<Date> getPlanDate(Long paramId) {
        List<Date> planDateList = new ArrayList<>(2);

        // 查询字段
        String sourceField = "proplandate,plandays";

        // 查询方案
        DynamicObject planScheme = QueryServiceHelper.queryOne(PRODUCT_PLAN_ENTITYNUMBER, sourceField,
                new QFilter[]{new QFilter("id", "=", paramId)});

        // 计划开始日期字段
        Date proPlanStartDate = planScheme.getDate("proplandate");
        // Without a stored start, the window begins at midnight today in the default time zone.
        if (proPlanStartDate == null)
            proPlanStartDate = truncateToDay(new Date());

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(proPlanStartDate);
        // plandays is added as calendar days, so a start on the 1st with 30 plan days ends on the
        // 31st at the same time of day.
        calendar.add(Calendar.DATE, planScheme.getInt("plandays") );
        Date proPlanEndDate = calendar.getTime();

        planDateList.add(proPlanStartDate);
        planDateList.add(proPlanEndDate);

        return planDateList;
    }

    /**
     * Clears the hour, minute, second and millisecond with the default Calendar, giving the start
     * of the same day.
     */
    private static Date truncateToDay(Date parseDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(parseDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

}
