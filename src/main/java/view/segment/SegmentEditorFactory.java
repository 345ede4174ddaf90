package view.segment;

import datamodels.InputMethod;
import datamodels.Project;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;

import review.SegmentReviewer;

/**
 * A factory class used to request the correct text editor for a segment.
 */
public class SegmentEditorFactory {

	/** The current project. */
	private Project project;
	/** The segment reviewer. */
	private SegmentReviewer segmentReviewer = null;
	
	/**
	 * Instantiates a new editor factory.
	 *
	 * @param project the project
	 * @param segmentReviewer the segment reviewer
	 */
	public SegmentEditorFactory(
			final Project project, 
			final SegmentReviewer segmentReviewer
	) {
		this.project = project;
		this.segmentReviewer = segmentReviewer;
	}
	
	/**
	 * Requests the correct empty editor for the given supervision mode and segment.
	 *
	 * @param mode the supervision mode
	 * @param segment the segment
	 * @return the segment editor
	 */
	public SegmentEditor requestEmptyEditorForSupervisionMode(
			final SupervisionMode mode, 
			final Segment segment
		) {
		// Use the segment's input method, or the project's if the segment has none.
		
		// Select between either the scrolling text editor or the labeling editor
		switch (mode) {
		// These four modes share one choice, driven by the segment's or project's input method
		// rather than by the mode itself.
		case HYPOTHESIS:
		case TYPING:
		case LABELING:
		case REFERENCE:
			// Only LABELING, AIDED_POST_EDIT and AIDED input methods get the labeling editor; any
			// other input method, including one matching none of these, falls through to the
			// scrolling text editor.
			if (
				segment.getSegmentOrProjectInputMethod(project) == InputMethod.LABELING
				|| 
				segment.getSegmentOrProjectInputMethod(project) == InputMethod.AIDED_POST_EDIT
				||
				segment.getSegmentOrProjectInputMethod(project) == InputMethod.AIDED
			) {
				// Post-editing is enabled only for AIDED_POST_EDIT; plain LABELING and AIDED open
				// the labeling editor without it.
				boolean doPostEdit = 
						(segment.getSegmentOrProjectInputMethod(project) == InputMethod.AIDED_POST_EDIT);
				return SegmentLabelingEditor.Factory.requestEmptyEditor(
						project, 
						segmentReviewer,
						doPostEdit
				);
			}
			else {
				return ScrollingSegmentTextEditor.Factory.requestEmptyEditor(project, segmentReviewer);
			}
		// Segmentation modes all use the word segmentation editor.
		case UNSEGMENTED:
			return WordSegmentationEditor.Factory.requestEmptyEditor(project, segmentReviewer);
		case SEGMENTED:
			return WordSegmentationEditor.Factory.requestEmptyEditor(project, segmentReviewer);
		case REFERENCE_SEGMENTATION:
			return WordSegmentationEditor.Factory.requestEmptyEditor(project, segmentReviewer);
		default:
			// Any supervision mode not listed above gets the plain text editor, so a newly added
			// mode lands here unless given its own case.
			return SegmentTextEditor.Factory.requestEmptyEditor(project, segmentReviewer);
		}
	}
}
