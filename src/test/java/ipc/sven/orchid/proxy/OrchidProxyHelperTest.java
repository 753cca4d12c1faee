package ipc.sven.orchid.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ipc.sven.endpoints.responses.OrchidRoute;

import java.util.UUID;

import org.junit.Test;

/** Proxy path parsing and white-list route matching. */
public class OrchidProxyHelperTest {

    private static final String ID = "0b7e7c3a-58c4-4f3e-9d9a-2f1c7a9e4b11";

    private static boolean allowed(OrchidProxyWhiteList list, String method, String path) {
        return list.isValid(new OrchidRoute(method, path));
    }

    @Test
    public void parsesHttpAndRtspProxyPaths() {
        String path = "/" + ID + "/service/cameras";
        assertTrue(OrchidProxyHelper.isValidHttpProxyPath(path) && OrchidProxyHelper.isValidRtspProxyPath(path));
        assertEquals(UUID.fromString(ID), OrchidProxyHelper.getOrchidFromHttpProxyPath(path));
        assertEquals(UUID.fromString(ID), OrchidProxyHelper.getOrchidUuidFromRtspPath(path));
        assertEquals("/service/cameras", OrchidProxyHelper.getOrchidPathFromHttpProxyPath(path));
        assertEquals("/service/cameras", OrchidProxyHelper.getOrchidPathFromRstpProxyPath(path));
        for (String bad : new String[] {"/not-a-uuid/x", "/" + ID, "", ID + "/x", null}) {
            assertFalse(bad, OrchidProxyHelper.isValidHttpProxyPath(bad) || OrchidProxyHelper.isValidRtspProxyPath(bad));
            assertThrows(IllegalArgumentException.class, () -> OrchidProxyHelper.getOrchidFromHttpProxyPath(bad));
            assertThrows(IllegalArgumentException.class, () -> OrchidProxyHelper.getOrchidPathFromRstpProxyPath(bad));
        }
    }

    @Test
    public void whiteListMatchesPlaceholdersMethodAndWholePath() {
        OrchidProxyWhiteList list = new OrchidProxyWhiteList(ID);
        list.addRoute(new OrchidRoute("get", "/service/cameras/{cameraId-int}"));
        list.addRoute(new OrchidRoute("POST", "/service/streams/{streamId-uuid}/play"));
        String play = "/service/streams/" + ID + "/play";
        assertTrue(allowed(list, "GET", "/service/cameras/7") && allowed(list, "Get", "/service/cameras/42"));
        assertTrue(allowed(list, "post", play) && allowed(list, "OPTIONS", play) && allowed(list, "options", "/service/cameras/7"));
        for (String bad : new String[] {"0", "042", "abc", "7/x", ""}) {
            assertFalse(bad, allowed(list, "GET", "/service/cameras/" + bad));
        }
        assertFalse(allowed(list, "GET", "/x/service/cameras/7"));
        assertFalse(allowed(list, "POST", "/service/streams/not-a-uuid/play"));
        assertFalse(allowed(list, "GET", play));
        assertFalse(allowed(list, "DELETE", "/service/cameras/7"));
    }

    @Test
    public void defaultWhiteListComesFromTheBundledRoutes() throws Exception {
        OrchidProxyWhiteList list = OrchidProxyWhiteList.createDefault(ID);
        assertTrue(allowed(list, "GET", "/service/cameras") && allowed(list, "GET", "/service/servers/1"));
        assertFalse(allowed(list, "POST", "/service/cameras"));
        assertFalse(allowed(list, "GET", "/service/users"));
    }
}
