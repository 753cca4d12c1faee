/*
 * Runs at most one RTSP proxy server at a time for this object. Callers get a ServerStarter from
 * getServerStarter, set options on it in a chain, and pass it to start. start validates the
 * options, fills an Rtsp_Server_Configuration_Primitive, and then creates an OrchidRtspProxyAuth
 * and a Fusion_Rtsp_Server. These are published together as one wrapper. A non-null wrapper means
 * the server is running: start throws while one is held, and stop deletes the server and clears
 * the field. The lock guards the building, publishing and clearing of that wrapper.
 */
package ipc.sven.orchid.proxy.rtsp;

import ipc.sven.orchid.IOrchidRepository;
import ipc.sven.rtsp.Fusion_Rtsp_Server;
import ipc.sven.rtsp.Rtsp_Server_Configuration_Primitive;
import ipc.sven.user.IUserRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrchidRtspProxyServer {

    private final static Logger logger = LoggerFactory.getLogger(OrchidRtspProxyServer.class);

    /** RTSP protocol, unsecured, using udp for playback. */
    public static final String RTSP_PROTOCOL = "rtsp";
    /** Secured RTSP protocol, using udp for playback. */
    public static final String RTSPS_PROTOCOL = "rtsps";
    /** RTSP protocol, unsecured, using tcp for playback. */
    public static final String RTSPT_PROTOCOL = "rtspt";
    /** Secured RTSP protocol, using tcp for playback. */
    public static final String RTSPST_PROTOCOL = "rtspst";
    /** RTSP protocol, unsecured, using http for playback. */
    public static final String RTSPH_PROTOCOL = "rtsph";


    private final IOrchidRepository orchidRepository;
    private final IUserRepository userRepository;

    /** Keep the server wrapped and check for duplicate before creating. */
    private FusionRtspServerWrapper fusionRtspServerWrapper;
    /**
     * Grouping configuration, auth, server and starter behind one reference lets them be published
     * or cleared in a single assignment.
     */
    private class FusionRtspServerWrapper {
        private Rtsp_Server_Configuration_Primitive rtspServerConfigurationPrimitive;
        private OrchidRtspProxyAuth orchidRtspProxyAuth;
        private Fusion_Rtsp_Server fusionRtspServer;
        /**
         * Kept so getProtocol and getPort report the values the running server was started with.
         */
        private ServerStarter serverStarter;
    }

    /** Synchronization lock for the member {@linkplain #fusionRtspServerWrapper} since can be various unsynchronized threads accessing it. */
    private final Object fusionRtspServerLock = new Object();

    public OrchidRtspProxyServer(IOrchidRepository orchidRepository, IUserRepository userRepository){
        this.orchidRepository = orchidRepository;
        this.userRepository = userRepository;
    }


    /**
     * Logs the environment variables together with a hint about their expected values;
     * IPC_TLS_DATABASE is only reported on Windows.
     */
    private void logEnvironmentVariables() {
        logEnvironmentVariable("GIO_MODULE_DIR", "expected: <pathToFusion>/lib/rtsp-proxy/lib/gio/modules");
        logEnvironmentVariable("GST_PLUGIN_PATH", "expected: <pathToFusion>/lib/rtsp-proxy/lib/gstreamer-1.0");
        if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            logEnvironmentVariable("IPC_TLS_DATABASE", "expected: <pathToFusion>/lib/rtsp-proxy/ca-certs/ca-bundle.crt");
        }
        logEnvironmentVariable("PATH", "should contain: <pathToFusion>/lib/rtsp-proxy/lib");
    }

    /**
     * A missing or empty variable is logged as an error rather than thrown, so start goes on
     * regardless.
     */
    private void logEnvironmentVariable(String varName, String hint) {
        String value = System.getenv(varName);
        String message = "RTSP Proxy, System Environment Variable: "+varName+"="+value+" "+hint;
        if(value==null || value.isEmpty()){
            logger.error(message);
        }else{
            logger.info(message);
        }
    }

    /**
     * Non-static inner class, created through getServerStarter. Every setter returns this so calls
     * can be chained. Any field left unset keeps NOT_SET and is then left out of the configuration
     * by start.
     */
    public class ServerStarter {

        /**
         * Sentinel for "not configured"; explicitly setting -1 has the same effect as not setting
         * the value.
         */
        private static final int NOT_SET = -1;
        /** The protocol, ie. "rtsp", "rtsps".  Required. */
        private String protocol;

        /**
         * Not validated here; it is handed as-is to OrchidRtspProxyAuth, where it selects the
         * scheme of translated URLs.
         */
        private String proxyTransportProtocol;

        /** The port to use, ie. 554.  Required. */
        private int port = NOT_SET;

        /**
         * Both file locations are required only when the listening protocol is rtsps or rtspst.
         */
        private String sslPemFileLocation;
        private String sslKeyFileLocation;

        private int sessionCleanupPeriod = NOT_SET;
        private int serverBacklog = NOT_SET;
        private int maxThreads = NOT_SET;
        private int maxSessions = NOT_SET;
        /**
         * The RTP range bounds must be set together; start throws if only one of them is set.
         */
        private int rtpPortRangeMin = NOT_SET;
        private int rtpPortRangeMax = NOT_SET;

        public ServerStarter setProtocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public ServerStarter setProxyTransportProtocol(String proxyTransportProtocol) {
            this.proxyTransportProtocol = proxyTransportProtocol;
            return this;
        }

        public ServerStarter setPort(int port) {
            this.port = port;
            return this;
        }

        public ServerStarter setSslPemFileLocation(String sslPemFileLocation) {
            this.sslPemFileLocation = sslPemFileLocation;
            return this;
        }

        public ServerStarter setSslKeyFileLocation(String sslKeyFileLocation) {
            this.sslKeyFileLocation = sslKeyFileLocation;
            return this;
        }

        public ServerStarter setSessionCleanupPeriod(int sessionCleanupPeriod) {
            this.sessionCleanupPeriod = sessionCleanupPeriod;
            return this;
        }

        public ServerStarter setServerBacklog(int serverBacklog) {
            this.serverBacklog = serverBacklog;
            return this;
        }

        public ServerStarter setMaxThreads(int maxThreads) {
            this.maxThreads = maxThreads;
            return this;
        }

        public ServerStarter setMaxSessions(int maxSessions) {
            this.maxSessions = maxSessions;
            return this;
        }

        public ServerStarter setRtpPortRangeMin(int rtpPortRangeMin) {
            this.rtpPortRangeMin = rtpPortRangeMin;
            return this;
        }

        public ServerStarter setRtpPortRangeMax(int rtpPortRangeMax) {
            this.rtpPortRangeMax = rtpPortRangeMax;
            return this;
        }
    }

    /**
     Start the Fusion RTSP Proxy Server with the given parameters.
     @param starter Fusion RTSP Proxy Server startup parameters.
     @see #getServerStarter
     */
    public void start(ServerStarter starter) {

        // This check runs before any validation so a second start fails fast; it is repeated under
        // the lock because another thread may publish a wrapper in between.
        if (fusionRtspServerWrapper != null) {
            throw new RuntimeException("RTSP Proxy server already running.");
        }

        // A null protocol fails every comparison and is rejected. "rtsph" is not in this list, so
        // it cannot be used as the listening protocol.
        if(!RTSP_PROTOCOL.equalsIgnoreCase(starter.protocol)
                &&!RTSPS_PROTOCOL.equalsIgnoreCase(starter.protocol)
                &&!RTSPT_PROTOCOL.equalsIgnoreCase(starter.protocol)
                &&!RTSPST_PROTOCOL.equalsIgnoreCase(starter.protocol)){
            throw new RuntimeException("The rtsp.listening.protocol specified in the fusion.properties is invalid: "+starter.protocol);
        }

        // Only the sentinel is rejected here; any other value, such as 0, is passed on as the
        // port.
        if(OrchidRtspProxyServer.ServerStarter.NOT_SET==starter.port){
            throw new RuntimeException("The rtsp.listening.port specified in the fusion.properties is invalid: "+starter.port);
        }

        logger.debug("RTSP Proxy Server starting, protocol: "+starter.protocol+", port: "+starter.port);

        // lets log the refs to the vars that we are about to use.
        logEnvironmentVariables();

        FusionRtspServerWrapper wrapper = new FusionRtspServerWrapper();
        wrapper.serverStarter = starter;

        wrapper.rtspServerConfigurationPrimitive = new Rtsp_Server_Configuration_Primitive();

        // Set port.
        wrapper.rtspServerConfigurationPrimitive.setService(Integer.toString( starter.port ));

        // For a secured protocol the PEM file is checked before the key, so when both are missing
        // the error names the PEM file.
        if(starter.protocol.equalsIgnoreCase(RTSPS_PROTOCOL)
                ||starter.protocol.equalsIgnoreCase(RTSPST_PROTOCOL)){
            logger.debug("sslPemFileLocation: "+starter.sslPemFileLocation);
            if(null==starter.sslPemFileLocation||starter.sslPemFileLocation.isEmpty()){
                throw new RuntimeException("The ssl.pem file property is not set in the fusion.properties configuration.");
            }
            wrapper.rtspServerConfigurationPrimitive.setCert_file_str(starter.sslPemFileLocation);

            logger.debug("sslKeyFileLocation: "+starter.sslKeyFileLocation);
            if(null==starter.sslKeyFileLocation||starter.sslKeyFileLocation.isEmpty()){
                throw new RuntimeException("The ssl.key file property is not set in the fusion.properties configuration.");
            }
            wrapper.rtspServerConfigurationPrimitive.setKey_file_str(starter.sslKeyFileLocation);
        }

        // Each optional value is copied only when it was set, so unset options leave the
        // configuration object as it was created.
        if(OrchidRtspProxyServer.ServerStarter.NOT_SET!=starter.sessionCleanupPeriod) {
            wrapper.rtspServerConfigurationPrimitive.setSession_cleanup_period( starter.sessionCleanupPeriod);
        }

        if(OrchidRtspProxyServer.ServerStarter.NOT_SET!=starter.serverBacklog) {
            wrapper.rtspServerConfigurationPrimitive.setServer_backlog(starter.serverBacklog);
        }

        if(OrchidRtspProxyServer.ServerStarter.NOT_SET!=starter.maxThreads) {
            wrapper.rtspServerConfigurationPrimitive.setMax_threads(starter.maxThreads);
        }

        if(OrchidRtspProxyServer.ServerStarter.NOT_SET!=starter.maxSessions) {
            wrapper.rtspServerConfigurationPrimitive.setMax_sessions(starter.maxSessions);
        }

        // Example: min 5000 with max unset throws for the missing max. Max 6000 with min unset
        // throws for the missing min. No check is made that min is at most max.
        if(OrchidRtspProxyServer.ServerStarter.NOT_SET!=starter.rtpPortRangeMin) {
            if (OrchidRtspProxyServer.ServerStarter.NOT_SET != starter.rtpPortRangeMax) {
                wrapper.rtspServerConfigurationPrimitive.setRtp_port_range_min(starter.rtpPortRangeMin);
                wrapper.rtspServerConfigurationPrimitive.setRtp_port_range_max(starter.rtpPortRangeMax);
            }else{
                throw new RuntimeException("The rtsp.port.range.max property is not set in the fusion.properties configuration.");
            }
        }else if(OrchidRtspProxyServer.ServerStarter.NOT_SET!=starter.rtpPortRangeMax){
            throw new RuntimeException("The rtsp.port.range.min property is not set in the fusion.properties configuration.");
        }

        // The check, construction and publishing happen under the lock, so only one start builds a
        // server, and isRunning() and stop() see either no wrapper or a complete one.
        synchronized (fusionRtspServerLock) {
            if (fusionRtspServerWrapper != null) {
                throw new RuntimeException("RTSP Proxy server already running.");
            }
            wrapper.orchidRtspProxyAuth = new OrchidRtspProxyAuth(orchidRepository, userRepository, starter.proxyTransportProtocol);

            // If this constructor throws, the wrapper is never published, so isRunning stays false
            // and a later start can try again.
            wrapper.fusionRtspServer = new Fusion_Rtsp_Server(wrapper.orchidRtspProxyAuth, wrapper.rtspServerConfigurationPrimitive);

            fusionRtspServerWrapper = wrapper;
        }

        logger.info("RTSP Proxy Server running, protocol: "+starter.protocol+", port: "+starter.port);

    }

    /** Get a Fusion RTSP Proxy Server 'starter' object, used to set the required parameters for starting the
     * RTSP Proxy Server.
     @return A Fusion RTSP Proxy Server starter object.
     @see #start
     */
    public ServerStarter getServerStarter() {
        // Each call returns a fresh starter with every numeric option at NOT_SET, so starters
        // share no settings.
        return new ServerStarter();
    }


    /**
     Stop the Fusion RTSP Proxy Server.
     */
    public void stop() {
        synchronized (fusionRtspServerLock) {
            if (fusionRtspServerWrapper != null) {
                logger.info("RTSP Proxy Server stopping");
                // The wrapper is cleared only after delete returns; if delete throws, the server
                // still counts as running.
                fusionRtspServerWrapper.fusionRtspServer.delete();
                fusionRtspServerWrapper = null;
                logger.info("RTSP Proxy Server stopped");
            } else {
                // Calling stop when nothing is running only logs, so stop can be called
                // repeatedly.
                logger.info("RTSP Proxy Server already stopped");
            }
        }
    }


    /** Is the Fusion RTSP Proxy Server running ?
     @return true if running, false if not.
     */
    public boolean isRunning() {
        synchronized (fusionRtspServerLock) {
            return fusionRtspServerWrapper != null;
        }
    }

    /**
     * Only valid while running; with no wrapper, this dereference throws NullPointerException.
     */
    public String getProtocol() {
        return fusionRtspServerWrapper.serverStarter.protocol;
    }

    /**
     * Same precondition as getProtocol: it needs a running server.
     */
    public int getPort(){
        return fusionRtspServerWrapper.serverStarter.port;
    }
}
