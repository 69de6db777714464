// Stand-in for the calculation framework's data-source fetch: queries the source entity of a data source (mrp_datasource) with the field mapping of its mrp_billfieldtransfer record.
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataSourceFetchDataUtil {

    public static DataSet getDataSetByModel(Long dataSourceId, String algoKey) {
        return getDataSetByModel(dataSourceId, algoKey, null);
    }

    /** One column per mapping entry: the source field, named as its destination field; the filter is on source fields. */
    public static DataSet getDataSetByModel(Long dataSourceId, String algoKey, QFilter filter) {
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "mrp_datasource");
        if (dataSource == null) {
            throw new KDBizException("Data source " + dataSourceId + " does not exist.");
        }
        DynamicObject transfer = BusinessDataServiceHelper.loadSingle(dataSource.getLong("billfieldtransfer_id"), "mrp_billfieldtransfer");
        if (transfer == null) {
            throw new KDBizException("Data source " + dataSource.getString("number") + " has no field mapping.");
        }
        List<String> fields = new ArrayList<>();
        for (DynamicObject entry : transfer.getDynamicObjectCollection("entryentity")) {
            fields.add(entry.getString("sourcefieldflag") + " " + entry.getString("destfieldflag"));
        }
        return QueryServiceHelper.queryDataSet(algoKey, transfer.getString("sourceentity"), String.join(",", fields),
                filter == null ? null : new QFilter[] {filter}, null);
    }
}
