package ipc.sven;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.handlers.resource.ClassPathResourceManager;
import io.undertow.server.handlers.resource.Resource;
import io.undertow.server.handlers.resource.URLResource;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A web server that includes all the features required for Fusion.
 */
public class DefaultWebServer implements IWebServer   {

    /**
     * Shared logger; the error path in getBuilder logs here just before it ends the process.
     */
    static final Logger logger= LoggerFactory.getLogger(DefaultWebServer.class);
    public static final TrustManager[] TRUST_ALL_CERTS = new X509TrustManager[] { new DummyTrustManager() };

    private DeploymentInfoFactory _deploymentInfoFactory;

    /**
     * Registering Bouncy Castle is what lets PEMReader in loadKeyStoreFromPem parse the PEM files.
     * Adding it again on a later construction is a no-op, because Security.addProvider ignores a
     * provider name that is already installed.
     */
    public DefaultWebServer(DeploymentInfoFactory _deploymentInfoFactory) {
        Security.addProvider(new BouncyCastleProvider());
        this._deploymentInfoFactory=_deploymentInfoFactory;
    }

    /**
     * Each call builds its own deployment and server, and the HTTPS listener is the only one
     * added.
     */
    public void startSsl(int port, String host, SSLContext sslContext) {
        Undertow.Builder builder = getBuilder(port, host);
        builder.addHttpsListener(port, host, sslContext);
        Undertow server = builder.build();
        server.start();
        logger.info("Started server at https://{}:{}", host, port);
    }

    /**
     * Same as startSsl, but with a plain HTTP listener.
     */
    public void start(int port, String host) {
        Undertow.Builder builder = getBuilder(port, host);
        builder.addHttpListener(port, host);
        Undertow server = builder.build();
        server.start();
        logger.info("Started server at http://{}:{}", host, port);
    }

    /**
     * The servlet deployment must be deployed before deploymentManager.start() can hand back its
     * handler. Any failure here ends the process with -1, so a builder with no handler is never
     * returned.
     */
    private Undertow.Builder getBuilder(int port, String host) {
        Undertow.Builder builder = Undertow.builder();
        DeploymentManager deploymentManager = Servlets.defaultContainer().addDeployment(_deploymentInfoFactory.build());
        deploymentManager.deploy();
        try {
            logger.debug("configuring web app");
            CodeSource codeSource =  Server.class.getProtectionDomain().getCodeSource();
            URL codeSourceUrl=codeSource.getLocation();
            logger.debug("configuring web app, codeSourceUrl: "+codeSourceUrl);
            URI codeSourceUri = codeSourceUrl.toURI();
            logger.debug("configuring web app, codeSourceUri: "+codeSourceUri);
            // The code source is a directory when classes are loaded from a build tree, and a file
            // when they come from a packaged jar.
            File jarFile = Paths.get(codeSourceUri).toFile();
            logger.debug("configuring web app, jarFile: "+jarFile+" jarFile.exists(): "+jarFile.exists());
            final ClassPathResourceManager resourceManager;
            if (jarFile.isDirectory()) {
                logger.debug("configuring web app, running from development");
                // we are running from the development environment
                // therefore the web-app module is on the server classpath
                resourceManager = new ClassPathResourceManager(Server.class.getClassLoader());
            } else {
                // The UI jar is expected next to the server jar. For example, "/opt/sven-1.0.jar"
                // becomes "/opt/sven-ui-1.0.jar". Only the file name is changed, not the directory
                // names.
                File webAppFile = new File(jarFile.getAbsoluteFile().getParentFile(), jarFile.getName().replace("sven-", "sven-ui-"));
                logger.debug("configuring web app, webAppFile: "+webAppFile+" webAppFile.exists(): "+webAppFile.exists());
                URL webAppUrl = webAppFile.toURI().toURL();
                logger.debug("configuring web app, webAppUrl: "+webAppUrl);
                // The null parent limits lookups to the UI jar and the bootstrap loader, so
                // resources on the server's own classpath cannot shadow the UI files.
                ClassLoader webAppClassLoader = new URLClassLoader(new URL[] { webAppUrl }, null);
                resourceManager = new ClassPathResourceManager(webAppClassLoader) {
                    public Resource getResource(String path) throws IOException {
                        // The root is reported as a directory so that the resource handler applies
                        // its welcome file, index.html, instead of looking "/" up in the jar.
                        if (path.equals("/")) {
                            return new URLResource(null, null, path) {
                                @Override
                                public boolean isDirectory() {
                                    return true;
                                }
                            };
                        }
                        return super.getResource(path);
                    }
                };
            }

            // The path handler picks the longest matching prefix, so "/fusion" goes to the
            // servlets and everything else goes to static files. "/fusion" must match the context
            // path set in DeploymentInfoFactory.
            builder.setHandler(Handlers.path()
                    .addPrefixPath("/",
                            Handlers.resource(resourceManager)
                                    .addWelcomeFiles("index.html"))
                    .addPrefixPath("/fusion", deploymentManager.start()));
        } catch (Exception e) {
            logger.error("Could not start server at {}:{}", host, port, e);
            System.exit(-1);
        }
        return builder;
    }

    /**
     * Both files are read from the file system as PEM. The certificate file must hold the
     * certificate first, and the key file must hold a key pair.
     */
    public SSLContext getSslContext(String pemFile, String keyFile) throws IOException {
        // Get KeyStore - the server's private key and certificate
        KeyStore keyStore = loadKeyStoreFromPem(pemFile, keyFile);
        // Create Key Managers
        KeyManager [] keyManagers = buildKeyManagers(keyStore);

        // Create Trust Managers
        TrustManager [] trustManagers = buildTrustManagers(null);

        // Initialize SSLContext
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use the default source of randomness.
            sslContext.init(keyManagers, trustManagers, null);
            return sslContext;

        } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            throw new IOException("Unable to create and initialize the SSLContext", ex);
        }
    }

    private KeyStore loadKeyStoreFromPem(String pemFile, String keyFile) {
        // Open PEM files
        try (PEMReader pemReader = new PEMReader(new FileReader(pemFile));
             PEMReader keyReader = new PEMReader(new FileReader(keyFile))) {
            // Only the first object in each file is read. A file whose first object is of another
            // type fails the cast, and the failure surfaces as InitializationException.
            X509Certificate cert = (X509Certificate)pemReader.readObject();
            KeyPair keyPair = (KeyPair)keyReader.readObject();
            PrivateKey key = keyPair.getPrivate();


            // Load keystore from PEM objects
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A keystore must be loaded before entries can be set; loading with null creates it
            // empty.
            keyStore.load(null);
            keyStore.setCertificateEntry("cert-alias", cert);
            // The password given here must match the one passed to keyManagerFactory.init in
            // buildKeyManagers, or the key cannot be recovered.
            keyStore.setKeyEntry("key-alias", key, "".toCharArray(), new Certificate[]{cert});
            return keyStore;

        } catch (Exception e) {
            logger.error("Could not create SSLContext", e);
            throw new InitializationException("Could not create SSLContext keystore");
        }
    }

    /**
     * Builds an array of one or more {@link TrustManager} objects to be used to validate certificates presented to this
     * host endpoint.
     *
     * @param trustStore the {@link KeyStore} containing trusted certificates
     * @return an array of one or more {@link TrustManager} objects to be used to validate certificates presented to
     * this host endpoint
     * @throws IOException thrown when an error occurred during the initialization process
     */
    private static TrustManager[] buildTrustManagers(final KeyStore trustStore) throws IOException {
        TrustManager[] trustManagers = null;

        // Initialize a TrustManager backed by the given store, or the default one when none is given
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);

            trustManagers = trustManagerFactory.getTrustManagers();
        } catch (final NoSuchAlgorithmException | KeyStoreException exc) {
            throw new IOException("Unable to initialise TrustManager[]", exc);
        }

        return trustManagers;
    }

    /**
     * Builds an array of one or more {@link KeyManager} objects to be used to provide this host endpoint's certificate
     * to a peer, where the certificate is made available from the provided key store.
     *
     * @param keyStore the {@link KeyStore} containing the host endpoint's certificate and private key
     * @return an array of one or more {@link KeyManager} objects to be used to provide this host endpoint's certificate
     * to a peer, where the certificate is made available from the provided key store
     * @throws IOException thrown when an error occurred during the initialization process
     */
    private static KeyManager[] buildKeyManagers(KeyStore keyStore) throws IOException {
        KeyManager[] keyManagers = null;

        try {
            // Initialize key managers
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, "".toCharArray());
            keyManagers = keyManagerFactory.getKeyManagers();
        } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException exc) {
            throw new IOException("Unable to initialise KeyManager[]", exc);
        }

        return keyManagers;
    }
}
