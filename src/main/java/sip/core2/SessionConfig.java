/*
 * Holds the settings of one session under a fixed key, plus a Listener that request processing
 * calls back and a Destination type for Request-URI rewrite candidates. Each setter also ORs its
 * own bit into flags, so flags records which fields were explicitly assigned. The bits are 0x01
 * sequence, 0x02 call-ID, 0x04 endpoint, 0x08 realm, 0x10 host, 0x20 tag, 0x40 Via and 0x80
 * priority. setFlags replaces the whole mask. PriorityComparator orders instances by priority,
 * highest value first.
 */
package sip.core2;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import sip.HeaderField;
import sip.MethodList;
import sip.core.SipRequest;

public class SessionConfig {

    /**
     * 優先度に基づいて要求の順序を制御する Comparator です。
     *
     */
    public static final class PriorityComparator implements Comparator<SessionConfig>, Serializable {

        @Override
        public int compare(SessionConfig critera1, SessionConfig critera2) {
            // Subtracting the first priority from the second sorts in descending order: for
            // priorities 5 and 2 the result is 2 - 5 = -3, so the 5 comes first.
            return SessionConfig.priorityOf(critera2) - SessionConfig.priorityOf(critera1);
        }

    // End of nested class PriorityComparator
    }

    /**
     * SipRequest に対するコールバック インターフェースです。
     *
     */
    public interface Listener {

        /**
         * 状態の変化を通知します。
         *
         * @param lastState 状態
         */
        void onStateChanged(int lastState);

        /**
         * リクエストの宛先候補を選択します。
         *
         * @param message 対象リクエスト
         * @return 選択した宛先
         */
        Destination selectTargets(SipRequest message);

        /**
         * 指定したリクエストを評価します。
         *
         * @param request 評価対象
         * @return 受け入れる場合は true
         */
        boolean acceptsResponse(SipRequest request);

        /**
         * メッセージを報告します。
         *
         * @param message 送信メッセージ
         */
        void onMessage(SipRequest message);

        /**
         * メッセージのリトライ動作を報告します。
         *
         * @param message リトライ対象メッセージ
         * @param retryCount リトライ回数
         */
        void onRetry(SipRequest message, int retryCount);

        /**
         * 関連付けられた SipRequest オブジェクトの処理完了を通知します。
         *
         * @param event 対象リクエスト
         */
        void onComplete(SipRequest event);

    // End of interface Listener
    }

    /**
     * Request-URI の書き換え候補を管理します。
     *
     */
    public static final class Destination {

        /**
         * Shared empty set that targetIterator returns when no route was given, which lets
         * route-less Destinations keep targets null.
         */
        private static Set<HeaderField> emptyTargets = new HashSet<HeaderField>(0);
        private final int weight;
        private final String address;
        /**
         * Null unless the three-argument constructor got a non-null route, in which case it holds
         * exactly that one header.
         */
        private Set<HeaderField> targets = null;

        /**
         * Request-URI の書き換え候補を作成します。
         * route 引数は書き換え対象に Route ヘッダを追加する場合に使います。
         *
         * @param priority 選択の優先順位
         * @param uri Request-URI候補
         * @param route Routeヘッダ候補（不要な場合はnull）
         */
        public Destination(int priority, String uri, HeaderField route) {
            // Delegates first so that weight and address are set before the optional route set is
            // created.
            this(priority, uri);
            if (route != null) {
                targets = new HashSet<HeaderField>(1);
                targets.add(route);
            }
        }

        /**
         * Request-URI の書き換え先を作成します。
         * ルーティング先ヘッダの追加なしの場合に使用します。
         *
         * @param priority 選択の優先順位
         * @param uri Request-URI候補
         */
        public Destination(int priority, String uri) {
            this.weight = priority;
            this.address = uri;
        }

        /**
         * ルーティング先ヘッダフィールドのイテレータを返します。
         *
         * @return ルーティング先ヘッダフィールドのイテレータ
         */
        public Iterator<HeaderField> targetIterator() {
            // Callers get an unmodifiable view, so Iterator.remove cannot change the route set.
            // Without a route they iterate the shared empty set.
            Set<HeaderField> view = this.targets;
            if (view == null) {
                view = emptyTargets;
            } else {
                view = Collections.unmodifiableSet(view);
            }
            return view.iterator();
        }

        /**
         * このオブジェクトの優先順位を返します。
         *
         * @return 優先順位。
         */
        public int getWeight() {
            return weight;
        }

        /**
         * このオブジェクトの Request-URI を返します。
         *
         * @return Request-URI
         */
        public String getAddress() {
            return address;
        }

    // End of nested class Destination
    }

    /**
     * Identifies the session and is the only field fixed at construction.
     */
    private final String key;
    private Listener listener;
    private int priority;
    private int sequence;
    private MethodList endpoint;
    private String host;
    private int flags;
    private String realm;
    private String callId;
    private String via;
    private String tag;

    /**
     * Starts with no flag bits and with priority Integer.MAX_VALUE, which the comparator places
     * ahead of any lower priority. The other fields stay null or 0 until set.
     */
    public SessionConfig(String key) {
        this.key = key;
        flags = 0;
        priority = Integer.MAX_VALUE;
    }

    /**
     * Package-private accessor that PriorityComparator reads.
     */
    static int priorityOf(SessionConfig sessionInfo) {
        return sessionInfo.priority;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
        flags |= 0x02;
    }

    public String getKey() {
        return key;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
        flags |= 0x08;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Overwrites every bit, including those set by earlier setters, and later setter calls OR
     * their bits in again.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getVia() {
        return via;
    }

    public void setVia(String topVia) {
        this.via = topVia;
        flags |= 0x40;
    }

    /**
     * セッションの To タグを返します。
     * @return To タグ
     */
    public String getTag() {
        return tag;
    }

    /**
     * To タグを設定します。
     * @param tag 設定値またはnull
     */
    public void setTag(String tag) {
        // Passing null still sets bit 0x20, so the flag shows that the tag was assigned, not that
        // one exists.
        this.tag = tag;
        flags |= 0x20;
    }

    public MethodList getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(MethodList endpoint) {
        this.endpoint = endpoint;
        flags |= 0x04;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Sets bit 0x80 as well as the value, and a higher value sorts earlier under
     * PriorityComparator.
     */
    public void setPriority(int timerV) {
        this.priority = timerV;
        flags |= 0x80;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
        flags |= 0x01;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String inetHost) {
        this.host = inetHost;
        flags |= 0x10;
    }

// End of class SessionConfig
}
