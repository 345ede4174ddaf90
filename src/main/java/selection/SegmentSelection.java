package selection;

import datamodels.segment.Segment;

/**
 * When a {@link Segment} is to be shown in the {@link AnnotationEditor}, this class is used for (almost) every purpose.
 * 
 * It represents a segment (some have one, some don't, so {@link Segment} instance cannot suffice) and the interactions
 * with it.
 *
 */
public class SegmentSelection extends Selection {

	/**
	 * Not final, unlike the audio variants, and may hold null; toString then throws.
	 */
	protected Segment segment;

	public SegmentSelection(Segment segment) {
		this.segment = segment;
	}
	
	public Segment getSegment() {
		return segment;
	}
	
	@Override
	public Segment getAssociatedSegmentOrNull() {
		return segment;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("SegmentSelection(").append(segment.getSegmentNumber()).append(")").toString();
	}

}
