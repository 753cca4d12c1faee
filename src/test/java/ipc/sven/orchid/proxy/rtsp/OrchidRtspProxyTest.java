package ipc.sven.orchid.proxy.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.jsonwebtoken.Jwts;

import ipc.sven.db.tables.pojos.Orchid;
import ipc.sven.orchid.IOrchidRepository;
import ipc.sven.user.IUserRepository;
import ipc.sven.utility.TokenProvider;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** RTSP proxy authentication, URL translation and server start-up checks. */
public class OrchidRtspProxyTest {

    private static final TokenProvider TOKENS = new TokenProvider();

    private static Orchid orchid(String rtspProtocol) {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        Orchid orchid = new Orchid();
        orchid.setId(UUID.randomUUID());
        orchid.setUri("http://orchid.example:8080");
        orchid.setRtspport(8554);
        orchid.setRtspprotocol(rtspProtocol);
        orchid.setTimeoffset(0L);
        orchid.setSharedsecret(Base64.getEncoder().encodeToString(secret));
        return orchid;
    }

    private static <T> T repository(Class<T> type, Orchid orchid) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> orchid != null && orchid.getId().equals(args[0]) ? orchid : null));
    }

    private static OrchidRtspProxyAuth auth(Orchid orchid, String transport) {
        return new OrchidRtspProxyAuth(repository(IOrchidRepository.class, orchid), repository(IUserRepository.class, null), transport);
    }

    @Test
    public void translateChoosesSchemeAndCarriesAFreshToken() {
        String[][] cases = {{"udp", "rtsp", "rtsp"}, {"udp", "rtsps", "rtsps"}, {"tcp", "rtsp", "rtspt"},
            {"tcp", "rtsps", "rtspst"}, {"http", "rtsp", "rtsph"}, {"http", "rtsps", "rtsph"},
            {"other", "rtsp", "rtsp"}, {"other", "rtsps", "rtsps"}, {"other", "rtspst", "rtspst"}};
        for (String[] c : cases) {
            Orchid orchid = orchid(c[1]);
            String url = auth(orchid, c[0]).translate("/" + orchid.getId() + "/live/1", "a=b");
            Matcher m = Pattern.compile("(\\w+)://jwtId:([^@]+)@orchid\\.example:8554/live/1\\?a=b").matcher(url);
            assertTrue(url, m.matches());
            assertEquals(String.join(",", c), c[2], m.group(1));
            assertTrue(TOKENS.verifyOrchidToken(orchid, m.group(2)));
        }
    }

    @Test
    public void authenticateNeedsValidPathKnownOrchidAndItsToken() {
        Orchid orchid = orchid("rtsp");
        OrchidRtspProxyAuth auth = auth(orchid, "udp");
        String path = "/" + orchid.getId() + "/live/1";
        String token = TOKENS.getOrchidToken(orchid);
        Orchid forger = new Orchid(orchid);
        forger.setSharedsecret(orchid("rtsp").getSharedsecret());
        assertTrue(auth.authenticate(path, "", "jwtId", token));
        assertFalse(auth.authenticate("/live/1", "", "jwtId", token));
        assertFalse(auth.authenticate("/" + UUID.randomUUID() + "/live/1", "", "jwtId", token));
        assertFalse(auth.authenticate(path, "", "jwtId", TOKENS.getOrchidToken(forger)));
        assertFalse(auth.authenticate(path, "", "jwtId", Jwts.builder().setId(orchid.getId().toString()).compact()));
        assertFalse(auth.authenticate(path, "", "admin", token));
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void refused(OrchidRtspProxyServer server, OrchidRtspProxyServer.ServerStarter starter, String setting) {
        RuntimeException ex = assertThrows(RuntimeException.class, () -> server.start(starter));
        assertTrue(ex.getMessage(), ex.getMessage().contains(setting));
        assertFalse(server.isRunning());
    }

    @Test
    public void startRefusesBadSettingsAndASecondStart() throws Exception {
        OrchidRtspProxyServer server = new OrchidRtspProxyServer(null, null);
        int port = freePort();
        refused(server, server.getServerStarter().setProtocol("rtsph").setPort(port), "rtsp.listening.protocol");
        refused(server, server.getServerStarter().setPort(port), "rtsp.listening.protocol");
        refused(server, server.getServerStarter().setProtocol("rtsp"), "rtsp.listening.port");
        refused(server, server.getServerStarter().setProtocol("rtsps").setPort(port).setSslKeyFileLocation("k"), "ssl.pem");
        refused(server, server.getServerStarter().setProtocol("rtsp").setPort(port).setRtpPortRangeMin(5000), "range.max");
        refused(server, server.getServerStarter().setProtocol("rtsp").setPort(port).setRtpPortRangeMax(5001), "range.min");
        server.start(server.getServerStarter().setProtocol("rtsp").setPort(port));
        try {
            int other = freePort();
            RuntimeException ex = assertThrows(RuntimeException.class,
                () -> server.start(server.getServerStarter().setProtocol("rtsp").setPort(other)));
            assertTrue(ex.getMessage(), ex.getMessage().contains("already running") && server.isRunning());
        } finally {
            server.stop();
        }
        assertFalse(server.isRunning());
    }
}
