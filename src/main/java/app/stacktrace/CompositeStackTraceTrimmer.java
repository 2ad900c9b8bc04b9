/*
 * Brings a stack trace down to a maximum depth by combining several trimmers. Each configured
 * trimmer is tried in order on the untrimmed input until one result fits. If none fits, the last
 * result is cut by a head-and-tail trimmer of the same depth.
 */
package app.stacktrace;

/**
 * 指定されたトリマーを順に試し、スタックトレースを最大数以下にトリムする
 */
public class CompositeStackTraceTrimmer implements StackTraceTrimmer {
    /**
     * スタックの最大数
     */
    private final int maxDepth;
    /**
     * スタックトリマー
     */
    private final StackTraceTrimmer[] trimmers;

    /**
     * スタックトレースの先頭・末尾トリマー
     */
    private final HeadTailStackTraceTrimmer tailTrimmer;

    /**
     * コンストラクタ
     * 
     * @param maxDepth 最大深度
     * @param trimmers スタックトリマー
     */
    public CompositeStackTraceTrimmer(int maxDepth, StackTraceTrimmer... trimmers) {
        this.maxDepth = maxDepth;
        this.trimmers = trimmers;
        this.tailTrimmer = new HeadTailStackTraceTrimmer(maxDepth);
    }

    /**
     * スタックトレースをトリムする
     * 
     * @see app.stacktrace.StackTraceTrimmer#trim(java.lang.StackTraceElement[])
     */
    @Override
    public StackTraceElement[] trim(StackTraceElement[] original) {
        if (original.length <= maxDepth) {
            return original;
        }

        StackTraceElement[] trimmed = original;

        for (StackTraceTrimmer trimmer : trimmers) {
            if (trimmed.length <= maxDepth) {
                break;
            }

            // Each trimmer receives the original array, not the previous result, so a later
            // trimmer replaces rather than refines the output of an earlier one.
            trimmed = trimmer.trim(original);
        }

        // Guarantees the returned length is at most maxDepth; for example, with maxDepth 10 a
        // 40-frame result keeps its first 5 and last 5 frames.
        if (trimmed.length > maxDepth) {
            trimmed = tailTrimmer.trim(trimmed);
        }

        return trimmed;
    }

}
