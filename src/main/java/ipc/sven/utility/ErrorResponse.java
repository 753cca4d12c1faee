package ipc.sven.utility;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The body of an error answer, from an Orchid or from this server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse
{
	public String reason;
	public int code;
}
