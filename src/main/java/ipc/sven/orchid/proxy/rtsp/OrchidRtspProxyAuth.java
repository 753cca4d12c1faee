/*
 * Checks credentials for RTSP proxy requests and rewrites a proxy path into an upstream orchid
 * URL. authenticate validates the path, finds the orchid by the UUID in the path, and then checks
 * either a token (when the username is the jwtId marker) or a stored user's password. translate
 * looks up the same orchid again, issues a fresh token, and builds the upstream URL with that
 * token as its credentials. The URL's scheme comes from the configured proxy transport and from
 * whether the orchid's own protocol is a secured one.
 */
package ipc.sven.orchid.proxy.rtsp;

import ipc.sven.db.tables.pojos.Orchid;
import ipc.sven.db.tables.pojos.User;
import ipc.sven.orchid.IOrchidRepository;
import ipc.sven.orchid.proxy.OrchidProxyHelper;
import ipc.sven.rtsp.Fusion_Auth_Base;
import ipc.sven.user.IUserRepository;
import ipc.sven.utility.Passwords;
import ipc.sven.utility.TokenProvider;

import java.net.URI;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrchidRtspProxyAuth extends Fusion_Auth_Base {
    final static Logger logger = LoggerFactory.getLogger(OrchidRtspProxyAuth.class);

    /**
     * Username that marks the password as a token; translate writes the same name as the user in
     * every URL it builds.
     */
    private static final String JWT_USER="jwtId";
    private final IOrchidRepository orchidRepository;
    private final IUserRepository userRepository;
    /**
     * Expected values are "udp", "tcp" or "http"; translate picks the URL scheme from it, and any
     * other value keeps the orchid's own protocol.
     */
    private final String rtspProxyTransportProtocol;

    private final TokenProvider tokenProvider = new TokenProvider();

    public OrchidRtspProxyAuth(IOrchidRepository orchidRepository, IUserRepository userRepository, String rtspProxyTransportProtocol){
        this.orchidRepository = orchidRepository;
        this.userRepository = userRepository;
        this.rtspProxyTransportProtocol = rtspProxyTransportProtocol;
        logger.info("rtsp proxy auth created");
    }

    /**
     * Every rejection logs an error and returns false at once, so later checks run only when the
     * earlier ones passed.
     */
    @Override
    public boolean authenticate(String fusionRtspPath, String queryParams, String username, String password) {
        logger.debug("authenticating, fusionRtspPath: "+fusionRtspPath+", queryParams: "+queryParams);
        // Check that fusionRtspPath is valid.
        if(!OrchidProxyHelper.isValidRtspProxyPath(fusionRtspPath)){
            logger.error("authentication failed, invalid fusionRtspPath: "+fusionRtspPath);
            return false;
        }

        UUID orchidUuid = OrchidProxyHelper.getOrchidUuidFromRtspPath(fusionRtspPath);

        Orchid orchid = orchidRepository.getOrchid(orchidUuid);
        if(null==orchid) {
            logger.error("authentication failed, invalid orchid id:" + orchidUuid + ", fusionRtspPath: " + fusionRtspPath);
            return false;
        }

        // The jwtId username sends the password to token verification against this orchid; any
        // other username is looked up as a stored user.
        if(username.equals(JWT_USER)) {
            if (!tokenProvider.verifyOrchidToken(orchid, password)) {
                logger.error("authentication failed, invalid credentials, fusionRtspPath: " + fusionRtspPath);
                return false;
            }
        }else{
            User user = userRepository.getUser(username);
            if(null==user){
                // The message is the same for an unknown user and a wrong password, so the log
                // does not tell the two apart.
                logger.error("authentication failed, invalid credentials, fusionRtspPath: "+fusionRtspPath);
                return false;
            }
            // Salt and password are stored base64-encoded and are decoded before they are handed
            // to the comparison.
            if (!Passwords.isExpectedPassword(
                    password.toCharArray(),
                    Passwords.base64Decode(user.getSalt()),
                    Passwords.base64Decode(user.getPassword()))) {
                logger.error("authentication failed, invalid credentials, fusionRtspPath: "+fusionRtspPath);
                return false;
            }
        }

        logger.debug("authentication succeeded, fusionRtspPath: "+fusionRtspPath);
        return true;
    }

    @Override
    public String translate(String fusionRtspPath, String queryParams) {
        try {
            UUID orchidUuid = OrchidProxyHelper.getOrchidUuidFromRtspPath(fusionRtspPath);

            Orchid orchid = orchidRepository.getOrchid(orchidUuid);

            String freshJWT = tokenProvider.getOrchidToken(orchid);

            // Only the host is taken from the orchid URI; the port comes from rtspport and the
            // scheme from the switch below.
            URI orchidURI = new URI(orchid.getUri());
            String orchidHostName = orchidURI.getHost();

            String orchidRtspProtocol = orchid.getRtspprotocol();
            // The comparison ignores case, so "RTSPS" also counts as secured.
            boolean useSsl = (orchidRtspProtocol.equalsIgnoreCase("rtsps") || orchidRtspProtocol.equalsIgnoreCase("rtspst"));

            String proxyRtspProtocol;
            switch (rtspProxyTransportProtocol) {
                case "udp" :
                    proxyRtspProtocol = useSsl ? "rtsps" : "rtsp";
                    break;
                case "tcp" :
                    proxyRtspProtocol = useSsl ? "rtspst" : "rtspt";
                    break;
                // HTTP transport ignores useSsl and always uses rtsph.
                case "http" :
                    proxyRtspProtocol = "rtsph";
                    break;
                default :
                    proxyRtspProtocol = orchidRtspProtocol;
                    break;
            }

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(proxyRtspProtocol);
            stringBuilder.append("://");
            stringBuilder.append(JWT_USER);
            stringBuilder.append(":");
            stringBuilder.append(freshJWT);
            stringBuilder.append("@");
            stringBuilder.append(orchidHostName);
            stringBuilder.append(":");
            stringBuilder.append(orchid.getRtspport());
            stringBuilder.append(OrchidProxyHelper.getOrchidPathFromRtspProxyPath(fusionRtspPath));
            // The '?' is always appended, so an empty queryParams leaves a trailing '?'.
            stringBuilder.append("?");
            stringBuilder.append(queryParams);
            String translated = stringBuilder.toString();

            // The token is masked so it does not end up in the log.
            logger.debug("translated: "+fusionRtspPath+" to: "+translated.replace(":" + freshJWT + "@", ":****@"));
            return translated;

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }
}
