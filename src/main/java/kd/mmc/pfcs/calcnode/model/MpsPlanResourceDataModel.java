/*
 * Reads planning data sets back from the algo cache for the context of the current ExecutionEnv.
 * Each read looks up a cache id by key through MpsPlanCacheManager and turns the cached set into a
 * DataSet on a new Algo named after this class. Demand data is the union of the sets cached for
 * each demand data source listed by the plan scheme model. The detail demand data is the set that
 * MpsMatchUnsceduModel caches. init(ExecutionEnv) must run first, because every read uses env.
 */
package kd.mmc.pfcs.calcnode.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.pfcs.calcnode.newcalc.MpsPlanSchemeModel;
import kd.mmc.pfcs.common.consts.MpsPlanResourceType;
import kd.mmc.pfcs.common.plan.MpsPlanCacheManager;
import kd.mmc.pfcs.mservice.plan.MpsPlanCacheKeys;

public class    MpsPlanResourceDataModel extends MpsPlanAbstractResourceModel{

    @Override
    public void init() {

    }

    public DataSet getDemandData(boolean autoClose) {
        return this.getResourceData(MpsPlanResourceType.DEMAND.name(), autoClose);
    }

    public DataSet getDemandDetailData() {
        return this.getDataFromCache(MpsPlanCacheKeys.detailDemandDataCacheKey(env.getCtxId()), true);
    }

    public DataSet getUnscheduData() {
        return this.getDataFromCache(MpsPlanCacheKeys.unscheduDataChacheKey(env.getCtxId()), false);
    }

    /**
     * Unions one cached set per source, in list order; an empty source list returns null.
     */
    public DataSet getResourceData(String resourceType, List<DynamicObject> dataSources, boolean autoClose) {
        DataSet dataSet=null;

        Algo algo = Algo.create(this.getClass().getSimpleName());

        for(DynamicObject dataSource:dataSources){

            // The key combines the context id, the source's primary key cast to Long, and the
            // resource type, so each source has its own cached set per type.
            String cacheId = MpsPlanCacheManager.get(MpsPlanCacheKeys.resourceDataCacheKey(env.getCtxId(), (Long) dataSource.getPkValue(), resourceType));
            CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);

            if(dataSet==null){

                dataSet = cachedDataSet.toDataSet(algo, autoClose);

            }else{

                dataSet=dataSet.union(cachedDataSet.toDataSet(algo, autoClose));

            }

        }

        return dataSet;
    }
    private DataSet getResourceData(String resourceType, boolean autoClose) {
        return getResourceData(resourceType, this.getDataSources(resourceType), autoClose);
    }

    private List<DynamicObject> getDataSources(String resourceType) {

        MpsPlanSchemeModel planSchemeModel = env.getService(MpsPlanSchemeModel.class);

        List<DynamicObject> dataSources = new ArrayList<>(16);
        if (resourceType.equals(MpsPlanResourceType.DEMAND.name())) {
            dataSources = planSchemeModel.getDemandDataSources();
        } else if (resourceType.equals(MpsPlanResourceType.CONSUMPTION.name())) {

        }

        return dataSources;

    }

    private DataSet getDataFromCache(String cacheKey, boolean autoClose) {
        String cacheId = MpsPlanCacheManager.get(cacheKey);
        CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);

        return cachedDataSet.toDataSet(Algo.create(this.getClass().getSimpleName()), autoClose);
    }
}
