package view.models;

import datamodels.InputMethod;
import datamodels.segment.SupervisionMode;

/**
 * Decides which supervision mode an editor uses, given the base panel's mode and the input method.
 */
public interface EditingModel {
	
	/**
	 * @param baseMode The supervision mode of the corresponding base panel
	 * @param inputMethod   The input method
	 * @return supervision mode applied for editing 
	 */
	public SupervisionMode getTargetForBaseSupervisionMode(SupervisionMode baseMode,
			InputMethod inputMethod);

}
