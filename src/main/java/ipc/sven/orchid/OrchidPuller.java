/*
 * Keeps each stored Orchid device and its cameras in step with the device, and registers new
 * devices. run loads up to 1000 records and calls pull on each. pull checks the protocol, records
 * the clock offset, rejects incompatible versions, copies RTSP settings, marks the device
 * available, upserts one camera row per device camera with its latest stream state, and then
 * prunes cameras using the ids it kept; run then saves the record. register runs a ping, a
 * credentialed version check, key generation and remote registration in that order, and leaves the
 * new id and shared secret on the Orchid object without saving it.
 */
package ipc.sven.orchid;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.impl.crypto.MacProvider;

import ipc.sven.Application;
import ipc.sven.IncompatibleVersionException;
import ipc.sven.RegistrationException;
import ipc.sven.camera.CameraRepository;
import ipc.sven.camera.ICameraRepository;
import ipc.sven.data.ConnectionManager;
import ipc.sven.db.tables.pojos.Camera;
import ipc.sven.db.tables.pojos.Orchid;
import ipc.sven.utility.IRunnable;
import ipc.sven.utility.OrchidErrorResponseException;
import ipc.sven.utility.PropertiesProvider;
import ipc.sven.utility.Version;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.ws.rs.ForbiddenException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrchidPuller implements IRunnable {

    static final Logger logger = LoggerFactory.getLogger(OrchidPuller.class);

    private OrchidApi _orchidApi;
    private ICameraRepository _cameraRepository;
    private IOrchidRepository _orchidRepository;
    private PropertiesProvider _propertiesProvider;

    /**
     * Opens a separate database connection for each repository; a failure to connect aborts
     * construction with a RuntimeException.
     */
    public OrchidPuller() {
        _orchidApi = new OrchidApi();
        _propertiesProvider = PropertiesProvider.getInstance();
        try {
            _cameraRepository = new CameraRepository(new ConnectionManager().getConnection());
            _orchidRepository = new OrchidRepository(new ConnectionManager().getConnection());
        } catch (SQLException e) {
            logger.error("Could not instantiate repository", e);
            throw new RuntimeException("Could not instantiate repository", e);
        }
    }

    /**
     * Takes every collaborator from the caller instead of creating them.
     */
    public OrchidPuller(OrchidApi orchidApi, IOrchidRepository orchidRepository, ICameraRepository cameraRepository, PropertiesProvider propertiesProvider) {
        _orchidApi = orchidApi;
        _cameraRepository = cameraRepository;
        _orchidRepository = orchidRepository;
        _propertiesProvider = propertiesProvider;
    }

    @Override
    public void run() {
        // One call with page size 1000 and page number 0, so records outside that page are not
        // pulled in this run.
        List<Orchid> orchids = _orchidRepository.query(1000, 0); // Hard cap out of 1000 entries
        if(orchids != null)
        {
            for (Orchid orchid : orchids) {
                // pull leaves availability, version, RTSP settings and time offset on the object
                // for the update below to save; secret, name and URI are cleared only after pull,
                // because pull still reads the URI and name.
                pull(orchid);
                try {
                    orchid.setSharedsecret(null);
                    orchid.setName(null);
                    orchid.setUri(null);
                    _orchidRepository.updateOrchid(orchid);
                }
                catch (Exception ex)
                {
                    // A failed save is logged and the loop moves on to the next device.
                    logger.error("Error while updating Orchid record ", ex);
                }
            }
        }
    }

    /**
     * Builds a fresh Camera with a new random id from the device's camera data and passes it to
     * upsertCamera with the given stream state. Any failure, including a Model, HostName or
     * IPAddress value that is not a String, is logged and rethrown as an unchecked exception
     * naming the device. The catch in pull then marks the device unavailable with that message.
     */
    private void updateCameraStatus(Orchid orchid, OrchidCamera orchidCamera, ICameraRepository cameraRepository, String streamState) throws MalformedURLException, SQLException {
        try {

            Camera camera = new Camera();
            camera.setId(UUID.randomUUID());
            camera.setOrchidid(orchid.getId());
            camera.setCameraid(orchidCamera.id);
            camera.setDriver(orchidCamera.driver);
            camera.setName(orchidCamera.name);

            // Capabilities, configuration, model, host name and IP address are filled only when
            // the configuration arrived as a HashMap; otherwise they stay unset.
            if (orchidCamera.configuration instanceof HashMap) {
                ObjectMapper mapper = new ObjectMapper();
                HashMap<String,Object> capabilities = (HashMap<String,Object>) orchidCamera.capabilities;
                camera.setCapabilities(mapper.writeValueAsString(capabilities));

                HashMap<String,Object> config = ((HashMap<String,Object>) orchidCamera.configuration);
                camera.setConfiguration(mapper.writeValueAsString(config));

                // A missing key gets a fixed placeholder string instead of leaving the column
                // unset.
                if (config.containsKey("Model")) {
                    String model = (String) config.get("Model");
                    camera.setModel(model);
                } else {
                    camera.setModel("Unknown");
                }
                if (config.containsKey("HostName")) {
                    String hostName = (String) config.get("HostName");
                    camera.setHostname(hostName);
                } else {
                    camera.setHostname("Unknown host name");
                }
                if (config.containsKey("IPAddress")) {
                    String ipAddress = (String) config.get("IPAddress");
                    camera.setIpaddress(ipAddress);
                } else {
                    camera.setIpaddress("Unknown ip address");
                }
            }
            camera.setPrimarystream(buildPrimaryStream(orchidCamera));
            camera.setLastarchivewritten( new Timestamp(new Date().getTime()));
            camera.setLaststreamstate(streamState);
            cameraRepository.upsertCamera(camera);

        } catch (Exception ex) {
            logger.error("Error updating camera status ", ex);
            throw new RuntimeException(
                    "The cameras for Orchid device " + orchid.getName() + " could not be cached. " + ex.getMessage());
        }
    }

    //Build a json primarystream
    private String buildPrimaryStream(OrchidCamera orchidCamera) {
        // With no streams, or no primary stream among them, the stored primary stream is the
        // empty string. A serialization failure also yields the empty string.
        if (orchidCamera.streams == null || orchidCamera.primaryStream == null) {
            return "";
        }
        // The fresh object receives only the five fields copied below from the matching stream, so
        // no other values from the device stream reach the stored JSON.
        OrchidStream primary = new OrchidStream();
        OrchidStream primaryStream = null;
        for (OrchidStream stream : orchidCamera.streams) {
            if (stream.id == orchidCamera.primaryStream.id) {
                primaryStream = stream;
                break;
            }
        }
        if (primaryStream == null) {
            return "";
        }
        primary.configuration = primaryStream.configuration;
        primary.href = primaryStream.href;
        primary.id = primaryStream.id;
        primary.name = primaryStream.name;
        primary.recordingConfiguration = primaryStream.recordingConfiguration;

        ObjectMapper mapper = new ObjectMapper();
        try{
            return mapper.writeValueAsString(primary);
        } catch (JsonProcessingException ex) {
            logger.error("Could not write primary stream json", ex);
        }
        return "";
    }

    private void markAvailable(Orchid orchid) {
        // One timestamp serves as both the last-available and last-checked time, and the failure
        // reason is reset to empty.
        Timestamp now = Timestamp.from(Instant.now());
        orchid.setIsavailable(1);
        orchid.setLastavailable(now);
        orchid.setLastchecked(now);
        orchid.setFailurereason("");
    }

    private void markUnavailable(Orchid orchid, String reason) {
        // The last-available time is left alone, so it keeps the time of the most recent success.
        orchid.setIsavailable(0);
        orchid.setLastchecked(Timestamp.from(Instant.now()));
        orchid.setFailurereason(reason);
    }

    /**
     * Asks the server at the given address for its record and compares its uuid with the stored
     * id; errors from getOrchidServer propagate to the caller.
     */
    public Boolean isSameOrchid(String baseUriToTest, UUID orchidId, String userName, String password) {
        OrchidServerResponse response = _orchidApi.getOrchidServer(baseUriToTest, userName, password);
        return response.uuid.equals(orchidId);
    }

    public void register(Orchid orchid, String userName, String password, String description, String fusionUri, String accessToken) {
        if (!_orchidApi.ping(orchid.getUri())) {
            throw new RegistrationException("The url " + orchid.getUri() + " does not appear to be an Orchid device.");
        }

        // The version is read with user name and password, and an incompatible version stops
        // registration before any key is made or anything is sent.
        Version orchidVersion = _orchidApi.getVersion(orchid, userName, password);
        CompatibleOrchidApi.Status compatibilityStatus = CompatibleOrchidApi.checkCompatibility(orchidVersion);
        if(!compatibilityStatus.isCompatible())
            throw new IncompatibleVersionException(compatibilityStatus.getMessage());

        // One HS256 key is encoded two ways over the same bytes: URL-safe Base64 goes to the
        // device in the registration key, and standard Base64 is kept as the local shared secret.
        SecretKey key = MacProvider.generateKey(SignatureAlgorithm.HS256);
        String base64UrlencodedKey = Base64.getUrlEncoder().encodeToString(key.getEncoded());
        String base64EncodedKey = Base64.getEncoder().encodeToString(key.getEncoded());

        OrchidRegistrationRequest payload = new OrchidRegistrationRequest();
        payload.id = Application.getInstance().getId(); // This is Fusion, do not confuse with Orchid id
        payload.key = new OrchidRegistrationKey("oct", base64UrlencodedKey);
        payload.description = description;
        payload.uri = fusionUri;
        payload.access_token = accessToken;

        Date orchidTime = _orchidApi.getTime(orchid);
        // The offset is local time minus device time in milliseconds: local 1,000,500 and device
        // 1,000,000 give 500, so a positive value means the local clock is ahead.
        orchid.setTimeoffset(new Date().getTime() - orchidTime.getTime());

        OrchidRegistrationResponse response = _orchidApi.register(orchid, userName, password, payload); // registers on Orchid

        // The id and secret are set only after the remote registration returns; if it throws, the
        // object keeps its previous id and secret.
        orchid.setId(response.orchid);
        orchid.setSharedsecret(base64EncodedKey);
    }

    public void unregister(Orchid orchid) {
        _orchidApi.unregister(orchid);
    }

    public void pull(Orchid orchid) {
        UUID orchidId = orchid.getId();
        // Collects the ids of the cameras that were upserted; after an early failure this list is
        // empty or partial when it reaches removeUnused below.
        List<Integer> cameraIdsToKeep = new ArrayList<>();
        try
        {
            // On a protocol mismatch pull returns at once; verifyProtocol has already marked the
            // device and called removeUnused with an empty list, so the pruning at the end is
            // skipped.
            if(!verifyProtocol(orchid))
                return;

            Date orchidTime = _orchidApi.getTime(orchid);
            orchid.setTimeoffset(new Date().getTime() - orchidTime.getTime());

            Version orchidVersion = _orchidApi.getVersion(orchid);
            CompatibleOrchidApi.Status compatibilityStatus = CompatibleOrchidApi.checkCompatibility(orchidVersion);
            if(!compatibilityStatus.isCompatible()) {
                throw new IncompatibleVersionException(compatibilityStatus.getMessage());
            }

            orchid.setVersion(orchidVersion.getVersionString());

            OrchidSettings orchidSettings = _orchidApi.getSettings(orchid);
            orchid.setRtspport(orchidSettings.rtspPort);
            orchid.setRtspprotocol(orchidSettings.rtspProtocol);
            orchid.setEnvironment(orchidSettings.environment);

            // The device is marked available before cameras are fetched; a later failure
            // overwrites the flag and reason, but the last-available time keeps this value.
            markAvailable(orchid);

            logger.debug("Retrieving cameras from {} {}", orchid.getName(), orchid.getUri());
            OrchidCameras orchidCameras = _orchidApi.getCameras(orchid);
            if (orchidCameras.cameras != null) {
                OrchidStreamStatuses orchidStreamStatuses = _orchidApi.getStreamStatuses(orchid);
                for (OrchidCamera camera : orchidCameras.cameras) {
                    // The break leaves only the stream loop, so the status scan goes on and the
                    // last match wins. Statuses for stream 5 "running" and then stream 7
                    // "stopped", on a camera with streams 5 and 7, yield "stopped"; a camera with
                    // no streams stays "unknown".
                    String lastStatus = "unknown";
                    for (OrchidStreamStatus cameraStatus : orchidStreamStatuses.streams) {
                        for(OrchidStream orchidStream : camera.streams == null ? new ArrayList<OrchidStream>() : camera.streams) {
                            if (cameraStatus.id == orchidStream.id) {
                                lastStatus = cameraStatus.streamState;
                                break; // TODO assuming each stream has only one status
                            }
                        }
                    }
                    updateCameraStatus(orchid, camera, _cameraRepository, lastStatus);
                    cameraIdsToKeep.add(camera.id);
                }
            } else {
                logger.debug("There were no cameras configured in the {} Orchid device.", orchid.getName());
            }
            logger.debug("Done with register");
        } catch (ForbiddenException ex) {
            logger.error("Verboten!!! {}", ex);
            // Each failure marks the device unavailable instead of propagating: a
            // ForbiddenException as invalid credentials, an Orchid error with the device's own
            // reason, and anything else with its exception message.
            markUnavailable(orchid, "Invalid credentials");
        } catch (OrchidErrorResponseException ex) {
            markUnavailable(orchid, ex.getResponse().reason);
        } catch (Exception ex) {
            logger.error("Could not retrieve cameras from Orchid {} {}", orchid.getName(), ex);
            markUnavailable(orchid, ex.getMessage());
        }

        try
        {
            // Runs after success or after any caught failure, passing the ids kept so far for this
            // Orchid.
            _cameraRepository.removeUnused(orchidId, cameraIdsToKeep);
        }
        catch (SQLException ex)
        {
            logger.error("Could not remove unavailable cameras {} {}", orchid.getName(), ex);
        }
    }

    private boolean verifyProtocol(Orchid orchid) {
        if(_propertiesProvider.getListeningProtocol().toLowerCase().equals("https") && orchid.getUri().toLowerCase().startsWith("http://")) {
            markUnavailable(orchid, "When running under HTTPS, Fusion can only register HTTPS Orchid servers (requested server is HTTP)");

            try
            {
                // An empty keep-list is passed for this device's cameras, and a database error
                // here is only logged.
                _cameraRepository.removeUnused(orchid.getId(), new ArrayList<>());
            }
            catch (SQLException ex)
            {
                logger.error("Could not remove unavailable cameras {} {}", orchid.getName(), ex);
            }
            return false;
        }
        return true;
    }
}
