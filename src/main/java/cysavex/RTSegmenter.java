package cysavex;

/**
 * Interface for classes which find a response time segmentation
 *
 */
public interface RTSegmenter {
	/**
	 * Builds a segmentation of the words in data, starting at startTime.
	 */
	public abstract SegmentPath findSegmentation(RTData data, double startTime);
}
