// Stand-in for the native RTSP proxy library, which is not available here. It relays no media.
package ipc.sven.rtsp;

/** Plain holder of server settings; only service and server_backlog are used by the stand-in. */
public class Rtsp_Server_Configuration_Primitive {
    String service;
    String cert_file_str;
    String key_file_str;
    int session_cleanup_period;
    int server_backlog;
    int max_threads;
    int max_sessions;
    int rtp_port_range_min;
    int rtp_port_range_max;

    public Rtsp_Server_Configuration_Primitive() {
    }

    public void setService(String service) { this.service = service; }
    public void setCert_file_str(String certFile) { this.cert_file_str = certFile; }
    public void setKey_file_str(String keyFile) { this.key_file_str = keyFile; }
    public void setSession_cleanup_period(int period) { this.session_cleanup_period = period; }
    public void setServer_backlog(int backlog) { this.server_backlog = backlog; }
    public void setMax_threads(int maxThreads) { this.max_threads = maxThreads; }
    public void setMax_sessions(int maxSessions) { this.max_sessions = maxSessions; }
    public void setRtp_port_range_min(int min) { this.rtp_port_range_min = min; }
    public void setRtp_port_range_max(int max) { this.rtp_port_range_max = max; }
}
