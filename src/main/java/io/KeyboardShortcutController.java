package io;

import actions.ActionResource;
import actions.CustomAction;
import actions.ShortcutEnabledComponent;
import actions.ShortcutEnabledComponent.ShortcutSupport;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Activates the shortcuts of those groups that apply to the focused component, and runs the
 * shortcut's action when its key is pressed.
 * 
 * Key presses are only handled inside the main window, so dialogs such as the shortcut preferences
 * keep their keys. A press goes to the nearest registered component around the focus owner; if
 * that component leaves the action to its parent (ASK_PARENT), or none is registered there, it
 * goes to the default component.
 */
public class KeyboardShortcutController {

	private final Map<ActionResource, CustomAction> actionMap;
	private final List<KeyboardShortcutGroup> shortcutGroups;
	private final JFrame mainWindow;
	/**
	 * addIfAbsent makes registration idempotent, and key dispatch can iterate the list while it
	 * changes without taking a lock.
	 */
	private final CopyOnWriteArrayList<ShortcutEnabledComponent> components = new CopyOnWriteArrayList<>();
	private final List<KeyboardShortcutChangedListener> listeners = new CopyOnWriteArrayList<>();
	private ShortcutEnabledComponent defaultComponent = null;
	/**
	 * Remembered so that update() can recompute the pairs for the same component.
	 */
	private Component focusedComponent = null;
	/** The enabled group pairs that apply to the focused component. */
	private volatile List<ShortcutActionPair> activePairs = new LinkedList<>();
	/**
	 * One pair per key stroke of activePairs (primary and alternative), holding the stroke as its
	 * primary; the strokes the components were told about and the keys that are dispatched.
	 */
	private volatile List<ShortcutActionPair> activeShortcuts = new LinkedList<>();

	private final AWTEventListener keyListener = new AWTEventListener() {
		@Override
		public void eventDispatched(AWTEvent event) {
			if (event.getID() == KeyEvent.KEY_PRESSED) {
				dispatchKeyPressed((KeyEvent) event);
			}
		}
	};

	private final PropertyChangeListener focusListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			Component focused = (Component) event.getNewValue();
			// Focus moving into a dialog or another window leaves the main window's shortcuts
			// unchanged.
			if (focused != null && SwingUtilities.getRoot(focused) == mainWindow) {
				activateShortcutsForFocusedComponent(focused);
			}
		}
	};

	public KeyboardShortcutController(Map<ActionResource, CustomAction> actionMap, List<KeyboardShortcutGroup> shortcutGroups,
			JFrame mainWindow) {
		this.actionMap = actionMap;
		this.shortcutGroups = shortcutGroups;
		this.mainWindow = mainWindow;
		// An AWTEventListener, unlike a KeyEventDispatcher, lets the key press still reach other
		// listeners such as the keystroke logger; consuming it keeps it from the key bindings.
		Toolkit.getDefaultToolkit().addAWTEventListener(keyListener, AWTEvent.KEY_EVENT_MASK);
		// permanentFocusOwner rather than focusOwner, so temporary focus changes, such as to a
		// popup menu, do not switch the shortcuts.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", focusListener);
	}

	/**
	 * Registering a component again has no effect.
	 */
	public void registerComponent(ShortcutEnabledComponent component) {
		// A newly registered component gets the shortcuts that are already active; a repeated
		// registration would get them twice.
		if (components.addIfAbsent(component)) {
			for (ShortcutActionPair shortcut : activeShortcuts) {
				component.activateShortcutIfApplicable(shortcut, actionMap);
			}
		}
	}

	public void setDefaultComponent(ShortcutEnabledComponent component) {
		this.defaultComponent = component;
	}

	public void addShortcutsChangedListener(KeyboardShortcutChangedListener listener) {
		listeners.add(listener);
	}

	/**
	 * Activates the shortcuts of the groups supporting the given component; listeners are told if
	 * this changes the active shortcuts.
	 */
	public void activateShortcutsForFocusedComponent(Component focused) {
		focusedComponent = focused;
		List<ShortcutActionPair> pairs = pairsForComponent(focused);
		// The lists are compared pair by pair in order. If they are equal, activate() is skipped,
		// which would otherwise deactivate everything, reactivate it and notify the listeners.
		if (!pairs.equals(activePairs)) {
			activate(pairs);
		}
	}

	/**
	 * Re-reads the groups, whose pairs may have been changed in place (shortcut preferences).
	 */
	public void update() {
		// Always activates, without the equality check: pairs changed in place would compare equal
		// to the active ones.
		activate(pairsForComponent(focusedComponent));
	}

	/**
	 * @return the active shortcuts, one per key stroke; none has a null key stroke.
	 */
	public List<ShortcutActionPair> getShortcutsList() {
		// A view of the current list. activate() and deactivateShortcuts() replace the list
		// instead of changing it, so a view handed out earlier keeps the old shortcuts.
		return Collections.unmodifiableList(activeShortcuts);
	}

	public void deactivateShortcuts() {
		for (ShortcutEnabledComponent component : components) {
			for (ShortcutActionPair shortcut : activeShortcuts) {
				component.deactivateShortcutForAction(shortcut);
			}
		}
		// New lists rather than clear(), so views returned by getShortcutsList are not changed
		// under their holders.
		activePairs = new LinkedList<>();
		activeShortcuts = new LinkedList<>();
	}

	public void close() {
		Toolkit.getDefaultToolkit().removeAWTEventListener(keyListener);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", focusListener);
		// A focus change since deactivateShortcuts() may have activated shortcuts again.
		deactivateShortcuts();
		components.clear();
		listeners.clear();
		defaultComponent = null;
	}

	private List<ShortcutActionPair> pairsForComponent(Component focused) {
		List<ShortcutActionPair> pairs = new LinkedList<>();
		for (KeyboardShortcutGroup group : shortcutGroups) {
			if (group.supportsFocusedComponent(focused)) {
				for (ShortcutActionPair pair : group.getAvailableShortcutActionPairs()) {
					if (pair.isEnabled()) {
						pairs.add(pair);
					}
				}
			}
		}
		return pairs;
	}

	private void activate(List<ShortcutActionPair> pairs) {
		// Components drop the old strokes before they are told about the new ones.
		deactivateShortcuts();
		List<ShortcutActionPair> shortcuts = new LinkedList<>();
		for (ShortcutActionPair pair : pairs) {
			if (pair.hasPrimaryKeyStroke()) {
				// Each stroke becomes a pair of its own, with the stroke as primary, so dispatch
				// compares primaries only. A pair with Ctrl+S and F2 yields two shortcuts.
				shortcuts.add(new ShortcutActionPair(pair.getPrimaryKeyStroke(), pair.getAction(), true));
			}
			if (pair.hasAlternativeKeyStroke()) {
				shortcuts.add(new ShortcutActionPair(pair.getAlternativeKeyStroke(), pair.getAction(), true));
			}
		}
		// Set before components and listeners are called, so a listener calling getShortcutsList
		// sees the new shortcuts.
		activePairs = pairs;
		activeShortcuts = shortcuts;
		for (ShortcutEnabledComponent component : components) {
			for (ShortcutActionPair shortcut : shortcuts) {
				component.activateShortcutIfApplicable(shortcut, actionMap);
			}
		}
		for (KeyboardShortcutChangedListener listener : listeners) {
			listener.shortcutsChanged(this);
		}
	}

	/**
	 * Runs the first shortcut for this key that the focused side supports, and consumes the key
	 * press then.
	 */
	private void dispatchKeyPressed(KeyEvent event) {
		// Key presses in dialogs and other windows are left to them.
		if (SwingUtilities.getRoot(event.getComponent()) != mainWindow) {
			return;
		}
		KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(event);
		// Walks up from the event's source through its parents to the nearest registered
		// component.
		ShortcutEnabledComponent target = registeredComponentOrNull(event.getComponent());
		for (ShortcutActionPair shortcut : activeShortcuts) {
			if (!keyStroke.equals(shortcut.getPrimaryKeyStroke())) {
				continue;
			}
			ShortcutEnabledComponent handler = target;
			// ASK_PARENT and no registered component both fall back to the default component; the
			// request does not go to a registered ancestor further up.
			if (handler == null || handler.supportForShortcutAction(shortcut.getAction()) == ShortcutSupport.ASK_PARENT) {
				handler = defaultComponent;
			}
			// If the handler does not support it, the next shortcut with the same stroke is tried;
			// if none applies, the key is not consumed and reaches the key bindings.
			if (handler != null && handler.supportForShortcutAction(shortcut.getAction()) == ShortcutSupport.SUPPORTED) {
				event.consume();
				handler.executeShortcutActionIfApplicable(event, shortcut.getAction());
				return;
			}
		}
	}

	private ShortcutEnabledComponent registeredComponentOrNull(Component component) {
		for (Component c = component; c != null; c = c.getParent()) {
			if (components.contains(c)) {
				// Only ShortcutEnabledComponents are registered, so the cast holds.
				return (ShortcutEnabledComponent) c;
			}
		}
		return null;
	}

	public interface KeyboardShortcutChangedListener {
		public void shortcutsChanged(KeyboardShortcutController source);
	}
}
