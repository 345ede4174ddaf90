package view.segment;

import datamodels.segment.SegmentAnnotation;

/**
 * An interface for a class that will listen to a {@link SegmentEditor}.
 */
public interface SegmentEditorListener {
	
	/**
	 * Triggered when editing has started.
	 */
	void editing();
	
	/**
	 * Triggered when editing is finished and a {@link SegmentAnnotation}
	 * is returned.
	 *
	 * @param annotation the annotation
	 */
	void editFinished(final SegmentAnnotation annotation);
	
	/**
	 * Triggered when editing is cancelled.
	 */
	void editCancelled();
}
