// Stand-in for the native RTSP proxy library, which is not available here. It relays no media.
package ipc.sven.rtsp;

/** Callback the RTSP server asks to check a request and to translate its path into a target URL. */
public abstract class Fusion_Auth_Base {

    /** @return true if the user may open the given path. */
    public abstract boolean authenticate(String path, String queryParams, String username, String password);

    /** @return the URL the client is redirected to, or null if there is none. */
    public abstract String translate(String path, String queryParams);
}
