// Stand-in for the platform's transaction handle: commits on close unless marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.StubDatabase;

public class TXHandle implements AutoCloseable {

    private final boolean outer;
    private boolean rollback;

    TXHandle() {
        Connection conn = StubDatabase.connection();
        try {
            outer = conn.getAutoCommit();
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
        // Rolls back the shared connection at once, outer work included; the platform's
        // requiresNew undoes only its own transaction.
        if (!outer) {
            try {
                StubDatabase.connection().rollback();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void close() {
        if (!outer) {
            return;
        }
        Connection conn = StubDatabase.connection();
        try {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
