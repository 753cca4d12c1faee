/*
 * Runs the whole server in the working directory from a freshly written fusion.properties and with
 * fusion.sqlite deleted, then signs in once as admin. Clients are played over HTTP, raw RTSP
 * sockets and HTTPS. Orchid devices are played by OrchidStandIn instances that read cameras.json,
 * which tests rewrite to change what the next poll sees. All tests share one server, one database
 * and the admin token, so whatever one test stores remains for the others; the tests use distinct
 * names.
 */
package ipc.sven;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ipc.sven.data.ConnectionManager;
import ipc.sven.orchid.OrchidRepository;
import ipc.sven.utility.TokenProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.OrchidStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the server as main does, in target/test-run, and uses it as its clients do.
 */
public class FusionServerTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Set once in class setup and read by every helper; token is the admin's bearer token.
     */
    private static int httpPort;
    private static int rtspPort;
    private static String token;

    @BeforeClass
    public static void startServer() throws Exception {
        // freePort releases each port again so that the server can bind it.
        httpPort = freePort();
        rtspPort = freePort();
        // Deleting the database means a run starts without users or Orchids from earlier runs.
        Files.deleteIfExists(Paths.get("fusion.sqlite"));
        // A polling interval of 1 second lets the waits below see changes within a few tries;
        // new.password gives the admin password that signIn uses right after start.
        Files.write(Paths.get("fusion.properties"), Arrays.asList("listening.port=" + httpPort,
                "rtsp.listening.port=" + rtspPort, "orchid.polling.interval=1", "new.password=secret1"));
        // main returns once the server is up, since the next line already calls it.
        Server.main(new String[0]);
        token = signIn("admin", "secret1");
    }

    @Test
    public void newPasswordIsSetAtStartAndSignInChecksIt() throws Exception {
        // After applying it, the server must have removed new.password from the file.
        assertFalse(new String(Files.readAllBytes(Paths.get("fusion.properties"))).contains("new.password"));
        // A wrong password and an unknown user both get 401.
        assertEquals(401, send("POST", "/token", null, "{\"userName\":\"admin\",\"password\":\"wrong\"}").statusCode());
        assertEquals(401, send("POST", "/token", null, "{\"userName\":\"nobody\",\"password\":\"secret1\"}").statusCode());
        // /ping needs no token.
        assertEquals("pong!", send("GET", "/ping", null, null).body());
    }

    @Test
    public void securedAnswersNeedASignedTokenAndCarryCorsAndNoCacheHeaders() throws Exception {
        // The filter aborts this request, yet the response filters still add the CORS and no-cache
        // headers to the 401.
        HttpResponse<String> refused = send("GET", "/users", null, null);
        assertEquals(401, refused.statusCode());
        assertEquals("*", refused.headers().firstValue("Access-Control-Allow-Origin").get());
        assertTrue(refused.headers().firstValue("Cache-Control").get().contains("no-cache"));
        // A token with one character changed must also be refused.
        assertEquals(401, send("GET", "/users", token + "x", null).statusCode());
        // A CORS preflight asking for PURGE must get 200 with headers that allow PURGE and
        // Authorization.
        HttpResponse<String> preflight = CLIENT.send(HttpRequest.newBuilder(api("/users"))
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).header("Origin", "http://elsewhere")
                .header("Access-Control-Request-Method", "PURGE").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, preflight.statusCode());
        assertTrue(preflight.headers().firstValue("Access-Control-Allow-Methods").get().contains("PURGE"));
        assertTrue(preflight.headers().firstValue("Access-Control-Allow-Headers").get().contains("Authorization"));
    }

    @Test
    public void usersAreAddedChangedAndRemoved() throws Exception {
        // Adding a user answers 201 with the stored user, its password and salt sent back as null.
        HttpResponse<String> added = send("POST", "/users", token, "{\"userName\":\"bob\",\"password\":\"pw1\"}");
        assertEquals(201, added.statusCode());
        JsonNode bob = JSON.readTree(added.body());
        assertTrue(bob.get("password").isNull() && bob.get("salt").isNull());
        // signIn asserts 200, so this proves the new password works.
        signIn("bob", "pw1");
        assertTrue(send("GET", "/users", token, null).body().contains("\"bob\""));
        String path = "/users/" + bob.get("id").asText();
        // A PUT carrying only a password makes the old one fail and the new one work.
        assertEquals(200, send("PUT", path, token, "{\"password\":\"pw2\"}").statusCode());
        assertEquals(401, send("POST", "/token", null, "{\"userName\":\"bob\",\"password\":\"pw1\"}").statusCode());
        signIn("bob", "pw2");
        // After deletion the user can no longer sign in.
        assertEquals(204, send("DELETE", path, token, null).statusCode());
        assertEquals(401, send("POST", "/token", null, "{\"userName\":\"bob\",\"password\":\"pw2\"}").statusCode());
        // An empty password is refused as a validation error naming the password field.
        HttpResponse<String> empty = send("POST", "/users", token, "{\"userName\":\"eve\",\"password\":\"\"}");
        assertEquals(400, empty.statusCode());
        assertTrue(JSON.readTree(empty.body()).get("fields").has("password"));
    }

    @Test
    public void orchidIsRegisteredPolledChangedAndRemoved() throws Exception {
        Path cameras = writeCameras("Lobby");
        Path state = Files.createTempDirectory("orchid").resolve("state.json");
        OrchidStandIn standIn = startStandIn("1.12.2", 0, cameras, state);
        try {
            // Registering answers 201 with the new Orchid's id, which every later call uses.
            String id = register("poll", standIn);
            JsonNode orchid = json("/orchids/" + id);
            // Registration reads availability, version and RTSP settings from the device and never
            // returns the shared secret.
            assertEquals(1, orchid.get("isavailable").asInt());
            assertEquals("1.12.2", orchid.get("version").asText());
            assertEquals(8554, orchid.get("rtspport").asInt());
            assertEquals("rtsp", orchid.get("rtspprotocol").asText());
            assertTrue(orchid.get("sharedsecret").isNull());
            // Part of a name is enough for the name filter: "pol" finds "poll".
            assertEquals(id, json("/orchids?name=pol").get(0).get("id").asText());
            // Camera 1 takes its stream name and running state from cameras.json.
            JsonNode camera = json("/cameras/" + id + "/1");
            assertEquals("running", camera.get("laststreamstate").asText());
            assertTrue(camera.get("primarystream").asText().contains("Primary"));
            assertEquals("Lobby", camera.get("name").asText());
            assertEquals(4, json("/cameras?orchidId=" + id).size());
            // Cameras 2 to 4 have no usable primary stream, so each reports an empty
            // primarystream.
            for (int cameraId = 2; cameraId <= 4; cameraId++)
                assertEquals("", json("/cameras/" + id + "/" + cameraId).get("primarystream").asText());

            // A name-only update is accepted and sent back.
            assertEquals("polled", JSON.readTree(send("PUT", "/orchids/" + id, token, "{\"name\":\"polled\"}").body()).get("name").asText());
            String elsewhere = "{\"uri\":\"http://localhost:" + httpPort + "/fusion\",\"userName\":\"oa\",\"password\":\"opw\"}";
            assertEquals(400, send("PUT", "/orchids/" + id, token, elsewhere).statusCode());

            writeCameras("Hall");
            waitFor("/cameras/" + id + "/1", c -> c.path("name").asText().equals("Hall"));
            // Counts handles on fusion.sqlite before and after about four polls at 1-second
            // intervals; at most one extra is allowed, so polls must not keep opening connections.
            int databaseFiles = openDatabaseFiles();
            Thread.sleep(4000); // four polls, each updating the Orchid
            assertTrue(openDatabaseFiles() <= databaseFiles + 1);
            int port = standIn.port();
            // Stopping the device must mark the Orchid unavailable with a failure reason and empty
            // its camera list.
            standIn.stop();
            waitFor("/orchids/" + id, o -> o.get("isavailable").asInt() == 0 && !o.get("failurereason").asText().isEmpty());
            waitFor("/cameras?orchidId=" + id, c -> c.size() == 0);
            // Restarting on the same port with the same state file lets a later poll bring back
            // all four cameras.
            standIn = startStandIn("1.12.2", port, cameras, state);
            waitFor("/cameras?orchidId=" + id, c -> c.size() == 4);

            // Removing the Orchid must send the device a DELETE of its trusted issuer with a
            // bearer token; afterwards the Orchid and its cameras are gone.
            assertEquals(204, send("DELETE", "/orchids/" + id, token, null).statusCode());
            assertTrue(standIn.requests.contains("DELETE /service/trusted/issuer Bearer"));
            assertEquals(404, send("GET", "/orchids/" + id, token, null).statusCode());
            assertEquals(0, json("/cameras?orchidId=" + id).size());
        } finally {
            // standIn may hold the restarted instance, so the last one started is the one stopped.
            standIn.stop();
        }
    }

    @Test
    public void registrationIsRefusedWithTheReasonAndStoresNothing() throws Exception {
        Path cameras = writeCameras("Lobby");
        // Version 1.11.0 is offered so the server refuses it.
        OrchidStandIn old = startStandIn("1.11.0", 0, cameras, Files.createTempDirectory("orchid").resolve("state.json"));
        try {
            // Each row is a uri, a password and text the reason must contain: the old version, the
            // device's 401 for a wrong password, and port 1, where the reason names the Orchid
            // device.
            String[][] refused = {{"http://localhost:" + old.port(), "opw", "1.11.0"},
                    {"http://localhost:" + old.port(), "wrong", "401"}, {"http://localhost:1", "opw", "Orchid device"}};
            for (String[] call : refused) {
                HttpResponse<String> answer = send("POST", "/orchids", token, "{\"name\":\"refused\",\"uri\":\"" + call[0]
                        + "\",\"userName\":\"oa\",\"password\":\"" + call[1] + "\"}");
                assertEquals(400, answer.statusCode());
                assertTrue(answer.body(), JSON.readTree(answer.body()).get("reason").asText().contains(call[2]));
            }
            // None of the refused attempts left an Orchid named refused.
            assertEquals(0, json("/orchids?name=refused").size());
        } finally {
            old.stop();
        }
    }

    @Test
    public void orchidCallsAreProxiedThroughTheWhitelistOverHttpAndRtsp() throws Exception {
        OrchidStandIn standIn = startStandIn("1.12.2", 0, writeCameras("Lobby"), Files.createTempDirectory("orchid").resolve("state.json"));
        try {
            String id = register("proxied", standIn);
            HttpResponse<String> cameras = send("GET", "/orchid-proxy/" + id + "/service/cameras", null, null);
            assertEquals(200, cameras.statusCode());
            assertEquals("Lobby", JSON.readTree(cameras.body()).get("cameras").get(0).get("name").asText());
            assertTrue(standIn.requests.contains("GET /service/cameras Bearer"));
            // A path the whitelist does not allow, an unknown Orchid id and an id that is not a
            // UUID all give 403, and the refused path never reaches the device.
            for (String path : new String[]{id + "/service/secret", UUID.randomUUID() + "/service/cameras", "nope/service/cameras"})
                assertEquals(403, send("GET", "/orchid-proxy/" + path, null, null).statusCode());
            assertFalse(standIn.requests.stream().anyMatch(request -> request.contains("/service/secret")));

            String whitelist = "/orchid-proxy-whitelist/" + id;
            // Registration created a whitelist entry for this Orchid.
            assertTrue(json("/orchid-proxy-whitelist").toString().contains(id));
            String versionOnly = "\"routes\":[{\"method\":\"GET\",\"path\":\"/service/version\"}]}";
            // Posting a whitelist with only /service/version replaces the one before, so cameras
            // becomes forbidden.
            assertEquals(201, send("POST", whitelist, token, "{\"orchidId\":\"" + id + "\"," + versionOnly).statusCode());
            assertEquals(403, send("GET", "/orchid-proxy/" + id + "/service/cameras", null, null).statusCode());
            assertEquals(200, send("GET", "/orchid-proxy/" + id + "/service/version", null, null).statusCode());
            // An orchidId in the body that differs from the one in the path is reported as a field
            // error.
            HttpResponse<String> mismatch = send("POST", whitelist, token, "{\"orchidId\":\"" + UUID.randomUUID() + "\"," + versionOnly);
            assertTrue(JSON.readTree(mismatch.body()).get("fields").has("orchidId"));
            // An unknown Orchid id on this route gives 400, not 404.
            assertEquals(400, send("GET", "/orchid-proxy-whitelist/" + UUID.randomUUID(), token, null).statusCode());
            // PURGE drops the custom whitelist, and cameras are allowed again as they were right
            // after registration.
            assertEquals(200, send("PURGE", whitelist, token, null).statusCode());
            assertEquals(200, send("GET", "/orchid-proxy/" + id + "/service/cameras", null, null).statusCode());
            // The collection route takes a JSON array of whitelists and applies the version-only
            // one again.
            assertEquals(201, send("POST", "/orchid-proxy-whitelist", token, "[{\"orchidId\":\"" + id + "\"," + versionOnly + "]").statusCode());
            assertEquals(403, send("GET", "/orchid-proxy/" + id + "/service/cameras", null, null).statusCode());

            // An RTSP DESCRIBE with the admin's Basic credentials is answered with a 302 to the
            // device's port 8554. The path after the Orchid id and its query are kept, and a
            // device token is the password of user jwtId.
            String redirect = rtsp("/" + id + "/live/1?a=b", "admin:secret1");
            assertTrue(redirect, redirect.startsWith("RTSP/1.0 302"));
            String location = redirect.split("Location: ")[1].split("\r\n")[0];
            assertTrue(location, location.startsWith("rtsp://jwtId:") && location.endsWith("@localhost:8554/live/1?a=b"));
            String orchidToken = location.substring("rtsp://jwtId:".length(), location.indexOf('@'));
            // A second connection from ConnectionManager reads the Orchid, so the token can be
            // checked outside the server.
            OrchidRepository repository = new OrchidRepository(new ConnectionManager().getConnection());
            assertTrue(new TokenProvider().verifyOrchidToken(repository.getOrchid(UUID.fromString(id)), orchidToken));
            // That device token is also accepted as RTSP credentials.
            assertTrue(rtsp("/" + id + "/live/1", "jwtId:" + orchidToken).startsWith("RTSP/1.0 302"));
            // A wrong password, an unknown user, an unknown Orchid id and a path with no Orchid id
            // all get RTSP 401.
            for (String[] call : new String[][]{{"/" + id + "/live/1", "admin:wrong"}, {"/" + id + "/live/1", "nobody:secret1"},
                    {"/" + UUID.randomUUID() + "/live/1", "admin:secret1"}, {"/live/1", "admin:secret1"}})
                assertTrue(rtsp(call[0], call[1]).startsWith("RTSP/1.0 401"));

            // /about reports the RTSP port written into the properties at start.
            JsonNode about = json("/about");
            assertEquals(rtspPort, about.get("rtspPort").asInt());
            assertEquals("rtsp", about.get("rtspProtocol").asText());
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void servesHttpsWithAPemCertificateAndRefusesAKeyFileWithoutAKeyPair() throws Exception {
        File dir = Files.createTempDirectory("ssl").toFile();
        // A throwaway RSA key in traditional PEM form and a one-day self-signed certificate for
        // localhost are made with the openssl command, which must be on the path.
        exec(dir, "openssl", "genrsa", "-traditional", "-out", "server.key", "2048");
        exec(dir, "openssl", "req", "-new", "-x509", "-key", "server.key", "-out", "server.pem", "-days", "1", "-subj", "/CN=localhost");
        String pem = new File(dir, "server.pem").getPath();
        // A second web server, apart from the one main started, serves HTTPS on a port of its own.
        DefaultWebServer webServer = new DefaultWebServer(new DeploymentInfoFactory());
        int port = freePort();
        webServer.startSsl(port, "127.0.0.1", webServer.getSslContext(pem, new File(dir, "server.key").getPath()));
        // The client trusts every certificate through the server's TRUST_ALL_CERTS, since the
        // certificate is self-signed.
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, DefaultWebServer.TRUST_ALL_CERTS, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port + "/fusion/ping").openConnection();
        connection.setSSLSocketFactory(trustAll.getSocketFactory());
        assertEquals("pong!", new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine());
        try {
            // Passing the certificate file as the key file must fail, because it holds no private
            // key.
            webServer.getSslContext(pem, pem);
            fail("a certificate is no key pair");
        } catch (InitializationException e) {
            assertEquals("Could not create SSLContext keystore", e.getMessage());
        }
    }

    @Test
    public void badConfigurationExitsWith255() throws Exception {
        // Runs main in a child JVM in a directory whose fusion.properties names an invalid
        // protocol; the process must exit with 255 and log the reason.
        File dir = Files.createTempDirectory("ftp").toFile();
        Files.write(new File(dir, "fusion.properties").toPath(), Arrays.asList("listening.protocol=ftp"));
        // A separate process shows the exit code from outside, and its working directory decides
        // which fusion.properties is read.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), Server.class.getName()).directory(dir).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String log = new String(process.getInputStream().readAllBytes());
        assertEquals(255, process.waitFor());
        assertTrue(log, log.contains("invalid listening.protocol=ftp"));
    }

    private static OrchidStandIn startStandIn(String version, int port, Path cameras, Path state) throws Exception {
        return OrchidStandIn.start(port, "oa", "opw", version, cameras, 8554, "rtsp", state);
    }

    private static String register(String name, OrchidStandIn standIn) throws Exception {
        // The description is sent too; on failure the assertion shows the answer body.
        HttpResponse<String> answer = send("POST", "/orchids", token, "{\"name\":\"" + name + "\",\"uri\":\"http://localhost:"
                + standIn.port() + "\",\"userName\":\"oa\",\"password\":\"opw\",\"description\":\"test\"}");
        assertEquals(answer.body(), 201, answer.statusCode());
        return JSON.readTree(answer.body()).get("id").asText();
    }

    private static Path writeCameras(String name) throws Exception {
        return Files.write(Paths.get("cameras.json"), ("{\"cameras\":[{\"id\":1,\"name\":\"" + name + "\",\"driver\":\"onvif\","
                + "\"configuration\":{\"Model\":\"M1\"},\"capabilities\":{},\"primaryStream\":{\"id\":4},\"streams\":"
                + "[{\"id\":4,\"name\":\"Primary\",\"href\":\"/s/4\"}]},{\"id\":2,\"name\":\"Bare\"},{\"id\":3,\"name\":\"Unset\","
                + "\"streams\":[{\"id\":5}]},{\"id\":4,\"name\":\"Moved\",\"primaryStream\":{\"id\":9},\"streams\":[{\"id\":6}]}],"
                + "\"streams\":[{\"id\":4,\"streamState\":\"running\"}]}").getBytes());
    }

    /**
     * Speaks RTSP by hand: one DESCRIBE with CSeq 1 and Basic credentials, then returns what a
     * single read gives, at most 4096 bytes.
     */
    private static String rtsp(String path, String credentials) throws Exception {
        try (Socket socket = new Socket("localhost", rtspPort)) {
            OutputStream out = socket.getOutputStream();
            out.write(("DESCRIBE rtsp://localhost:" + rtspPort + path + " RTSP/1.0\r\nCSeq: 1\r\nAuthorization: Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes()) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            byte[] answer = new byte[4096];
            return new String(answer, 0, socket.getInputStream().read(answer), StandardCharsets.US_ASCII);
        }
    }

    private static JsonNode waitFor(String path, Predicate<JsonNode> condition) throws Exception {
        // Tries up to 100 times, 200 ms apart, about 20 seconds, then fails and shows a fresh
        // answer.
        for (int i = 0; i < 100; i++) {
            JsonNode answer = json(path);
            if (condition.test(answer))
                return answer;
            Thread.sleep(200);
        }
        throw new AssertionError("never came: " + path + " " + json(path));
    }

    private static JsonNode json(String path) throws Exception {
        HttpResponse<String> answer = send("GET", path, token, null);
        // Each call must answer 200; the body is shown when it does not.
        assertEquals(answer.body(), 200, answer.statusCode());
        return JSON.readTree(answer.body());
    }

    private static String signIn(String userName, String password) throws Exception {
        // Asserts 200, so a failed sign-in stops the calling test there.
        HttpResponse<String> answer = send("POST", "/token", null, "{\"userName\":\"" + userName + "\",\"password\":\"" + password + "\"}");
        assertEquals(200, answer.statusCode());
        return JSON.readTree(answer.body()).get("token").asText();
    }

    private static URI api(String path) {
        return URI.create("http://localhost:" + httpPort + "/fusion" + path);
    }

    /**
     * A body, when given, is sent as JSON; a bearer token, when given, goes into Authorization.
     */
    private static HttpResponse<String> send(String method, String path, String bearer, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(api(path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null)
            request.header("Content-Type", "application/json");
        if (bearer != null)
            request.header("Authorization", "Bearer " + bearer);
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void exec(File dir, String... command) throws Exception {
        // A nonzero exit status fails the test.
        assertEquals(0, new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start().waitFor());
    }

    /**
     * Counts this JVM's open file descriptors that resolve to fusion.sqlite, listed under
     * /proc/self/fd, which exists on Linux.
     */
    private static int openDatabaseFiles() throws Exception {
        int count = 0;
        for (File fd : new File("/proc/self/fd").listFiles())
            if (fd.getCanonicalPath().endsWith("fusion.sqlite"))
                count++;
        return count;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the operating system choose a free port; the socket is closed on return so
        // the port can be bound again.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
