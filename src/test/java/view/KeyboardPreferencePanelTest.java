/*
 * Checks the shortcut preferences panel end to end: a profile and its three shortcut groups feed a
 * controller, the panel is opened on the event thread, the play/pause row may get a new key
 * stroke, and named buttons are pressed in order. The closed listener updates the controller and
 * saves every group on confirm, so each assertion reads the controller's shortcut list after a
 * run. A second load of the profile from disk then shows that the saved key outlives the session
 * and that restored defaults take effect only on confirm.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import actions.ActionResource;
import actions.CustomAction;
import datamodels.UserProfile;
import datamodels.UserProfileFactory;
import io.GeneralShortcutGroup;
import io.KeyboardShortcutController;
import io.KeyboardShortcutGroup;
import io.NontypingShortcutGroup;
import io.ShortcutActionPair;
import io.TypingShortcutGroup;

/**
 * G13: shortcut preferences edited in the table, confirmed, applied to the controller at once and
 * saved to profiles/&lt;id&gt;/profile.json; restore defaults. The listener does what the
 * transcription screen's ShowShortcutConfigAction does on OK.
 */
public class KeyboardPreferencePanelTest {

	/**
	 * CTRL_P is the play/pause key the fresh profile is expected to start with; F9 is the
	 * replacement typed into the table.
	 */
	private static final KeyStroke CTRL_P = KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK);
	private static final KeyStroke F9 = KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0);

	/**
	 * Runs the callable on the event dispatch thread and waits for it; task.get returns its result
	 * or rethrows its exception wrapped in an ExecutionException.
	 */
	private static <T> T onEdt(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<T>(callable);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/**
	 * Depth-first search for the first component of the given type; with a non-null action it also
	 * needs a JButton whose CustomAction holds that exact resource, compared by identity. Returns
	 * null when nothing matches.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, ActionResource action) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (action == null
					|| ((JButton) c).getAction() instanceof CustomAction && ((CustomAction) ((JButton) c).getAction()).getResources() == action))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, action);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Opens the modal panel as the menu action does, runs the edit, and presses the buttons in turn. */
	private static void runPanel(final List<KeyboardShortcutGroup> groups, final KeyboardShortcutController controller,
			final KeyStroke newPlayPause, final ActionResource... buttons) throws Exception {
		// The panel is built on the event thread, like every other Swing call in this test.
		final KeyboardPreferencePanel panel = onEdt(new Callable<KeyboardPreferencePanel>() {
			public KeyboardPreferencePanel call() {
				return new KeyboardPreferencePanel(null, groups);
			}
		});
		panel.addKeyboardPreferencesClosedListener(new KeyboardPreferencePanel.KeyboardPreferencesClosedListener() {
			public void confirmed() {
				controller.update();
				try {
					for (KeyboardShortcutGroup group : groups)
						group.saveToProfile();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}

			public void canceled() {
			}
		});
		// setVisible is posted with invokeLater, not invokeAndWait, because the modal panel would
		// block the call until it closed; the loop below polls every 10 ms until it is on screen.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				panel.setVisible(true);
			}
		});
		while (!panel.isShowing())
			Thread.sleep(10);
		onEdt(new Callable<Void>() {
			public Void call() {
				if (newPlayPause != null) {
					JTable table = find(panel, JTable.class, null);
					int row = 0;
					// The loop has no upper bound, so the play/pause row must be present in column
					// 1.
					while (!ActionResource.PLAYPAUSE.getName().equals(table.getValueAt(row, 1)))
						row++;
					// Editing column 2 opens the key-stroke editor, and a KEY_PRESSED event with
					// the stroke's modifiers and key code is dispatched to it as if the key were
					// typed.
					table.editCellAt(row, 2);
					Component editor = table.getEditorComponent();
					editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, newPlayPause.getModifiers(),
							newPlayPause.getKeyCode(), KeyEvent.CHAR_UNDEFINED));
				}
				for (ActionResource button : buttons)
					find(panel, JButton.class, button).doClick();
				return null;
			}
		});
		// Disposed whether or not a pressed button already closed the panel.
		panel.dispose();
	}

	/**
	 * Primary key stroke of the play/pause pair, or null if the list has none.
	 */
	private static KeyStroke playPause(List<ShortcutActionPair> pairs) {
		for (ShortcutActionPair pair : pairs)
			if (pair.getAction() == ActionResource.PLAYPAUSE)
				return pair.getPrimaryKeyStroke();
		return null;
	}

	@Test(timeout = 30000)
	public void editedShortcutIsAppliedAndSavedAndDefaultsComeBack() throws Exception {
		// nanoTime makes the profile name unique for each run.
		UserProfile profile = UserProfileFactory.createProfile("Shortcut Tester " + System.nanoTime(), "keys@example.org");
		profile.activateUserProfile();
		List<KeyboardShortcutGroup> groups = Arrays.<KeyboardShortcutGroup>asList(new GeneralShortcutGroup(profile),
				new TypingShortcutGroup(profile), new NontypingShortcutGroup(profile));
		KeyboardShortcutController controller = new KeyboardShortcutController(
				new EnumMap<ActionResource, CustomAction>(ActionResource.class), groups, null);
		// Shortcuts are activated for a throwaway component before the list is read.
		controller.activateShortcutsForFocusedComponent(new JPanel());
		assertEquals(CTRL_P, playPause(controller.getShortcutsList()));

		// Cancel keeps the old key
		runPanel(groups, controller, F9, ActionResource.CANCEL_SHORTCUT_CONFIG);
		// Cancel must leave the controller untouched even though F9 was typed into the table.
		assertEquals(CTRL_P, playPause(controller.getShortcutsList()));

		runPanel(groups, controller, F9, ActionResource.CONFIRM_SHORTCUT_CONFIG);
		assertEquals(F9, playPause(controller.getShortcutsList()));
		// The first session is closed before the profile is reloaded, so the next check depends
		// only on what was written to disk.
		controller.close();
		profile.closeUserProfile();

		// the next session reads the saved key from profiles/<id>/profile.json
		UserProfile reloaded = UserProfileFactory.loadProfileFromJson(profile.getId());
		// New groups and a new controller are built from the reloaded profile, so F9 can only come
		// from the saved file.
		reloaded.activateUserProfile();
		groups = Arrays.<KeyboardShortcutGroup>asList(new GeneralShortcutGroup(reloaded), new TypingShortcutGroup(reloaded),
				new NontypingShortcutGroup(reloaded));
		controller = new KeyboardShortcutController(new EnumMap<ActionResource, CustomAction>(ActionResource.class), groups, null);
		try {
			controller.activateShortcutsForFocusedComponent(new JPanel());
			assertEquals(F9, playPause(controller.getShortcutsList()));
			assertTrue(new File("profiles/" + profile.getId() + "/profile.json").isFile());

			// restored defaults are applied only by Ok
			runPanel(groups, controller, null, ActionResource.SHORTCUT_CONFIG_RESTORE_DEFAULTS, ActionResource.CANCEL_SHORTCUT_CONFIG);
			assertEquals(F9, playPause(controller.getShortcutsList()));
			// CTRL_P is back only after the confirmed run, since the canceled one above left F9.
			runPanel(groups, controller, null, ActionResource.SHORTCUT_CONFIG_RESTORE_DEFAULTS, ActionResource.CONFIRM_SHORTCUT_CONFIG);
			assertEquals(CTRL_P, playPause(controller.getShortcutsList()));
		} finally {
			reloaded.closeUserProfile();
			controller.close();
			FileUtils.deleteDirectory(reloaded.getProfileFolder());
		}
	}
}
