package view.models;

import datamodels.segment.Segment;

import properties.FeatureProperties;

import selection.SegmentAudioContextSelection;
import selection.SegmentSelection;
import selection.Selection;

/**
 * Inactive and active segments are selected with audio context when audio
 * playback is enabled.
 */
public class SimpleSegmentContextSelectionModel extends DefaultSegmentSelectionModel {
	@Override
	public Selection selectionForSegment(SegmentListModel segmentListModel, int index) {
		Segment mainSegment = segmentListModel.getElementAt(index);
		// Without audio playback there is no context, just the bare segment.
		if ((boolean) curProject().getProperty(FeatureProperties.AUDIO_PLAYBACK_ENABLED, false)) {
			Double contextBefore;
			Double contextAfter;
	
			// Editable segments get a wider context window than non-editable ones.
			if (!mainSegment.isEditable()) {
				contextBefore = getContextBeforeInactive(mainSegment, segmentListModel, index);
				contextAfter = getContextAfterInactive(mainSegment, segmentListModel, index);
			} else {
				contextBefore = getContextBeforeActive(mainSegment, segmentListModel, index);
				contextAfter = getContextAfterActive(mainSegment, segmentListModel, index);
			}
	
			return new SegmentAudioContextSelection(mainSegment, contextBefore, contextAfter);
        } else {
			return new SegmentSelection(mainSegment);
        }
	}

	private Double getContextBeforeInactive(Segment mainSegment, SegmentListModel segmentListModel, int index) {
		// show context before and after segment for inactive segments
		return Math.max(0.01, mainSegment.getTimeFrom() - 0.5);
	}

	private Double getContextAfterInactive(Segment mainSegment, SegmentListModel segmentListModel, int index) {
		// show context before and after segment for inactive segments
		return mainSegment.getTimeTo() + 0.5;
	}

	private Double getContextBeforeActive(Segment mainSegment, SegmentListModel segmentListModel, int index) {
		// show more context before and after segment for active segment
		return Math.max(0.01, mainSegment.getTimeFrom() - 1.5);
	}

	/**
	 * Active segments get 1.5 s before but only 0.75 s after.
	 */
	private Double getContextAfterActive(Segment mainSegment, SegmentListModel segmentListModel, int index) {
		// show more context before and after segment for active segment
		return mainSegment.getTimeTo() + 0.75;
	}
}
