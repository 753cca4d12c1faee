/*
 * Wraps the Orchid device's HTTP service endpoints in typed calls made through a WebClient. Calls
 * made before a device is registered (server lookup, registration and the credentialed version
 * check) authenticate with user name and password. Calls on a registered device get a token from
 * the TokenProvider, and ping and time need neither. Failures on the registration path become
 * RegistrationException or AlreadyRegisteredException with user-facing messages, while the
 * token-based calls let WebClient exceptions reach the caller.
 */
package ipc.sven.orchid;

import ipc.sven.AlreadyRegisteredException;
import ipc.sven.RegistrationException;
import ipc.sven.db.tables.pojos.Orchid;
import ipc.sven.endpoints.responses.OrchidEndpoints;
import ipc.sven.utility.OrchidErrorResponseException;
import ipc.sven.utility.TokenProvider;
import ipc.sven.utility.Version;
import ipc.sven.utility.WebClient;

import java.security.cert.CertificateException;
import java.util.Date;

import javax.net.ssl.SSLException;
import javax.ws.rs.ForbiddenException;
import javax.xml.ws.http.HTTPException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrchidApi {
    static final Logger logger = LoggerFactory.getLogger(OrchidApi.class);

    /**
     * Both collaborators are set once by a constructor; the two-argument constructor takes
     * instances from the caller.
     */
    WebClient _webClient;
    TokenProvider _tokenProvider;

    public OrchidApi() {
        _webClient = new WebClient();
        _tokenProvider = new TokenProvider();
    }

    public OrchidApi(WebClient webClient, TokenProvider tokenProvider) {
        _webClient = webClient;
        _tokenProvider = tokenProvider;
    }

    public OrchidServerResponse getOrchidServer(String orchidUri, String userName, String password) {
        OrchidServerResponse response = null;
        try {
            // Any failure other than an Orchid error response goes to handleNestedException, which
            // always throws, so the return below is reached only after getJson succeeds.
            response = _webClient.getJson(orchidUri + "/service/servers/1", userName, password, OrchidServerResponse.class);
        } catch (OrchidErrorResponseException ex) {
            logger.error("OrchidApi getOrchidServer() orchidUrl: " + orchidUri, ex);
            // Orchid error responses are rethrown unchanged here rather than converted to a
            // RegistrationException.
            throw ex;
        } catch (Exception ex) {
            logger.error("OrchidApi getOrchidServer() orchidUrl: " + orchidUri, ex);
            handleNestedException(ex);
        }
        return response;
    }

    public OrchidRegistrationResponse register(Orchid orchid, String userName, String password, OrchidRegistrationRequest payload) {
        OrchidRegistrationResponse response = null;
        try {
            response = _webClient.postJson(orchid.getUri() + "/service/trusted/issuer", userName, password, payload, OrchidRegistrationResponse.class);
        } catch (OrchidErrorResponseException ex) {
            logger.error("OrchidApi register() orchid.getUri(): " + orchid.getUri(), ex);
            // In this method an Orchid error response becomes a RegistrationException that carries
            // only its message.
            throw new RegistrationException(ex.getMessage());
        } catch (HTTPException ex) { // Attempt to trap the "already registered" returned '400' error
            logger.error("OrchidApi register() orchid.getUri(): " + orchid.getUri(), ex);
            // Statuses 401 and 403 give the same credentials message, and any code not listed,
            // such as 500, gives the generic registration failure.
            int statusCode = ex.getStatusCode();
            if (statusCode == 400) {
                throw new AlreadyRegisteredException();
            } else if (statusCode == 401) {
                throw new RegistrationException("Invalid credentials");
            } else if (statusCode == 403) {
                throw new RegistrationException("Invalid credentials");
            } else if (statusCode == 404) {
                throw new RegistrationException("No Orchid device could be found");
            } else {
                throw new RegistrationException("This Orchid device could not be registered.");
            }
        } catch (ForbiddenException ex) {
            // A ForbiddenException maps to the same credentials message as an HTTP 403 status.
            logger.error("OrchidApi register() orchid.getUri(): " + orchid.getUri(), ex);
            throw new RegistrationException("Invalid credentials");
        } catch (Exception ex) {
            logger.error("OrchidApi register() orchid.getUri(): " + orchid.getUri(), ex);
            // Every remaining failure is classified by its deepest cause and always rethrown, so
            // the return below runs only on success.
            handleNestedException(ex);
        }
        return response;
    }

    public void unregister(Orchid orchid) {
        // Authenticates with a token instead of credentials; the delete's result is not inspected,
        // and its exceptions propagate.
        String token =  getToken(orchid);
        _webClient.delete(orchid.getUri() + "/service/trusted/issuer", token);
    }

    public boolean ping(String baseUri) {
        try {
            String response = _webClient.get(baseUri + "/ping");
            // Only the exact body "pong!" counts as an Orchid; any exception, including one from a
            // null body, yields false instead of propagating.
            return response.equals("pong!");
        } catch (Exception ex) {
            logger.error("OrchidApi ping() baseUri: " + baseUri, ex);
            return false;
        }
    }

    public Date getTime(Orchid orchid) {
        try {
            String timeResult = _webClient.get(orchid.getUri() + "/service/time");
            // The body is parsed as epoch milliseconds; a non-numeric body throws
            // NumberFormatException, which is wrapped below together with the device URI.
            long orchidMillis = Long.parseLong(timeResult);
            return new Date(orchidMillis);
        } catch (Exception ex) {
            RuntimeException e = new RuntimeException("OrchidApi getTime() orchid.getUri(): " + orchid.getUri(), ex);
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    public OrchidSettings getSettings(Orchid orchid) {
        String token = getToken(orchid);
        return _webClient.getJson(orchid.getUri() + "/service/discoverable/orchids/1", token, OrchidSettings.class);
    }

    public OrchidCameras getCameras(Orchid orchid){
        String token =  getToken(orchid);
        return _webClient.getJson(orchid.getUri() + "/service/cameras", token, OrchidCameras.class);
    }

    public OrchidStreamStatuses getStreamStatuses(Orchid orchid){
        String token =  getToken(orchid);
        return _webClient.getJson(orchid.getUri() + "/service/streams/status?live=1", token, OrchidStreamStatuses.class);
    }

    /**
     * This token-based overload is what pull uses; the credentialed overload below is what
     * registration uses.
     */
    public Version getVersion(Orchid orchid) {
        String token =  getToken(orchid);
        OrchidVersionResponse orchidVersion = _webClient.getJson(orchid.getUri() + "/service/version", token, OrchidVersionResponse.class);
        return Version.fromString(orchidVersion.version);
    }

    public Version getVersion(Orchid orchid, String userName, String password) {
        OrchidVersionResponse orchidVersion = _webClient.getJson(orchid.getUri() + "/service/version", userName, password, OrchidVersionResponse.class);
        return Version.fromString(orchidVersion.version);
    }

    public OrchidEndpoints getEndpoints(Orchid orchid){
        String token =  getToken(orchid);
        return _webClient.getJson(orchid.getUri() + "/service/endpoints", token, OrchidEndpoints.class);
    }

    private String getToken(Orchid orchid) {
        // Every token-based call gets its token here, for this Orchid with the fixed string
        // "FUSION" as the second argument.
        return _tokenProvider.getOrchidToken(orchid, "FUSION");
    }

    /**
     * Always throws a RegistrationException. Without a cause, it reports the device as unreachable
     * using the exception's own message. Otherwise it walks to the deepest cause, so a
     * CertificateException wrapped two levels deep is still reported as a certificate problem;
     * certificate is tested before SSL.
     */
    private void handleNestedException(Throwable ex) {
        Throwable cause = ex.getCause();
        if (cause == null) {
            throw new RegistrationException("The Orchid device could not be reached. Error: " + ex.getMessage());
        }
        while(cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof CertificateException) {
            throw new RegistrationException("The SSL certificate for this Orchid device prevented registration. Error: " + cause.getMessage());
        } else if (cause instanceof SSLException) {
            throw new RegistrationException("The SSL configuration for this Orchid device prevented registration. Error: " + cause.getMessage());
        } else {
            throw new RegistrationException("The Orchid device could not be registered. Error: " + cause.getMessage());
        }
    }
}
