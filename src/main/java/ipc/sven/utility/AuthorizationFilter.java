/*
 * Runs before every request to a @Secured resource, at authentication priority. The Authorization
 * header must start with "Bearer " and the rest must pass TokenProvider.verifyUserToken. On any
 * failure the request ends with an empty 401.
 */
package ipc.sven.utility;

import io.jsonwebtoken.JwtException;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Lets a request to a @Secured resource through only with "Authorization: Bearer token", the token
 * signed by this server.
 */
@Secured
@Provider
@Priority(Priorities.AUTHENTICATION)
public class AuthorizationFilter implements ContainerRequestFilter
{
	private static final String BEARER = "Bearer ";

	@Override
	public void filter(ContainerRequestContext requestContext)
	{
		String authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
		try
		{
			// A missing header or another scheme is thrown as a JwtException so that it takes the
			// same 401 path as a bad token.
			if (authorization == null || !authorization.startsWith(BEARER))
			{
				throw new JwtException("No bearer token");
			}
			// Surrounding spaces are trimmed; the token counts as valid unless verification throws
			// JwtException or IllegalArgumentException.
			TokenProvider.verifyUserToken(authorization.substring(BEARER.length()).trim());
		}
		catch (JwtException | IllegalArgumentException e)
		{
			requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
		}
	}
}
