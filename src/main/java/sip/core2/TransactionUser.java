/*
 * Base for sessions that turn transaction-level error events into one abstract onFailure(int,
 * SipMessage) call with a negative status code. dispatchEvent lets the superclass handle every
 * event first. Then, for Error events only, it maps the error subtype to a code and picks the
 * request or response involved. The parent CodeTable is required at construction and supplies the
 * name and framework that subclasses can read. The other overrides only forward to SipSession2.
 */
package sip.core2;

import app.net.ConnectorException2;
import sip.core.SipEvent;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core.SipSession2;

/**
 * トランザクションの失敗を onFailure(int, sip.core.SipMessage) で通知するセッションの基底クラスです。
 */
public abstract class TransactionUser extends SipSession2 {

    private CodeTable parent;

    /**
     * デフォルトコンストラクタです。
     *
     * @param name セッション名
     * @param agent 親エージェント
     * @param maxRetry リトライ回数
     * @throws IllegalArgumentException agent が null の場合。
     */
    public TransactionUser(String name, CodeTable agent, int maxRetry) {
        super(name, maxRetry);
        // The check comes after super(...) because Java requires the superclass constructor to run
        // first, so the superclass is already built when a null agent is rejected.
        if (agent == null) {
            throw new IllegalArgumentException("argument parent can't be null");
        }
        this.parent = agent;
    }

    /**
     * 指定されたトランザクションの失敗を通知します。
     *
     * @param errorCode 失敗を示す内部エラー コード
     * @param request 失敗と考えられる要求／応答
     */
    public abstract void onFailure(int errorCode, sip.core.SipMessage request);

    /**
     * 実行環境を提供するエージェントの識別名を返します。
     *
     * @return エージェント識別名
     */
    public final String getParentName() {
        return this.parent.getName();
    }

    /**
     * エージェント環境構成を取得します。
     *
     * @return 環境構成
     */
    public final ImsFramework getParentStatus() {
        return this.parent.getFramework();
    }

    public final CodeTable getParent() {
        return this.parent;
    }

    /** {@inheritDoc} */
    @Override
    public void onValidRequest(SipRequest sipReq) throws ConnectorException2 {
        super.onValidRequest(sipReq);
    }

    /** {@inheritDoc} */
    @Override
    public void dispatchRequest(SipRequest sipReq) throws ConnectorException2 {
        super.dispatchRequest(sipReq);
    }

    /** {@inheritDoc} */
    @Override
    public void onResponse(SipResponse sipRes) throws ConnectorException2 {
        super.onResponse(sipRes);
    }

    /** {@inheritDoc} */
    @Override
    public void onInvalidRequest(SipRequest sipReq) throws ConnectorException2 {
        super.onInvalidRequest(sipReq);
    }

    /**
     * {@inheritDoc}
     * このクラスでは、エラーイベント発生時に onFailure(int, sip.core.SipMessage) を呼び出します。
     * @param sce 例外通知
     */
    @Override
    public void dispatchEvent(SipEvent sce) {
        // The superclass handles every event type first, so onFailure runs only after that
        // handling is done.
        super.dispatchEvent(sce);
        if (sce.getEventType() != SipEvent.EventType.Error) {
            return;
        }

        int status = 0;
        sip.core.SipMessage res = null;

        // Error events must carry an ErrorSubType as their sub-type, otherwise this cast throws
        // ClassCastException.
        SipEvent.ErrorSubType subType = (SipEvent.ErrorSubType) sce.getSubType();
        // The status values follow the ErrorInfo type numbering given in the trailing comments.
        // StatusNames.nameOf labels the same numbers differently, for example -2 is TXN_TIMEOUT
        // there.
        if (subType == SipEvent.ErrorSubType.TXN_TIMEOUT) {
            status = -2; // E_NETWORK
            res = sce.getRequest();
        } else if (subType == SipEvent.ErrorSubType.NETWORK_IO) {
            status = -3; // E_NOLINK
            // The request is preferred over the response, and when neither is present no failure
            // is reported.
            if (sce.getRequest() != null) {
                res = sce.getRequest();
            } else if (sce.getResponse() != null) {
                res = sce.getResponse();
            } else {
                return;
            }
        } else if (subType == SipEvent.ErrorSubType.TXN_TERMINATED) {
            // getRequest is dereferenced without a check, so TXN_TERMINATED events need to carry a
            // request. A terminated CANCEL is reported as -4 and any other method as -3.
            if (sce.getRequest().isCancel()) {
                status = -4; // E_TIMEOUT
                res = sce.getRequest();
            } else {
                status = -3; // E_NOLINK
                res = sce.getRequest();
            }
        } else {
            // Other error subtypes are ignored and trigger no onFailure call.
            return;
        }
        // res can be null here for TXN_TIMEOUT, because that branch does not check getRequest.
        this.onFailure(status, res);
    }

    /**
     * {@inheritDoc}
     * @param sce 例外通知
     */
    @Override
    public void onAckNotReceived(SipEvent sce) {
        super.onAckNotReceived(sce);
    }

    /**
     * {@inheritDoc}
     * @param sce 例外通知
     */
    @Override
    public void onPrackNotReceived(SipEvent sce) {
        super.onPrackNotReceived(sce);
    }

    /**
     * 内部エラーコードの名前を提供します。
     *
     */
    public static final class StatusNames {

        /**
         * 内部エラーコードを名前に変換します。
         *
         * @param status コード
         * @return 名前
         */
        static public final String nameOf(int status) {
            // Labels 0 as OK and -100 as GENERIC, while unlisted values such as -5 or -99 return
            // <UNKNOWN>.
            switch (status) {
                case 0:
                    return "OK";

                case -1:
                    return "FATAL_RESP";

                case -3:
                    return "NETWORK_IO";

                case -2:
                    return "TXN_TIMEOUT";

                case -4:
                    return "TXN_TERMINATED";

                case -100:
                    return "GENERIC";

                default:
                    return "<UNKNOWN>";
            }
        }
    }
}
