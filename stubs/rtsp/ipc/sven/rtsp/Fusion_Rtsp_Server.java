// Stand-in for the native RTSP proxy library, which is not available here. It relays no media:
// each request is checked with the auth object and answered with 401, 404 or a 302 redirect.
package ipc.sven.rtsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Fusion_Rtsp_Server {
    private static final Logger logger = LoggerFactory.getLogger(Fusion_Rtsp_Server.class);

    private final Fusion_Auth_Base auth;
    private final ServerSocket serverSocket;

    public Fusion_Rtsp_Server(Fusion_Auth_Base auth, Rtsp_Server_Configuration_Primitive configuration) {
        this.auth = auth;
        int port = Integer.parseInt(configuration.service.trim());
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port), configuration.server_backlog);
        } catch (IOException e) {
            throw new UncheckedIOException("RTSP stand-in cannot listen on port " + port, e);
        }
        start(this::acceptLoop, "rtsp-stand-in-accept-" + port);
        logger.info("RTSP stand-in listening on port {}", port);
    }

    /** Closes the listening socket, so no further connections are accepted. */
    public void delete() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            logger.warn("RTSP stand-in close failed", e);
        }
    }

    private static void start(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                start(() -> serve(socket), "rtsp-stand-in-" + socket.getRemoteSocketAddress());
            } catch (IOException e) {
                if (!serverSocket.isClosed()) logger.warn("RTSP stand-in accept failed", e);
            }
        }
    }

    private void serve(Socket socket) {
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            String requestLine;
            while ((requestLine = readLine(in)) != null) {
                if (requestLine.isEmpty()) continue;
                Map<String, String> headers = new HashMap<>();
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                String length = headers.get("content-length");
                if (length != null) in.skipNBytes(Long.parseLong(length));
                out.write(answer(requestLine, headers).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            logger.debug("RTSP stand-in connection ended: {}", e.toString());
        }
    }

    private String answer(String requestLine, Map<String, String> headers) {
        String cseq = headers.get("cseq") == null ? "" : "CSeq: " + headers.get("cseq") + "\r\n";
        String[] parts = requestLine.split(" ");
        if (parts.length != 3) return "RTSP/1.0 400 Bad Request\r\n" + cseq + "\r\n";
        String url = parts[1];
        int question = url.indexOf('?');
        String query = question < 0 ? "" : url.substring(question + 1);
        String path = question < 0 ? url : url.substring(0, question);
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        String unauthorized = "RTSP/1.0 401 Unauthorized\r\n" + cseq + "WWW-Authenticate: Basic realm=\"RTSP Proxy\"\r\n\r\n";
        String[] credentials = basicCredentials(headers.get("authorization"));
        if (credentials == null) return unauthorized;
        String location;
        try {
            if (!auth.authenticate(path, query, credentials[0], credentials[1])) return unauthorized;
            location = auth.translate(path, query);
        } catch (RuntimeException e) {
            logger.warn("RTSP stand-in auth failed for {}", path, e);
            return unauthorized;
        }
        if (location == null) return "RTSP/1.0 404 Not Found\r\n" + cseq + "\r\n";
        return "RTSP/1.0 302 Moved Temporarily\r\n" + cseq + "Location: " + location + "\r\n\r\n";
    }

    /** @return {user, password} from a Basic Authorization header, or null if there are none. */
    private static String[] basicCredentials(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** @return the next line without its CR LF, or null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }
}
