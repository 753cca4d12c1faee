/*
 * Resolves an incoming proxy request, given as an HTTP method and a path, into the orchid it
 * targets, that orchid's host and the path to forward. The constructor normalises the path and
 * runs every check at once, so a constructed object has all three values set; any failed check is
 * logged and thrown as a parse exception. The checks run in order: path shape, orchid id found in
 * the repository, orchid URI parses and has a host, and finally the method and remaining path
 * match the orchid's white list from the registry.
 */
package ipc.sven.orchid.proxy;

import ipc.sven.db.tables.pojos.Orchid;
import ipc.sven.endpoints.responses.OrchidRoute;
import ipc.sven.orchid.IOrchidRepository;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.apache.http.HttpHost;
import org.apache.http.client.utils.URIUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrchidProxy {
    final static Logger logger = LoggerFactory.getLogger(OrchidProxy.class);
    private final IOrchidRepository orchidRepository;
    private final String httpMethod;
    private final String fusionPath;
    private Orchid orchid;
    private HttpHost httpHost;
    private String orchidPath;

    public OrchidProxy(IOrchidRepository orchidRepository, String httpMethod, String fusionPath) throws OrchidProxyParseException {
        logger.debug("OrchidProxy(method: " + httpMethod + ", path: " + fusionPath + ")");
        this.orchidRepository = orchidRepository;
        this.httpMethod = httpMethod;
        // clean & standardize the path
        fusionPath = fusionPath.replaceAll("/+", "/"); // remove multiple slashes
        if (fusionPath.endsWith("/"))// remove trailing slashes
            fusionPath = fusionPath.substring(0, fusionPath.length() - 1);
        // Must be assigned before init, which reads it.
        this.fusionPath = fusionPath;
        init();
    }

    private void init() throws OrchidProxyParseException {
        if (!OrchidProxyHelper.isValidHttpProxyPath(fusionPath)) {
            String errorMessage = httpMethod + ":" + fusionPath + " invalid proxy path: " + fusionPath;
            logger.error(errorMessage);
            throw new OrchidProxyParseException(errorMessage);
        }
        UUID orchidUuid = OrchidProxyHelper.getOrchidFromHttpProxyPath(fusionPath);
        orchid = orchidRepository.getOrchid(orchidUuid);
        if (orchid == null) {
            String errorMessage = httpMethod + ":" + fusionPath + " invalid orchid id: " + orchidUuid;
            logger.error(errorMessage);
            throw new OrchidProxyParseException(errorMessage);
        }
        URI orchidURI;
        try {
            orchidURI = new URI(orchid.getUri());
        } catch (URISyntaxException e) {
            String errorMessage = httpMethod + ":" + fusionPath + " invalid orchid uri: " + orchid.getUri();
            logger.error(errorMessage);
            throw new OrchidProxyParseException(errorMessage, e);
        }
        // The host is taken from the stored URI; a URI without a host, such as a relative one,
        // yields null and is rejected below.
        httpHost = URIUtils.extractHost(orchidURI);
        if (httpHost == null) {
            String errorMessage = httpMethod + ":" + fusionPath + " unknown host for orchid uri: " + orchidURI;
            logger.error(errorMessage);
            throw new OrchidProxyParseException(errorMessage);
        }
        String orchidPath = OrchidProxyHelper.getOrchidPathFromHttpProxyPath(fusionPath);

        // check it against the white list
        OrchidProxyWhiteList orchidProxyWhiteList = OrchidProxyWhiteListRegistry.getInstance()
                .get(orchidUuid.toString());
        if (orchidProxyWhiteList.isValid(new OrchidRoute(httpMethod, orchidPath))) {
            // The field is set only once the route passes the white list.
            this.orchidPath = orchidPath;
        } else {
            String errorMessage = httpMethod + ":" + fusionPath + " orchid path not permitted: " + orchidPath;
            logger.error(errorMessage);
            throw new OrchidProxyParseException(errorMessage);
        }
    }

    public Orchid getOrchid() {
        return orchid;
    }

    public HttpHost getHttpHost() {
        return httpHost;
    }

    public String getOrchidPath() {
        return orchidPath;
    }
}
