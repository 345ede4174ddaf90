/*
 * Starts a review of one segment annotation, reporting the result to a listener.
 */
package review;

import datamodels.segment.SegmentAnnotation;

import javax.swing.JFrame;

public interface SegmentReviewer {
	public void reviewSegmentIfNecessary(JFrame owner, SegmentAnnotation annotation, SegmentReviewListener listener);
}
