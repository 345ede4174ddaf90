/*
 * Pairs a word position with a supervision mode; lists of these carry the dynamic-programming
 * segmenter's output.
 */
package segmentation;

import datamodels.segment.SupervisionMode;

public class PositionAndMode {

    public int position;
    public SupervisionMode mode;

    public PositionAndMode(int position, SupervisionMode mode) {
        this.position = position;
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "[pos:" + position + ",mode:" + mode + "]";
    }

    /**
     * Equal when position and mode match; mode is compared with ==, which is value equality for
     * enum constants.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PositionAndMode) {
            PositionAndMode oP = (PositionAndMode)o;
            if (oP.mode == mode && oP.position == position) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
}
