package view.models;

/**
 * A SegmentPositionModel which positions the segments in a discrete manner,
 * regardless of time. The length of a segment is 1/SegmentList.size
 * 
 *
 */
public class TimelessFixedSizeSegmentPositionModel implements
		SegmentPositionModel {

	private SegmentListModel segmentsListModel;

	public TimelessFixedSizeSegmentPositionModel(
			SegmentListModel segmentsListModel) {
		this.segmentsListModel = segmentsListModel;
	}

	@Override
	public double getPositionOfSegment(int segmentIndex) {
		// Segments sit at index times a fixed width. With 4 segments they start at 0, 0.25, 0.5
		// and 0.75, independent of time.
		return segmentIndex * getUniformExtent();
	}

	@Override
	public double getExtentOfSegment(int segmentIndex) {
		return getUniformExtent();
	}

	@Override
	public double convertSecondsToPosition(double seconds) {
		// This layout has no time axis, so converting between seconds and position is not
		// supported.
		throw new UnsupportedOperationException();
	}

	@Override
	public double convertPositionToSeconds(double pos) {
		throw new UnsupportedOperationException();
	}

	private double getUniformExtent() {
		// Double division: an empty list yields Infinity instead of throwing.
		return 1 / (double) segmentsListModel.getSize();
	}
}
