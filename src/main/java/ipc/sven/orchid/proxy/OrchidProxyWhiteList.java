/*
 * Holds the routes one orchid permits through the proxy, compiled to regular expressions grouped
 * by upper-cased HTTP method, and answers whether a method and path pair is allowed. Routes come
 * from a list given at construction, from a bundled JSON resource for the default list, or from
 * addRoute, and each non-OPTIONS route also admits OPTIONS on the same path. The added routes,
 * OPTIONS twins included, are kept for reporting back.
 */
package ipc.sven.orchid.proxy;

import com.fasterxml.jackson.databind.ObjectMapper;

import ipc.sven.endpoints.responses.OrchidEndpoints;
import ipc.sven.endpoints.responses.OrchidProxyWhiteListResponse;
import ipc.sven.endpoints.responses.OrchidRoute;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrchidProxyWhiteList {
    final static Logger logger = LoggerFactory.getLogger(OrchidProxyWhiteList.class);

    /**
     * Reads the stream to its end in 4096-byte chunks; the stream itself is left open for the
     * caller.
     */
    public static byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            byte[] b = new byte[4096];
            int n = 0;
            while ((n = is.read(b)) != -1) {
                output.write(b, 0, n);
            }
            return output.toByteArray();
        } finally {
            output.close();
        }
    }

    private static final String OPTIONS = "OPTIONS";
    private static List<OrchidRoute> defaultRoutes;

    public static OrchidProxyWhiteList createDefault(String orchidId) throws OrchidProxyWhiteListException {
        try {
            // The parsed default routes are cached in a static field after the first successful
            // load and shared by every default list.
            if (defaultRoutes == null) {
                byte[] jsonData;
                try (InputStream in = OrchidProxyWhiteList.class.getClassLoader()
                        .getResourceAsStream("ipc/sven/orchid/proxy/defaultWhiteList.json")) {
                    jsonData = toByteArray(in);
                }
                ObjectMapper objectMapper = new ObjectMapper();
                OrchidEndpoints endpoints = objectMapper.readValue(jsonData, OrchidEndpoints.class);
                defaultRoutes = endpoints.routes;
            }
            return new OrchidProxyWhiteList(orchidId, Type.DEFAULT, defaultRoutes);
        } catch (Exception e) {
            // A missing resource gives a null stream whose read throws; that and any parse failure
            // end up wrapped in the white-list exception.
            logger.error(e.getMessage(), e);
            throw new OrchidProxyWhiteListException(e);
        }
    }

    /**
     * Placeholders allowed in route paths; each entry is a regex matching the literal braces.
     */
    public static final String[] UUID_ROUTE_REGEX = new String[]{"\\{streamId-uuid\\}"};
    public static final String[] INT_ROUTE_REGEX = new String[]{
            "\\{userId-int\\}",
            "\\{cameraId-int\\}",
            "\\{streamId-int\\}",
            "\\{storageId-int\\}",
            "\\{serverId-int\\}",
            "\\{orchidId-int\\}",
            "\\{archiveId-int\\}",
    };

    public enum Type {DEFAULT, NON_DEFAULT}

    private final String orchidId;
    private final Type type;
    // method: patterns
    private final Map<String, List<Pattern>> patternsMap = new HashMap<>();
    private final List<OrchidRoute> originalRoutes = new ArrayList<>();

    public OrchidProxyWhiteList(String orchidId) {
        this(orchidId, Type.NON_DEFAULT, Collections.emptyList());
    }

    public OrchidProxyWhiteList(String orchidId, Type type, List<OrchidRoute> routes) {
        this.orchidId = orchidId;
        this.type = type;
        for (OrchidRoute route : routes)
            addRoute(route);
    }

    public String getOrchidId() {
        return orchidId;
    }

    public void addRoute(OrchidRoute route) {
        // Duplicates, as judged by contains on the route list, are skipped, which also ends the
        // recursion when the OPTIONS twin already exists.
        if (!originalRoutes.contains(route)) {
            List<Pattern> patterns = patternsMap.get(route.getMethod().toUpperCase());
            if (patterns == null) {
                patterns = new ArrayList<>();
                patternsMap.put(route.getMethod().toUpperCase(), patterns);
            }
            Pattern pattern = createPattern(route.getPath());
            patterns.add(pattern);
            originalRoutes.add(route);
            // for every route add a matching OPTIONS route
            if (!OPTIONS.equals(route.getMethod().toUpperCase())) {
                OrchidRoute optionsRoute = new OrchidRoute(OPTIONS, route.getPath());
                addRoute(optionsRoute);
            }
        }
    }

    private Pattern createPattern(String orchidPath) {
        String pattern = toRegex(orchidPath);
        return Pattern.compile(pattern);
    }

    /**
     * Only the placeholders change; the rest of the path is used as regex text as written.
     * Example: "/cameras/{cameraId-int}" becomes "/cameras/[1-9]{1}[0-9]*", which accepts
     * "/cameras/12" but not "/cameras/0" or "/cameras/012".
     */
    private static String toRegex(String orchidPath) {
        String pattern = orchidPath;
        // replace uuid routes
        for (String uuidRouteRegex : UUID_ROUTE_REGEX) {
            pattern = pattern.replaceAll(uuidRouteRegex,
                    "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
        }
        // replace int routes
        for (String intRouteRegex : INT_ROUTE_REGEX) {
            pattern = pattern.replaceAll(intRouteRegex,
                    "[1-9]{1}[0-9]*");
        }
        return pattern;
    }

    public boolean isValid(OrchidRoute route) {
        // Method case is ignored, but the path must match a pattern in full; a method with no
        // routes returns false.
        List<Pattern> patterns = patternsMap.get(route.getMethod().toUpperCase());
        if (patterns != null) {
            for (Pattern pattern : patterns) {
                Matcher matcher = pattern.matcher(route.getPath());
                if (matcher.matches())
                    return true;
            }
        }
        return false;
    }

    public OrchidProxyWhiteListResponse toResponse() {
        OrchidProxyWhiteListResponse response = new OrchidProxyWhiteListResponse();
        response.orchidId = orchidId;
        // Hands out the live route list, not a copy.
        response.routes = originalRoutes;
        return response;
    }
}
