/*
 * Hands out a fresh CellInfo from each unusedSourceA call, and that CellInfo answers -1 from
 * getBer, getCellId, getLac and getSignalStrength alike.
 */
package carrier;

import app.notification.ResourceProvider;

public class CarrierInfo extends ResourceProvider {
    @Override
    public CellInfo unusedSourceA() {
        return new CellInfo();
    }

    /**
     * Inner, not static: each CellInfo keeps a reference to the CarrierInfo that created it.
     */
    public class CellInfo extends UnusedIdSource {
        @Override
        public int getBer() {
            return -1;
        }

        @Override
        public int getCellId() {
            return -1;
        }

        @Override
        public int getLac() {
            return -1;
        }

        @Override
        public int getSignalStrength() {
            return -1;
        }
    }
}
