package app.net;

import java.io.InputStream;

/**
 * The BKS key store of the TLS acceptor on Android. The app ships no server key, so the store is
 * empty: a TLS acceptor opens but cannot complete a handshake.
 */
class KeyStoreHolder {

    private KeyStoreHolder() {
    }

    /**
     * Null makes KeyStore.load create an empty store.
     */
    static InputStream openStream() {
        return null;
    }

    static char[] getPassword() {
        return new char[0];
    }
}
