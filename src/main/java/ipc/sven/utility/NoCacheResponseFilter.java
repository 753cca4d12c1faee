/*
 * Sets three headers on every response, since the filter has no name binding, so that browsers and
 * proxies neither store nor reuse the API's answers.
 */
package ipc.sven.utility;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

/**
 * Keeps clients and proxies from caching the API's answers.
 */
@Provider
public class NoCacheResponseFilter implements ContainerResponseFilter
{
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
	{
		MultivaluedMap<String, Object> headers = responseContext.getHeaders();
		headers.putSingle("Cache-Control", "no-cache, no-store, must-revalidate");
		headers.putSingle("Pragma", "no-cache");
		headers.putSingle("Expires", "0");
	}
}
