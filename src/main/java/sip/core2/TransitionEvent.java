package sip.core2;

/**
 * UA 実行状態／エラー状態の状態遷移通知を表現するオブジェクト。
 *
 */
public class TransitionEvent extends SipMessage {

    private final int previous;
    private final int current;
    /**
     * Null when the four-argument constructor is used; toString then prints cause=[null].
     */
    private final ErrorInfo cause;

    /**
     * 遷移状態を伴う通知オブジェクトを生成します。
     *
     * @param source 通知の送信主体
     * @param name 識別名
     * @param prevState 遷移前の状態コード
     * @param currState 遷移後の状態コード
     */
    public TransitionEvent(String source, String name, int prevState, int currState) {
        // Both constructors pass code 2, so supplying a cause does not change the message type.
        super(2, source, name);
        this.previous = prevState;
        this.current = currState;
        this.cause = null;
    }

    /**
     * 遷移状態を伴う通知オブジェクトを生成します。
     *
     * @param source 通知の送信主体
     * @param name 識別名
     * @param prevState 遷移前の状態コード
     * @param currState 遷移後の状態コード
     * @param cause 遷移原因
     */
    public TransitionEvent(
            String source,
            String name,
            int prevState,
            int currState,
            ErrorInfo cause) {
        super(2, source, name);
        this.previous = prevState;
        this.current = currState;
        this.cause = cause;
    }

    /**
     * 遷移原因を取得します。
     *
     * @return 遷移原因
     */
    public ErrorInfo getCause() {
        return cause;
    }

    /**
     * 遷移後の状態コードを返却します。
     *
     * @return 状態コード
     */
    public int getCurrent() {
        return current;
    }

    /**
     * 遷移後の状態分類コードを返却します。
     *
     * @return 状態分類コード
     */
    public int getCurrentCategory() {
        return CodeTable.category(current);
    }

    /**
     * 遷移前の状態コードを返却します。
     *
     * @return 状態コード
     */
    public int getPrevious() {
        return previous;
    }

    /**
     * 遷移前の状態分類コードを返却します。
     *
     * @return 状態分類コード
     */
    public int getPreviousCategory() {
        return CodeTable.category(previous);
    }

    /**
     * 遷移前後で状態分類が変化したかどうかを表す値を返却します。
     *
     * @return 状態分類が変化した場合は true。そうでなければ false。
     */
    public boolean isCategoryChanged() {
        // Compares categories, not codes, so a transition between two codes of one category
        // returns false.
        return getPreviousCategory() != getCurrentCategory();
    }

    /**
     * {@inheritDoc}
     * 基底クラスの表現に遷移前後の状態と遷移原因が付加されます。
     * @return 通知内容を示す文字列
     */
    @Override
    public String toString() {
        // After the base text, appends prev and curr as CodeTable.CodeNames names and the cause
        // via ErrorInfo.toString. For example: " prev=[A], curr=[B], cause=[src=[ua1],
        // type=[E_TIMEOUT]]".
        return new StringBuffer(super.toString()).append(
                " prev=[").append(CodeTable.CodeNames.nameOf(previous)).append(
                "], curr=[").append(CodeTable.CodeNames.nameOf(current)).append("], cause=[").append(
                cause).append("]").toString();
    }
}
