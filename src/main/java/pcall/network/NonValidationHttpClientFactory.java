/*
 * Supplies the SSL socket factory for BaseHttpClientFactory: createSocketFactory builds a
 * NonValidationSslSocketFactory from a newly loaded key store and the configured cipher suites.
 */
package pcall.network;

import app.util.Logger;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class NonValidationHttpClientFactory extends BaseHttpClientFactory {
    public NonValidationHttpClientFactory(List<String> cipherSuites) {
        super(cipherSuites);
    }

    @Override
    protected SSLSocketFactory createSocketFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // loadKeyStore runs on every call, so each socket factory gets a key store of its own,
        // which may be null.
        return new NonValidationSslSocketFactory(loadKeyStore(), getCipherSuites());
    }

    /**
     * Loading with a null stream and password yields an empty store of the platform's default
     * type. Any failure is logged and null is returned, and that null is handed unchanged to the
     * socket factory constructor.
     */
    protected KeyStore loadKeyStore() {
        try {
            KeyStore trustStore= KeyStore.getInstance(KeyStore.getDefaultType());

            trustStore.load(null, null);
            return trustStore;
        }catch (Exception e) {
            Logger.e("NonValidationHttpClientFactory", "Failed to get keystore or initialize keystore. ", e);
            return null;
        }
    }
}
