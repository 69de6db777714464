// Stand-in for the calculation framework's priority sort: orders DataSet rows by the fields of a priority-model record (msplan_prioritymodel).
package kd.mpscmm.msplan.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PriorityCalculationHelper {

    /** A zero model id leaves the rows as they are; otherwise the model's entries, in order, give the sort fields. */
    public static DataSet sortByDataSet(long priorityModelId, DataSet dataSet) {
        if (priorityModelId == 0L) {
            return dataSet;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(priorityModelId, "msplan_prioritymodel");
        if (model == null) {
            throw new KDBizException("Priority model " + priorityModelId + " does not exist.");
        }
        List<String> orderBy = new ArrayList<>();
        for (DynamicObject entry : model.getDynamicObjectCollection("entryentity")) {
            orderBy.add(entry.getString("field") + ("desc".equalsIgnoreCase(entry.getString("sorttype")) ? " desc" : " asc"));
        }
        return orderBy.isEmpty() ? dataSet : dataSet.orderBy(orderBy.toArray(new String[0]));
    }
}
