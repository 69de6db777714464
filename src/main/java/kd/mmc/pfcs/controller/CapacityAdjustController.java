/*
 * Finds the capacity adjustment record for a set of scheduling parameters. getCapacityAdjustId
 * creates and saves a record from those parameters when none exists, and updateCapacityAdjust
 * refreshes an existing record from them.
 */
package kd.mmc.pfcs.controller;

import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.common.model.po.ProductionCapacityRule;
import kd.mmc.pfcs.service.scheduling.service.CapacityAdjustService;

public class CapacityAdjustController {

    public Long getCapacityAdjustId(ScheduleBaseParamModel baseParamModel) {
        CapacityAdjustService adjustService = new CapacityAdjustService();
        Long capacityAdjustId = adjustService.getCapacityAdjustId(baseParamModel);
        // A null id and a zero id both mean no record was found. The id that saveCapacityAdjust
        // returns replaces it, so the caller always gets the new record's id.
        if (capacityAdjustId == null || capacityAdjustId==0L) {
            ProductionCapacityRule adjustModel = adjustService.createCapacityAdjustModelByParam(baseParamModel);
            capacityAdjustId = adjustService.saveCapacityAdjust(adjustModel);
        }
        return capacityAdjustId;
    }

    public void updateCapacityAdjust(ScheduleBaseParamModel baseParamModel) {
        CapacityAdjustService adjustService = new CapacityAdjustService();
        Long capacityAdjustId = adjustService.getCapacityAdjustId(baseParamModel);
        // Unlike getCapacityAdjustId, this method creates no record when none exists; it simply
        // does nothing.
        if(capacityAdjustId == null || capacityAdjustId==0L){
            return;
        }
        ProductionCapacityRule adjustModel = adjustService.createCapacityAdjustModelByParam(baseParamModel);
        ProductionCapacityRule orginModel = adjustService.getCapacityAdjustById(capacityAdjustId);
        adjustService.updateCapacityAdjust(orginModel,adjustModel);
    }
}
