/*
 * Defines a shortcut group, labelled Control, that applies whenever focus is outside a text
 * component and is saved under the NONTYPING_SHORTCUTS profile attribute. Both default maps are
 * built lazily on their first call. The superclass constructor calls them to seed its shortcut
 * list, and restoring defaults reads them again.
 */
package io;

import actions.ActionResource;

import datamodels.UserProfile;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public class NontypingShortcutGroup extends KeyboardShortcutGroup {

	public NontypingShortcutGroup(UserProfile userProfile) {
		super(userProfile);
	}

	
	@Override
	public String getId() {
		return "NON-TYPING";
	}
	
	@Override
	public String getLabel() {
		return "Control";
	}


	@Override
	public boolean supportsFocusedComponent(Component focusedComponent) {
		// Any JTextComponent, subclasses included, turns this group off, so its plain TAB and
		// ENTER bindings never apply while a text field has focus.
		return !(focusedComponent instanceof JTextComponent);
	}


	@Override
	protected UserProfile.ProfileAttributes getProfilePropertiesKey() {
		return UserProfile.ProfileAttributes.NONTYPING_SHORTCUTS;
	}
	
	/**
	 * The superclass constructor calls the getters before this class's field initializers run.
	 * These null initializers therefore reset the maps built during construction, and the next
	 * call builds them again.
	 */
	private Map<ActionResource, KeyStroke> primaryDefaultShortcuts = null;
	private Map<ActionResource, KeyStroke> alternativeDefaultShortcuts = null;

	@Override
	protected Map<ActionResource, KeyStroke> getPrimaryDefaultShortcuts() {
		if (primaryDefaultShortcuts == null)
		{
			primaryDefaultShortcuts = new HashMap<>();
			primaryDefaultShortcuts.put(ActionResource.ENTER_EDIT_FIRST_TOKEN, KeyStroke.getKeyStroke("TAB"));
			primaryDefaultShortcuts.put(ActionResource.ENTER_EDIT, KeyStroke.getKeyStroke(KeyEvent.VK_E, SYSTEM_COMMAND_KEY));
			primaryDefaultShortcuts.put(ActionResource.CONFIRM_SEGMENT_NEXT, KeyStroke.getKeyStroke("ENTER"));
			// On Mac OS X, previous and next segment add Alt to the command key; the name must
			// match exactly, and other systems use the command key alone.
			if (System.getProperty("os.name").equals("Mac OS X"))
			{
				primaryDefaultShortcuts.put(ActionResource.PREVIOUS_SEGMENT, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, SYSTEM_COMMAND_KEY+InputEvent.ALT_DOWN_MASK));
				primaryDefaultShortcuts.put(ActionResource.NEXT_SEGMENT, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, SYSTEM_COMMAND_KEY+InputEvent.ALT_DOWN_MASK));
			}
			else
			{
				primaryDefaultShortcuts.put(ActionResource.PREVIOUS_SEGMENT, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, SYSTEM_COMMAND_KEY));
				primaryDefaultShortcuts.put(ActionResource.NEXT_SEGMENT, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, SYSTEM_COMMAND_KEY));
			}
		}
		// Callers get a read-only view, so the cached defaults cannot be changed through the
		// returned map.
		return Collections.unmodifiableMap(primaryDefaultShortcuts);
	}
	
	@Override
	protected Map<ActionResource, KeyStroke> getAlternativeDefaultShortcuts() {
		if (alternativeDefaultShortcuts == null)
		{
			alternativeDefaultShortcuts = new HashMap<>();
			if (System.getProperty("os.name").equals("Mac OS X"))
			{
				alternativeDefaultShortcuts.put(ActionResource.PREVIOUS_SEGMENT, KeyStroke.getKeyStroke(KeyEvent.VK_J, SYSTEM_COMMAND_KEY));
				alternativeDefaultShortcuts.put(ActionResource.NEXT_SEGMENT, KeyStroke.getKeyStroke(KeyEvent.VK_L, SYSTEM_COMMAND_KEY));
			}
			else
			{
				alternativeDefaultShortcuts.put(ActionResource.PREVIOUS_SEGMENT, KeyStroke.getKeyStroke(KeyEvent.VK_J, SYSTEM_COMMAND_KEY));
				alternativeDefaultShortcuts.put(ActionResource.NEXT_SEGMENT, KeyStroke.getKeyStroke(KeyEvent.VK_L, SYSTEM_COMMAND_KEY));
			}
		}
		return Collections.unmodifiableMap(alternativeDefaultShortcuts);
	}
	
}
