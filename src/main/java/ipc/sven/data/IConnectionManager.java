/*
 * Supplies JDBC connections to the code that needs one, failing with SQLException.
 */
package ipc.sven.data;

import java.sql.Connection;
import java.sql.SQLException;

public interface IConnectionManager {

    Connection getConnection() throws SQLException;
}
