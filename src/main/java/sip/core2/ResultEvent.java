package sip.core2;

import sip.core.CompositeKey;
import sip.core.SipEvent;

/**
 * Sip プロバイダ／接続失敗などのエラー報告をラップする通知オブジェクト。
 */
public class ResultEvent extends SipMessage {

    /**
     * Stays null until setAttachment is called; the constructor never sets it.
     */
    private CompositeKey attachment;
    private SipEvent reason;

    /**
     * 通知オブジェクトを作成します。
     *
     * @param source イベントの発生元オブジェクト
     * @param name オブジェクト名
     * @param event 通知の元となったイベント
     */
    public ResultEvent(String source, String name, SipEvent event) {
        super(6, source, name);
        reason = event;
    }

    /**
     * 通知の元となったイベントを取得します。
     * @return tx-level event
     */
    public SipEvent getReason() {
        return reason;
    }

    /**
     * 付随情報を取得します。
     * @return 付随情報
     */
    public CompositeKey getAttachment() {
        return attachment;
    }

    /**
     * 付随情報を設定します。
     * @param attachment 付随情報
     */
    public void setAttachment(CompositeKey attachment) {
        this.attachment = attachment;
    }

    /**
     * {@inheritDoc}
     * 元となったイベントの文字列表現を返します。
     * @return イベントを示す文字列
     */
    @Override
    public String toString() {
        // Delegates to the wrapped event, so a null event passed to the constructor makes this
        // throw NullPointerException.
        return reason.toString();
    }
}
