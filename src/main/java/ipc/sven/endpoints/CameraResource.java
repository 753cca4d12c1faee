/*
 * Read-only JSON endpoints over the camera cache, behind the Secured check. getCameras turns its
 * query parameters into a row offset and an optional name filter, then picks one of four
 * repository overloads by which of Orchid id and filter were given. getCamera looks up one camera
 * by Orchid id and camera id and answers 404 when there is none.
 */
package ipc.sven.endpoints;

import ipc.sven.camera.CameraRepository;
import ipc.sven.camera.ICameraRepository;
import ipc.sven.data.ConnectionManager;
import ipc.sven.data.IJooqSpecification;
import ipc.sven.data.NameSpecification;
import ipc.sven.db.tables.pojos.Camera;
import ipc.sven.utility.Secured;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import javax.inject.Singleton;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import static ipc.sven.db.tables.Camera.CAMERA;

/**
 * Lists the cameras that the poller cached, all or of one Orchid, and reads one.
 */
@Path("cameras")
@Secured
@Singleton
public class CameraResource {

    private final ICameraRepository cameraRepository;

    /**
     * One connection is opened when the singleton is built; the repository then holds it for every
     * request after that.
     */
    public CameraResource() throws SQLException {
        cameraRepository = new CameraRepository(new ConnectionManager().getConnection());
    }

    /**
     * Pages start at 0; name keeps the cameras whose name contains it.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCameras(@QueryParam("orchidId") UUID orchidId, @QueryParam("name") String name,
                               @DefaultValue("100") @QueryParam("pageSize") int pageSize,
                               @DefaultValue("0") @QueryParam("pageNumber") int pageNumber) {
        // Offset in rows: page 2 with a page size of 100 starts at row 200.
        int offset = pageNumber * pageSize;
        // A missing name means no filter at all; a name that is given, even an empty one, builds a
        // case-insensitive contains filter.
        IJooqSpecification specification = name == null ? null : new NameSpecification(CAMERA.NAME, name);
        List<Camera> cameras;
        // Four combinations: with no Orchid and no name, all cameras are listed; an Orchid id
        // narrows the list to that Orchid's cameras; a name narrows either list.
        if (orchidId == null)
            cameras = specification == null ? cameraRepository.query(pageSize, offset) : cameraRepository.query(pageSize, offset, specification);
        else
            cameras = specification == null ? cameraRepository.query(orchidId, pageSize, offset) : cameraRepository.query(orchidId, pageSize, offset, specification);
        return Response.ok(cameras).build();
    }

    @GET
    @Path("/{orchidId}/{cameraId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCamera(@PathParam("orchidId") UUID orchidId, @PathParam("cameraId") int cameraId) {
        // A null camera becomes 404; a camera that is found is returned as stored.
        Camera camera = cameraRepository.query(orchidId, cameraId);
        if (camera == null)
            return Response.status(Response.Status.NOT_FOUND).build();
        return Response.ok(camera).build();
    }
}
