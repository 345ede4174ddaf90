/*
 * Builds the Selection for one segment of a list, given either by its index or by the segment
 * itself.
 */
package view.models;

import datamodels.segment.Segment;

import selection.Selection;

public interface SegmentSelectionModel {
	public Selection selectionForSegment(SegmentListModel segmentListModel, int index);
	public Selection selectionForSegment(SegmentListModel segmentListModel, Segment segment);
}
