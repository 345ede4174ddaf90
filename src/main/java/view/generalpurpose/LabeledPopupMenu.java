package view.generalpurpose;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

/**
 * A popup menu that shows its label as a header above the items, which the standard
 * look-and-feels do not paint.
 */
public class LabeledPopupMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;

	public LabeledPopupMenu(String label) {
		// Passing the label to super keeps it available through getLabel.
		super(label);
		JLabel header = new JLabel(label);
		header.setFont(header.getFont().deriveFont(Font.BOLD));
		header.setBorder(new EmptyBorder(2, 5, 2, 5));
		// The header and the separator are the menu's first two components, so added items start
		// at index 2.
		add(header);
		addSeparator();
	}
}
