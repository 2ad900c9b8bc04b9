package pcall.network;

import java.security.GeneralSecurityException;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HTTP client factory with the platform's certificate and host name checks.
 */
public class PlainHttpClientFactory extends BaseHttpClientFactory {
    public PlainHttpClientFactory() {
        this(null);
    }

    public PlainHttpClientFactory(List<String> cipherSuites) {
        super(cipherSuites);
    }

    @Override
    protected SSLSocketFactory createSocketFactory() throws GeneralSecurityException {
        return new BaseSslSocketFactory(null, getCipherSuites());
    }

    public HttpClient create() {
        return createClient();
    }
}
