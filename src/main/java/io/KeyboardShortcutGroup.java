package io;

import actions.ActionResource;

import datamodels.UserProfile;

import java.awt.Component;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.KeyStroke;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Base class for a named set of action shortcuts; each action carries a primary and an alternative
 * key stroke, taken from the user profile when saved there, else from the subclass defaults.
 */
public abstract class KeyboardShortcutGroup {

	protected final int SYSTEM_COMMAND_KEY = Toolkit.getDefaultToolkit().
            getMenuShortcutKeyMask();
	
		
	// constructor ---------------------------------------------------------
	
	protected UserProfile userProfile = null;
	private final List<ShortcutActionPair> shortcuts;
	
	/**
	 * Creates a new shortcut group. Attempts to read the group's shortcuts from the
	 * given user profile. If none are present, the default key strokes are used.
	 */
	protected KeyboardShortcutGroup(UserProfile userProfile) {
		this.userProfile = userProfile;
		shortcuts = new LinkedList<>();
		
		// An action gets one pair if it appears in either default map; a missing key stroke stays
		// null.
		Set<ActionResource> allActions = new HashSet<>();
		allActions.addAll(getPrimaryDefaultShortcuts().keySet());
		allActions.addAll(getAlternativeDefaultShortcuts().keySet());
		
		for (ActionResource curAR: allActions)
		{
			KeyStroke primary = null;
			KeyStroke alternative = null;
			
			if (getPrimaryDefaultShortcuts().containsKey(curAR))
			{
				primary = getPrimaryDefaultShortcuts().get(curAR);
			}
			if (getAlternativeDefaultShortcuts().containsKey(curAR))
			{
				alternative = getAlternativeDefaultShortcuts().get(curAR);
			}
			shortcuts.add(getUserOrDefaultShortcut(curAR, primary, alternative));
		}
	}
		
	protected abstract Map<ActionResource, KeyStroke> getPrimaryDefaultShortcuts();
	protected abstract Map<ActionResource, KeyStroke> getAlternativeDefaultShortcuts();
	
	// informational functions
	
	/**
	 * Checks if an instance of this group can provide shortcuts for the
	 * given component.
	 * @return true, if this shortcut group can provide shortcuts for components of
	 *    the given class.
	 */
	public abstract boolean supportsFocusedComponent(Component focusedComponent);
	
	/**
	 * Returns an internal ID for this shortcut group. Must be unique among all
	 * active shortcut groups.
	 */
	public abstract String getId();
	
	/**
	 * Returns the label of this group for displaying in the GUI.
	 */
	public abstract String getLabel();
	
	/**
	 * Gets a list of all key stroke / actions pairs that are currently
	 * allowed in the system.
	 * Should not be modified from outside.
	 */
	public final List<ShortcutActionPair> getAvailableShortcutActionPairs() {
		List<ShortcutActionPair> availableList = new LinkedList<>();
		
		for (ShortcutActionPair pair : getShortcutActionPairs())
		{
			// An action is available only when its profile property is true; a missing property
			// counts as false.
			if ((Boolean) userProfile.getProperty(pair.getAction(), false))
			{
				availableList.add(pair);
			}
		}
		return availableList;
	}
	
	/**
	 * Cache of shortcuts saved in the profile, built once on the first lookup; it stays null if
	 * the profile holds none or the outer parse fails, and each later lookup then retries the
	 * parse.
	 */
	private Map<ActionResource, ShortcutActionPair> defaultShortcuts = null;
	
	protected final ShortcutActionPair getUserOrDefaultShortcut(
			ActionResource actionResource, 
			KeyStroke keystroke,
			KeyStroke alternativeKeyStroke)
	{	
		ShortcutActionPair pair = getUserShortcutActionPairOrNull(actionResource);
		if (pair == null)
		{
			// Defaults start out enabled.
			pair = new ShortcutActionPair(keystroke, alternativeKeyStroke, actionResource, true);
		}
		return pair;
	}
	
	protected final ShortcutActionPair getUserOrDefaultShortcut(
			ActionResource actionResource, 
			KeyStroke keystroke)
	{	
		return getUserOrDefaultShortcut(actionResource, keystroke, null);
	}
	
	/**
	 * Searches the user profile (if available) for a shortcut associated with the given 
	 * action.
	 * @return The saved shortcut, null if none has been set by the user.
	 */
	protected final ShortcutActionPair getUserShortcutActionPairOrNull(ActionResource actionResource)
	{
		if (defaultShortcuts == null)
		{
			if (userProfile.hasAttribute(getProfilePropertiesKey()))
			{
				try {
					// fake the surrounding array notation required for parsing to work with json simple
					String parseString = "{\"array\":" + userProfile.getAttribute(getProfilePropertiesKey()) + "}";
					JSONObject jObj = (JSONObject) new JSONParser().parse(parseString);
					JSONArray array = (JSONArray) jObj.get("array");
					parseSavedShortcuts(array);
				}
				catch(ParseException pe){
					pe.printStackTrace();
				}
			}
		}
		
		if (defaultShortcuts == null) return null;
		return defaultShortcuts.get(actionResource);
	}
	
	private Map<ActionResource, ShortcutActionPair> parseSavedShortcuts(
			final JSONArray array)
	{
		// Assigned before parsing, so a ParseException partway through leaves the entries read so
		// far in place while the method returns null.
		defaultShortcuts = new HashMap<>();
		try
		{		
			for (Object item : array)
			{
				// Each array element is itself a JSON string that holds one shortcut object.
				JSONObject jObj = (JSONObject) new JSONParser().parse((String) item);
				ActionResource actionResource = ActionResource.valueOf(jObj.get("action").toString());
				KeyStroke keyStroke = null;
				KeyStroke altKeyStroke = null;
				// A missing keyCode leaves the key stroke null, and a missing modifiers entry
				// means 0 (no modifiers).
				if (jObj.containsKey("keyCode"))
				{
					int modifier = 0;
					if (jObj.containsKey("modifiers"))
					{
						modifier = Integer.valueOf(jObj.get("modifiers").toString());
					}
					keyStroke = KeyStroke.getKeyStroke(
							Integer.valueOf(jObj.get("keyCode").toString()), modifier);
				}
				if (jObj.containsKey("altKeyCode"))
				{
					int altModifiers = 0;
					if (jObj.containsKey("altModifiers"))
					{
						altModifiers = Integer.valueOf(jObj.get("altModifiers").toString());
					}
					altKeyStroke = KeyStroke.getKeyStroke(
							Integer.valueOf(jObj.get("altKeyCode").toString()),
							altModifiers);
				}
				
				// The "enabled" entry is required; without it toString() on the null value throws.
				boolean enabled = Boolean.valueOf(jObj.get("enabled").toString());
				defaultShortcuts.put(actionResource, 
						new ShortcutActionPair(keyStroke, altKeyStroke, actionResource, enabled));
			}
		}
		catch(ParseException pe){
			pe.printStackTrace();
			return null;
		}
		return defaultShortcuts;
	}
	
	protected abstract UserProfile.ProfileAttributes getProfilePropertiesKey();
	
	/**
	 * Writes all scheduled keystrokes to the user profile.
	 */
	public final void saveToProfile() throws IOException
	{
		JSONArray array = new JSONArray();
		// Only available pairs are saved, so shortcuts for disabled actions drop out of the
		// profile on the next save.
		for (ShortcutActionPair shortcut : getAvailableShortcutActionPairs())
		{
			array.add(shortcut.getJsonString());
		}
		userProfile.setAttribute(getProfilePropertiesKey(), array);
		userProfile.saveChanges();
	}
	
	// scheduling key stokes
	
	protected final List<ShortcutActionPair> getShortcutActionPairs()
	{
		return shortcuts;
	}
	
	/**
	 * Resets key strokes in place; enabled flags stay as they are, and an action with no default
	 * in a map gets a null stroke there.
	 */
	public final void restoreDefaultShortcuts()
	{
		for (ShortcutActionPair shortcut : shortcuts)
		{
			if (getPrimaryDefaultShortcuts().containsKey(shortcut.getAction()))
			{
				shortcut.setPrimaryKeyStroke(getPrimaryDefaultShortcuts().get(shortcut.getAction()));
			}
			else
			{
				shortcut.setPrimaryKeyStroke(null);
			}
			
			if (getAlternativeDefaultShortcuts().containsKey(shortcut.getAction()))
			{
				shortcut.setAlternativeKeyStroke(getAlternativeDefaultShortcuts().get(shortcut.getAction()));
			}
			else
			{
				shortcut.setAlternativeKeyStroke(null);
			}
		}
	}
}
