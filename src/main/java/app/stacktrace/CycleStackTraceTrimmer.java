/*
 * Shortens stack traces that repeat the same run of frames, keeping only a given number of
 * consecutive copies of each repeating run. removeRepeats makes a single pass and uses a map of
 * each frame's last seen index to spot where a run might start again. matchesSegment confirms that
 * the run really repeats. trim returns the original array when nothing was removed.
 */
package app.stacktrace;

import java.util.HashMap;
import java.util.Map;

/**
 * スタックトレースの繰り返し部分を省略するトリマー
 */
public class CycleStackTraceTrimmer implements StackTraceTrimmer {
    /**
     * 残す繰り返し回数
     */
    private final int maxSize;

    /**
     * コンストラクタ
     * 
     * @param maxSize int 残す繰り返し回数
     */
    public CycleStackTraceTrimmer(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * スタックトレースのセグメントに一致するか判定する
     * 
     * @param original スタックトレース配列
     * @param from 指定の開始インデックス
     * @param to 指定の終了インデックス
     * @return true:一致する false:一致しない
     */
    private static boolean matchesSegment(StackTraceElement[] original, int from, int to) {
        // Compares the run from "from" up to "to" with the equally long run starting at "to";
        // returns false when the second run would go past the end of the array.
        int len = (to - from);
        if (to + len > original.length) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (!original[from + i].equals(original[to + i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * スタックトレースの繰り返し部分を省略する
     * 
     * @param original スタックトレース配列
     * @param keepCycleCount int 残す繰り返し回数
     * @return スタックトレース配列
     */
    private static StackTraceElement[] removeRepeats(StackTraceElement[] original,
            int keepCycleCount) {
        // Counts consecutive copies of the current run; the first copy, written frame by frame,
        // counts as 1.
        int currentRepeatCount = 1;
        Map<StackTraceElement, Integer> firsts = new HashMap<StackTraceElement, Integer>();
        StackTraceElement[] temp = new StackTraceElement[original.length];
        int index = 0;
        for (int i = 0; i < original.length; i++) {
            StackTraceElement frame = original[i];
            // Looks up where this frame last appeared before i; the candidate repeat is the run
            // from that index up to i.
            Integer firstFrameIndex = firsts.get(frame);
            // 繰り返し部分を読み飛ばす前の位置を記録する
            firsts.put(frame, i);
            if (firstFrameIndex != null && matchesSegment(original, firstFrameIndex, i)) {
                int segLen = i - firstFrameIndex;
                // Example with keepCycleCount 2 and frames A B A B A B C: the first A B is written
                // frame by frame, the second A B is copied as the second copy, the third is
                // skipped, and C is kept, giving A B A B C.
                if (currentRepeatCount < keepCycleCount) {
                    System.arraycopy(original, i, temp, index, segLen);
                    index += segLen;
                    currentRepeatCount++;
                }
                // Jumps past the whole matched run whether or not it was copied; the loop's own
                // increment supplies the final step.
                i += segLen - 1;
            } else {
                temp[index++] = original[i];
                // Any frame that does not repeat ends the streak, so a later repetition starts
                // counting again.
                currentRepeatCount = 1;
            }
        }

        // Copies only the filled prefix of the scratch array.
        StackTraceElement[] trimmed = new StackTraceElement[index];
        System.arraycopy(temp, 0, trimmed, 0, index);
        return trimmed;
    }

    /**
     * @return スタックトレース配列
     * @param original スタックトレース配列
     */
    @Override
    public StackTraceElement[] trim(StackTraceElement[] original) {
        StackTraceElement[] trimmed = removeRepeats(original, maxSize);
        // Returns the input itself unless at least one frame was removed.
        return (trimmed.length < original.length) ? trimmed : original;
    }

}
