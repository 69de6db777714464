/*
 * Post-fetch hook for demand data. It keeps only rows that have a material, a non-zero order
 * quantity and a production organization equal to the context organization. When a materiel column
 * exists, it then replaces any baseunit column with the base unit read from bd_material by
 * material id. Each filter and join yields a new DataSet, so callers must use the returned one.
 */
package kd.mmc.pfcs.service.scheduling.task.step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msplan.calculation.service.CalculationContext;

/**
 * 数据抓取钩子，自定义过滤规则，自定义列筛选规则
 */
public class FetchDataDefaultCustomeServiceImpl implements FetchDataCustomeService {
  @Override
  public DataSet afterFetchData(DataSet dataSet, CalculationContext calculationContext) {
    Field materielField = dataSet.getRowMeta().getField("materiel", false);
    Map<String, Object> filterMap = new HashMap<>(2);
    filterMap.put("orgid", calculationContext.getOrgId());
    // The context organization is passed as the named variable orgid, so the expression compares
    // productorg against that value rather than against a column.
    dataSet =
        dataSet.filter("materiel != 0 and materiel != null")
            .filter("orderqty != 0 and orderqty != null")
            .filter("productorg = orgid", filterMap); // 过滤掉无物料、需求数量为空、非当前生产组织的数据
    if (materielField != null) {// 存在物料字段
      Set<Long> matIdList = new HashSet<>(16);
      // Reading a copy leaves the filtered DataSet unread, so it can still be joined below.
      DataSet copy = dataSet.copy();
      while (copy.hasNext()) {
        Row row = copy.next();
        matIdList.add(row.getLong("materiel"));
      }
      copy.close();
      if (CollectionUtils.isNotEmpty(matIdList)) {
        DataSet matDataSet = QueryServiceHelper.queryDataSet(
            FetchDataDefaultCustomeServiceImpl.class.getName(), "bd_material", "id, baseunit",
            new QFilter[] {new QFilter("id", "in", matIdList)}, null);
        try {
          String[] fieldNames = dataSet.getRowMeta().getFieldNames();
          List<String> fieldList = new ArrayList<>(Arrays.asList(fieldNames));
          // Any existing baseunit is dropped so that the joined material base unit takes its place
          // without a duplicate name; under a left join, rows with no matching material get a null
          // baseunit.
          fieldList.remove("baseunit");
          dataSet =
              dataSet.leftJoin(matDataSet).on("materiel", "id")
                  .select(fieldList.toArray(new String[0]), new String[] {"baseunit"}).finish();
        } finally {
          if (matDataSet != null) {
            matDataSet.close();
          }
        }
      }
    }
    return dataSet;
  }
}
