// Stand-in for the platform's DataSet row layout: the ordered columns, found by name regardless of case.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public DataType[] getDataTypes() {
        return Arrays.stream(fields).map(Field::getDataType).toArray(DataType[]::new);
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean throwIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (throwIfMissing) {
            throw new IllegalArgumentException("Field " + name + " not found in " + Arrays.toString(getFieldNames()));
        }
        return -1;
    }

    public Field getField(String name, boolean throwIfMissing) {
        int index = getFieldIndex(name, throwIfMissing);
        return index < 0 ? null : fields[index];
    }
}
