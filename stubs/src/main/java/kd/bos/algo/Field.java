// Stand-in for the platform's DataSet column: a name, the alias it is known by, and a type.
package kd.bos.algo;

public class Field {

    private final String name;
    private final String alias;
    private DataType dataType;

    public Field(String name, DataType dataType) {
        this(name, name, dataType);
    }

    public Field(String name, String alias, DataType dataType) {
        this.name = name;
        this.alias = alias;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
