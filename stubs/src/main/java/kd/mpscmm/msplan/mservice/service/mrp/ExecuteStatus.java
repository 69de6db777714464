// Stand-in for the runner's step status, written to the run log by its alias.
package kd.mpscmm.msplan.mservice.service.mrp;

public enum ExecuteStatus {
    RUNNING("A"), FINISHED("B"), ERROR_STOP("C");

    private final String alias;

    ExecuteStatus(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
