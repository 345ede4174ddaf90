/*
 * Pairs a toolbar button with a narrow downward-arrow button in one horizontal row, and clicking
 * the arrow pops up the given menu below the main button. The arrow button copies the main
 * button's heights so both line up. Enabling or disabling the panel carries over to the arrow.
 */
package view.generalpurpose;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.plaf.basic.BasicArrowButton;

public class ToolBarDropdownButton extends JPanel {
	private static final long			serialVersionUID	= 1L;
	private ShortnameToolBarButton button;
	private JPopupMenu dropdownMenu;
	private DropDownButton dropdownButton;
	
	// ++++ Constructor ++++ //
	
	public ToolBarDropdownButton(ShortnameToolBarButton button, JPopupMenu dropdown) {
		this.button = button;
		this.dropdownMenu = dropdown;
		this.dropdownButton = new DropDownButton("v");
		
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(button);
		
		dropdownButton.addActionListener(new DropdownButtonActionListener());
		add(dropdownButton);
	}

	
	
	private class DropdownButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The menu is anchored to the main button, not the arrow, at x 0 and y equal to the
			// button's height, so its top-left corner sits at the main button's bottom-left edge.
			dropdownMenu.show(button, 0, button.getHeight());
		}
	}
	
	@Override
	public void setEnabled(boolean value) {
		super.setEnabled(value);
		// JPanel.setEnabled does not reach child components, so the arrow is switched here; the
		// main button's own state is not changed.
		dropdownButton.setEnabled(value);
	}
	
	// ********************************************************************** //
	
	/** Arrow button that opens the dropdown menu; as high as the main button. */
	private class DropDownButton extends BasicArrowButton {

		private static final long serialVersionUID = 1L;

		private static final int myWidth = 20;
		
		public DropDownButton(String text) {
			super(BasicArrowButton.SOUTH);
			this.setBorder(BorderFactory.createEmptyBorder());
		}

		
		
		
		@Override
		public Dimension getMinimumSize() {
			// The width is fixed at 20 pixels and the height comes from the main button, so
			// BoxLayout gives both buttons the same height.
			return new Dimension(DropDownButton.myWidth, ToolBarDropdownButton.this.button.getMinimumSize().height);
		}
		
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(DropDownButton.myWidth, ToolBarDropdownButton.this.button.getPreferredSize().height);
		}
		
		@Override
		public Dimension getMaximumSize() {
			return new Dimension(DropDownButton.myWidth, ToolBarDropdownButton.this.button.getMaximumSize().height);
		}
		
	}
}
