package ipc.sven.utility;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The body of a 400 answer: a message and, for each field in error, what is wrong with it.
 */
public class ValidationErrorMessage
{
	private String message;
	private final Map<String, String> fields = new LinkedHashMap<>();

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public Map<String, String> getFields()
	{
		return fields;
	}
}
