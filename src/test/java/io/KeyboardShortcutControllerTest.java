/*
 * Runs KeyboardShortcutController against the general, typing and nontyping shortcut groups of a
 * fresh user profile. ShortcutPanel records which actions the controller activates, deactivates
 * and executes. Before each test a profile in a temporary folder is activated, because the groups
 * read their action properties through the active profile, and it is closed afterwards. One test
 * follows the shortcut list as focus moves and as preferences change in place. Another sends key
 * presses through a shown frame to check routing, consumption and shutdown. The last covers the
 * keystroke label helpers.
 */
package io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import actions.ActionResource;
import actions.CustomAction;
import actions.ShortcutEnabledComponent;
import datamodels.UserProfile;

public class KeyboardShortcutControllerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private UserProfile profile;
	private List<KeyboardShortcutGroup> groups;
	/**
	 * Left empty: ShortcutPanel records actions by their resource and never looks up a
	 * CustomAction.
	 */
	private final Map<ActionResource, CustomAction> actions = new EnumMap<ActionResource, CustomAction>(ActionResource.class);

	/** Records what the controller tells it; answers with the support it was given. */
	private static class ShortcutPanel extends JPanel implements ShortcutEnabledComponent {
		private static final long serialVersionUID = 1L;
		/**
		 * Holds the actions currently activated; a set, so activating an action twice keeps one
		 * entry, and deactivation removes it.
		 */
		final Set<ActionResource> active = new HashSet<ActionResource>();
		/**
		 * A list keeps order and repeats, so a test can check both which actions ran and how
		 * often.
		 */
		final List<ActionResource> executed = new ArrayList<ActionResource>();
		/**
		 * The same answer is returned for every action, so a panel either handles all shortcuts
		 * itself or defers all of them to its parent.
		 */
		final ShortcutSupport support;

		ShortcutPanel(ShortcutSupport support) {
			this.support = support;
		}

		public void activateShortcutIfApplicable(ShortcutActionPair pair, Map<ActionResource, CustomAction> actionMap) {
			active.add(pair.getAction());
		}

		public void deactivateShortcutForAction(ShortcutActionPair pair) {
			active.remove(pair.getAction());
		}

		public ShortcutSupport supportForShortcutAction(ActionResource action) {
			return support;
		}

		public void executeShortcutActionIfApplicable(KeyEvent keyEvent, ActionResource action) {
			executed.add(action);
		}
	}

	@Before
	public void activateProfile() throws Exception {
		profile = new UserProfile("tester");
		// The profile file is placed in the temporary folder, which JUnit deletes after each test.
		profile.setJsonFile(tmp.newFile("profile.json"));
		// the groups offer only actions whose property is true, read through the active profile
		profile.activateUserProfile();
		// The order matters: the first test edits groups.get(0) as the general group that holds
		// PLAYPAUSE and ZOOM_OUT.
		groups = Arrays.<KeyboardShortcutGroup>asList(new GeneralShortcutGroup(profile), new TypingShortcutGroup(profile),
				new NontypingShortcutGroup(profile));
	}

	@After
	public void closeProfile() {
		profile.closeUserProfile();
	}

	/**
	 * Returns one entry per pair, so an action listed with two strokes appears twice; it also
	 * fails the test if any pair lacks a primary stroke.
	 */
	private static List<ActionResource> actionsOf(List<ShortcutActionPair> shortcuts) {
		List<ActionResource> list = new ArrayList<ActionResource>();
		for (ShortcutActionPair pair : shortcuts) {
			assertNotNull(pair.getPrimaryKeyStroke());
			list.add(pair.getAction());
		}
		return list;
	}

	@Test
	public void shortcutsFollowTheFocusedComponentAndUpdate() throws Exception {
		// A one-element array lets the anonymous listener count changes despite the final
		// restriction.
		final int[] changes = { 0 };
		// This frame is never shown, because this test sends no key events.
		KeyboardShortcutController controller = new KeyboardShortcutController(actions, groups, new JFrame());
		controller.addShortcutsChangedListener(new KeyboardShortcutController.KeyboardShortcutChangedListener() {
			public void shortcutsChanged(KeyboardShortcutController source) {
				changes[0]++;
			}
		});
		ShortcutPanel panel = new ShortcutPanel(ShortcutEnabledComponent.ShortcutSupport.SUPPORTED);
		// The panel is registered before focus changes, so it receives every activation and
		// deactivation that follows.
		controller.registerComponent(panel);

		// A text field gets the typing set, which includes UNDO but not ENTER_EDIT.
		controller.activateShortcutsForFocusedComponent(new JTextField());
		List<ActionResource> typing = actionsOf(controller.getShortcutsList());
		assertTrue(typing.contains(ActionResource.UNDO));
		assertFalse(typing.contains(ActionResource.ENTER_EDIT));
		// primary and alternative stroke of ZOOM_IN are listed one by one
		assertEquals(2, Collections.frequency(typing, ActionResource.ZOOM_IN));
		assertTrue(panel.active.contains(ActionResource.UNDO));
		// The first activation counts as one change.
		assertEquals(1, changes[0]);
		// another text field needs the same shortcuts: no change reported
		controller.activateShortcutsForFocusedComponent(new JTextField());
		assertEquals(1, changes[0]);

		// Moving focus to a plain panel switches to the nontyping set, and UNDO is deactivated on
		// the registered panel.
		controller.activateShortcutsForFocusedComponent(new JPanel());
		List<ActionResource> nontyping = actionsOf(controller.getShortcutsList());
		assertTrue(nontyping.contains(ActionResource.ENTER_EDIT));
		assertTrue(nontyping.contains(ActionResource.ZOOM_IN));
		assertFalse(nontyping.contains(ActionResource.UNDO));
		assertFalse(panel.active.contains(ActionResource.UNDO));
		// Each real switch of the shortcut set adds one change: 1 after the first text field,
		// still 1 after the second, and 2 after the panel.
		assertEquals(2, changes[0]);

		// the preferences change the group pairs in place; update() reads them again
		ShortcutActionPair playPause = null;
		// The pairs are edited directly in the group, which the controller sees only when update()
		// is called.
		for (ShortcutActionPair pair : groups.get(0).getAvailableShortcutActionPairs()) {
			if (pair.getAction() == ActionResource.PLAYPAUSE)
				playPause = pair;
			if (pair.getAction() == ActionResource.ZOOM_OUT)
				pair.setEnabled(false);
		}
		KeyStroke f9 = KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0);
		// Fails with a NullPointerException if the general group offers no PLAYPAUSE pair.
		playPause.setPrimaryKeyStroke(f9);
		controller.update();
		boolean found = false;
		for (ShortcutActionPair pair : controller.getShortcutsList()) {
			assertFalse(pair.getAction() == ActionResource.ZOOM_OUT);
			// The flag is ORed over all pairs, so it ends true if any pair is PLAYPAUSE bound to
			// F9.
			found |= pair.getAction() == ActionResource.PLAYPAUSE && f9.equals(pair.getPrimaryKeyStroke());
		}
		assertTrue(found);
		// A disabled pair is both left out of the list and deactivated on the panel.
		assertFalse(panel.active.contains(ActionResource.ZOOM_OUT));
		controller.close();
	}

	@Test
	public void keyPressGoesToTheComponentOrItsDefault() throws Exception {
		JFrame frame = new JFrame();
		// The outer panel handles shortcuts itself, while the inner one defers every action to its
		// parent.
		final ShortcutPanel outer = new ShortcutPanel(ShortcutEnabledComponent.ShortcutSupport.SUPPORTED);
		ShortcutPanel inner = new ShortcutPanel(ShortcutEnabledComponent.ShortcutSupport.ASK_PARENT);
		final JTextField field = new JTextField();
		inner.add(field);
		outer.add(inner);
		frame.add(outer);
		// The frame is shown first, because dispatched key events reach listeners only in a
		// showing window.
		showOnEdt(frame);
		final KeyboardShortcutController controller = new KeyboardShortcutController(actions, groups, frame);
		controller.registerComponent(outer);
		controller.registerComponent(inner);
		// The outer panel is registered as the default component and is also given focus, so its
		// shortcut set is active.
		controller.setDefaultComponent(outer);
		controller.activateShortcutsForFocusedComponent(outer);

		// Ctrl+P (play/pause) pressed in the text field: the inner panel asks its parent
		KeyEvent ctrlP = press(field, KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK);
		// The press starts in the field inside the inner panel; the inner panel asks its parent,
		// so only the outer panel executes PLAYPAUSE, and only once.
		assertEquals(Arrays.asList(ActionResource.PLAYPAUSE), outer.executed);
		assertTrue(ctrlP.isConsumed());
		assertTrue(inner.executed.isEmpty());
		// an unbound key is left alone
		assertFalse(press(field, KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK).isConsumed());
		// keys in other windows, e.g. the preference dialog, are not taken
		JFrame other = new JFrame();
		JTextField otherField = new JTextField();
		other.add(otherField);
		showOnEdt(other);
		// This frame was never passed to the controller, so its keys pass through untouched.
		assertFalse(press(otherField, KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK).isConsumed());
		controller.close();
		// After close the same Ctrl+P is not consumed, the executed count stays at 1, and the next
		// assertion shows every shortcut was deactivated.
		assertFalse(press(field, KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK).isConsumed());
		assertEquals(1, outer.executed.size());
		assertTrue(outer.active.isEmpty());
		frame.dispose();
		other.dispose();
	}

	/** Key events reach listeners only in a showing window. */
	private static void showOnEdt(final JFrame frame) throws Exception {
		// invokeAndWait blocks until the frame is packed and visible, so events sent afterwards
		// find a showing window.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.pack();
				frame.setVisible(true);
			}
		});
	}

	private static KeyEvent press(final JTextField target, int keyCode, int modifiers) throws Exception {
		// A KEY_PRESSED event is identified by its key code, so no character is given.
		final KeyEvent event = new KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode,
				KeyEvent.CHAR_UNDEFINED);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				target.dispatchEvent(event);
			}
		});
		// invokeAndWait has returned by this point, so the caller can check isConsumed on the same
		// event object.
		return event;
	}

	@Test
	public void keyStrokeLabels() {
		assertEquals("", KeystrokeToString.keyStrokeToString(null));
		assertEquals("Ctrl Shift =", KeystrokeToString.keyStrokeToString(
				KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.CTRL_MASK + InputEvent.SHIFT_MASK)));
		assertEquals("Page Up", KeystrokeToString.keyStrokeToString(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0)));
		assertEquals("Alt F5", KeystrokeToString.keyEventToString(new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0,
				InputEvent.ALT_DOWN_MASK, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED)));
		// Modifier mask 0 has no modifier to label, so the label is empty.
		assertEquals("", KeystrokeToString.htmlLabelForModifierKey(0));
		assertTrue(KeystrokeToString.isModifierKeyCode(KeyEvent.VK_CONTROL));
		assertFalse(KeystrokeToString.isModifierKeyCode(KeyEvent.VK_A));
	}
}
