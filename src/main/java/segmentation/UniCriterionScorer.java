/*
 * Declares a scorer that gives a segment's score under a given supervision mode.
 */
package segmentation;

import datamodels.segment.SupervisionMode;

public interface UniCriterionScorer {

    public double getSegmentScore(int segStart, int segEnd, SupervisionMode mode);
    
}
