/*
 * Stores and reads camera rows in an SQLite database through jOOQ, all on the one JDBC connection
 * given to the constructor. Cameras are keyed by the pair of orchid id and camera id. upsertCamera
 * writes a camera by that pair, removeUnused deletes that orchid's cameras that are not listed,
 * and the query overloads page through rows with optional orchid and specification filters. The
 * reads without a specification log any exception and return null, while the specification reads
 * and the writes let exceptions reach the caller.
 */
package ipc.sven.camera;

import ipc.sven.data.IJooqSpecification;
import ipc.sven.db.tables.pojos.Camera;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static ipc.sven.db.tables.Camera.CAMERA;

public class CameraRepository implements ICameraRepository {

    static final Logger logger = LoggerFactory.getLogger(CameraRepository.class);

    /**
     * The repository never opens or closes this connection, so the caller must keep it open while
     * the repository is in use.
     */
    private Connection _connection;

    public CameraRepository(Connection _connection) {
        this._connection = _connection;
    }

    /**
     * Updates the row matching the camera's orchid id and camera id, and only if no row matched
     * inserts a new row with a fresh random UUID as its id. The update leaves ID alone, so an
     * existing row keeps its id. Every other column is written from the camera, so a null getter
     * stores NULL.
     */
    @Override
    public void upsertCamera(Camera camera) throws SQLException {
        // try to do an update first
        int affected = DSL.using(_connection, SQLDialect.SQLITE)
                .update(CAMERA)
                .set(CAMERA.DRIVER, camera.getDriver())
                .set(CAMERA.NAME, camera.getName())
                .set(CAMERA.MODEL, camera.getModel())
                .set(CAMERA.HOSTNAME, camera.getHostname())
                .set(CAMERA.IPADDRESS, camera.getIpaddress())
                .set(CAMERA.CONFIGURATION, camera.getConfiguration())
                .set(CAMERA.PRIMARYSTREAM, camera.getPrimarystream())
                .set(CAMERA.CAPABILITIES, camera.getCapabilities())
                .set(CAMERA.LASTARCHIVEWRITTEN, camera.getLastarchivewritten())
                .set(CAMERA.LASTSTREAMSTATE, camera.getLaststreamstate())
                .where(CAMERA.ORCHIDID.equal(camera.getOrchidid())
                    .and(CAMERA.CAMERAID.equal(camera.getCameraid())))
                .execute();

        // if nothing was updated
        if (affected == 0) {
            // then insert the camera
            DSL.using(_connection, SQLDialect.SQLITE)
                    .insertInto(CAMERA)
                    .set(CAMERA.ID, UUID.randomUUID())
                    .set(CAMERA.ORCHIDID, camera.getOrchidid())
                    .set(CAMERA.CAMERAID, camera.getCameraid())
                    .set(CAMERA.DRIVER, camera.getDriver())
                    .set(CAMERA.NAME, camera.getName())
                    .set(CAMERA.MODEL, camera.getModel())
                    .set(CAMERA.HOSTNAME, camera.getHostname())
                    .set(CAMERA.IPADDRESS, camera.getIpaddress())
                    .set(CAMERA.CONFIGURATION, camera.getConfiguration())
                    .set(CAMERA.PRIMARYSTREAM, camera.getPrimarystream())
                    .set(CAMERA.CAPABILITIES, camera.getCapabilities())
                    .set(CAMERA.LASTARCHIVEWRITTEN, camera.getLastarchivewritten())
                    .set(CAMERA.LASTSTREAMSTATE, camera.getLaststreamstate())
                    .execute();

        }
    }

    /**
     * Deletes each camera of the given orchid whose camera id is not in cameraIdsToKeep. For
     * example, with stored ids 1, 2 and 3 and a keep list of [1, 3], only camera 2 goes, and
     * cameras of other orchids are untouched.
     */
    @Override
    public void removeUnused(UUID orchidId, List<Integer> cameraIdsToKeep) throws SQLException {
        int affected = DSL.using(_connection, SQLDialect.SQLITE)
                .delete(CAMERA)
                .where(CAMERA.ORCHIDID.equal(orchidId).and(CAMERA.CAMERAID.notIn(cameraIdsToKeep)))
                .execute();

        logger.debug("Deleted cameras " + affected);

    }

    /**
     * jOOQ's limit(offset, amount) takes the offset first, so amount 10 and offset 20 yield rows
     * 21 to 30. There is no ORDER BY, so the rows come in SQLite's own order.
     */
    @Override
    public List<Camera> query(int amount, int offset) {
        // This stays null if the query throws, so callers see null rather than an empty list on
        // failure.
        List<Camera> results = null;
        try {
            results = DSL.using(_connection, SQLDialect.SQLITE)
                    .select()
                    .from(CAMERA)
                    .limit(offset, amount)
                    .fetchInto(Camera.class);
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
        return results;
    }

    /**
     * The specification's condition is the whole WHERE clause, and with no try block any failure
     * propagates to the caller.
     */
    @Override
    public List<Camera> query(int amount, int offset, IJooqSpecification specification) {
        return DSL.using(_connection, SQLDialect.SQLITE)
                .select()
                .from(CAMERA)
                .where(specification.toCondition())
                .limit(offset, amount)
                .fetchInto(Camera.class);
    }

    @Override
    public List<Camera> query(UUID orchidId, int amount, int offset) {
        List<Camera> results = null;
        try {
            results = DSL.using(_connection, SQLDialect.SQLITE)
                    .select()
                    .from(CAMERA)
                    .where(CAMERA.ORCHIDID.equal(orchidId))
                    .limit(offset, amount)
                    .fetchInto(Camera.class);
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
        return results;
    }

    /**
     * fetchOneInto gives null when no camera matches and throws when more than one row matches,
     * and the catch turns that into a logged null too.
     */
    @Override
    public Camera query(UUID orchidId, int cameraId) {
        Camera results = null;
        try {
            results = DSL.using(_connection, SQLDialect.SQLITE)
                    .select()
                    .from(CAMERA)
                    .where(CAMERA.ORCHIDID.equal(orchidId)
                            .and(CAMERA.CAMERAID.equal(cameraId)))
                    .fetchOneInto(Camera.class);
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
        return results;
    }

    /**
     * The specification's condition and the orchid filter are joined with AND, so only rows
     * matching both come back.
     */
    @Override
    public List<Camera> query(UUID orchidId, int amount, int offset, IJooqSpecification specification) {
        return DSL.using(_connection, SQLDialect.SQLITE)
                .select()
                .from(CAMERA)
                .where(specification.toCondition().and(CAMERA.ORCHIDID.equal(orchidId)))
                .limit(offset, amount)
                .fetchInto(Camera.class);
    }
}
