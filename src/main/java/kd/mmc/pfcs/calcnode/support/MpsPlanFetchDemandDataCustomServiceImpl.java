/*
 * Demand-fetch extension that passes the dataset through unchanged, the same as the interface
 * default.
 */
package kd.mmc.pfcs.calcnode.support;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.mmc.pfcs.calcnode.service.MpsPlanFetchDataCustomeService;

public class MpsPlanFetchDemandDataCustomServiceImpl implements MpsPlanFetchDataCustomeService {



    @Override
    public DataSet afterFetchData(DataSet dataSet, Map<String, Object> params) {
        return dataSet;
    }
}
