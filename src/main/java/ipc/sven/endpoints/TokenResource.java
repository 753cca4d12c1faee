/*
 * Exchanges a user name and password for a signed user token; it has no Secured check, since this
 * is how a caller gets a token. The stored base64 salt and hash are decoded and compared with the
 * offered password. On a match, TokenProvider builds the token from the user's id, name and role,
 * this server's base URI and the application id.
 */
package ipc.sven.endpoints;

import ipc.sven.Application;
import ipc.sven.data.ConnectionManager;
import ipc.sven.db.tables.pojos.User;
import ipc.sven.endpoints.requests.PostToken;
import ipc.sven.user.IUserRepository;
import ipc.sven.user.UserRepository;
import ipc.sven.utility.Passwords;
import ipc.sven.utility.TokenProvider;

import java.sql.SQLException;
import java.util.Collections;

import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Signs a user in: a user name and password give a token for the secured resources.
 */
@Path("token")
@Singleton
public class TokenResource {

    private final IUserRepository userRepository;

    public TokenResource() throws SQLException {
        userRepository = new UserRepository(new ConnectionManager().getConnection());
    }

    /**
     * An unknown user, a user with no password yet, or a wrong password all answer 401.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response postToken(PostToken credentials, @Context UriInfo uriInfo) {
        // A missing body or user name is treated like an unknown user: the lookup is skipped, and
        // the answer below is 401.
        User user = credentials == null || credentials.userName == null ? null : userRepository.getUser(credentials.userName);
        // The null checks come first, so no decoding or hashing runs for a user without a
        // password; every failure gives the same bare 401.
        if (user == null || user.getPassword() == null || credentials.password == null
                || !Passwords.isExpectedPassword(credentials.password.toCharArray(),
                        Passwords.base64Decode(user.getSalt()), Passwords.base64Decode(user.getPassword()))) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        String token = TokenProvider.getUserToken(user.getId(), user.getUsername(), user.getRole(),
                uriInfo.getBaseUri().toString(), Application.getInstance().getId());
        // The body is a JSON object with the single key "token".
        return Response.ok(Collections.singletonMap("token", token)).build();
    }
}
