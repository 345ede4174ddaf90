package view.models;

/**
 * Represents the visual vertical positions of segments.
 */
public interface SegmentPositionModel {
	/**
	 * Positions and extents are fractions of the full height, in [0,1].
	 */
	public double getPositionOfSegment(int segmentIndex);
	public double getExtentOfSegment(int i);
	public double convertSecondsToPosition(double seconds);
	public double convertPositionToSeconds(double pos);
}
