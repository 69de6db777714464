/*
 * Demand-side resource fetch step: it gives AbstractGetResourceDataStep the DEMAND resource type,
 * the scheme's demand model id and its demand data sources. For each source it also adds filters
 * and names one custom fetch service. The filters limit rows to the context's latest calculation
 * log number, if one is cached. They also limit rows to the scheme's creating organisation through
 * the source field that the source's bill field transfer maps to productorg.
 */
package kd.mmc.pfcs.calcnode.newcalc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.common.consts.MpsPlanResourceType;

/**
 * <p>
 * 计划新方案--获取需求步骤
 * </p>
 */
public class MpsPlanGetDemandDataStep extends AbstractGetResourceDataStep {

    @Override
    protected String getResouceType() {
        return MpsPlanResourceType.DEMAND.name();
    }

    @Override
    protected long getModelId(MpsPlanSchemeModel planSchemeModel) {
        return planSchemeModel.getDemandModelId();
    }

    @Override
    protected List<DynamicObject> getDataSources(MpsPlanSchemeModel planSchemeModel) {
        return planSchemeModel.getDemandDataSources();
    }

    /**
     * Demand sources need no extra parameters, so the map is left unchanged.
     */
    @Override
    protected void addCustomParams(Map<String, Object> params, DynamicObject dataSource) {
        //无
    }

    @Override
    protected List<QFilter> getCustomFilters(Map<String, Object> params, DynamicObject dataSource) {
        List<QFilter> qFilterList = new ArrayList<>();
        // The transfer entries are read as pairs of destination flag and source flag, so the
        // source field that fills productorg can be found.
        long billFieldTransferId = dataSource.getLong("billfieldtransfer_id");
        DynamicObjectCollection transferColl = QueryServiceHelper.query("mrp_billfieldtransfer",
                "entryentity.destfieldflag destfieldflag, entryentity.sourcefieldflag sourcefieldflag",
                new QFilter[] {new QFilter("id", "=", billFieldTransferId)});
        // The latest run log number is read from the pfcs app cache under the context id plus
        // "_runlognumber"; when it is blank, no log filter is added.
        String latestCalculateLogNumber =
                AppCache.get("pfcs").get(env.getCtxId() + "_runlognumber", String.class);
        if (StringUtils.isNotBlank(latestCalculateLogNumber)) {
            qFilterList.add(new QFilter("caculatelog", "=", latestCalculateLogNumber));
        }
        // 生产组织
        List<String> orgFields = transferColl.stream()
                .filter(x -> StringUtils.equals(x.getString("destfieldflag"), "productorg"))
                .map(x -> x.getString("sourcefieldflag")).collect(Collectors.toList());
        // Only the first source field mapped to productorg is used; if none is mapped, no
        // organisation filter is added.
        if (CollectionUtils.isNotEmpty(orgFields)) {
            MpsPlanSchemeModel planSchemeModel = env.getService(MpsPlanSchemeModel.class);
            qFilterList
                    .add(new QFilter(orgFields.get(0), "=", planSchemeModel.getCreateOrgId()));
        }
        return qFilterList;
    }

    @Override
    protected List<String> getFetchDataCustomServices() {
        // The list holds one fully qualified class name, MpsAddBaseUnitCustomeService.
        List<String> services = new ArrayList<>(10);
        services.add("kd.mmc.pfcs.calcnode.newcalc.MpsAddBaseUnitCustomeService");
        return services;
    }
}
