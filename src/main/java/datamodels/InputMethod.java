/*
 * Ways of entering annotations, each with the label shown in the GUI; lookup is by constant name
 * or by that label.
 */
package datamodels;

public enum InputMethod {
	FROM_SCRATCH ("From scratch (simple)"),
	POST_EDIT ("Post edit (simple)"),
	AIDED ("From-scratch"),
	AIDED_POST_EDIT ("Post-editing"),
	LABELING ("Segment Labeling");

	private final String guiLabel;
	public String getGuiLabel() { return guiLabel; }
	
	InputMethod(String guiLabel) {
		this.guiLabel = guiLabel;
	}

	/**
	 * Unknown names fall back to POST_EDIT; a null name makes valueOf throw NullPointerException,
	 * which this catch does not handle.
	 */
	public static InputMethod valueOfOrDefault(String name) {
		try {
			if (InputMethod.valueOf(name) == null) {
				return POST_EDIT;
			}
			return InputMethod.valueOf(name);
		} catch (IllegalArgumentException e) {
			return POST_EDIT;
		}
	}

	/**
	 * Exact, case-sensitive label match; a null label throws NullPointerException and an unknown
	 * one IllegalArgumentException.
	 */
	public static InputMethod itemForGuiLabel(String guiLabel) {
		for (InputMethod item : values()) {
			if (guiLabel.equals(item.guiLabel)) {
				return item;
			}
		}
		throw new IllegalArgumentException();
	}
}
