// Stand-in for the platform's raw SQL access: runs the statements on the StubDatabase.
package kd.bos.db;

import java.util.List;

public class DB {

    /**
     * The route is ignored; the platform runs statements on the route's database.
     */
    public static int execute(DBRoute route, String sql) {
        return StubDatabase.execute(sql);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return StubDatabase.execute(sql, params);
    }

    public static int execute(DBRoute route, SqlBuilder sqlBuilder) {
        return StubDatabase.execute(sqlBuilder.getSql(), sqlBuilder.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = StubDatabase.execute(sql, paramsList.get(i));
        }
        return counts;
    }
}
