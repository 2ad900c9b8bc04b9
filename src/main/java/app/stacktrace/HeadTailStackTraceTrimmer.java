/*
 * Caps a stack trace at maxSize frames by keeping its first and last frames and dropping the
 * middle; arrays already within the limit are returned unchanged.
 */
package app.stacktrace;

/**
 * スタックトレース配列の先頭部分と末尾部分を残し、それ以外を除去する
 */
public class HeadTailStackTraceTrimmer implements StackTraceTrimmer {

    /**
     * スタックトレース最大サイズ
     */
    private final int maxSize;

    /**
     * コンストラクタ
     * 
     * @param maxSize int スタックトレース最大サイズ
     */
    public HeadTailStackTraceTrimmer(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * スタックトレース配列をトリムする
     * 
     * @param original スタックトレース要素
     * @return スタックトレース配列
     */
    @Override
    public StackTraceElement[] trim(StackTraceElement[] original) {
        if (original.length <= maxSize) {
            return original;
        }

        // The head gets the extra frame when maxSize is odd; for example, maxSize 7 applied to 20
        // frames keeps frames 0 to 3 and 17 to 19.
        int depthCount2 = maxSize / 2;
        int depthCount1 = maxSize - depthCount2;

        StackTraceElement[] result = new StackTraceElement[maxSize];
        System.arraycopy(original, 0, result, 0, depthCount1);
        System.arraycopy(original, original.length - depthCount2, result, depthCount1, depthCount2);
        return result;
    }
}
