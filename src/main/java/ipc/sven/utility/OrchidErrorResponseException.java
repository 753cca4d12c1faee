package ipc.sven.utility;

/**
 * Thrown when an Orchid answers with an error status.
 */
public class OrchidErrorResponseException extends RuntimeException
{
	private final ErrorResponse response;

	public OrchidErrorResponseException(int status, ErrorResponse response)
	{
		super("The Orchid device answered " + status + ": " + (response == null ? "" : response.reason));
		this.response = response;
	}

	public ErrorResponse getResponse()
	{
		return response;
	}
}
