package view.generalpurpose;

import actions.ActionResource;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

public class ShortnameToolBarButton extends JButton {
	private static final long serialVersionUID = 1L;

	private Action action;

	public ShortnameToolBarButton(ActionResource resource) {
		setPropertiesFromResource(resource);
		// An empty titled border gives the button a visible outline.
		setBorder(BorderFactory.createTitledBorder(""));
	}
	
	@Override protected void configurePropertiesFromAction(Action newAction) {
		action = newAction;
		// set our own things from the action
		setPropertiesFromAction(action);
	}
	
	@Override public Dimension getPreferredSize() {
		Dimension parentPreferred = super.getPreferredSize();
		// A minimum width of 50 px keeps short-named buttons from getting too narrow.
		int prefWidth = 50;
		if (parentPreferred.width > prefWidth) prefWidth = parentPreferred.width;
		return new Dimension(prefWidth, parentPreferred.height);
	}

	/**
	 * Sets the text, icon, tooltip text, and mnemonic of the button from the Action
	 */
	private void setPropertiesFromAction(Action action) {
		setMnemonicFromAction(action);
		setToolTipTextFromAction(action);

		mySetIconFromAction(action);
		// A "Short Name" value on the action wins over Action.NAME.
		String text = (String)action.getValue("Short Name");
		if (text == null)
			text = (String)action.getValue(Action.NAME);
		setShortnameText(text);
		
		setActionCommandFromAction(action);
		setEnabledFromAction(action);
		setDisplayedMnemonicIndexFromAction(action, false);
		
		refreshOrientation();
	}
	
	public void setPropertiesFromResource(ActionResource resource) {
		setProperties(resource.getShortName(), resource.getToolTipText(), resource.getIcon24());
	}
	
	public void setProperties(String text, String toolTipText, ImageIcon icon) {		
		setShortnameText(text);
		setToolTipText(toolTipText);
		setIcon(icon);
		
		refreshOrientation();
	}
	
	public void refreshOrientation() {
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
	}
	
	private void setMnemonicFromAction(Action action) {
		Integer n = action == null ? null : (Integer)action.getValue(Action.MNEMONIC_KEY);
		setMnemonic((n == null) ? 0 : n.intValue());
	}
	

	private void setShortnameText(String text) {
		boolean hideText = getHideActionText();
		// Text is cleared when hideActionText is set.
		setText(hideText ? null : text);
	}
	
	private void setToolTipTextFromAction(Action action) {
		// Assumes the action is not null, unlike the mnemonic and icon helpers.
		setToolTipText((String)action.getValue(Action.SHORT_DESCRIPTION));
	}

	/**
	 * State # 1: small icon, large icon
	 * State # 2: small icon, no large icon
	 * State # 3: no small icon, large icon
	 * State # 4: no small icon, no large icon
	 */
	private void mySetIconFromAction(Action action) {
		Icon icon = null;
		if (action != null) {
			// The large icon is preferred; the small one is used only when there is no large one.
			icon = (Icon) action.getValue(Action.LARGE_ICON_KEY);
			if (icon == null) {
				icon = (Icon) action.getValue(Action.SMALL_ICON);
			}
		}
		
		setIcon(icon);
	}
	
	private void setActionCommandFromAction(Action action) {
		setActionCommand(
				(action != null) ?
						(String) action.getValue(Action.ACTION_COMMAND_KEY) : null);
	}
	
	private void setEnabledFromAction(Action action) {
		setEnabled(action.isEnabled());
	}
	
	/**
	 * Update the displayed mnemonic accordingly.
	 * if {@code fromPropertyChange} is true, this method was called due to a property change.
	 */
	private void setDisplayedMnemonicIndexFromAction(Action action, boolean fromPropertyChange) {
		Integer iValue = (action == null) ? null : (Integer)action.getValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY);
			
		// Avoid changing if it hasn't been explicitly set
		if (fromPropertyChange || iValue != null) {	
			int value;
	
			if (iValue == null) {
				value = -1;
			}
			else {
				value = iValue.intValue();
	
				String text = getText();
	
				// An index beyond the text would point at no character, so -1 is used to show no
				// mnemonic.
				if (text == null || value >= text.length()) {
					value = -1;
				}
			}
	
			setDisplayedMnemonicIndex(value);
		}
	}
}
