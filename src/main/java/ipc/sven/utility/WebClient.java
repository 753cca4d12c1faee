/*
 * Calls JSON HTTP endpoints through a new Jersey client per request, with 5-second connect and
 * read timeouts, and closes the client in finally whether the call returns or throws. postJson and
 * the credential getJson use HTTP Basic, while delete and the token getJson send a Bearer header.
 * A non-2xx status becomes an OrchidErrorResponseException carrying the status and the body read
 * as an ErrorResponse. Otherwise postJson and the getJson methods let Jackson deserialize the body
 * into the requested class. get is separate: a plain URLConnection fetch that returns the body as
 * text.
 */
package ipc.sven.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebClient implements IWebClient
{

	static final Logger logger = LoggerFactory.getLogger(WebClient.class);

	@Override
	public <TPayload, TResponse> TResponse postJson(String url, String userName, String password, TPayload payload, Class<TResponse> responseClass) 
	{		
		Client client = ClientBuilder.newClient()
				.property(ClientProperties.CONNECT_TIMEOUT, 5000)
                .property(ClientProperties.READ_TIMEOUT, 5000)
				.register(JacksonFeature.class)
				.register(HttpAuthenticationFeature.basic(userName, password));
		try
		{
			Response response = client
					.target(url)
					.request(MediaType.APPLICATION_JSON_TYPE)
					.accept(MediaType.APPLICATION_JSON_TYPE)
					.post(Entity.json(payload));
			
			// familyOf groups statuses by hundreds, so only 200 to 299 count as success. On the
			// error path, a body that cannot be read as ErrorResponse makes readEntity throw in
			// place of OrchidErrorResponseException.
			if(Response.Status.Family.familyOf(response.getStatus()) != Response.Status.Family.SUCCESSFUL)
			{
				ErrorResponse er = response.readEntity(ErrorResponse.class);
				throw new OrchidErrorResponseException(response.getStatus(), er);			
			}
			
			return response.readEntity(responseClass);
		}
		finally
		{
			client.close();
		}
	}
	
	@Override
	public <T> T getJson(String url, String userName, String password, Class<T> responseClass)
	{
		Client client = ClientBuilder.newClient()
				.property(ClientProperties.CONNECT_TIMEOUT, 5000)
                .property(ClientProperties.READ_TIMEOUT, 5000)
				.register(JacksonFeature.class)
				.register(HttpAuthenticationFeature.basic(userName, password));
		try
		{
			Response response = client
					.target(url)
					.request()
					.accept(MediaType.APPLICATION_JSON_TYPE)
					.get();

			if(Response.Status.Family.familyOf(response.getStatus()) != Response.Status.Family.SUCCESSFUL)
			{
				ErrorResponse er;
				// Unlike the other methods, an unreadable error body here is replaced by a
				// synthesized ErrorResponse holding the status. Callers therefore always get
				// OrchidErrorResponseException for a non-2xx reply.
				try
				{
					er = response.readEntity(ErrorResponse.class);
				}
				catch(Exception ex)
				{
					er = new ErrorResponse();
					er.reason = "The Orchid device url did not return an expected response.";
					er.code = response.getStatus();
				}
				
				throw new OrchidErrorResponseException(response.getStatus(), er);			
			}

			return response.readEntity(responseClass);
		}
		finally
		{
			client.close();
		}
	}

	@Override
	public void delete(String url, String authenticationToken) 
	{
		// Nothing is read from a successful reply; only the status decides the outcome.
		Client client = ClientBuilder.newClient()
			.property(ClientProperties.CONNECT_TIMEOUT, 5000)
			.property(ClientProperties.READ_TIMEOUT, 5000);
		try
		{
			Response response = client
				.target(url)
				.request()
				.header("Authorization", "Bearer " + authenticationToken)
				.delete();

			if(Response.Status.Family.familyOf(response.getStatus()) != Response.Status.Family.SUCCESSFUL)
			{
			    ErrorResponse er = response.readEntity(ErrorResponse.class);
				throw new OrchidErrorResponseException(response.getStatus(), er);			
			}
		}
		finally
		{
			client.close();
		}
	}

	@Override
	public <T> T getJson(String url, String authenticationToken, Class<T> responseClass) 
	{
		// Same flow as the Basic getJson, but it sends a Bearer token, and an unreadable error
		// body is not replaced.
		Client client = ClientBuilder.newClient()
				.property(ClientProperties.CONNECT_TIMEOUT, 5000)
                .property(ClientProperties.READ_TIMEOUT, 5000)
				.register(JacksonFeature.class);
		try
		{
			Response response = client
					.target(url)
					.request()
					.header("Authorization", "Bearer " + authenticationToken)
					.accept(MediaType.APPLICATION_JSON_TYPE)
					.get();

			if(Response.Status.Family.familyOf(response.getStatus()) != Response.Status.Family.SUCCESSFUL)
			{
				ErrorResponse er = response.readEntity(ErrorResponse.class);
				throw new OrchidErrorResponseException(response.getStatus(), er);			
			}

			return response.readEntity(responseClass);
		}
		finally
		{
			client.close();
		}
	}

	@Override
	public String get(String myUrl)
	{
		// Stays empty if the connection yields no stream. Any IOException, including a timeout or
		// an HTTP error status raised by getInputStream, is rethrown unchecked with the URL in its
		// message.
		String response = "";
		try
		{
			URL url = new URL(myUrl);
			URLConnection connection = url.openConnection();
			BufferedReader bufferedReader = null; 
			StringBuilder sb = new StringBuilder();
			if(connection != null)
			{
				connection.setConnectTimeout(20*1000);
				connection.setReadTimeout(60*1000);
			}
			if(connection != null && connection.getInputStream() != null)
			{
				// Decodes with the platform default charset, ignoring any charset the server
				// declares. It reads one char at a time, and the cast back to char keeps each
				// UTF-16 unit intact.
				InputStreamReader isr = new InputStreamReader(connection.getInputStream(), Charset.defaultCharset());
				bufferedReader = new BufferedReader(isr);
				try
				{
					int cp;
					while (bufferedReader != null && (cp = bufferedReader.read()) != -1) 
					{
						sb.append((char) cp);
					}
				}
				finally
				{
					if (bufferedReader != null)
					{
						bufferedReader.close();
					}
					isr.close();
				}
			}
			response = sb.toString();
		}
		catch(IOException e)
		{
			throw new RuntimeException("Exception while calling URL:" + myUrl, e);
		}
	    return response;
	}
	

}
