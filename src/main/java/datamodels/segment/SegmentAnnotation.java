/*
 * Contract for one annotation of a segment: its mode, readable and persistent text, edit count,
 * confidence, owning segment and serialization through pack.
 */
package datamodels.segment;

import io.yaml.DataPacker;

public interface SegmentAnnotation extends DataPacker {

	public abstract SupervisionMode getMode();

	public abstract String getReadableStringRepresentation();

	public abstract String getPersistentStringRepresentation();

	public abstract int getNumPotentialEdits();

	public abstract boolean isActiveAnnotation();

	public abstract Segment getSegment();

	public abstract ConfidenceLevel getConfidence();

	public abstract void setConfidence(ConfidenceLevel confidence);

}
