/*
 * Sums the values of a key-to-count array, along with the parts whose keys exceed 16 and 700, and
 * lets two such totals be subtracted.
 */
package app.stats;

import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SparseArrayCounter
{
    @NonNull
    public static Totals summarize(@Nullable SparseIntArray records[])
    {
        int total = 0;
        int upper16 = 0;
        int upper700 = 0;

        // Only the first array is read. A null argument or null first element gives all zeros,
        // while an empty argument array throws ArrayIndexOutOfBoundsException.
        SparseIntArray array = records == null ? null : records[0];
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                int key = array.keyAt(i);
                int value = array.valueAt(i);
                total += value;
                // The bands overlap: keys {5:2, 20:3, 800:1} give total 6, above16 4 and above700
                // 1.
                if (key > 700) upper700 += value;
                if (key > 16) upper16 += value;
            }
        }

        return new Totals(total, upper16, upper700);
    }

    public static class Totals {

        int total;
        int above16;
        int above700;

        public Totals(int total, int above16, int above700)
        {
            this.total = total;
            this.above16 = above16;
            this.above700 = above700;
        }

        /**
         * Field-wise difference, such as the change between two snapshots; results go negative
         * when other is larger.
         */
        public Totals minus(Totals other)
        {
            int total = this.total - other.getTotal();
            int above16 = this.above16 - other.getAbove16();
            int above700 = this.above700 - other.getAbove700();

            return new Totals(total, above16, above700);
        }

        public int getAbove700()
        {
            return above700;
        }

        public int getAbove16()
        {
            return above16;
        }

        public int getTotal()
        {
            return total;
        }
    }

}
