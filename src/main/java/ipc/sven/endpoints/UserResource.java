/*
 * JSON endpoints, behind the Secured check, for managing sign-in users. Passwords in requests are
 * hashed with a fresh random salt in setPassword, and both stored values are base64 text. Every
 * User sent back goes through hideSecrets first. validationError builds the 400 answer used here
 * and by OrchidResource.
 */
package ipc.sven.endpoints;

import ipc.sven.data.ConnectionManager;
import ipc.sven.data.NoRecordsAffectedException;
import ipc.sven.db.tables.pojos.User;
import ipc.sven.endpoints.requests.PostUser;
import ipc.sven.user.IUserRepository;
import ipc.sven.user.UserRepository;
import ipc.sven.utility.Passwords;
import ipc.sven.utility.Secured;
import ipc.sven.utility.ValidationErrorMessage;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Lists, adds, changes and removes users. No answer carries a password or salt.
 */
@Path("users")
@Secured
@Singleton
public class UserResource {

    /**
     * The role given to a new user when the request names none.
     */
    private static final String DEFAULT_ROLE = "user";

    private final IUserRepository userRepository;

    public UserResource() throws SQLException {
        userRepository = new UserRepository(new ConnectionManager().getConnection());
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUsers() {
        // Secrets are stripped from each fetched user before the list is serialised.
        List<User> users = userRepository.query();
        users.forEach(UserResource::hideSecrets);
        return Response.ok(users).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response postUser(PostUser postUser, @Context UriInfo uriInfo) {
        // Checks run in order and only the first failure is reported; for example, an empty name
        // together with an empty password reports only userName.
        if (postUser.userName == null || postUser.userName.isEmpty())
            return validationError("userName", "Must not be empty.");
        if (postUser.password == null || postUser.password.isEmpty())
            return validationError("password", "Must not be empty.");
        if (userRepository.getUser(postUser.userName) != null)
            return validationError("userName", "Already in use.");

        User user = new User();
        user.setUsername(postUser.userName);
        user.setRole(postUser.role == null ? DEFAULT_ROLE : postUser.role);
        setPassword(user, postUser.password);
        UUID id = userRepository.addUser(user);
        // Read back by id so that the answer reflects the stored row.
        User created = hideSecrets(userRepository.getUser(id));
        return Response.created(uriInfo.getAbsolutePathBuilder().path(id.toString()).build()).entity(created).build();
    }

    /**
     * Changes the password, the role, or both; the user name stays.
     */
    @PUT
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response putUser(@PathParam("id") UUID id, PostUser postUser) {
        User user = userRepository.getUser(id);
        if (user == null)
            return Response.status(Response.Status.NOT_FOUND).build();
        // A null password keeps the old hash and salt; an empty one is rejected rather than
        // stored.
        if (postUser.password != null) {
            if (postUser.password.isEmpty())
                return validationError("password", "Must not be empty.");
            setPassword(user, postUser.password);
        }
        if (postUser.role != null)
            user.setRole(postUser.role);
        // The user name is never changed here, even when the body carries one.
        userRepository.updateUser(user);
        return Response.ok(hideSecrets(user)).build();
    }

    @DELETE
    @Path("/{id}")
    public Response deleteUser(@PathParam("id") UUID id) {
        try {
            // A missing id shows up as NoRecordsAffectedException and becomes 404.
            userRepository.removeUser(id);
        } catch (NoRecordsAffectedException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.noContent().build();
    }

    /**
     * Each call makes a new salt, so setting the same password twice stores different hashes.
     */
    private static void setPassword(User user, String password) {
        byte[] salt = Passwords.getNextSalt();
        user.setSalt(Passwords.base64Encode(salt));
        user.setPassword(Passwords.base64Encode(Passwords.hash(password.toCharArray(), salt)));
    }

    /**
     * Nulls both fields on the given object itself, which is then serialised; no copy is made.
     */
    private static User hideSecrets(User user) {
        user.setPassword(null);
        user.setSalt(null);
        return user;
    }

    /**
     * Package-visible so OrchidResource can share it. It answers 400 with a JSON body whose
     * message is fixed and whose fields map holds exactly one entry, such as userName mapped to
     * "Already in use.".
     */
    static Response validationError(String field, String problem) {
        ValidationErrorMessage validationErrors = new ValidationErrorMessage();
        validationErrors.setMessage("Validation errors");
        validationErrors.getFields().put(field, problem);
        return Response.status(Response.Status.BAD_REQUEST).entity(validationErrors).type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}
