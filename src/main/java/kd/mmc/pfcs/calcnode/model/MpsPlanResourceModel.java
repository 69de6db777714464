/*
 * Contract for plan resource models prepared from an ExecutionEnv.
 */
package kd.mmc.pfcs.calcnode.model;

import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public interface MpsPlanResourceModel {

    void init(ExecutionEnv env);
}
