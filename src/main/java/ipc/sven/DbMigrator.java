package ipc.sven;

import org.flywaydb.core.Flyway;

/**
 * Brings the database schema up to date with the migrations under db/migration.
 */
public class DbMigrator implements ITask {

    private Flyway _flyway;

    public DbMigrator(Flyway flyway) {
        _flyway = flyway;
    }

    @Override
    public boolean execute() {
        _flyway.migrate();
        return true;
    }
}
