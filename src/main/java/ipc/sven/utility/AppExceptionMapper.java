package ipc.sven.utility;

import ipc.sven.IncompatibleVersionException;
import ipc.sven.RegistrationException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns an exception into a JSON ErrorResponse. What the caller sent or the Orchid refused is a
 * 400; anything else is a 500. A WebApplicationException keeps its own answer.
 */
@Provider
public class AppExceptionMapper implements ExceptionMapper<Exception>
{
	static final Logger logger = LoggerFactory.getLogger(AppExceptionMapper.class);

	@Override
	public Response toResponse(Exception ex)
	{
		if (ex instanceof WebApplicationException)
		{
			return ((WebApplicationException) ex).getResponse();
		}
		Response.Status status;
		if (ex instanceof RegistrationException || ex instanceof IncompatibleVersionException || ex instanceof OrchidErrorResponseException)
		{
			status = Response.Status.BAD_REQUEST;
		}
		else
		{
			logger.error("Request failed", ex);
			status = Response.Status.INTERNAL_SERVER_ERROR;
		}
		ErrorResponse errorResponse = new ErrorResponse();
		errorResponse.reason = ex.getMessage();
		errorResponse.code = status.getStatusCode();
		return Response.status(status).entity(errorResponse).type(MediaType.APPLICATION_JSON_TYPE).build();
	}
}
