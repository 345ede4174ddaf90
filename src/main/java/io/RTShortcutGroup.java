/*
 * Supplies the shortcut group whose id and label are both "RT". It supports no focused component
 * and names RT_SHORTCUTS as its profile attribute key. Its defaults are N and S with the system
 * command key, for next and skip segment, and it has no alternative bindings. Each default map is
 * built on the first call to its getter, cached in a field, and handed out only as an unmodifiable
 * view.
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

public class RTShortcutGroup extends KeyboardShortcutGroup {

    private Map<ActionResource, KeyStroke> primaryDefaultShortcuts = null;
    private Map<ActionResource, KeyStroke> alternativeDefaultShortcuts = null;
    
    public RTShortcutGroup(UserProfile userProfile) {
        super(userProfile);
        this.userProfile = userProfile;
    }
    
    @Override
    public String getId() {
        return "RT";
    }

    @Override
    public String getLabel() {
        return "RT";
    }

    @Override
    public boolean supportsFocusedComponent(Component focusedComponent) {
        // Fixed at false, so this group accepts no focused component, null included.
        return false;
    }

    
    @Override
    protected UserProfile.ProfileAttributes getProfilePropertiesKey() {
        return UserProfile.ProfileAttributes.RT_SHORTCUTS;
    }

    @Override
    protected Map<ActionResource, KeyStroke> getPrimaryDefaultShortcuts() {
        
        // Built once; later calls return a view of the same cached map.
        if(primaryDefaultShortcuts == null) {
            primaryDefaultShortcuts = new HashMap<>(); // use KeyEvent constants instead of KeyStroke.getKeyStroke(String...) if you want to check for uniqueness
            primaryDefaultShortcuts.put(ActionResource.NEXT_SEGMENT, KeyStroke.getKeyStroke(KeyEvent.VK_N, SYSTEM_COMMAND_KEY));
            primaryDefaultShortcuts.put(ActionResource.SKIP_SEGMENT, KeyStroke.getKeyStroke(KeyEvent.VK_S, SYSTEM_COMMAND_KEY));
        }
        
        return Collections.unmodifiableMap(primaryDefaultShortcuts);
    }

    @Override
    protected Map<ActionResource, KeyStroke> getAlternativeDefaultShortcuts() {
        
        if(alternativeDefaultShortcuts == null) {
            // Left empty, so callers get an empty map, not null.
            alternativeDefaultShortcuts = new HashMap<>();
        }
        
        return Collections.unmodifiableMap(alternativeDefaultShortcuts);
    }

}
