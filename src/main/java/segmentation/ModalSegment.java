/*
 * Holds one segment as a start and end index plus a position in an ordered list of supervision
 * modes, and looks the actual mode up in that list only when asked.
 */
package segmentation;

import datamodels.segment.SupervisionMode;

import java.util.List;

public class ModalSegment {
	private int startIndex;
	private int endIndex;
	private int supervisionModeIndex;
	private List<SupervisionMode> orderedSupervisionModes;

	public ModalSegment(int startIndex, int endIndex, int supervisionModeIndex,
			List<SupervisionMode> orderedSupervisionModes) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.supervisionModeIndex = supervisionModeIndex;
		this.orderedSupervisionModes = orderedSupervisionModes;
	}
	public int getStartIndex() {
		return startIndex;
	}
	public int getEndIndex() {
		return endIndex;
	}
	
	public int getSupervisionModeIndex() {
		return supervisionModeIndex;
	}
	/**
	 * Reads the list stored at construction, so later changes to that list change the result; an
	 * index outside the list throws.
	 */
	public SupervisionMode getSupervisionMode(){
		return this.orderedSupervisionModes.get(supervisionModeIndex);
	}
}
