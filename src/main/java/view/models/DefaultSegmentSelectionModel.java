/*
 * Builds the selection object for a segment. It returns a SegmentAudioSelection when the current
 * project has audio playback enabled and a plain SegmentSelection otherwise.
 */
package view.models;

import controller.TranscriptionController;

import datamodels.Project;
import datamodels.segment.Segment;

import java.util.Iterator;

import properties.FeatureProperties;

import selection.SegmentAudioSelection;
import selection.SegmentSelection;
import selection.Selection;

public class DefaultSegmentSelectionModel implements SegmentSelectionModel {

	@Override
	public Selection selectionForSegment(SegmentListModel segmentListModel,
			int index) {
		if((Boolean)curProject().getProperty(FeatureProperties.AUDIO_PLAYBACK_ENABLED, false)){
			return new SegmentAudioSelection(segmentListModel.getElementAt(index));
		}else {
			return new SegmentSelection(segmentListModel.getElementAt(index));
		}
	}

	@Override
	public Selection selectionForSegment(SegmentListModel segmentListModel,
			Segment segment) {
		
		// TODO: serious rewrite: SegmentListModel should support this with less cost
		
		// Find index belonging to Segment;
		// there's no interface for accessing a SegmentList in random fashion
		int i = 0;
		// Walks the list from the start, counting positions and matching by equals. The cost grows
		// with the list length, and a segment not in the list ends in IllegalArgumentException.
		Iterator<Segment> iterator = segmentListModel.getIterator();
		while(iterator.hasNext()){
			Segment listModelSegment = iterator.next();
			if(segment.equals(listModelSegment)){
				return selectionForSegment(segmentListModel, i);
			}
			i++;
		}
		throw new IllegalArgumentException();
	}
	
	/**
	 * The project is read from the controller singleton on every call, so a newly loaded project
	 * is picked up.
	 */
	protected Project curProject() {
		return TranscriptionController.instance().getProject();
	}

}
