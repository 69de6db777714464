// Stand-in for the calculation framework's log status codes (A not started, B running, C done, D aborted).
package kd.mpscmm.msplan.calculation.enums;

public enum CalculationStatus {
    NOT_STARTED("A"), IN_PROGRESS("B"), COMPLETED("C"), ABORTED("D");

    private final String code;

    CalculationStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
