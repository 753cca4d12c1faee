/*
 * Lets Server start plain or SSL listeners; getSslContext builds the SSLContext that startSsl
 * takes, from the two files it is given.
 */
package ipc.sven;

import java.io.IOException;

import javax.net.ssl.SSLContext;

/**
 * The web server that Server starts.
 */
public interface IWebServer {

    void start(int port, String host);

    void startSsl(int port, String host, SSLContext sslContext);

    SSLContext getSslContext(String pemFile, String keyFile) throws IOException;
}
