/*
 * Base for resource models: init(env) stores the environment, runs the subclass init, then
 * registers the instance in env under its runtime class.
 */
package kd.mmc.pfcs.calcnode.model;

import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public abstract class MpsPlanAbstractResourceModel implements MpsPlanResourceModel{

    protected ExecutionEnv env;

    @Override
    public void init(ExecutionEnv env) {
        this.env = env;
        this.init();
        this.env.putService(this.getClass(), this);
    }

    public abstract void init();
}
