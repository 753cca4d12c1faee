/*
 * Exposes the shared OrchidProxyWhiteListRegistry singleton over REST, with one whitelist per
 * orchid id. GET lists every whitelist or fetches one, POST adds one or a batch as NON_DEFAULT
 * whitelists, and the custom PURGE method removes one. Replies convert registry entries with
 * toResponse, and an unknown id yields 400.
 */
package ipc.sven.endpoints;

import ipc.sven.endpoints.requests.PostOrchidProxyWhiteList;
import ipc.sven.endpoints.responses.OrchidProxyWhiteListResponse;
import ipc.sven.orchid.proxy.OrchidProxyWhiteList;
import ipc.sven.orchid.proxy.OrchidProxyWhiteListRegistry;
import ipc.sven.utility.PURGE;
import ipc.sven.utility.Secured;
import ipc.sven.utility.ValidationErrorMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("orchid-proxy-whitelist")
@Secured
public class OrchidProxyWhiteListResource {

    @GET
    @Produces({"application/json"})
    public Response getWhiteLists(@Context UriInfo uriInfo) {

        Collection<OrchidProxyWhiteList> orchidProxyWhiteLists = OrchidProxyWhiteListRegistry.getInstance().getAll();

        // The list is presized to the registry's count, since each whitelist maps to exactly one
        // response entry.
        List<OrchidProxyWhiteListResponse> orchidProxyWhiteListResponses = new ArrayList<>(orchidProxyWhiteLists.size());
        for (OrchidProxyWhiteList orchidProxyWhiteList : orchidProxyWhiteLists) {
            orchidProxyWhiteListResponses.add(orchidProxyWhiteList.toResponse());
        }

        return Response.status(Response.Status.OK).entity(orchidProxyWhiteListResponses).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Adds each posted whitelist in order and answers 201 with their URIs, each being the request
     * path plus the orchid id. The contains check keeps one URI per orchid, so two entries for
     * orchid A and one for orchid B return two URIs.
     */
    @POST
    @Produces({"application/json"})
    public Response postWhiteLists(List<PostOrchidProxyWhiteList> postOrchidProxyWhiteLists, @Context UriInfo uriInfo) {
        List<URI> whiteListUris = new ArrayList<>();
        for (PostOrchidProxyWhiteList postOrchidProxyWhiteList : postOrchidProxyWhiteLists) {
            OrchidProxyWhiteList orchidProxyWhiteList = new OrchidProxyWhiteList(postOrchidProxyWhiteList.orchidId.toString(), OrchidProxyWhiteList.Type.NON_DEFAULT, postOrchidProxyWhiteList.routes);
            OrchidProxyWhiteListRegistry.getInstance().add(orchidProxyWhiteList);
            URI whiteListUri = uriInfo.getAbsolutePathBuilder().path(orchidProxyWhiteList.getOrchidId()).build();
            if (!whiteListUris.contains(whiteListUri)) {
                whiteListUris.add(whiteListUri);
            }
        }

        return Response.status(Response.Status.CREATED).entity(whiteListUris).type("application/json").build();
    }

    @GET
    @Path("/{id}")
    @Produces({"application/json"})
    public Response getWhiteList(@PathParam(value = "id") UUID orchidId, @Context UriInfo uriInfo) {
        // The lookup uses the orchid id's string form, the same form the POST handlers pass when
        // building whitelists.
        OrchidProxyWhiteList orchidProxyWhiteList = OrchidProxyWhiteListRegistry.getInstance().get(orchidId.toString(), false);

        if (orchidProxyWhiteList != null) {
            return Response.status(Response.Status.OK).entity(orchidProxyWhiteList.toResponse()).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    @POST
    @Path("/{id}")
    @Produces({"application/json"})
    public Response postWhiteList(PostOrchidProxyWhiteList postOrchidProxyWhiteList, @PathParam(value = "id") UUID orchidId, @Context UriInfo uriInfo) {

        // A body whose orchidId differs from the id in the URL is rejected with 400 and a field
        // error, before anything is added to the registry.
        if (!postOrchidProxyWhiteList.orchidId.equals(orchidId)) {
            ValidationErrorMessage validationErrors = new ValidationErrorMessage();
            validationErrors.setMessage("Validation errors");
            validationErrors.getFields().put("orchidId", "Does not match destination url.");
            return Response.status(Response.Status.BAD_REQUEST).entity(validationErrors).type("application/json").build();
        }

        OrchidProxyWhiteList orchidProxyWhiteList = new OrchidProxyWhiteList(postOrchidProxyWhiteList.orchidId.toString(), OrchidProxyWhiteList.Type.NON_DEFAULT, postOrchidProxyWhiteList.routes);
        OrchidProxyWhiteListRegistry.getInstance().add(orchidProxyWhiteList);
        // The Location header is the request's own path, which already ends in the orchid id.
        return Response.created(uriInfo.getAbsolutePath()).entity(orchidProxyWhiteList.toResponse()).build();
    }

    @PURGE
    @Path("/{id}")
    @Produces({"application/json"})
    public Response purgeWhiteList(@PathParam(value = "id") UUID orchidId, @Context UriInfo uriInfo) {
        // A non-null result from remove is echoed back as the response, and null is answered with
        // 400.
        OrchidProxyWhiteList orchidProxyWhiteList = OrchidProxyWhiteListRegistry.getInstance().remove(orchidId.toString());
        if (orchidProxyWhiteList != null) {
            return Response.status(Response.Status.OK).entity(orchidProxyWhiteList.toResponse()).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

}
