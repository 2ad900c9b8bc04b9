package app.token;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.tasks.Task;

/**
 * getToken may return null, while fetchToken always returns a Task, so callers that need a value
 * should use fetchToken.
 */
@KeepForSdk
public interface TokenService {

    /** Listener type accepted by registerListener. */
    @KeepForSdk
    interface TokenListener {

    }

    /** Returns the token, or null. */
    @Nullable
    @KeepForSdk
    String getToken();

    /** Returns a task that yields the token. */
    @NonNull
    @KeepForSdk
    Task<String> fetchToken();

    /** Registers a TokenListener. */
    @KeepForSdk
    void registerListener(TokenListener listener);
}
