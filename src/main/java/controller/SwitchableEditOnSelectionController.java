package controller;

import datamodels.segment.Segment;

import java.util.List;

import javax.swing.SwingUtilities;

import selection.Selection;

import view.models.SegmentListModel;

/**
 * Supervises the list of segments and switches the mode from selection to editing if
 * an editable segment is selected. 
 */
public class SwitchableEditOnSelectionController implements SegmentListModel.SegmentListDataListener {
	
	@Override
	public void contentsChanged() {
		//Do nothing
	}

	@Override
	public void selectionChanged(Selection newSelection){
		//Do nothing
	}

	@Override
	public void selectionChangeFinished(Selection newSelection){
		// Edit mode is entered only after a selection has finished on an editable segment, and
		// only if the segment's tag does not ask for a review first.
		if(newSelection.hasAssociatedSegment() && newSelection.getAssociatedSegmentOrNull().isEditable()){
			Segment segment = newSelection.getAssociatedSegmentOrNull();
			
			if(!segment.tagSpecifiesStartWithSegmentReview()){
				// Deferred to the event dispatch thread so that it runs after the selection
				// handling has completed.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						try{
							TranscriptionController.instance().enterEditModeIfApplicable();
						}catch(NullPointerException e){	//Can occur while the controllers are not fully initialized.
							e.printStackTrace();
						}
					}
	
				});
			}
		}
	}

	@Override
	public void segmentationChanged(List<Segment> newSegments) {

	}

}
