package view.generalpurpose;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;

/**
 * A ButtonGroup whose selected button can also be deselected, leaving no button selected.
 */
public class SelectButtonGroup extends ButtonGroup {
	private static final long serialVersionUID = 1L;

	@Override
	public void setSelected(ButtonModel model, boolean selected) {
		// ButtonGroup ignores deselection; here, deselecting the selected model leaves no button
		// selected.
		if (!selected && model == getSelection())
			clearSelection();
		else
			super.setSelected(model, selected);
	}
}
