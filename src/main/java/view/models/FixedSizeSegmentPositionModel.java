/*
 * Maps recording time in seconds to a normalized position from 0 to 1 and back. Every segment gets
 * the same extent, 1 divided by the segment count, whatever its duration, and times scale linearly
 * within a segment's slot.
 */
package view.models;

import datamodels.segment.Segment;

public class FixedSizeSegmentPositionModel implements SegmentPositionModel {

	private SegmentListModel segmentsListModel;

	public FixedSizeSegmentPositionModel(SegmentListModel segmentsListModel) {
		this.segmentsListModel = segmentsListModel;
	}

	@Override
	public double getPositionOfSegment(int segmentIndex) {
		// With 4 segments the extent is 0.25, so segment 2 starts at position 0.5.
		return segmentIndex * getUniformExtent();
	}

	@Override
	public double getExtentOfSegment(int segmentIndex) {
		return getUniformExtent();
	}

	@Override
	public double convertSecondsToPosition(double seconds) {
		// Case 1: Seconds lie within a segment
		for (int i = 0; i < segmentsListModel.getSize(); i++) {
			Segment curSegment = segmentsListModel.getElementAt(i);
			if (curSegment.getTimeFrom() <= seconds
					&& curSegment.getTimeTo() >= seconds) {
				// Fraction of the segment already elapsed; a time halfway through segment 2 of 4
				// gives 0.5 here and 2 * 0.25 + 0.5 * 0.25 = 0.625 below.
				double relativePosWithinSegment = (seconds - curSegment
						.getTimeFrom())
						/ (curSegment.getTimeTo() - curSegment.getTimeFrom());
				return i * getUniformExtent() + relativePosWithinSegment
						* getUniformExtent();
			}
		}

		// Case 2: No segments, or seconds lie before the first segment
		if (segmentsListModel.getSize() == 0
				|| seconds < segmentsListModel.getElementAt(0).getTimeFrom())
			return 0;

		// Case 3: Seconds lie between two segments
		for (int i = 1; i < segmentsListModel.getSize(); i++) {
			Segment prevSegment = segmentsListModel.getElementAt(i - 1);
			Segment curSegment = segmentsListModel.getElementAt(i);
			if (prevSegment.getTimeTo() <= seconds
					&& curSegment.getTimeFrom() >= seconds) {
				// A time in the gap before segment i snaps to that segment's start position, so
				// gaps take no width on the position scale.
				return i * getUniformExtent();
			}
		}

		// Case 4: Seconds lie after the last segment
		return 1;
	}

	@Override
	public double convertPositionToSeconds(double pos) {
		// If no eligible segment list is available
		if (segmentsListModel.getSize() == 0) {
			return 0;
		}

		// ID of corresponding segment
		int correspondingSegmentId = (int) (pos * segmentsListModel.getSize());

		// Force it to validity
		if (correspondingSegmentId < 0)
			correspondingSegmentId = 0;
		// A pos of 1.0 gives index n, so it is clamped to the last segment, where the relative
		// position then works out to 1.
		if (correspondingSegmentId >= segmentsListModel.getSize())
			correspondingSegmentId = segmentsListModel.getSize() - 1;

		// Relative position witin segment
		double relativePosWithinSegment = (pos - correspondingSegmentId
				* getUniformExtent())
				* segmentsListModel.getSize();

		Segment correspondingSegment = segmentsListModel
				.getElementAt(correspondingSegmentId);
		// Inverse of the example above: pos 0.625 with 4 segments gives index 2 and relative
		// position (0.625 - 0.5) * 4 = 0.5, hence the midpoint of segment 2 in seconds.
		return correspondingSegment.getTimeFrom()
				+ (correspondingSegment.getTimeTo() - correspondingSegment
						.getTimeFrom()) * relativePosWithinSegment;
	}

	private double getUniformExtent() {
		return 1.0 / segmentsListModel.getSize();
	}

}
