package pcall.network;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * TLS socket factory that limits the sockets it makes to the given cipher suites.
 */
public class BaseSslSocketFactory extends SSLSocketFactory {
    private List<String> cipherSuites;

    public BaseSslSocketFactory(KeyStore truststore, List<String> cipherSuites) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(truststore);
        this.cipherSuites = cipherSuites;
    }

    @Override
    public Socket createSocket() throws IOException {
        Socket socket = super.createSocket();
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Socket layered = super.createSocket(socket, host, port, autoClose);
        configureSocket(layered);
        return layered;
    }

    /**
     * Enables those of the configured suites that the socket supports. With no list, or none of
     * them supported, the socket keeps its defaults.
     */
    protected void configureSocket(Socket socket) {
        if (cipherSuites == null || cipherSuites.isEmpty() || !(socket instanceof SSLSocket)) {
            return;
        }
        SSLSocket sslSocket = (SSLSocket) socket;
        List<String> supported = Arrays.asList(sslSocket.getSupportedCipherSuites());
        List<String> enabled = new ArrayList<String>();
        for (String suite : cipherSuites) {
            if (supported.contains(suite)) {
                enabled.add(suite);
            }
        }
        if (!enabled.isEmpty()) {
            sslSocket.setEnabledCipherSuites(enabled.toArray(new String[0]));
        }
    }
}
