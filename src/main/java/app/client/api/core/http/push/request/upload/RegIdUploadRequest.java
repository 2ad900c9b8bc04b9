package app.client.api.core.http.push.request.upload;

import android.content.Context;

import com.garrebex.voip.android.com050plus.client.push.PushNotifyHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import pcall.network.OssException;

/**
 * Uploads the push registration id (type, id and past_id) to the push server, at the notice
 * location that the settings name.
 */
public class RegIdUploadRequest extends UploadRequest {

    public RegIdUploadRequest(Context context, HashMap<String, String> params) {
        super(context, params);
    }

    @Override
    protected URI getUri() {
        String location = PushNotifyHelper.getPushSettingText(getContext());
        try {
            return new URI(location);
        } catch (URISyntaxException e) {
            throw new OssException(ErrorLevel.PROTOCOL_ERROR, "Failed to parse URI(" + location + ")", e);
        }
    }
}
