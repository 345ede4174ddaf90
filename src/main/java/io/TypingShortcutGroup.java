/*
 * Supplies the text-editing shortcut group with id "TYPING". It accepts focus on text components,
 * segment radio buttons and scrolling segment editors, and names TYPING_SHORTCUTS as its profile
 * attribute key. It defines default primary and alternative key bindings for token, marker, undo,
 * redo, cancel and confirm actions. Both default maps are built lazily on first request, cached,
 * and exposed only as unmodifiable views.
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

import view.segment.ScrollingSegmentTextEditor;
import view.segment.SegmentRadioButton;

public class TypingShortcutGroup extends KeyboardShortcutGroup {

    private Map<ActionResource, KeyStroke> primaryDefaultShortcuts = null;
    private Map<ActionResource, KeyStroke> alternativeDefaultShortcuts = null;
    
    public TypingShortcutGroup(UserProfile userProfile) {
        super(userProfile);
        this.userProfile = userProfile;
        // Runs after super() and after the field initializers, so both default-map fields are
        // still null here and the userProfile field is already set.
        restoreDefaultShortcuts();
    }
    
    @Override
    public String getId() {
        return "TYPING";
    }

    @Override
    public String getLabel() {
        return "Text editing"; // TODO Localization
    }

    @Override
    public boolean supportsFocusedComponent(Component focusedComponent) {
        // instanceof is false for null, so a missing focus owner yields false.
        if (focusedComponent instanceof JTextComponent || focusedComponent instanceof SegmentRadioButton || focusedComponent instanceof ScrollingSegmentTextEditor) {
            return true;
        }
        return false;
    }
    
    @Override
    protected UserProfile.ProfileAttributes getProfilePropertiesKey() {
        return UserProfile.ProfileAttributes.TYPING_SHORTCUTS;
    }

    @Override
    protected Map<ActionResource, KeyStroke> getPrimaryDefaultShortcuts() {
        
        if(primaryDefaultShortcuts == null) {
            primaryDefaultShortcuts = new HashMap<>(); // use KeyEvent constants instead of KeyStroke.getKeyStroke(String...) if you want to check for uniqueness
            primaryDefaultShortcuts.put(ActionResource.CANCEL_EDITING_SEGMENT, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
            primaryDefaultShortcuts.put(ActionResource.NEXT_TOKEN, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
            // Tab alone and Shift+Tab are different KeyStrokes, so one key serves next and
            // previous token, told apart by its modifier.
            primaryDefaultShortcuts.put(ActionResource.PREVIOUS_TOKEN, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK));
            primaryDefaultShortcuts.put(ActionResource.NEXT_ANNOTATION_MARKER, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
            primaryDefaultShortcuts.put(ActionResource.PREVIOUS_ANNOTATION_MARKER, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
            primaryDefaultShortcuts.put(ActionResource.UNDO, KeyStroke.getKeyStroke(KeyEvent.VK_Z, SYSTEM_COMMAND_KEY));
            primaryDefaultShortcuts.put(ActionResource.REDO, KeyStroke.getKeyStroke(KeyEvent.VK_Y, SYSTEM_COMMAND_KEY));
            // The only default built from a key name string instead of a KeyEvent constant; it
            // carries no modifiers.
            primaryDefaultShortcuts.put(ActionResource.CONFIRM_SEGMENT_CHECK_OR_NEXT, KeyStroke.getKeyStroke("ENTER"));
        }
        
        return Collections.unmodifiableMap(primaryDefaultShortcuts);
    }


    @Override
    protected Map<ActionResource, KeyStroke> getAlternativeDefaultShortcuts() {
        
        if(alternativeDefaultShortcuts == null) {
            alternativeDefaultShortcuts = new HashMap<>();
            // Tab and Shift+Tab are also the primary keys for next and previous token, so across
            // the two maps each of these keystrokes is bound to two actions.
            alternativeDefaultShortcuts.put(ActionResource.NEXT_ANNOTATION_MARKER, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
            alternativeDefaultShortcuts.put(ActionResource.PREVIOUS_ANNOTATION_MARKER, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK));
        }
        
        return Collections.unmodifiableMap(alternativeDefaultShortcuts);
    }

}
