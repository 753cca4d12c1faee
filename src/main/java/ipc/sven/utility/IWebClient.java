/*
 * Declares the HTTP calls the server makes: JSON GET and POST with a user name and password or
 * with a token, a DELETE with a token, and a GET returning text.
 */
package ipc.sven.utility;

public interface IWebClient
{
	<TPayload, TResponse> TResponse postJson(String url, String userName, String password, TPayload payload, Class<TResponse> responseClass);

	<T> T getJson(String url, String userName, String password, Class<T> responseClass);

	void delete(String url, String authenticationToken);

	<T> T getJson(String url, String authenticationToken, Class<T> responseClass);

	String get(String myUrl);
}
