/*
 * Copies an annotation so that it reports a different supervision mode. A
 * WordSegmentationAnnotation goes through its copying constructor; any other
 * SerializingSegmentAnnotation is wrapped, and the wrapper shares the base's state, so text,
 * segment, confidence and setConfidence all act on the base while getMode reports the new mode.
 */
package datamodels.segment;

import org.json.simple.JSONArray;

public class SegmentAnnotationFactory {

	/**
	 * Copies the annotation under a new supervision mode. A
	 * WordSegmentationAnnotation gets a real copy, any other annotation is
	 * wrapped.
	 */
	public static SegmentAnnotation copyAnnotationChangingSupervisionMode(
			SupervisionMode newSupervisionMode,
			SerializingSegmentAnnotation annotation) {
		if (annotation instanceof WordSegmentationAnnotation)
			return new WordSegmentationAnnotation(
					(WordSegmentationAnnotation) annotation,
					newSupervisionMode);
		else
			return new SegmentAnnotationWrapper(annotation,
					newSupervisionMode);
	}

	/**
	 * Wrapper that delegates everything to the base annotation except the
	 * supervision mode.
	 */
	private static class SegmentAnnotationWrapper extends
			SerializingSegmentAnnotation {
		/**
		 * Held by reference, so later changes to the base show through the wrapper.
		 */
		private SerializingSegmentAnnotation baseAnnotation;
		private SupervisionMode newSupervisionMode;

		public SegmentAnnotationWrapper(
				SerializingSegmentAnnotation annotation,
				SupervisionMode newSupervisionMode) {
			this.baseAnnotation = annotation;
			this.newSupervisionMode = newSupervisionMode;
		}

		@Override
		public SupervisionMode getMode() {
			// The inherited pack calls getMode, so the packed mode identifier, creator and type
			// come from the new mode while text, confidence and tokens come from the base.
			return newSupervisionMode;
		}

		@Override
		public String getReadableStringRepresentation() {
			return baseAnnotation.getReadableStringRepresentation();
		}

		@Override
		public String getPersistentStringRepresentation() {
			return baseAnnotation.getPersistentStringRepresentation();
		}

		@Override
		public Segment getSegment() {
			return baseAnnotation.getSegment();
		}

		@Override
		public ConfidenceLevel getConfidence() {
			return baseAnnotation.getConfidence();
		}

		@Override
		public void setConfidence(ConfidenceLevel confidence) {
			baseAnnotation.setConfidence(confidence);
		}

		@Override
		public int getNumPotentialEdits() {
			return baseAnnotation.getNumPotentialEdits();
		}

		@Override
		protected JSONArray tokensToYaml() {
			return baseAnnotation.tokensToYaml();
		}

		@Override
		protected boolean tokensRedundant() {
			return baseAnnotation.tokensRedundant();
		}

		/**
		 * Delegates to the base, so the active flag reflects the base's view of activity, not the
		 * new mode.
		 */
		@Override
		public boolean isActiveAnnotation() {
			return baseAnnotation.isActiveAnnotation();
		}

	}

	/**
	 * Only the static factory method is meant to be used.
	 */
	private SegmentAnnotationFactory() {
	}

}
