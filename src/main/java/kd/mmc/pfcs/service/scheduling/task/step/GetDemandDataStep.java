/*
 * Demand fetch step that registers FetchDataDefaultCustomeServiceImpl, by class name, as its only
 * custom post-fetch service.
 */
package kd.mmc.pfcs.service.scheduling.task.step;

import java.util.Collections;
import java.util.List;

public class GetDemandDataStep extends AbstractGetDemandDataStep {

  public GetDemandDataStep(long id, String name, int order) {
    super(id, name, order);
  }

  @Override
  protected List<String> getCustomService() {
    return Collections.singletonList(
        "kd.mmc.pfcs.service.scheduling.task.step.FetchDataDefaultCustomeServiceImpl");
  }
}
