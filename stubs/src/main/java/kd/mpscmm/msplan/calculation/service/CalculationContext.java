// Stand-in for the calculation framework's run context: plan scheme, business plan, log and the params the steps share.
package kd.mpscmm.msplan.calculation.service;

import java.util.HashMap;
import java.util.Map;

public class CalculationContext {
    private final String planSchemeEntity;
    private final String planSchemeNumber;
    private final long planSchemeId;
    private final String planSchemeName;
    private final long bizSchemeId;
    private final String logEntity;
    private final long orgId;
    private long logId;
    private String logNumber;
    private Map<String, Object> params = new HashMap<>();

    private CalculationContext(Builder builder) {
        this.planSchemeEntity = builder.planSchemeEntity;
        this.planSchemeNumber = builder.planSchemeNumber;
        this.planSchemeId = builder.planSchemeId;
        this.planSchemeName = builder.planSchemeName;
        this.bizSchemeId = builder.bizSchemeId;
        this.logEntity = builder.logEntity;
        this.orgId = builder.orgId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public long getLogId() {
        return logId;
    }

    void setLogId(long logId) {
        this.logId = logId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getPlanSchemeId() {
        return planSchemeId;
    }

    long getBizSchemeId() {
        return bizSchemeId;
    }

    String getLogEntity() {
        return logEntity;
    }

    String getLogNumber() {
        return logNumber;
    }

    public void setLogNumber(String logNumber) {
        this.logNumber = logNumber;
    }

    public static class Builder {
        private String planSchemeEntity;
        private String planSchemeNumber;
        private long planSchemeId;
        private String planSchemeName;
        private long bizSchemeId;
        private String logEntity;
        private long orgId;

        public Builder planSchemeEntity(String planSchemeEntity) {
            this.planSchemeEntity = planSchemeEntity;
            return this;
        }

        public Builder planSchemeNumber(String planSchemeNumber) {
            this.planSchemeNumber = planSchemeNumber;
            return this;
        }

        public Builder planSchemeId(long planSchemeId) {
            this.planSchemeId = planSchemeId;
            return this;
        }

        public Builder planSchemeName(String planSchemeName) {
            this.planSchemeName = planSchemeName;
            return this;
        }

        public Builder bizSchemeId(long bizSchemeId) {
            this.bizSchemeId = bizSchemeId;
            return this;
        }

        public Builder logEntity(String logEntity) {
            this.logEntity = logEntity;
            return this;
        }

        public Builder orgId(long orgId) {
            this.orgId = orgId;
            return this;
        }

        public CalculationContext build() {
            return new CalculationContext(this);
        }
    }
}
