/*
 * Calculation step that reads the plan scheme's data-source entries marked as taking part in
 * calculation and puts them into the context parameters. It fails the run with a business
 * exception when there are none, so later steps that read dataSourceColl or newordermodel can rely
 * on both being set.
 */
package kd.mmc.pfcs.service.scheduling.task.step;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msplan.calculation.service.CalculationContext;
import kd.mpscmm.msplan.calculation.service.step.AbstractCalculationStep;

/**
 * 获取参与运算数据源
 */
public class GetDataSourceStep extends AbstractCalculationStep {
  public GetDataSourceStep(long id, String name, int order) {
    super(id, name, order);
  }

  @Override
  protected void doExecute(CalculationContext calculationContext) {
    long planSchemeId = calculationContext.getPlanSchemeId();
    QFilter qFilter = new QFilter("id", "=", planSchemeId);
    // This is an entry-level condition, so the query returns one row per qualifying entry, and
    // each row repeats the header's newordermodel.
    qFilter.and(new QFilter("entryentity.isjoincal", "=", "1"));
    // 根据运算方案，找出参与运算的数据源
    DynamicObjectCollection dataSourceColl =
        QueryServiceHelper.query("pfcs_prodschedulplandef",
            "newordermodel, entryentity.datasourcenum datasource, entryentity.datasourcenum.name datasourcename, entryentity.datasourcenum.number datasourcenumber",
            new QFilter[] {qFilter});
    if (CollectionUtils.isEmpty(dataSourceColl)) {
      throw new KDBizException(ResManager.loadKDString("排产计划方案中未找到参与运算的数据源。",
                          "GetDataSourceStep_0", "mmc-pfcs-service", new Object[0]));
    }
    calculationContext.getParams().put("dataSourceColl", dataSourceColl);
    // newordermodel is a header field, so the first row holds the same value as every other row.
    calculationContext.getParams().put("newordermodel",
            ((DynamicObject) dataSourceColl.get(0)).getLong("newordermodel"));
  }
}
