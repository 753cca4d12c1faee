/*
 * Splits a proxy path into the Orchid id and the remaining path with one regular expression, which
 * the HTTP and RTSP methods share. The is-valid methods return false for a bad path, while the
 * getters throw IllegalArgumentException, so callers check first when they want no exception.
 */
package ipc.sven.orchid.proxy;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads proxy paths. An HTTP or RTSP proxy path is "/{orchid id}" followed by the path on the
 * Orchid, which starts with "/".
 */
public class OrchidProxyHelper {

    /**
     * Anchored: a UUID in 8-4-4-4-12 hex form, then a slash and anything after it, with DOTALL
     * letting that rest span line breaks. For example,
     * "/123e4567-e89b-12d3-a456-426614174000/cameras" gives the UUID in group 1 and "/cameras" in
     * group 2, while the UUID alone fails because the rest needs at least "/".
     */
    private static final Pattern PROXY_PATH = Pattern.compile(
            "^/([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})(/.*)$", Pattern.DOTALL);

    private static Matcher match(String proxyPath) {
        // A null path is matched as empty text, which fails, so null throws
        // IllegalArgumentException rather than NullPointerException.
        Matcher matcher = PROXY_PATH.matcher(proxyPath == null ? "" : proxyPath);
        if (!matcher.matches())
            throw new IllegalArgumentException("invalid proxy path: " + proxyPath);
        return matcher;
    }

    private static boolean isValid(String proxyPath) {
        return PROXY_PATH.matcher(proxyPath == null ? "" : proxyPath).matches();
    }

    public static boolean isValidHttpProxyPath(String fusionPath) {
        return isValid(fusionPath);
    }

    public static UUID getOrchidFromHttpProxyPath(String fusionPath) {
        return UUID.fromString(match(fusionPath).group(1));
    }

    public static String getOrchidPathFromHttpProxyPath(String fusionPath) {
        return match(fusionPath).group(2);
    }

    public static boolean isValidRtspProxyPath(String fusionRtspPath) {
        return isValid(fusionRtspPath);
    }

    public static UUID getOrchidUuidFromRtspPath(String fusionRtspPath) {
        return UUID.fromString(match(fusionRtspPath).group(1));
    }

    public static String getOrchidPathFromRtspProxyPath(String fusionRtspPath) {
        return match(fusionRtspPath).group(2);
    }
}
