/*
 * Keeps algorithm parameters in a name-keyed HashMap and gives subclasses typed readers over it.
 * getAllParameters returns the live map, so a change made through it shows up in later reads.
 */
package kd.mmc.pfcs.service.scheduling.algorithm;

import java.util.HashMap;
import java.util.Map;

/**
 * 算法参数基类
 */
public abstract class AbstractAlgorithmParameters implements AlgorithmParameters {

    private final Map<String, Object> parameters = new HashMap<>();

    @Override
    public Object getParameter(String paramName) {
        return parameters.get(paramName);
    }

    @Override
    public void setParameter(String paramName, Object value) {
        parameters.put(paramName, value);
    }

    @Override
    public Map<String, Object> getAllParameters() {
        return parameters;
    }

    protected int getInt(String paramName) {
        Object value = parameters.get(paramName);
        // A Number converts directly, so a Double of 2.7 truncates to 2. Any other value is parsed
        // from its trimmed string, so a missing name parses "null" and throws
        // NumberFormatException.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
    }

    protected double getDouble(String paramName) {
        Object value = parameters.get(paramName);
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value).trim());
    }
}
