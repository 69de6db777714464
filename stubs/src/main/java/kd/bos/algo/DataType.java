// Stand-in for the platform's DataSet column types; each names the H2 type its values are evaluated as.
package kd.bos.algo;

public enum DataType {
    BooleanType("BOOLEAN"),
    IntegerType("INTEGER"),
    LongType("BIGINT"),
    BigDecimalType("DECFLOAT"),
    StringType("VARCHAR"),
    DateType("TIMESTAMP");

    final String sqlType;

    DataType(String sqlType) {
        this.sqlType = sqlType;
    }
}
