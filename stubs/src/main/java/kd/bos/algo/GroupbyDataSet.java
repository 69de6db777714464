// Stand-in for the platform's grouped DataSet: rows sorted by the group fields on H2, each run of equal keys reduced in Java.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupbyDataSet {

    private final DataSet sorted;
    private final int[] keys;

    GroupbyDataSet(DataSet sorted, String[] fields) {
        this.sorted = sorted;
        this.keys = Arrays.stream(fields).mapToInt(sorted.getRowMeta()::getFieldIndex).toArray();
    }

    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        List<Object[]> result = new ArrayList<>();
        List<Object[]> rows = sorted.rest();
        for (int start = 0, end; start < rows.size(); start = end) {
            end = start + 1;
            while (end < rows.size() && sameKey(rows.get(start), rows.get(end))) {
                end++;
            }
            function.reduce(new DataSet(sorted.getRowMeta(), rows.subList(start, end)).iterator(), result::add);
        }
        return new DataSet(function.getResultRowMeta(), result);
    }

    private boolean sameKey(Object[] a, Object[] b) {
        for (int key : keys) {
            if (a[key] == null ? b[key] != null : !a[key].equals(b[key])) {
                return false;
            }
        }
        return true;
    }
}
