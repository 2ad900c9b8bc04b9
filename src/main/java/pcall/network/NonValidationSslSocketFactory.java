/*
 * Creates TLS sockets from an SSLContext of its own and applies the base class's configureSocket
 * to each one. The trust store and cipher suites go to the base constructor. Layered sockets made
 * over an existing connection also have their host name checked with the browser-compatible
 * verifier before they are returned.
 */
package pcall.network;

import app.util.Logger;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

public class NonValidationSslSocketFactory extends BaseSslSocketFactory {

    /**
     * Set once in the constructor; both createSocket overloads draw their sockets from it.
     */
    private SSLContext sslContext = null;

    public NonValidationSslSocketFactory(KeyStore truststore, List<String> cipherSuites) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(truststore, cipherSuites);

        // Only the layered createSocket uses this verifier, since the unconnected socket from
        // createSocket() has no host to check yet.
        setHostnameVerifier(new BrowserCompatHostnameVerifier());
        sslContext = SSLContext.getInstance("TLS");
        initAllTrustingContext(sslContext);
    }

    @Override
    public Socket createSocket() throws IOException {
        Socket socket = sslContext.getSocketFactory().createSocket();
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean z) throws IOException {
        Socket socket2 = sslContext.getSocketFactory().createSocket(socket, host, port, z);
        configureSocket(socket2);
        // The check runs after configureSocket. A mismatch throws an IOException out of this
        // method, so the socket is not returned.
        getHostnameVerifier().verify(host, (SSLSocket) socket2);
        return socket2;
    }

    // Uses the platform's default trust managers to check the certificate chain
    private void initAllTrustingContext(SSLContext sslContext) throws KeyManagementException {
        // Null key managers and a null random source likewise fall back to the highest-priority
        // installed provider implementations.
        sslContext.init(null, null, null);
    }
}
