/*
 * Builds a Transaction from a URL and its request headers, one per call.
 */
package app.factory;

import androidx.annotation.NonNull;

import java.util.Map;

public class RequestFactory {
    public Transaction create(@NonNull String url, @NonNull Map<String, String> requestHeaders) {
        return new Transaction(url, requestHeaders);
    }
}
