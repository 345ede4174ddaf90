/*
 * Enters edit mode through the transcription controller once a selection change has finished on an
 * editable segment; every other list notification is ignored.
 */
package controller;

import datamodels.segment.Segment;

import java.util.List;

import javax.swing.SwingUtilities;

import selection.Selection;

import view.models.SegmentListModel;

/**
 * Enters edit mode when an editable {@link Segment} is selected.
 */
public class EditOnSelectionController implements SegmentListModel.SegmentListDataListener{

	@Override
	public void contentsChanged() {
	}

	@Override
	public void selectionChanged(Selection newSelection) {
	}

	@Override
	public void selectionChangeFinished(Selection newSelection) {
		// Selections without a segment, or whose segment is not editable, leave edit mode
		// untouched.
		if (!newSelection.hasAssociatedSegment()
				|| !newSelection.getAssociatedSegmentOrNull().isEditable())
			return;

		final Runnable enableEditRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					TranscriptionController.instance().enterEditModeIfApplicable();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		};
		// Queued on the Swing event thread rather than run directly, so edit mode is entered only
		// after the events already waiting there have been handled.
		SwingUtilities.invokeLater(enableEditRunnable);
	}

	@Override
	public void segmentationChanged(List<Segment> newSegments) {
	}

}
