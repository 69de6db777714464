// Stand-in for the platform's DataSet column types; each names its Java value type and the H2 type its values are evaluated as.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public enum DataType {
    BooleanType(Boolean.class, "BOOLEAN"),
    IntegerType(Integer.class, "INTEGER"),
    LongType(Long.class, "BIGINT"),
    BigDecimalType(BigDecimal.class, "DECFLOAT"),
    StringType(String.class, "VARCHAR"),
    DateType(Date.class, "TIMESTAMP");

    private final Class<?> javaType;
    final String sqlType;

    DataType(Class<?> javaType, String sqlType) {
        this.javaType = javaType;
        this.sqlType = sqlType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** The column type of values of the Java type; text for any other. */
    public static DataType of(Class<?> type) {
        for (DataType dataType : values()) {
            if (dataType.javaType.isAssignableFrom(type)) {
                return dataType;
            }
        }
        return StringType;
    }
}
