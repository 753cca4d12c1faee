/*
 * Bootstraps Fusion as a process-wide singleton. The private constructor verifies the properties
 * and builds the web server, initializer, poller and RTSP proxy. It exits the process if the
 * configuration or the database fails. start() then follows a fixed order: database migration and
 * password reset, then the HTTP or HTTPS listener, then the Orchid poller, then the RTSP proxy,
 * and a failure at one step keeps the later steps from running.
 */
package ipc.sven;

import ipc.sven.data.ConnectionManager;
import ipc.sven.orchid.OrchidPuller;
import ipc.sven.orchid.OrchidRepository;
import ipc.sven.orchid.proxy.rtsp.OrchidRtspProxyServer;
import ipc.sven.user.IUserRepository;
import ipc.sven.user.UserRepository;
import ipc.sven.utility.Poller;
import ipc.sven.utility.PropertiesProvider;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class of Fusion. Starts the Fusion Server by instantiating the specified Web Server and Orchid Poller.
 */
public class Server {
    static final Logger logger= LoggerFactory.getLogger(Server.class);

    /**
     * Volatile, so the double-checked locking in getInstance never hands another thread a
     * half-constructed Server.
     */
    private volatile static Server instance=null;

    private PropertiesProvider _propertiesProvider;
    private IWebServer _defaultServer;
    private Initializer _initializer;
    private Poller _poller;
    private IUserRepository _userRepository;

    private OrchidRtspProxyServer orchidRtspProxyServer;

    public static Server getInstance() {
        if (instance == null) {
            synchronized (Server.class) {
                if (instance == null) {
                    instance = new Server();
                }
            }
        }

        return instance;
    }

    private Server() {
        _propertiesProvider = PropertiesProvider.getInstance();
        try {
            // An invalid configuration ends the process with status -1 before any server or
            // database connection is created.
            _propertiesProvider.verify();
        } catch (PropertiesProvider.InvalidFusionPropertiesConfigurationException e) {
            logger.error("Invalid Fusion configuration.", e);
            System.exit(-1);
        }
        _defaultServer = new DefaultWebServer(new DeploymentInfoFactory());
        _initializer = new Initializer();
        _poller = new Poller();
        try {
            // Each repository gets its own connection from a fresh ConnectionManager, three in
            // all. Any SQLException ends the process with status -2, which keeps a database
            // failure apart from a configuration failure.
            _userRepository = new UserRepository(new ConnectionManager().getConnection());
            orchidRtspProxyServer = new OrchidRtspProxyServer(
                    new OrchidRepository(new ConnectionManager().getConnection()),
                    new UserRepository(new ConnectionManager().getConnection())
            );
        } catch (SQLException e) {
            logger.error("Could not connect to database.", e);
            System.exit(-2);
        }
    }

    /**
     * Takes every dependency ready-made and skips verification and database setup. It does not set
     * the singleton, so getInstance still builds its own instance.
     */
    public Server(IWebServer webServer, PropertiesProvider propertiesProvider,
                  Initializer initializer, Poller poller, IUserRepository userRepository, OrchidRtspProxyServer orchidRtspProxyServer) {
        _defaultServer = webServer;
        _propertiesProvider = propertiesProvider;
        _initializer = initializer;
        _poller = poller;
        _userRepository = userRepository;
        this.orchidRtspProxyServer = orchidRtspProxyServer;
    }

    /**
     * Start the Web Server and Poller threads.
     */
    public void start() {
        // Points migrations at the SQLite file named in the properties, with an empty user name
        // and password.
        Flyway flyway=new Flyway() {
            {
                setDataSource("jdbc:sqlite:" + _propertiesProvider.getDatabaseFile(), "", "");
            }
        };
        // Tasks reach the Initializer in list order, migration before password reset.
        ArrayList<ITask> tasks = new ArrayList<ITask>() {
            {
                add(new DbMigrator(flyway));
                add(new PasswordResetter(_propertiesProvider, _userRepository));
            }
        };
        // On a failed initialization, start returns before any listener, poller or proxy starts.
        if(!_initializer.initialize(tasks.toArray(new ITask[tasks.size()]))){
            logger.error("Could not initialize application. Aborting.");
            return;
        }

        int port = _propertiesProvider.getListeningPort();
        String host=_propertiesProvider.getListeningHost();
        // The comparison is exact and case-sensitive, so a value such as "HTTPS" selects plain
        // HTTP.
        if (_propertiesProvider.getListeningProtocol().equals("https")) {
            SSLContext sslContext;
            try {
                // An IOException here returns without listening, so neither the poller nor the
                // RTSP proxy starts.
                sslContext = _defaultServer.getSslContext(_propertiesProvider.getSslPemFile(), _propertiesProvider.getSslKeyFile());
            } catch (IOException ex) {
                logger.error("Could not start web server", ex);
                return;
            }
            _defaultServer.startSsl(port, host, sslContext);
        } else {
            _defaultServer.start(port, host);
        }
        try {
            // The web server is already listening by now, so a poller failure only stops the RTSP
            // proxy from starting.
            _poller.start(_propertiesProvider.getOrchidPollingInterval(), new OrchidPuller());
        } catch (Exception ex) {
            logger.error("Could not start polling service", ex);
            return;
        }

        try {
            OrchidRtspProxyServer.ServerStarter starter = orchidRtspProxyServer.getServerStarter()
                    .setProtocol(_propertiesProvider.getRtspListeningProtocol())
                    .setProxyTransportProtocol(_propertiesProvider.getRtspProxyTransportProtocol())
                    .setPort(_propertiesProvider.getRtspListeningPort())
                    .setSslPemFileLocation(_propertiesProvider.getSslPemFile())
                    .setSslKeyFileLocation(_propertiesProvider.getSslKeyFile())
                    .setSessionCleanupPeriod(_propertiesProvider.getRtspSessionCleanupPeriod())
                    .setServerBacklog(_propertiesProvider.getRtspServerBacklog())
                    .setMaxThreads(_propertiesProvider.getRtspMaxThreads())
                    .setMaxSessions(_propertiesProvider.getRtspMaxSessions())
                    .setRtpPortRangeMin(_propertiesProvider.getRtspPortRangeMin())
                    .setRtpPortRangeMax(_propertiesProvider.getRtspPortRangeMax());

            // Unlike the earlier steps, any failure here, even an Error, ends the whole process
            // with status 1.
            orchidRtspProxyServer.start(starter);
        } catch (Throwable t) {
            t.printStackTrace();
            logger.error("Could not start the RTSP Proxy Server, shutting down Fusion", t);
            System.exit(1);
        }
        logger.info("Hit ^C to stop");
    }

    public OrchidRtspProxyServer getOrchidRtspProxyServer() {
        return orchidRtspProxyServer;
    }

    public static void main(String[] args) {
        try {
            // Anything thrown from construction or start that those methods do not handle
            // themselves ends the process with status 1.
            getInstance().start();
        } catch (Throwable t) {
            t.printStackTrace();
            logger.error("Could not start the Fusion Server, shutting down Fusion", t);
            System.exit(1);
        }
    }
}
