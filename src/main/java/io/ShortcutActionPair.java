package io;

import actions.ActionResource;

import javax.swing.KeyStroke;

import org.json.simple.JSONObject;

/*
 * A ShortcutActionPair tells you which key combination should invoke which action. 
 * It also knows whether or not it is currently active.
 */
public class ShortcutActionPair {

    /*
     * Default and alternative key stroke might be shared with other shortcuts groups. 
     * It is the caller's responsibility to prevent ambiguous shortcuts.
     */
    private KeyStroke primaryKeyStroke = null; // this might be any combination of control, shift, cmd, alt, and some regular key, such that it invokes the intended action
    /**
     * Optional second key stroke for the same action; null means none, and it is left out of the
     * JSON.
     */
    private KeyStroke alternativeKeyStroke = null; //e.g. shift+tab to go to the previous token
    private ActionResource action;
    /**
     * Pairs start enabled unless a constructor says otherwise.
     */
    private boolean enabled = true; //most shortcutActionPairs will probably be enabled
    
    public ShortcutActionPair(ActionResource action) {
        this.action = action;
    }
    
    public ShortcutActionPair(KeyStroke keyStroke, ActionResource action) {
        this.primaryKeyStroke = keyStroke;
        this.action = action;
    }
    
    public ShortcutActionPair(KeyStroke keyStroke, ActionResource action, boolean enabled) {
        this(keyStroke, action);
        this.enabled = enabled;
    }
    
    /**
     * Chains through the three-argument constructor, so the primary stroke, action and enabled
     * flag are set before the alternative.
     */
    public ShortcutActionPair(KeyStroke primaryKeyStroke, KeyStroke alternativeKeyStroke, ActionResource action, boolean enabled) {
        this(primaryKeyStroke, action, enabled);
        this.alternativeKeyStroke = alternativeKeyStroke;
    }
    
    /**
     * A null primary stroke means the action has no key bound; getJsonString then leaves out
     * "modifiers" and "keyCode".
     */
    public boolean hasPrimaryKeyStroke() {
        if (primaryKeyStroke != null) {
            return true;
        }
        return false;
    }
    
    public KeyStroke getPrimaryKeyStroke() {
        return primaryKeyStroke;
    }
    
    /**
     * Change the primary key stroke.
     * @param keyStroke
     */
    public void setPrimaryKeyStroke(KeyStroke keyStroke) {
        //TODO secure this method against calls from outside the KeyboardShortcutGroup
        this.primaryKeyStroke = keyStroke;
    }
    
    public boolean hasAlternativeKeyStroke() {
        if (alternativeKeyStroke != null) {
            return true;
        }
        return false;
    }
    
    public KeyStroke getAlternativeKeyStroke() {
        return alternativeKeyStroke;
    }
    
    /**
     * Change the alternative key stroke.
     * @param keyStroke
     */
    public void setAlternativeKeyStroke(KeyStroke keyStroke) {
        //TODO secure this method against calls from outside the KeyboardShortcutGroup
        this.alternativeKeyStroke = keyStroke;
    }

    public ActionResource getAction() {
        return action;
    }
    
    public void setAction(ActionResource action) {
        this.action = action;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * You can de/activate single shortcut mappings, but you should usually
     * do that by disabling its entire shortcutGroup if the action doesn't make
     * sense in this context.
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        // Shows only the primary stroke and the action; the alternative stroke and the enabled
        // flag are not printed.
        return new StringBuilder().append("(").append(primaryKeyStroke).append(" => ").append(action).append(")").toString();
    }
    
    public static interface ShortcutPropertyListener {
        /**
         * Informs a listener about changes to a shortcut's key stroke or activation state.
         * @param shortcutActionPair
         */
        public void shortcutChanged(ShortcutActionPair shortcutActionPair);
    }

    /**
     * Keys are "action", "enabled", then "modifiers"/"keyCode" and "altModifiers"/"altKeyCode"
     * only when that stroke is set. The action must not be null, or toString throws.
     */
    public String getJsonString() {
    	JSONObject jsonObject = new JSONObject();
    	
    	// add stuff to jsonObject
    	jsonObject.put("action", action.toString());
    	jsonObject.put("enabled", enabled);
    	if(this.hasPrimaryKeyStroke()) {
    		// Stores the raw modifier mask and key code, so a KeyStroke can be rebuilt from these
    		// two ints.
    		jsonObject.put("modifiers", primaryKeyStroke.getModifiers());
    		jsonObject.put("keyCode", primaryKeyStroke.getKeyCode());
    	}
    	if(this.hasAlternativeKeyStroke()) {
    		jsonObject.put("altModifiers", alternativeKeyStroke.getModifiers());
    		jsonObject.put("altKeyCode", alternativeKeyStroke.getKeyCode());
    	}
    	
		return jsonObject.toJSONString();
    }
}
