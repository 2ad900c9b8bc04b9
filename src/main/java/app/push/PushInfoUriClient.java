/*
 * Fetches a single push notification info document, building its URL from the stored push setting
 * text plus the id given at construction; requesting, checking and parsing are all inherited.
 */
package app.push;

import android.content.Context;

import com.garrebex.voip.android.com050plus.client.push.PushNotifyHelper;

import java.net.URI;
import java.net.URISyntaxException;

import pcall.network.OssException;

/**
 * 指定IDのプッシュ通知情報を取得するクライアント
 */
public class PushInfoUriClient extends AbstractNotificationInfoHttpClient {
    private String          infoId;

    public PushInfoUriClient(Context ctx, String id) {
        super(ctx);
        infoId = id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected URI getUri() {
        StringBuilder sb = new StringBuilder();
        sb.append(PushNotifyHelper.getPushSettingText(getContext()));

        if (sb.charAt(sb.length() - 1) != '/') {
            sb.append('/');
        }
        sb.append("050plus_pushinfo_").append(infoId).append(".xml");
        URI u;
        try {
            u = new URI(sb.toString());
        }
        catch (URISyntaxException e) {
            // A string that is not a valid URI, such as an id containing spaces, is reported as a
            // CRITICAL_ERROR carrying the full text.
            throw new OssException(ErrorLevel.CRITICAL_ERROR, "Failed to parse URI(" + sb.toString()
                    + ")", e);
        }
        return u;
    }



}
