/*
 * Carries one failure report: the name of the reporting agent, a negative type code and,
 * optionally, the response involved. describeType and getCode both switch on the same type codes.
 * describeType maps them to a symbolic label, which toString uses. getCode maps them to a
 * four-digit detail code. Each mapping has a default for codes outside its listed set. Only the
 * constructors assign the fields, and no shown member changes them afterwards.
 */
package sip.core2;

import sip.core.SipResponse;

/**
 * タスク実行時に発生したエラーを表現するオブジェクト。
 */
public class ErrorInfo {

    private String source;
    private int type;
    /**
     * Null when the two-argument constructor is used, and toString then leaves out the res part.
     */
    private SipResponse resource;

    /**
     * エラー情報を生成します。
     * @param source エラーを報告するエージェントの名前
     * @param type エラー種別コード
     */
    public ErrorInfo(String source, int type) {
        this.source = source;
        this.type = type;
    }

    /**
     * エラー情報を応答付きで生成します。
     * @param source エラーを報告するエージェントの名前
     * @param type エラー種別コード
     * @param sipRes 関連する応答
     */
    public ErrorInfo(String source, int type, SipResponse sipRes) {
        this.source = source;
        this.type = type;
        this.resource = sipRes;
    }

    /**
     * エラー種別を文字列に変換します。
     * @param t エラー種別コード
     * @return 文字列
     */
    static public String describeType(int t) {
        switch (t) {
            case -1:
                return "E_RESPONSE";
            case -2:
                return "E_NETWORK";
            case -3:
                return "E_NOLINK";
            case -4:
                return "E_TIMEOUT";
            case -5:
                return "E_EXPIRED";
            case -6:
                return "E_SECURITY";
            case -7:
                return "E_RESOLVE";
            case -8:
                return "E_SECURE_CONNECTION";
            case -9:
                return "E_OUTBOUND_FLOW";
            case -99:
                return "E_GENERIC";
            default:
                // Unlisted codes keep their number in the label, so 3 gives E_<UNKNOWN(3)>.
                return "E_<UNKNOWN(" + t + ")>";
        }
    }

    /** リソースを返却します。
     * @return 応答があればレスポンスを、なければ nullを返却します。
     */
    public SipResponse getResource() {
        return resource;
    }

    /** エラー種別を返却します。
     * @return エラー種別
     */
    public int getType() {
        return type;
    }

    /** エラー詳細コードを返却します。
     * @return エラー種別に対応するエラー詳細コード
     */
    public int getCode() {
        int type = this.type;
        // The detail numbers do not follow the order of the type codes: -1 gives 9905, -2 gives
        // 9908 and -5 gives 9904, so each pair has to be read from the table itself.
        switch (type) {
            case -99:
                return 9900;
            case -1:
                return 9905;
            case -5:
                return 9904;
            case -4:
                return 9903;
            case -3:
                return 9902;
            case -2:
                return 9908;
            case -6:
                return 9909;
            case -7:
                return 9910;
            case -8:
                return 9911;
            case -9:
                return 9912;
            // Covers every code other than -1 to -9 and -99, including 0 and positive values.
            default:
                // unknown
                return 9913;
        }
    }

    /**
     * この例外事象を報告したUAの名前を返却する
     *
     * @return UAの名前
     */
    public String getSource() {
        return this.source;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // For type -4 from agent ua1 this builds src=[ua1], type=[E_TIMEOUT], and appends ,
        // res=[...] only when a response is attached.
        StringBuffer buffer = new StringBuffer();
        buffer.append("src=[");
        buffer.append(this.getSource());
        buffer.append("], ");
        buffer.append("type=[");
        buffer.append(describeType(this.type));
        buffer.append("]");
        if (this.resource != null) {
            buffer.append(", res=[");
            buffer.append(this.resource);
            buffer.append("]");
        }
        return buffer.toString();
    }
}
