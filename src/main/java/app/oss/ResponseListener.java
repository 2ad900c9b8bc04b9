/*
 * Receives a request's parsed value map on success or its OssHttpException on failure.
 */
package app.oss;

import java.util.Map;

public interface ResponseListener {
    void onResponse(Map<String,Object> response);

    void onError(OssHttpException e);
}
