/*
 * Adds headers to each response so a page from any origin may call the API with the listed methods
 * and headers. The list includes PURGE and the Authorization header that secured calls send.
 */
package ipc.sven.utility;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

/**
 * Lets a browser page from another origin call the API.
 */
@Provider
public class CORSResponseFilter implements ContainerResponseFilter
{
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
	{
		MultivaluedMap<String, Object> headers = responseContext.getHeaders();
		// putSingle replaces any value already set on the response, so these values are always the
		// ones sent.
		headers.putSingle("Access-Control-Allow-Origin", "*");
		headers.putSingle("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, PURGE");
		headers.putSingle("Access-Control-Allow-Headers", "X-Requested-With, Content-Type, Accept, Authorization");
	}
}
