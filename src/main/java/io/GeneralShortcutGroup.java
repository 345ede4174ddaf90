/*
 * Supplies the shortcut group whose id and label are "General": it accepts any focused component,
 * names GENERAL_SHORTCUTS as its user profile key, and provides two tables of default key strokes.
 * KeyboardShortcutGroup calls the overridden getters. Each default table is built on its first
 * request and cached in a field, so later calls return read-only views over the same map. The
 * scroll defaults depend on the os.name system property, and the first build fixes them.
 */
package io;

import actions.ActionResource;

import datamodels.UserProfile;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.KeyStroke;

public class GeneralShortcutGroup extends KeyboardShortcutGroup {

	/**
	 * Creates a new instance of {@link GeneralShortcutGroup}.
	 */
	public GeneralShortcutGroup(UserProfile userProfile) {
		super(userProfile);
		this.userProfile = userProfile;
	}

	@Override
	public String getId() {
		return "General";
	}

	@Override
	public String getLabel() {
		return "General";
	}

	@Override
	public boolean supportsFocusedComponent(Component focusedComponent) {
		// Returns true whatever component is passed, so these shortcuts apply wherever focus is.
		return true;
	}

	@Override
	protected UserProfile.ProfileAttributes getProfilePropertiesKey() {
		// Key that identifies this group's entry in the user profile.
		return UserProfile.ProfileAttributes.GENERAL_SHORTCUTS;
	}

	/**
	 * Lazily built cache for getPrimaryDefaultShortcuts; null until the first call.
	 */
	private Map<ActionResource, KeyStroke> primaryDefaultShortcuts = null;

	@Override
	protected Map<ActionResource, KeyStroke> getPrimaryDefaultShortcuts() {
		if (primaryDefaultShortcuts == null) {
			primaryDefaultShortcuts = new HashMap<ActionResource, KeyStroke>();
			// Most defaults pair a letter or sign key with SYSTEM_COMMAND_KEY; the page keys use
			// no modifier (0).
			primaryDefaultShortcuts.put(ActionResource.ZOOM_IN,
					KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, SYSTEM_COMMAND_KEY));
			primaryDefaultShortcuts.put(ActionResource.ZOOM_OUT,
					KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, SYSTEM_COMMAND_KEY));
			primaryDefaultShortcuts.put(ActionResource.PLAYPAUSE,
					KeyStroke.getKeyStroke(KeyEvent.VK_P, SYSTEM_COMMAND_KEY));
			primaryDefaultShortcuts.put(ActionResource.REPLAY_SEGMENT,
					KeyStroke.getKeyStroke(KeyEvent.VK_R, SYSTEM_COMMAND_KEY));
			primaryDefaultShortcuts.put(ActionResource.SELECT_AUDIO_UNTIL_END,
					KeyStroke.getKeyStroke(KeyEvent.VK_A, SYSTEM_COMMAND_KEY));
			primaryDefaultShortcuts.put(ActionResource.PAGE_UP, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
			primaryDefaultShortcuts.put(ActionResource.PAGE_DOWN, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
			primaryDefaultShortcuts.put(ActionResource.SEGMENT_UNSURE_NEXT,
					KeyStroke.getKeyStroke(KeyEvent.VK_U, SYSTEM_COMMAND_KEY));

			// The preferred scrolling shortcuts are different on Mac OS
			if (System.getProperty("os.name").equals("Mac OS X")) {
				primaryDefaultShortcuts.put(ActionResource.SCROLL_UP,
						KeyStroke.getKeyStroke(KeyEvent.VK_UP, SYSTEM_COMMAND_KEY + KeyEvent.ALT_DOWN_MASK));
				primaryDefaultShortcuts.put(ActionResource.SCROLL_DOWN,
						KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, SYSTEM_COMMAND_KEY + KeyEvent.ALT_DOWN_MASK));
			} else {
				primaryDefaultShortcuts.put(ActionResource.SCROLL_UP,
						KeyStroke.getKeyStroke(KeyEvent.VK_UP, SYSTEM_COMMAND_KEY));
				primaryDefaultShortcuts.put(ActionResource.SCROLL_DOWN,
						KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, SYSTEM_COMMAND_KEY));
			}

		}
		// It may be possible, that this map will be altered in the list, consuming it.
		// Therefore, we wrap the list in an unmodifyableMap
		return Collections.unmodifiableMap(primaryDefaultShortcuts);
	}

	/**
	 * Cache for getAlternativeDefaultShortcuts; it is filled on first use, like the primary table.
	 */
	private Map<ActionResource, KeyStroke> alternativeDefaultShortcuts = null;

	@Override
	protected Map<ActionResource, KeyStroke> getAlternativeDefaultShortcuts() {
		if (alternativeDefaultShortcuts == null) {
			alternativeDefaultShortcuts = new HashMap<ActionResource, KeyStroke>();
			// Second binding for ZOOM_IN: the equals key with Shift and SYSTEM_COMMAND_KEY.
			alternativeDefaultShortcuts.put(ActionResource.ZOOM_IN,
					KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, SYSTEM_COMMAND_KEY + KeyEvent.SHIFT_MASK));

			if (System.getProperty("os.name").equals("Mac OS X")) {
				alternativeDefaultShortcuts.put(ActionResource.SCROLL_UP,
						KeyStroke.getKeyStroke(KeyEvent.VK_I, SYSTEM_COMMAND_KEY));
				alternativeDefaultShortcuts.put(ActionResource.SCROLL_DOWN,
						KeyStroke.getKeyStroke(KeyEvent.VK_K, SYSTEM_COMMAND_KEY));
			} else {
				alternativeDefaultShortcuts.put(ActionResource.SCROLL_UP,
						KeyStroke.getKeyStroke(KeyEvent.VK_I, SYSTEM_COMMAND_KEY));
				alternativeDefaultShortcuts.put(ActionResource.SCROLL_DOWN,
						KeyStroke.getKeyStroke(KeyEvent.VK_K, SYSTEM_COMMAND_KEY));
			}

		}
		// It may be possible, that this map will be altered in the list, consuming it.
		// Therefore, we wrap the list in an unmodifyableMap
		return Collections.unmodifiableMap(alternativeDefaultShortcuts);
	}

}
