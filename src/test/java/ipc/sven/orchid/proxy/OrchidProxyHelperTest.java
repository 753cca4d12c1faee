/*
 * Covers OrchidProxyHelper and OrchidProxyWhiteList. The helper splits "/<uuid>/rest" into the
 * server id and the remaining path for both HTTP and RTSP. The white list accepts a method and
 * path only when they match a registered route. JUnit builds a new list for each test, and the
 * last test swaps it for the bundled default.
 */
package ipc.sven.orchid.proxy;

import static org.junit.Assert.*;

import ipc.sven.endpoints.responses.OrchidRoute;

import java.util.UUID;

import org.junit.Test;

/** Proxy path parsing and white-list route matching. */
public class OrchidProxyHelperTest {

    private static final String ID = "0b7e7c3a-58c4-4f3e-9d9a-2f1c7a9e4b11";

    private OrchidProxyWhiteList list = new OrchidProxyWhiteList(ID);

    private boolean allowed(String method, String path) {
        return list.isValid(new OrchidRoute(method, path));
    }

    @Test
    public void parsesHttpAndRtspProxyPaths() {
        String path = "/" + ID + "/service/cameras";
        assertTrue(OrchidProxyHelper.isValidHttpProxyPath(path) && OrchidProxyHelper.isValidRtspProxyPath(path));
        assertEquals(UUID.fromString(ID), OrchidProxyHelper.getOrchidFromHttpProxyPath(path));
        assertEquals(UUID.fromString(ID), OrchidProxyHelper.getOrchidUuidFromRtspPath(path));
        assertEquals("/service/cameras", OrchidProxyHelper.getOrchidPathFromHttpProxyPath(path));
        assertEquals("/service/cameras", OrchidProxyHelper.getOrchidPathFromRtspProxyPath(path));
        // These are rejected: a first segment that is not a UUID, an id with nothing after it, the
        // empty string, a missing leading slash and null. Each of them also makes the id getter
        // throw IllegalArgumentException.
        for (String bad : new String[] {"/not-a-uuid/x", "/" + ID, "", ID + "/x", null}) {
            assertFalse(bad, OrchidProxyHelper.isValidHttpProxyPath(bad) || OrchidProxyHelper.isValidRtspProxyPath(bad));
            assertThrows(IllegalArgumentException.class, () -> OrchidProxyHelper.getOrchidFromHttpProxyPath(bad));
        }
    }

    @Test
    public void whiteListMatchesPlaceholdersMethodAndWholePath() {
        // The route is registered with a lower-case method, yet GET and Get must match, so method
        // comparison ignores case.
        list.addRoute(new OrchidRoute("get", "/cameras/{cameraId-int}"));
        list.addRoute(new OrchidRoute("POST", "/streams/{streamId-uuid}/play"));
        String play = "/streams/" + ID + "/play";
        assertTrue(allowed("GET", "/cameras/7") && allowed("Get", "/cameras/42") && allowed("post", play));
        // OPTIONS is accepted on any white-listed path, whatever method the route was registered
        // with.
        assertTrue(allowed("OPTIONS", play) && allowed("options", "/cameras/7"));
        // An int placeholder takes one segment holding a positive decimal without a leading zero,
        // so 0, 042, abc, 7/x and the empty segment all fail.
        for (String bad : new String[] {"0", "042", "abc", "7/x", ""}) {
            assertFalse(bad, allowed("GET", "/cameras/" + bad));
        }
        // Matching covers the whole path: an extra leading segment breaks it.
        assertFalse(allowed("GET", "/x/cameras/7"));
        assertFalse(allowed("POST", "/streams/not-a-uuid/play"));
        // A route admits only its own method besides OPTIONS, so GET on the POST route fails.
        assertFalse(allowed("GET", play));
        assertFalse(allowed("DELETE", "/cameras/7"));
    }

    @Test
    public void defaultWhiteListComesFromTheBundledRoutes() throws Exception {
        list = OrchidProxyWhiteList.createDefault(ID);
        assertTrue(allowed("GET", "/service/cameras") && allowed("GET", "/service/servers/1"));
        assertFalse(allowed("POST", "/service/cameras"));
        assertFalse(allowed("GET", "/service/users"));
    }
}
