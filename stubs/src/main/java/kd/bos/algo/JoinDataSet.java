// Stand-in for the platform's left join of two DataSets: equal-field conditions, evaluated on H2.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final StringBuilder on = new StringBuilder();
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.append(on.length() == 0 ? "" : " AND ")
                .append("T0.C").append(left.getRowMeta().getFieldIndex(leftField))
                .append(" = T1.C").append(right.getRowMeta().getFieldIndex(rightField));
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftItems = leftFields;
        this.rightItems = rightFields;
        return this;
    }

    /** One row per matching pair, and a left row without a match once with nulls on the right. */
    public DataSet finish() {
        List<Object[]> leftRows = left.rest();
        List<Object[]> rightRows = right.rest();
        H2Eval.Result pairs = H2Eval.query(new RowMeta[] {left.getRowMeta(), right.getRowMeta()}, Arrays.asList(leftRows, rightRows),
                "SELECT T0.\"#\", T1.\"#\" FROM T0 LEFT JOIN T1 ON " + on + " ORDER BY T0.\"#\", T1.\"#\"", new ArrayList<>());
        int[] leftIndex = indexes(left.getRowMeta(), leftItems);
        int[] rightIndex = indexes(right.getRowMeta(), rightItems);
        Field[] fields = new Field[leftIndex.length + rightIndex.length];
        fields(fields, 0, left.getRowMeta(), leftItems, leftIndex);
        fields(fields, leftIndex.length, right.getRowMeta(), rightItems, rightIndex);
        List<Object[]> rows = new ArrayList<>(pairs.rows.size());
        for (Object[] pair : pairs.rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < leftIndex.length; i++) {
                values[i] = leftRows.get((Integer) pair[0])[leftIndex[i]];
            }
            for (int i = 0; pair[1] != null && i < rightIndex.length; i++) {
                values[leftIndex.length + i] = rightRows.get((Integer) pair[1])[rightIndex[i]];
            }
            rows.add(values);
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    private static int[] indexes(RowMeta meta, String[] items) {
        return Arrays.stream(items).mapToInt(item -> meta.getFieldIndex(DataSet.parseItem(item)[0])).toArray();
    }

    private static void fields(Field[] fields, int offset, RowMeta meta, String[] items, int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            fields[offset + i] = new Field(DataSet.parseItem(items[i])[1], meta.getFields()[indexes[i]].getDataType());
        }
    }
}
