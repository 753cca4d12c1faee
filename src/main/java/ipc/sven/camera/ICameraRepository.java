/*
 * Reads and writes the cached cameras, keyed by Orchid id and camera id.
 */
package ipc.sven.camera;

import ipc.sven.data.IJooqSpecification;
import ipc.sven.db.tables.pojos.Camera;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public interface ICameraRepository {

    void upsertCamera(Camera camera) throws SQLException;
    /**
     * Takes the ids of one Orchid's cameras to keep; SQL failures surface as SQLException.
     */
    void removeUnused(UUID orchidId, List<Integer> cameraIdsToKeep) throws SQLException;

    /**
     * The list overloads page by amount and offset and may narrow to one Orchid and to a
     * specification's condition. The overload with a camera id returns a single camera, which
     * CameraResource treats as absent when it is null.
     */
    List<Camera> query(int amount, int offset);
    List<Camera> query(int amount, int offset, IJooqSpecification specification);
    List<Camera> query(UUID orchidId, int amount, int offset);
    Camera query(UUID orchidId, int cameraId);
    List<Camera> query(UUID orchidId, int amount, int offset, IJooqSpecification specification);
}
