/*
 * Maps segment times onto a 0-to-1 scale by dividing seconds by the total duration, so position 0
 * is time 0 and position 1 is totalDuration. Segment bounds are read from the shared
 * SegmentListModel on every call, so later list changes show up at once.
 */
package view.models;

/**
 * 
 * A SegmentPositionModel which aligns segments to time.
 *
 */
public class TimeAlignedSegmentPositionModel implements SegmentPositionModel {
	
	private SegmentListModel segmentsListModel;
	private double totalDuration;
	
	public TimeAlignedSegmentPositionModel(SegmentListModel segmentsListModel, double totalDuration) {
		this.segmentsListModel = segmentsListModel;
		this.totalDuration = totalDuration;
	}

	@Override
	public double getPositionOfSegment(int segmentIndex) {
		return segmentsListModel.getElementAt(segmentIndex).getTimeFrom() / totalDuration;
	}

	@Override
	public double getExtentOfSegment(int segmentIndex) {
		// Extent is segment length over total duration; a 2 to 4 second segment with totalDuration
		// 10 gives (4 - 2) / 10 = 0.2.
		return (segmentsListModel.getElementAt(segmentIndex).getTimeTo() - segmentsListModel.getElementAt(segmentIndex).getTimeFrom())
				/ totalDuration;
	}

	@Override
	public double convertSecondsToPosition(double seconds) {
		return seconds / totalDuration;
	}

	@Override
	public double convertPositionToSeconds(double pos) {
		return pos * totalDuration;
	}

}
