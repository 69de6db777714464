// Stand-in for the platform's DataSet: rows held in memory with their RowMeta, read once; expression operations run on H2 (H2Eval), function operations in Java.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private static final Pattern AS_ALIAS = Pattern.compile("(?is)^(.+?)\\s+as\\s+([\\w.]+)$");
    private static final Pattern ALIAS = Pattern.compile("(?s)^(\\S+)\\s+([\\w.]+)$");

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int next;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /**
     * Closing this stub only marks every row as read, so later reads and operations see no rows;
     * the platform's DataSet frees the resources behind the set when it is closed.
     */
    @Override
    public void close() {
        next = rows.size();
    }

    /** The rows not read yet; every operation works on these. */
    List<Object[]> rest() {
        return rows.subList(next, rows.size());
    }

    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rest()));
    }

    public CachedDataSet cache(CacheHint hint) {
        return new CachedDataSet(rowMeta, new ArrayList<>(rest()));
    }

    /** Counts the non-null values of the field, each value once when distinct; reads the data set up. */
    public int count(String field, boolean distinct) {
        int index = rowMeta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int count = 0;
        while (hasNext()) {
            Object value = next().values[index];
            if (value != null && (!distinct || seen.add(value))) {
                count++;
            }
        }
        return count;
    }

    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    public DataSet filter(String expr, Map<String, Object> params) {
        List<Object> binds = new ArrayList<>();
        return pick("SELECT \"#\" FROM T0 WHERE " + H2Eval.translate(expr, rowMeta, "T0", params, binds) + " ORDER BY \"#\"", binds);
    }

    public DataSet filter(FilterFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : rest()) {
            if (function.test(new Row(rowMeta, values))) {
                result.add(values);
            }
        }
        return new DataSet(rowMeta, result);
    }

    public DataSet orderBy(String[] items) {
        StringBuilder order = new StringBuilder();
        List<Object> binds = new ArrayList<>();
        for (String item : items) {
            order.append(H2Eval.translate(item, rowMeta, "T0", null, binds)).append(", ");
        }
        return pick("SELECT \"#\" FROM T0 ORDER BY " + order + "\"#\"", binds);
    }

    /** The rows whose indexes the query answers, in its order. */
    private DataSet pick(String sql, List<Object> binds) {
        List<Object[]> rest = rest();
        H2Eval.Result result = H2Eval.query(new RowMeta[] {rowMeta}, Collections.singletonList(rest), sql, binds);
        List<Object[]> picked = new ArrayList<>(result.rows.size());
        for (Object[] index : result.rows) {
            picked.add(rest.get((Integer) index[0]));
        }
        return new DataSet(rowMeta, picked);
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        return project(exprs, aliases, true);
    }

    public DataSet addNullField(String name) {
        return project(new String[] {"CAST(NULL AS VARCHAR)"}, new String[] {name}, true);
    }

    /** Each item is a field or an expression, optionally followed by "[as] alias". */
    public DataSet select(String[] items) {
        String[] exprs = new String[items.length];
        String[] aliases = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] parsed = parseItem(items[i]);
            exprs[i] = parsed[0];
            aliases[i] = parsed[1];
        }
        return project(exprs, aliases, false);
    }

    static String[] parseItem(String item) {
        String text = item.trim();
        Matcher m = AS_ALIAS.matcher(text);
        if (m.matches() || (m = ALIAS.matcher(text)).matches()) {
            return new String[] {m.group(1).trim(), m.group(2)};
        }
        return new String[] {text, text};
    }

    /** Fields are copied as they are; other expressions are evaluated on H2 in one query. */
    private DataSet project(String[] exprs, String[] aliases, boolean keepFields) {
        List<Object[]> rest = rest();
        int base = keepFields ? rowMeta.getFieldCount() : 0;
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), base + exprs.length);
        int[] source = new int[exprs.length];
        StringBuilder sql = new StringBuilder("SELECT \"#\"");
        List<Object> binds = new ArrayList<>();
        List<Integer> computed = new ArrayList<>();
        for (int i = 0; i < exprs.length; i++) {
            source[i] = rowMeta.getFieldIndex(exprs[i], false);
            if (source[i] >= 0) {
                fields[base + i] = new Field(aliases[i], rowMeta.getFields()[source[i]].getDataType());
            } else {
                sql.append(", ").append(H2Eval.translate(exprs[i], rowMeta, "T0", null, binds));
                computed.add(i);
            }
        }
        H2Eval.Result result = null;
        if (!computed.isEmpty()) {
            result = H2Eval.query(new RowMeta[] {rowMeta}, Collections.singletonList(rest), sql.append(" FROM T0 ORDER BY \"#\"").toString(), binds);
            for (int c = 0; c < computed.size(); c++) {
                fields[base + computed.get(c)] = new Field(aliases[computed.get(c)], result.types[c + 1]);
            }
        }
        List<Object[]> projected = new ArrayList<>(rest.size());
        for (int r = 0; r < rest.size(); r++) {
            Object[] values = Arrays.copyOf(rest.get(r), fields.length);
            for (int i = 0, c = 1; i < exprs.length; i++) {
                values[base + i] = source[i] >= 0 ? rest.get(r)[source[i]] : result.rows.get(r)[c++];
            }
            projected.add(values);
        }
        return new DataSet(new RowMeta(fields), projected);
    }

    public DataSet union(DataSet other) {
        if (other.rowMeta.getFieldCount() != rowMeta.getFieldCount()) {
            throw new IllegalArgumentException("union needs the same field count: " + Arrays.toString(rowMeta.getFieldNames())
                    + " / " + Arrays.toString(other.rowMeta.getFieldNames()));
        }
        List<Object[]> result = new ArrayList<>(rest());
        result.addAll(other.rest());
        return new DataSet(rowMeta, result);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(orderBy(fields), fields);
    }

    public DataSet map(MapFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : rest()) {
            result.add(function.map(new Row(rowMeta, values)));
        }
        return new DataSet(function.getResultRowMeta(), result);
    }
}
