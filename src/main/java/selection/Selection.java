package selection;

import datamodels.segment.Segment;

/**
 * An abstraction of anything that the user can select in the application.
 *
 *
 */
public abstract class Selection {

	/** @return null, by default */
	public Segment getAssociatedSegmentOrNull() {
		return null;
	}

	/**
	 * Subclasses change this result only by overriding getAssociatedSegmentOrNull.
	 */
	public boolean hasAssociatedSegment() {
		if (getAssociatedSegmentOrNull() != null) {
			return true;
		}
		return false;
	}

}
