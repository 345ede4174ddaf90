/*
 * Routes each segment to one of two wrapped selection models based on its tag. Segments whose tag
 * asks for no context go to the first model, and all others go to the second, with the same list
 * and index passed along.
 */
package view.models;

import datamodels.segment.Segment;

import selection.Selection;

/**
 * Delegates to the no-context model for segments whose tag specifies no
 * segment context, otherwise to the context model.
 */
public class SwitchSegmentContextSelectionModel extends DefaultSegmentSelectionModel {
	private final SegmentSelectionModel noContextSelectionModel;
	private final SegmentSelectionModel contextSelectionModel;

	public SwitchSegmentContextSelectionModel(SegmentSelectionModel noContextSelectionModel, SegmentSelectionModel contextSelectionModel) {
		this.noContextSelectionModel = noContextSelectionModel;
		this.contextSelectionModel = contextSelectionModel;
	}
	
	/**
	 * Only the index-based overload is overridden in this class.
	 */
	@Override
	public Selection selectionForSegment(SegmentListModel segmentListModel, int index) {
		Segment mainSegment = segmentListModel.getElementAt(index);
		if (mainSegment.tagSpecifiesNoSegmentContext()) {
			return noContextSelectionModel.selectionForSegment(segmentListModel, index);
		}
		return contextSelectionModel.selectionForSegment(segmentListModel, index);
	}
}
