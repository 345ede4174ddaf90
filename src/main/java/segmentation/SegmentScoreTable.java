/*
 * Abstract table of scores by segment, supervision mode and criterion; the normalized subclass
 * finds array slots through criteriaMap and modeMap.
 */
package segmentation;

import datamodels.segment.SupervisionMode;

import java.util.EnumMap;
import java.util.Map;

public abstract class SegmentScoreTable {

    public static enum Criterion {
        UTILITY, COST
    }

    protected final Criterion[] criteria;
    protected final Map<Criterion, Integer> criteriaMap = new EnumMap<>(Criterion.class);

    protected final SupervisionMode[] modes;
    protected final Map<SupervisionMode, Integer> modeMap = new EnumMap<>(SupervisionMode.class);

    /**
     * Builds lookups from each criterion and mode to its array index, for example modes {A, B}
     * give A to 0 and B to 1; a value listed twice keeps its last index.
     */
    public SegmentScoreTable(Criterion[] criteria, SupervisionMode[] modes) {
        this.criteria = criteria;
        for (int i = 0; i < criteria.length; i++) {
            criteriaMap.put(criteria[i], i);
        }

        this.modes = modes;
        for (int i = 0; i < modes.length; i++) {
            modeMap.put(modes[i], i);
        }
    }

    public abstract double getSegmentScore(
            int segmentStart,
            int segmentEnd,
            SupervisionMode supervisionMode,
            Criterion criterion);

    public Criterion[] getCriteria() {
        return criteria;
    }

    public SupervisionMode[] getSupervisionModes() {
        return modes;
    }

    public abstract int getNumWords();

    public abstract Integer getMaxSegmentLenOrNull();
}
