/*
 * Maps a base panel's supervision mode and the input method to the mode used for editing. The
 * hypothesis, typing and reference base modes follow the input method, LABELING stays LABELING,
 * and every segmentation-related mode becomes SEGMENTED.
 */
package view.models;

import datamodels.InputMethod;
import datamodels.segment.SupervisionMode;

public class DefaultEditingModel implements EditingModel {

	@Override
	public SupervisionMode getTargetForBaseSupervisionMode(SupervisionMode baseMode,
			InputMethod inputMethod) {
		switch (baseMode) {
		case HYPOTHESIS:
		case TYPING:
		case REFERENCE:
			if (   inputMethod==InputMethod.FROM_SCRATCH 
					|| inputMethod==InputMethod.POST_EDIT 
					|| inputMethod==InputMethod.AIDED 
					|| inputMethod==InputMethod.AIDED_POST_EDIT) {
				return SupervisionMode.TYPING;
			} else if (inputMethod==InputMethod.LABELING) {
				return SupervisionMode.LABELING;
			} else {
				return SupervisionMode.TYPING; // who else accepts typed entry?
			}
		case LABELING:
			return SupervisionMode.LABELING; // same for all input methods 
		case UNSEGMENTED:
			return SupervisionMode.SEGMENTED; // same for all input methods
		case SEGMENTED:
			return SupervisionMode.SEGMENTED; // same for all input methods
		case REFERENCE_SEGMENTATION: 
			return SupervisionMode.SEGMENTED;
		}
		// Reached only when baseMode matches none of the cases above.
		throw new IllegalArgumentException();
	}

}
