package pcall.network;

import app.util.Logger;

import java.security.GeneralSecurityException;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Builds HTTP clients with plain "http" and, through the subclass's socket factory, "https".
 * The clients are DefaultHttpClient instances, so they keep cookies in their cookie store.
 */
public abstract class BaseHttpClientFactory {
    private List<String> cipherSuites;

    protected BaseHttpClientFactory(List<String> cipherSuites) {
        this.cipherSuites = cipherSuites;
    }

    protected List<String> getCipherSuites() {
        return cipherSuites;
    }

    protected abstract SSLSocketFactory createSocketFactory() throws GeneralSecurityException;

    /**
     * A factory that cannot be made leaves the client without "https"; such requests then fail
     * when sent.
     */
    public HttpClient createClient() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        try {
            registry.register(new Scheme("https", createSocketFactory(), 443));
        } catch (GeneralSecurityException e) {
            Logger.error("BaseHttpClientFactory", "Failed to create SSL socket factory. ", e);
        }
        return new DefaultHttpClient(new PoolingClientConnectionManager(registry));
    }
}
