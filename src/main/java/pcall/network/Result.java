package pcall.network;

/**
 * 通信結果。応答の Content-Type を持ち、内容はサブクラスが持つ。
 */
public class Result {
    private String contentType;

    public Result(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
