/*
 * Holds this server's id, read once from the application table on first use and then kept for the
 * life of the process. getInstance builds the single instance lazily under double-checked locking,
 * so only the first caller pays for the database read.
 */
package ipc.sven;

import ipc.sven.data.ConnectionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;

import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

import static ipc.sven.db.tables.Application.APPLICATION;

/**
 * This server. Its id is made once, when the database is created, and kept there.
 */
public class Application {

    /**
     * volatile, so a thread that sees a non-null instance also sees the _id its constructor wrote.
     */
    private volatile static Application instance = null;

    private UUID _id;

    public static Application getInstance() {
        if (instance == null) {
            synchronized (Application.class) {
                // Checked again inside the lock because another thread may have built the instance
                // while this one waited.
                if (instance == null) {
                    instance = new Application();
                }
            }
        }
        return instance;
    }

    private Application() {
        try (Connection connection = new ConnectionManager().getConnection()) {
            // fetchOne gives null on an empty table, so getId would then return null; more than
            // one row makes jOOQ throw, which is not caught here.
            _id = DSL.using(connection, SQLDialect.SQLITE).select(APPLICATION.ID).from(APPLICATION).fetchOne(APPLICATION.ID);
        } catch (SQLException e) {
            throw new InitializationException("Could not read the application id: " + e.getMessage());
        }
    }

    public UUID getId() {
        return _id;
    }
}
