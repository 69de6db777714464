// Stand-in for the platform's row helpers.
package kd.bos.algo;

public class RowUtil {

    public static Object[] toArray(Row row) {
        return row.values.clone();
    }

    public static Row persist(Row row) {
        return new Row(row.rowMeta, toArray(row));
    }
}
