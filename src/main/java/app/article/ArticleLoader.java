/*
 * Loads one notification article by key, preferring the copy in ArticleStore and fetching it
 * through PushInfoUriClient only when PushNotifyHelper.isContentEmpty judges the stored copy
 * empty. loadInBackground records whether a fetch happened in needsSave, and deliverResult then
 * saves the fetched article under the same key, so later loads are served from the store.
 */
package app.article;

import android.content.Context;

import app.call.CachedLoader;
import app.push.AbstractNotificationInfoHttpClient;
import app.push.PushInfoUriClient;
import app.util.Logger;

import com.garrebex.voip.android.com050plus.client.push.PushNotifyHelper;
import com.garrebex.voip.android.com050plus.provider.ArticleStore;

import pcall.network.BaseRequest;
import pcall.network.OssException;

/**
 * Contentsを非同期的に読み込みます。
 */
public class ArticleLoader extends CachedLoader<Article> {

    private static final String LOG_TAG = "a";

    private Context context;

    private String key;

    /**
     * Local Contentsデータを記憶します。
     */
    private final ArticleStore store;

    /**
     * 取得した記事を保存する必要があるかどうか
     */
    private boolean needsSave = false;

    public ArticleLoader(Context context, String key) {
        super(context);

        this.context = context;
        this.key = key;
        this.store = new ArticleStore(context);
    }

    @Override
    public void deliverResult(Article data) {
        super.deliverResult(data);

        Logger.debug(LOG_TAG, "deliverResult.");

        // The flag is cleared before saving, so a later delivery without a new fetch does not
        // write again.
        if (needsSave) {
            needsSave = false;
            store.saveContent(key, data);
        }

    }

    /**
     * データを読み込むバックグラウンド処理を実行します。
     */
    @Override
    public Article loadInBackground() {
        Article xml = store.loadContent(key);

        if (PushNotifyHelper.isContentEmpty(xml)) {
            final AbstractNotificationInfoHttpClient client = new PushInfoUriClient(context, key);

            try {
                xml = (Article) client.fetchNotificationInfo();
                // Only a successful fetch marks the result for saving; on failure the error is
                // attached to the returned article instead.
                needsSave = true;
            } catch (OssException e) {
                BaseRequest.ErrorLevel level = e.getReason();
                Logger.error(LOG_TAG, "Faield to load article contents. reason=[" + level + "] ", e);

                xml.setError(e);
            }
        }

        return xml;
    }
}
