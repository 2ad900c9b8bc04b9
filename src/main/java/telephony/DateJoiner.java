package telephony;

import android.database.Cursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks two cursors that are both sorted newest first by a date column (milliseconds), in one
 * merged order, like android.database.CursorJoiner does for ascending text keys. Each step leaves
 * the cursor(s) of its result on the row to read: LEFT the left cursor's row is the newer, RIGHT
 * the right one's, BOTH the two rows have the same date. When one cursor runs out, the other's
 * remaining rows follow.
 */
public class DateJoiner implements Iterable<DateJoiner.JoinResult>, Iterator<DateJoiner.JoinResult> {

    public enum JoinResult {
        LEFT, RIGHT, BOTH
    }

    private final Cursor left;
    private final Cursor right;
    private final int leftColumn;
    private final int rightColumn;
    private JoinResult last;

    /** Only the first column of each list is compared. */
    public DateJoiner(Cursor left, String[] leftColumns, Cursor right, String[] rightColumns) {
        this.left = left;
        this.right = right;
        this.leftColumn = left.getColumnIndexOrThrow(leftColumns[0]);
        this.rightColumn = right.getColumnIndexOrThrow(rightColumns[0]);
    }

    /** Puts both cursors before their first rows. */
    public void start() {
        left.moveToPosition(-1);
        right.moveToPosition(-1);
        last = null;
    }

    @Override
    public Iterator<JoinResult> iterator() {
        return this;
    }

    private void advance() {
        if (last == null) {
            left.moveToNext();
            right.moveToNext();
        } else {
            if (last != JoinResult.RIGHT) {
                left.moveToNext();
            }
            if (last != JoinResult.LEFT) {
                right.moveToNext();
            }
        }
    }

    @Override
    public boolean hasNext() {
        int leftNext = (last == null || last != JoinResult.RIGHT) ? 1 : 0;
        int rightNext = (last == null || last != JoinResult.LEFT) ? 1 : 0;
        return left.getPosition() + leftNext < left.getCount()
                || right.getPosition() + rightNext < right.getCount();
    }

    @Override
    public JoinResult next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        advance();
        boolean hasLeft = !left.isAfterLast();
        boolean hasRight = !right.isAfterLast();
        if (hasLeft && hasRight) {
            long leftDate = left.getLong(leftColumn);
            long rightDate = right.getLong(rightColumn);
            last = leftDate > rightDate ? JoinResult.LEFT : leftDate < rightDate ? JoinResult.RIGHT : JoinResult.BOTH;
        } else {
            last = hasLeft ? JoinResult.LEFT : JoinResult.RIGHT;
        }
        return last;
    }
}
