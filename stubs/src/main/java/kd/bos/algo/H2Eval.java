// Stand-in helper for the platform's DataSet: evaluates its SQL-like expressions with H2 over rows loaded into a private in-memory database.
package kd.bos.algo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class H2Eval {

    /** The rows of a query and the type of each of its columns. */
    static final class Result {
        final List<Object[]> rows = new ArrayList<>();
        DataType[] types;
    }

    private H2Eval() {
    }

    /**
     * Loads each row list into table T0, T1, ... (column "#" = row index, C0, C1, ... = the fields)
     * and runs the query on them.
     */
    static Result query(RowMeta[] metas, List<List<Object[]>> tables, String sql, List<Object> binds) {
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:")) {
            for (int t = 0; t < metas.length; t++) {
                load(con, "T" + t, metas[t], tables.get(t));
            }
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (int i = 0; i < binds.size(); i++) {
                    ps.setObject(i + 1, toJdbc(binds.get(i)));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return read(rs);
                }
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException("DataSet expression failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    private static void load(Connection con, String table, RowMeta meta, List<Object[]> rows) throws SQLException {
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table).append("(\"#\" INT");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES(?");
        DataType[] types = meta.getDataTypes();
        for (int i = 0; i < types.length; i++) {
            ddl.append(", C").append(i).append(' ').append(types[i].sqlType);
            insert.append(",?");
        }
        try (Statement st = con.createStatement()) {
            st.execute(ddl.append(')').toString());
        }
        try (PreparedStatement ps = con.prepareStatement(insert.append(')').toString())) {
            for (int r = 0; r < rows.size(); r++) {
                ps.setInt(1, r);
                Object[] values = rows.get(r);
                for (int i = 0; i < types.length; i++) {
                    ps.setObject(i + 2, toJdbc(values[i]));
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static Object toJdbc(Object value) {
        return value instanceof Date && !(value instanceof Timestamp) ? new Timestamp(((Date) value).getTime()) : value;
    }

    /** Reads a whole result set with the DataType of each column. */
    static Result read(ResultSet rs) throws SQLException {
        Result result = new Result();
        ResultSetMetaData md = rs.getMetaData();
        result.types = new DataType[md.getColumnCount()];
        for (int i = 0; i < result.types.length; i++) {
            result.types[i] = typeOf(md.getColumnType(i + 1));
        }
        while (rs.next()) {
            Object[] values = new Object[result.types.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = value(rs, i + 1, result.types[i]);
            }
            result.rows.add(values);
        }
        return result;
    }

    static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return DataType.IntegerType;
            case Types.BIGINT:
                return DataType.LongType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    private static Object value(ResultSet rs, int column, DataType type) throws SQLException {
        Object value;
        switch (type) {
            case BooleanType:
                value = rs.getBoolean(column);
                break;
            case IntegerType:
                value = rs.getInt(column);
                break;
            case LongType:
                value = rs.getLong(column);
                break;
            case BigDecimalType:
                return rs.getBigDecimal(column);
            case DateType:
                Timestamp time = rs.getTimestamp(column);
                return time == null ? null : new Date(time.getTime());
            default:
                return rs.getString(column);
        }
        return rs.wasNull() ? null : value;
    }

    /**
     * Turns a DataSet expression into H2 SQL over table columns C0, C1, ...: a field name (dots
     * allowed) becomes its column, a name of {@code params} a bound parameter, {@code 0L} a BIGINT,
     * {@code != null} / {@code = null} IS NOT NULL / IS NULL, and {@code ==} =.
     */
    static String translate(String expr, RowMeta meta, String table, Map<String, Object> params, List<Object> binds) {
        StringBuilder sql = new StringBuilder();
        int n = expr.length();
        int i = 0;
        while (i < n) {
            char c = expr.charAt(i);
            int j = i + 1;
            if (c == '\'') {
                while (j < n && (expr.charAt(j) != '\'' || j + 1 < n && expr.charAt(j + 1) == '\'')) {
                    j += expr.charAt(j) == '\'' ? 2 : 1;
                }
                j = Math.min(j + 1, n);
                sql.append(expr, i, j);
            } else if (Character.isLetter(c) || c == '_') {
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_' || expr.charAt(j) == '.')) {
                    j++;
                }
                String word = expr.substring(i, j);
                int index = meta.getFieldIndex(word, false);
                if (params != null && params.containsKey(word)) {
                    sql.append('?');
                    binds.add(params.get(word));
                } else if (index >= 0) {
                    sql.append(table).append(".C").append(index);
                } else {
                    sql.append(word);
                }
            } else if (Character.isDigit(c)) {
                while (j < n && (Character.isDigit(expr.charAt(j)) || expr.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && (expr.charAt(j) == 'L' || expr.charAt(j) == 'l')) {
                    sql.append("CAST(").append(expr, i, j).append(" AS BIGINT)");
                    j++;
                } else {
                    sql.append(expr, i, j);
                }
            } else if (expr.startsWith("!=", i) || expr.startsWith("<>", i) || expr.startsWith("==", i) || c == '=') {
                boolean not = c != '=';
                j = c == '=' && !expr.startsWith("==", i) ? i + 1 : i + 2;
                int k = j;
                while (k < n && Character.isWhitespace(expr.charAt(k))) {
                    k++;
                }
                if (expr.regionMatches(true, k, "null", 0, 4)
                        && (k + 4 == n || !Character.isLetterOrDigit(expr.charAt(k + 4)) && expr.charAt(k + 4) != '_')) {
                    sql.append(not ? " IS NOT NULL" : " IS NULL");
                    j = k + 4;
                } else {
                    sql.append(not ? "<>" : "=");
                }
            } else if (c == '<' || c == '>') {
                if (j < n && expr.charAt(j) == '=') {
                    j++;
                }
                sql.append(expr, i, j);
            } else {
                sql.append(c);
            }
            i = j;
        }
        return sql.toString();
    }
}
