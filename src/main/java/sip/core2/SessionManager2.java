package sip.core2;

import java.io.IOException;
import java.util.Set;
import sip.MethodList;

/**
 * Lookups take String keys, while removeSession takes the SessionConfig object itself.
 */
public interface SessionManager2 {

    /**
     * セッションを受け取るコールバック インターフェースです。
     *
     */
    public static interface SessionCallback {
        void onSession(SessionConfig session);
    }

    /**
     * 新しいリクエストを追加します。
     *
     * @param request 追加するリクエスト
     */
    void dispatch(ImsFramework request);

    /**
     * 指定したキー値に一致するセッションデータを検索します。
     *
     * @param key 検索キー値
     * @return 検索結果
     */
    SessionConfig findSession(final String key) throws IOException;

    /**
     * コールバックハンドラを登録します。
     *
     * @param callback 登録先ハンドラ
     */
    void addListener(SessionCallback callback);

    /**
     * 現在登録中の SessionConfig へのキー値を返します。
     *
     * @return キーコレクション
     */
    Set<String> getKeys();

    /**
     * 指定したセッションを削除します。
     *
     * @param session 削除対象
     * @return 削除した場合は true
     */
    boolean removeSession(SessionConfig session) throws IOException;

    /**
     * このセッション マネージャの名前を返します。
     *
     * @return マネージャ名
     */
    String getName();

    /**
     * 指定したセッションが存在するかどうかを確認します。
     *
     * @param key セッションを指定するキー値
     * @return 存在する場合はtrue、存在しない場合はfalse。
     */
    boolean contains(String key) throws IOException;

    /**
     * このマネージャに登録されているセッションを解除します。
     */
    void clear();

    /**
     * セッション マネージャに設定されているセッションへの参照を取得します。
     *
     * @param complete true の場合は全てのセッション
     * @return セッションへの参照コレクション
     */
    Set<SessionConfig> getSessions(boolean complete) throws IOException;

    MethodList getDefaultRoute();

    String getAddress();

    /**
     * セッション マネージャの実行を開始します。
     */
    void start();

}
