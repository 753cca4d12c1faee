/*
 * ProxyServlet subclass that picks its target per request instead of from configuration. service
 * parses the method and path into an OrchidProxy, keeps it in a request attribute, and sets the
 * target host and URI attributes that the base class reads. The later hooks read that same
 * attribute to send only the Orchid's own path and to replace the Authorization header. The
 * repository is built once in initTarget and shared by all requests.
 */
package ipc.sven.orchid.proxy;

import ipc.sven.data.ConnectionManager;
import ipc.sven.orchid.IOrchidRepository;
import ipc.sven.orchid.OrchidRepository;
import ipc.sven.utility.TokenProvider;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.mitre.dsmiley.httpproxy.ProxyServlet;

/**
 * Passes a request under /orchid-proxy/{orchid id} on to that Orchid, signed with a token for it,
 * and its answer back. A path that OrchidProxy refuses answers 403 and is not sent.
 */
public class OrchidProxyServlet extends ProxyServlet {
    /**
     * The attribute name is prefixed with the class name, which keeps it apart from the base
     * class's own attribute names.
     */
    private static final String ATTR_ORCHID_PROXY = OrchidProxyServlet.class.getSimpleName() + ".orchidProxy";

    private final TokenProvider tokenProvider = new TokenProvider();
    private IOrchidRepository orchidRepository;

    /**
     * The target differs per request, so there is no fixed one to read from the configuration.
     */
    @Override
    protected void initTarget() throws ServletException {
        // Opens one connection when the servlet initialises; a failure there becomes a
        // ServletException.
        try {
            orchidRepository = new OrchidRepository(new ConnectionManager().getConnection());
        } catch (SQLException e) {
            throw new ServletException(e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        OrchidProxy orchidProxy;
        try {
            // A missing path info is passed on as empty text, and OrchidProxy decides whether to
            // accept it.
            String path = request.getPathInfo() == null ? "" : request.getPathInfo();
            orchidProxy = new OrchidProxy(orchidRepository, request.getMethod(), path);
        } catch (OrchidProxyParseException e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
            return;
        }
        // Must be set before super.service, because the base class and the hooks below read these
        // attributes while it runs.
        request.setAttribute(ATTR_ORCHID_PROXY, orchidProxy);
        request.setAttribute(ATTR_TARGET_HOST, orchidProxy.getHttpHost());
        request.setAttribute(ATTR_TARGET_URI, orchidProxy.getHttpHost().toURI());
        super.service(request, response);
    }

    @Override
    protected String rewritePathInfoFromRequest(HttpServletRequest request) {
        // Sends the Orchid only its own part of the path, without the leading Orchid id.
        return ((OrchidProxy) request.getAttribute(ATTR_ORCHID_PROXY)).getOrchidPath();
    }

    @Override
    protected void copyRequestHeaders(HttpServletRequest request, HttpRequest proxyRequest) {
        // The base copy runs first, then setHeader replaces any Authorization header it carried
        // over, so the caller's token is swapped for one made for that Orchid.
        super.copyRequestHeaders(request, proxyRequest);
        OrchidProxy orchidProxy = (OrchidProxy) request.getAttribute(ATTR_ORCHID_PROXY);
        proxyRequest.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + tokenProvider.getOrchidToken(orchidProxy.getOrchid()));
    }
}
