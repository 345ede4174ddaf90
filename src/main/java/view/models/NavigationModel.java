/*
 * Contract for stepping between selections in segment order, for connecting to the list and
 * selection models, and for locating unconfirmed segments.
 */
package view.models;

import selection.Selection;

public interface NavigationModel {
	public boolean hasSuccessor(Selection selection);
	public Selection getSuccessor(Selection selection);
	public boolean hasPredecessor(Selection selection);
	public Selection getPredecessor(Selection selection);
	public void setSegmentListModel(SegmentListModel segmentListModel);
	void setSegmentSelectionModel(SegmentSelectionModel segmentSelectionModel);
	boolean hasUnconfirmed();
	Selection getFirstUnconfirmed();
}
