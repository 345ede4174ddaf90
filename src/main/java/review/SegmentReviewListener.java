/*
 * Callback that receives a segment review's resulting annotation and whether it was canceled.
 */
package review;

import datamodels.segment.SegmentAnnotation;

public interface SegmentReviewListener {

	public void reviewFinished(SegmentAnnotation newAnnotation,
			boolean canceled);
	
}
