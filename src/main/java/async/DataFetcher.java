/*
 * Contract for fetching a value of a given class and handing it to a callback, optionally through
 * a supplied Executor.
 */
package async;

import java.util.concurrent.Executor;

public interface DataFetcher {
    <T> void fetch(Class<T> type, ResultCallback<? super T> callback);

    <T> void fetchAsync(Class<T> type, Executor executor, ResultCallback<? super T> callback);
}
