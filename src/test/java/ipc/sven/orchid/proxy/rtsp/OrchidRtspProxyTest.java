/*
 * Builds an Orchid record with a random 32-byte shared secret and wires OrchidRtspProxyAuth to
 * repository proxies that return that record only for its own id. translate must pick the outgoing
 * scheme from the client transport and the server's protocol, and must carry a token TokenProvider
 * accepts. authenticate must require a valid path, a known server, the user jwtId and a token
 * under that server's secret. The server must validate its settings and refuse a second start.
 */
package ipc.sven.orchid.proxy.rtsp;

import static org.junit.Assert.*;

import io.jsonwebtoken.Jwts;

import ipc.sven.db.tables.pojos.Orchid;
import ipc.sven.orchid.IOrchidRepository;
import ipc.sven.user.IUserRepository;
import ipc.sven.utility.TokenProvider;

import java.lang.reflect.Proxy;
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
        Orchid o = new Orchid();
        o.setId(UUID.randomUUID());
        o.setUri("http://orchid.example:8080");
        o.setRtspport(8554);
        o.setRtspprotocol(rtspProtocol);
        o.setTimeoffset(0L);
        o.setSharedsecret(Base64.getEncoder().encodeToString(secret));
        return o;
    }

    private static <T> T repository(Class<T> type, Orchid orchid) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> orchid != null && orchid.getId().equals(args[0]) ? orchid : null));
    }

    private static OrchidRtspProxyAuth auth(Orchid orchid, String transport) {
        return new OrchidRtspProxyAuth(repository(IOrchidRepository.class, orchid),
                repository(IUserRepository.class, null), transport);
    }

    @Test
    public void translateChoosesSchemeAndCarriesAFreshToken() {
        // Each case reads "transport serverProtocol expectedScheme". For example, tcp with rtsps
        // gives rtspst, http gives rtsph for both protocols, and an unknown transport passes the
        // server protocol through.
        for (String c : new String[] {"udp rtsp rtsp", "udp rtsps rtsps", "udp rtspst rtsps", "tcp rtsp rtspt",
            "tcp rtsps rtspst", "http rtsp rtsph", "http rtsps rtsph", "other rtsp rtsp", "other rtsps rtsps",
            "other rtspst rtspst"}) {
            String[] p = c.split(" ");
            Orchid o = orchid(p[1]);
            String url = auth(o, p[0]).translate("/" + o.getId() + "/live/1", "a=b");
            // Host comes from the server URI and port from its RTSP port. The path loses its
            // leading id segment, the query is kept, and the token sits in the password slot.
            Matcher m = Pattern.compile("(\\w+)://jwtId:([^@]+)@orchid\\.example:8554/live/1\\?a=b").matcher(url);
            assertTrue(url, m.matches() && TOKENS.verifyOrchidToken(o, m.group(2)));
            assertEquals(c, p[2], m.group(1));
        }
    }

    @Test
    public void authenticateNeedsValidPathKnownOrchidAndItsToken() {
        Orchid o = orchid("rtsp");
        OrchidRtspProxyAuth auth = auth(o, "udp");
        String path = "/" + o.getId() + "/live/1";
        String token = TOKENS.getOrchidToken(o);
        // The copy keeps the id but takes a fresh secret, so its token names the right server
        // under the wrong signature.
        Orchid forger = new Orchid(o);
        forger.setSharedsecret(orchid("rtsp").getSharedsecret());
        assertTrue(auth.authenticate(path, "", "jwtId", token));
        assertFalse(auth.authenticate("/live/1", "", "jwtId", token));
        assertFalse(auth.authenticate("/" + UUID.randomUUID() + "/live/1", "", "jwtId", token));
        assertFalse(auth.authenticate(path, "", "jwtId", TOKENS.getOrchidToken(forger)));
        // An unsigned token carrying the right id must fail, as must the valid token under any
        // user name other than jwtId.
        assertFalse(auth.authenticate(path, "", "jwtId", Jwts.builder().setId(o.getId().toString()).compact()));
        assertFalse(auth.authenticate(path, "", "admin", token));
    }

    private final OrchidRtspProxyServer server = new OrchidRtspProxyServer(null, null);

    private OrchidRtspProxyServer.ServerStarter starter(String protocol, int port) {
        return server.getServerStarter().setProtocol(protocol).setPort(port);
    }

    private void refused(OrchidRtspProxyServer.ServerStarter starter, String message) {
        RuntimeException ex = assertThrows(RuntimeException.class, () -> server.start(starter));
        assertTrue(ex.getMessage(), ex.getMessage().contains(message));
    }

    @Test
    public void startRefusesBadSettingsAndASecondStart() {
        refused(starter("rtsph", 0), "listening.protocol");
        refused(starter(null, 0), "listening.protocol");
        refused(starter("rtsp", -1), "listening.port");
        // rtsps with only a key file fails on the certificate setting. The RTP port range needs
        // both ends, so setting either one alone is refused.
        refused(starter("rtsps", 0).setSslKeyFileLocation("k"), "ssl.pem");
        refused(starter("rtsp", 0).setRtpPortRangeMin(5000), "range.max");
        refused(starter("rtsp", 0).setRtpPortRangeMax(5001), "range.min");
        // None of the refused starts may leave the server running.
        assertFalse(server.isRunning());
        server.start(starter("rtsp", 0));
        // stop sits in finally so that a failed assertion still releases the listening port.
        try {
            refused(starter("rtsp", 0), "already running");
            assertTrue(server.isRunning());
        } finally {
            server.stop();
        }
    }
}
