/*
 * JSON endpoints, behind the Secured check, for the Orchid devices this server knows. Each request
 * uses the repository, which holds one connection opened at construction, and the puller, which
 * talks to the device itself. The device is contacted before the row is written on POST, the URI's
 * identity is checked before it is changed on PUT, and the device is unregistered before the row
 * is removed on DELETE. Every Orchid returned passes through hideSecret first, and the user named
 * in the caller's bearer token is written as creator and last updater.
 */
package ipc.sven.endpoints;

import ipc.sven.data.ConnectionManager;
import ipc.sven.data.MultipleRecordsAffectedException;
import ipc.sven.data.NameSpecification;
import ipc.sven.data.NoRecordsAffectedException;
import ipc.sven.db.tables.pojos.Orchid;
import ipc.sven.endpoints.requests.PostOrchid;
import ipc.sven.orchid.IOrchidRepository;
import ipc.sven.orchid.OrchidPuller;
import ipc.sven.orchid.OrchidRepository;
import ipc.sven.utility.Secured;
import ipc.sven.utility.TokenProvider;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import static ipc.sven.db.tables.Orchid.ORCHID;

/**
 * Registers, lists, changes and removes Orchids. No answer carries the shared secret.
 */
@Path("orchids")
@Secured
@Singleton
public class OrchidResource {

    /**
     * Both fields are shared by all requests, because the resource is a singleton.
     */
    private final IOrchidRepository orchidRepository;
    private final OrchidPuller orchidPuller;

    public OrchidResource() throws SQLException {
        orchidRepository = new OrchidRepository(new ConnectionManager().getConnection());
        orchidPuller = new OrchidPuller();
    }

    /**
     * Pages start at 0; name keeps the Orchids whose name contains it.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getOrchids(@QueryParam("name") String name,
                               @DefaultValue("100") @QueryParam("pageSize") int pageSize,
                               @DefaultValue("0") @QueryParam("pageNumber") int pageNumber) {
        // Offset in rows: page 3 with a page size of 50 starts at row 150.
        int offset = pageNumber * pageSize;
        List<Orchid> orchids = name == null
                ? orchidRepository.query(pageSize, offset)
                : orchidRepository.query(pageSize, offset, new NameSpecification(ORCHID.NAME, name));
        // Clears the secret on each fetched object before the list is serialised.
        orchids.forEach(OrchidResource::hideSecret);
        return Response.ok(orchids).build();
    }

    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getOrchid(@PathParam("id") UUID id) {
        Orchid orchid = orchidRepository.getOrchid(id);
        if (orchid == null)
            return Response.status(Response.Status.NOT_FOUND).build();
        return Response.ok(hideSecret(orchid)).build();
    }

    /**
     * Registers this server on the Orchid, stores the Orchid under the id it answers with, and
     * pulls its state and cameras once.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response postOrchid(PostOrchid postOrchid, @HeaderParam(HttpHeaders.AUTHORIZATION) String authorization,
                               @Context UriInfo uriInfo) throws SQLException, NoRecordsAffectedException, MultipleRecordsAffectedException {
        // The name must be non-empty and unused before anything is sent to the device, so a
        // rejected request leaves no registration on it.
        if (postOrchid.name == null || postOrchid.name.isEmpty())
            return UserResource.validationError("name", "Must not be empty.");
        if (orchidRepository.getOrchid(postOrchid.name) != null)
            return UserResource.validationError("name", "Already in use.");

        // The token comes from the Authorization header. Its subject is recorded as creator below,
        // and the raw token itself is handed to register.
        String token = bearerToken(authorization);
        String userName = TokenProvider.verifyUserToken(token).getSubject();
        Orchid orchid = new Orchid();
        orchid.setName(postOrchid.name);
        orchid.setUri(postOrchid.uri);
        orchid.setCreatedby(userName);
        orchid.setLastupdatedby(userName);
        // Runs before addOrchid, so the device is contacted before any row exists. The Orchid's
        // own user name and password go only to register and are never set on the stored object.
        orchidPuller.register(orchid, postOrchid.userName, postOrchid.password, postOrchid.description,
                uriInfo.getBaseUri().toString(), token);
        // The returned id is used below for the Location header and for the re-read.
        UUID id = orchidRepository.addOrchid(orchid);
        // pull works on the same object that was just stored, and updateOrchid then writes its
        // fields again, so whatever pull set on it is kept.
        orchidPuller.pull(orchid);
        orchidRepository.updateOrchid(orchid);

        // Answers 201 with Location set to this request's path plus the new id, and with the row
        // as read back from the repository.
        return Response.created(uriInfo.getAbsolutePathBuilder().path(id.toString()).build())
                .entity(hideSecret(orchidRepository.getOrchid(id))).build();
    }

    /**
     * Changes the name, the URI, or both. A new URI must lead to the same Orchid, checked with the
     * Orchid user name and password given.
     */
    @PUT
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response putOrchid(@PathParam("id") UUID id, PostOrchid postOrchid,
                              @HeaderParam(HttpHeaders.AUTHORIZATION) String authorization) throws SQLException, NoRecordsAffectedException, MultipleRecordsAffectedException {
        Orchid orchid = orchidRepository.getOrchid(id);
        if (orchid == null)
            return Response.status(Response.Status.NOT_FOUND).build();
        // A null name keeps the current one. An unchanged name is skipped so that it does not fail
        // the already-in-use check against itself.
        if (postOrchid.name != null && !postOrchid.name.equals(orchid.getName())) {
            if (postOrchid.name.isEmpty())
                return UserResource.validationError("name", "Must not be empty.");
            if (orchidRepository.getOrchid(postOrchid.name) != null)
                return UserResource.validationError("name", "Already in use.");
            orchid.setName(postOrchid.name);
        }
        // A changed URI is accepted only when isSameOrchid confirms, using the given Orchid
        // credentials, that it reaches the Orchid with this id. Otherwise the answer is 400 and
        // nothing is written, even if the name was already set on the object.
        if (postOrchid.uri != null && !postOrchid.uri.equals(orchid.getUri())) {
            if (!orchidPuller.isSameOrchid(postOrchid.uri, id, postOrchid.userName, postOrchid.password))
                return UserResource.validationError("uri", "Does not lead to the same Orchid device.");
            orchid.setUri(postOrchid.uri);
        }
        // The last updater is taken from the caller's token subject; it is set even when neither
        // field changed.
        orchid.setLastupdatedby(TokenProvider.verifyUserToken(bearerToken(authorization)).getSubject());
        orchidRepository.updateOrchid(orchid);
        // Re-read so that the answer shows the stored row.
        return Response.ok(hideSecret(orchidRepository.getOrchid(id))).build();
    }

    /**
     * Unregisters this server from the Orchid, then removes it; its cameras go with it.
     */
    @DELETE
    @Path("/{id}")
    public Response deleteOrchid(@PathParam("id") UUID id) throws SQLException, NoRecordsAffectedException, MultipleRecordsAffectedException {
        Orchid orchid = orchidRepository.getOrchid(id);
        if (orchid == null)
            return Response.status(Response.Status.NOT_FOUND).build();
        // Unregistering comes first; if it throws, removeOrchid is never reached and the row
        // stays.
        orchidPuller.unregister(orchid);
        orchidRepository.removeOrchid(orchid);
        return Response.noContent().build();
    }

    /**
     * Takes everything after the first seven characters, the length of "Bearer ", and trims it;
     * for example, "Bearer  abc " gives "abc".
     */
    private static String bearerToken(String authorization) {
        return authorization.substring("Bearer ".length()).trim();
    }

    /**
     * Nulls the secret on the object it is given and returns that same object, so callers can wrap
     * it inline.
     */
    private static Orchid hideSecret(Orchid orchid) {
        orchid.setSharedsecret(null);
        return orchid;
    }
}
