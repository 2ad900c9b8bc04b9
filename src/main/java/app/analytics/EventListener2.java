/*
 * Declares a single callback that receives an event origin and a non-null parameter bundle.
 */
package app.analytics;

import android.os.Bundle;

import androidx.annotation.NonNull;

public interface EventListener2 {
    void onEvent(@NonNull String origin, @NonNull Bundle param);
}
