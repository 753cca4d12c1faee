/*
 * Opens a new SQLite JDBC connection on each call, from a given URL or from the configured
 * database file, and turns on foreign key enforcement for it.
 */
package ipc.sven.data;

import ipc.sven.utility.PropertiesProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class ConnectionManager implements IConnectionManager {

    private String _url;

    public ConnectionManager(String url) {
        _url = url;
    }

    // use the database file from the configured properties
    public ConnectionManager() {
        String databaseFile = PropertiesProvider.getInstance().getDatabaseFile();
        _url = "jdbc:sqlite:" + databaseFile;
    }

    @Override
    public Connection getConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(_url);
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("PRAGMA foreign_keys=ON");
        } catch (SQLException e) {
            // The half-set-up connection is closed before rethrowing, because no caller receives
            // it to close.
            connection.close();
            throw e;
        }
        return connection;
    }
}
