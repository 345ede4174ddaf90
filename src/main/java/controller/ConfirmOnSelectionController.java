package controller;

import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.Segment;

import java.util.List;

import javax.swing.SwingUtilities;

import selection.Selection;

import view.models.SegmentListModel;

/**
 * Controller automatically confirms segments (to CONFIRMED_AS_CORRECT) once they are selected.
 * (under the assumption that any modifications to them are already done, otherwise the segment
 * is marked as confirmed without any modifications).
 *
 */
public class ConfirmOnSelectionController implements SegmentListModel.SegmentListDataListener {

	@Override
	public void contentsChanged() {
	}

	@Override
	public void selectionChanged(final Selection newSelection) {
		// Confirm this segment if it has not been confirmed yet.
		if(newSelection.hasAssociatedSegment() && newSelection.getAssociatedSegmentOrNull().isEditable()) {
			// The confidence change is deferred to the event thread, after the current selection
			// handling has finished.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Sets CONFIRMED_AS_CORRECT only when the confidence is still UNKNOWN, so a
					// confidence that was already set is never overwritten. Only the annotation
					// for the segment's active supervision mode is changed.
					if(newSelection.getAssociatedSegmentOrNull().getAnnotation(
							newSelection.getAssociatedSegmentOrNull().getActiveSupervisionMode()).getConfidence() 
										== DiscreteConfidenceLevel.UNKNOWN) {
						newSelection.getAssociatedSegmentOrNull().getAnnotation(
							newSelection.getAssociatedSegmentOrNull().getActiveSupervisionMode()).setConfidence(
								DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT);
					}
				}
			});
		}
	}

	@Override
	public void selectionChangeFinished(Selection newSelection) {
	}

	@Override
	public void segmentationChanged(List<Segment> newSegments) {
	}

}
