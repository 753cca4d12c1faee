// Stand-in for the Orchid video server, which can't be had here. It serves only what
// ipc.sven.orchid.OrchidApi calls, and every answer comes from what it was started with and
// what it was sent: nothing is canned.
//
// Run by hand (after `mvn package` has filled target/lib):
//   java -cp "target/lib/*" stubs/orchid/standin/OrchidStandIn.java \
//       PORT USER PASSWORD VERSION CAMERAS_JSON [RTSP_PORT=554] [RTSP_PROTOCOL=rtsp] [STATE_FILE]
// STATE_FILE defaults to orchid-stand-in-state.json in the working directory. It holds this
// server's UUID (random at first start) and the registered issuers, so a restarted stand-in
// keeps its id and still accepts tokens signed for an earlier registration.
//
// From tests: OrchidStandIn.start(...), then stop(); `requests` holds one "METHOD /path AUTH"
// entry per request, AUTH being Basic, Bearer or none.
//
// CAMERAS_JSON is read afresh on every request. Its "cameras" array is the answer to
// GET /service/cameras and its "streams" array the answer to GET /service/streams/status; they
// are passed on as they are, and a missing one is answered as null. A tiny example:
//   {"cameras": [{"id": 1, "name": "Lobby", "driver": "onvif",
//                 "configuration": {"Model": "M1", "HostName": "cam1", "IPAddress": "10.0.0.5"},
//                 "capabilities": {"ptz": false}, "primaryStream": {"id": 1},
//                 "streams": [{"id": 1, "name": "Primary", "href": "/service/streams/1",
//                              "configuration": {}, "recordingConfiguration": {}}]}],
//    "streams": [{"id": 1, "streamState": "running"}]}
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class OrchidStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Set<String> OPEN = Set.of("GET /ping", "GET /service/time");

    /** One "METHOD /path AUTH" entry per request, AUTH being Basic, Bearer or none. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final String user, password, version, rtspProtocol;
    private final int rtspPort;
    private final Path camerasFile, stateFile;
    private final Map<String, byte[]> issuers = new LinkedHashMap<>(); // issuer id -> key bytes
    private final Map<String, Route> routes = new LinkedHashMap<>(); // "METHOD /path" -> route
    private String uuid;
    private HttpServer server;

    private interface Route { Object answer(String caller, byte[] body) throws IOException; }

    /** An error answer: JSON {"reason": ..., "code": status}. */
    private static class Failure extends RuntimeException {
        final int status;
        Failure(int status, String reason) { super(reason); this.status = status; }
    }

    /** A successful answer other than 200; a null body sends none. */
    private record Reply(int status, Object body) {}

    public static void main(String[] args) throws IOException {
        if (args.length < 5) {
            System.err.println("usage: OrchidStandIn PORT USER PASSWORD VERSION CAMERAS_JSON [RTSP_PORT] [RTSP_PROTOCOL] [STATE_FILE]");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), args[1], args[2], args[3], Path.of(args[4]),
                args.length > 5 ? Integer.parseInt(args[5]) : 554,
                args.length > 6 ? args[6] : "rtsp",
                Path.of(args.length > 7 ? args[7] : "orchid-stand-in-state.json"));
    }

    public static OrchidStandIn start(int port, String user, String password, String version, Path camerasFile,
            int rtspPort, String rtspProtocol, Path stateFile) throws IOException {
        OrchidStandIn standIn = new OrchidStandIn(user, password, version, camerasFile, rtspPort, rtspProtocol, stateFile);
        standIn.server = HttpServer.create(new InetSocketAddress("0.0.0.0", port), 0);
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        System.out.println("Orchid stand-in " + standIn.uuid + " listening on port " + standIn.port()
                + ", state in " + stateFile.toAbsolutePath());
        return standIn;
    }

    /** The port actually bound, useful when started on port 0. */
    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private OrchidStandIn(String user, String password, String version, Path camerasFile, int rtspPort,
            String rtspProtocol, Path stateFile) throws IOException {
        this.user = user;
        this.password = password;
        this.version = version;
        this.camerasFile = camerasFile;
        this.rtspPort = rtspPort;
        this.rtspProtocol = rtspProtocol;
        this.stateFile = stateFile;
        if (Files.exists(stateFile)) {
            JsonNode state = JSON.readTree(stateFile.toFile());
            uuid = state.path("uuid").asText();
            state.path("issuers").fields().forEachRemaining(e -> issuers.put(e.getKey(), Base64.getUrlDecoder().decode(e.getValue().asText())));
        } else {
            uuid = UUID.randomUUID().toString();
            saveState();
        }
        routes.put("GET /ping", (caller, body) -> "pong!");
        routes.put("GET /service/time", (caller, body) -> Long.toString(System.currentTimeMillis()));
        routes.put("GET /service/version", (caller, body) -> JSON.createObjectNode().put("version", version));
        routes.put("GET /service/servers/1", (caller, body) -> JSON.createObjectNode().put("uuid", uuid));
        routes.put("POST /service/trusted/issuer", (caller, body) -> register(body));
        routes.put("DELETE /service/trusted/issuer", (caller, body) -> unregister(caller));
        routes.put("GET /service/discoverable/orchids/1", (caller, body) -> JSON.createObjectNode()
                .put("rtspPort", rtspPort).put("rtspProtocol", rtspProtocol).put("environment", System.getProperty("os.name")));
        routes.put("GET /service/cameras", (caller, body) -> JSON.createObjectNode().set("cameras", JSON.readTree(camerasFile.toFile()).get("cameras")));
        routes.put("GET /service/streams/status", (caller, body) -> JSON.createObjectNode().set("streams", JSON.readTree(camerasFile.toFile()).get("streams")));
        routes.put("GET /service/endpoints", (caller, body) -> endpoints());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String auth = header == null ? "none" : header.startsWith("Basic ") ? "Basic" : header.startsWith("Bearer ") ? "Bearer" : "none";
        requests.add(key + " " + auth);
        System.out.println(key + " " + auth);
        try {
            Route route = routes.get(key);
            if (route == null) throw new Failure(404, "No route for " + key);
            String caller = OPEN.contains(key) ? null : authenticate(header);
            Object answer = route.answer(caller, exchange.getRequestBody().readAllBytes());
            if (answer instanceof Reply reply) send(exchange, reply.status(), reply.body());
            else send(exchange, 200, answer);
        } catch (Failure f) {
            send(exchange, f.status, JSON.createObjectNode().put("reason", f.getMessage()).put("code", f.status));
        } catch (Exception e) {
            System.out.println("  failed: " + e);
            send(exchange, 500, JSON.createObjectNode().put("reason", e.toString()).put("code", 500));
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        if (status == 401) exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"orchid\"");
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        boolean text = body instanceof String;
        byte[] bytes = text ? ((String) body).getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", text ? "text/plain; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Returns "" for the right Basic credentials or the issuer id whose key verifies the Bearer token. */
    private String authenticate(String header) {
        if (header != null && header.startsWith("Basic ")) {
            String given;
            try {
                given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new Failure(401, "Malformed Basic credentials");
            }
            if (given.equals(user + ":" + password)) return "";
            throw new Failure(401, "Wrong user name or password");
        }
        if (header != null && header.startsWith("Bearer ")) {
            String token = header.substring(7).trim();
            Map<String, byte[]> known;
            synchronized (this) { known = new LinkedHashMap<>(issuers); }
            for (Map.Entry<String, byte[]> issuer : known.entrySet()) {
                try {
                    Jws<Claims> jws = Jwts.parser().setSigningKey(issuer.getValue()).parseClaimsJws(token);
                    if (!"HS256".equals(jws.getHeader().getAlgorithm())) throw new Failure(401, "Token is not signed with HS256");
                    return issuer.getKey();
                } catch (ExpiredJwtException e) { // thrown only after the signature has verified
                    throw new Failure(401, "Token has expired");
                } catch (JwtException | IllegalArgumentException e) {
                    // not this issuer's key: try the next one
                }
            }
            throw new Failure(401, "Token is not signed by any registered issuer");
        }
        throw new Failure(401, "Credentials required");
    }

    private synchronized Reply register(byte[] body) throws IOException {
        JsonNode request;
        try {
            request = JSON.readTree(body);
        } catch (IOException e) {
            throw new Failure(400, "Body is not JSON");
        }
        String id = request == null ? "" : request.path("id").asText("");
        String k = request == null ? "" : request.path("key").path("k").asText("");
        if (id.isEmpty() || k.isEmpty()) throw new Failure(400, "Both id and key.k are required");
        if (issuers.containsKey(id)) throw new Failure(400, "Issuer " + id + " is already registered");
        byte[] key;
        try {
            key = Base64.getUrlDecoder().decode(k);
        } catch (IllegalArgumentException e) {
            throw new Failure(400, "key.k is not base64url: " + e.getMessage());
        }
        if (key.length == 0) throw new Failure(400, "key.k is empty");
        issuers.put(id, key);
        saveState();
        return new Reply(201, JSON.createObjectNode().put("orchid", uuid));
    }

    private synchronized Reply unregister(String caller) throws IOException {
        if (caller.isEmpty()) throw new Failure(400, "Removing an issuer needs a Bearer token signed with its key");
        issuers.remove(caller);
        saveState();
        return new Reply(204, null);
    }

    private ObjectNode endpoints() {
        ObjectNode answer = JSON.createObjectNode().put("href", "/service/endpoints");
        ArrayNode list = answer.putArray("routes");
        for (String key : routes.keySet()) {
            String[] parts = key.split(" ", 2);
            if (parts[1].startsWith("/service/")) list.addObject().put("method", parts[0]).put("path", parts[1]);
        }
        return answer;
    }

    private synchronized void saveState() throws IOException {
        ObjectNode state = JSON.createObjectNode().put("uuid", uuid);
        ObjectNode saved = state.putObject("issuers");
        issuers.forEach((id, key) -> saved.put(id, Base64.getUrlEncoder().encodeToString(key)));
        Path parent = stateFile.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Path temp = Files.createTempFile(parent, "orchid-stand-in", ".tmp");
        JSON.writerWithDefaultPrettyPrinter().writeValue(temp.toFile(), state);
        Files.move(temp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
