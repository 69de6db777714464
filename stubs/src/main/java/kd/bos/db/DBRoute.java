// Stand-in for the platform's database route: every route leads to the one StubDatabase.
package kd.bos.db;

public class DBRoute {

    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
