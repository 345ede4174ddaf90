/*
 * Moves a selection forward and backward through the segment list, skipping segments that are not
 * editable, and finds the first editable segment not confirmed as correct. Each method first finds
 * the selected segment's index by identity, and -1 means no element matched. A found segment
 * becomes a selection through the injected SegmentSelectionModel, or a NoSelection when it is not
 * editable, so both setters must be called before navigating.
 */
package view.models;

import controller.TranscriptionController;

import datamodels.Project;
import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.Segment;

import selection.NoSelection;
import selection.Selection;

public class DefaultNavigationModel implements NavigationModel {
	
	protected SegmentListModel segmentListModel;
	protected SegmentSelectionModel segmentSelectionModel;

	public void setSegmentListModel(SegmentListModel segmentListModel) {
		this.segmentListModel = segmentListModel;
	}
	public void setSegmentSelectionModel(SegmentSelectionModel segmentSelectionModel) {
		this.segmentSelectionModel = segmentSelectionModel;
	}
	
	@Override
	public boolean hasSuccessor(Selection selection) {
		int index = this.getIndexOfSelection(selection);

		// search next editable segment
		while( ( index >= 0 ) && ( index < segmentListModel.getSize() ) 
				&& !  ( segmentListModel.getElementAt(index).isEditable() )){
			index++;
		}
		
		// This is true when an editable segment sits at or after the selected index but before the
		// last index. With a list of 5 and the selection at 4, the check 4 < 4 fails.
		if(    (index < segmentListModel.getSize() - 1) && (index >= 0)
				&& segmentListModel.getElementAt(index).isEditable() ) {
			return true;
		}
		return false;
	}
	
	@Override
	public Selection getSuccessor(Selection selection) {
		int index = getIndexOfSelection(selection);
		
		Segment newSegment;
		if (index <= -1) {
			// no selection yet: get first segment
			newSegment = segmentListModel.getElementAt(0);
		} else {
			// get this segment
			newSegment = segmentListModel.getElementAt(index);
		}
		
		// search next editable segment
		if( index < segmentListModel.getSize() - 1){
		// The loop starts after index, which is at 0 when nothing is selected. It stops at the
		// first editable segment or at the last element. Example: size 5, selected 2, segment 3
		// not editable and 4 editable gives 4. If 4 were not editable as well, NoSelection
		// results.
		do{
			 newSegment = segmentListModel.getElementAt(++index);
		}while( (!newSegment.isEditable()) && (segmentListModel.getSize() > (index+1)));
		
		}
		return getSelectionForSegment(newSegment, index);
	}
	
	@Override
	public boolean hasPredecessor(Selection selection) {
		int index = getIndexOfSelection(selection);	
		
		while( ( index >= 0 ) 
				&& !  ( segmentListModel.getElementAt(index).isEditable() )){
			index--;
		}
		
		// The backward scan includes the selected segment itself, so any editable segment at or
		// before it counts.
		if( index >= 0 ) {
			return true;
		}
		return false;
	}
	
	@Override
	public Selection getPredecessor(Selection selection) {
		
		int index = getIndexOfSelection(selection);
		
		if( index <= -1){
			// Starting at the list size lets the first decrement land on the last segment.
			index = segmentListModel.getSize();
		}
		// search previous editable segment
		if( index > 0) {
		do{
			index = index-1;
		}while( (index > 0) && (!segmentListModel.getElementAt(index).isEditable()) && (segmentListModel.getSize() > (index+1)));
		
		}
		// When the selection is the first segment, index stays 0 and that same segment is
		// returned.
		Segment newSegment = segmentListModel.getElementAt(index);
		return getSelectionForSegment(newSegment, index);
	}
	
	@Override
	public boolean hasUnconfirmed() {
		int index = 0;
		// search next unconfirmed segment
		while( (index < segmentListModel.getSize()) 
				&& 
				(    ! ( segmentListModel.getElementAt(index).isEditable() ) 
						||
						segmentListModel.getElementAt(index).getActiveAnnotation().getConfidence() 
								== DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT
				)
			){
			index++;
		}

		// Unlike hasSuccessor, an unconfirmed segment found at the last index also gives true.
		if (index < segmentListModel.getSize()) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public Selection getFirstUnconfirmed() {
		int index = -1;
		Segment newSegment = segmentListModel.getElementAt(0);
		// search next unconfirmed segment
		if (index < segmentListModel.getSize()-1) {
			do {
				// Counting from 0, this stops on the first editable segment that is not
				// CONFIRMED_AS_CORRECT, or on the last element whatever its state.
				newSegment = segmentListModel.getElementAt(++index);
			} while(
				(segmentListModel.getSize() > (index+1))
				&&
				(
					(newSegment.getActiveAnnotation().getConfidence() 
							== DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT)
					||
					!newSegment.isEditable()
				)
			);
		}
		return getSelectionForSegment(newSegment, index);
	}
	
	protected Selection getSelectionForSegment(Segment segment, int index) {
		if (segment.isEditable()) {
			return segmentSelectionModel.selectionForSegment(segmentListModel, index);
		} else {
			return new NoSelection();
		}
		
	}

	protected int getIndexOfSelection(Selection selection) {
		for (int i=0; i<segmentListModel.getSize(); i++) {
			// Uses identity, not equals, so only the very same segment object matches.
			if (segmentListModel.getElementAt(i) == selection.getAssociatedSegmentOrNull()) {
				return i;
			}
		}
		return -1;
	}
	
	protected Project curProject() {
		return TranscriptionController.instance().getProject();
	}
	
	
}
