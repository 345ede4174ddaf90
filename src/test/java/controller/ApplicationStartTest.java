/*
 * Drives the real login and main windows end to end. The class setup creates a profile, starts the
 * application on its own thread, and picks that profile in the login window; afterwards the main
 * window is showing for every test. The helpers poll for windows and panels from the test thread,
 * search component trees depth first, and hand clicks to the Swing event thread. Clicks that open
 * a modal dialog are queued with invokeLater, so the test thread stays free to find that dialog.
 * The profile folder is deleted after all tests.
 */
package controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import actions.ActionResource;
import audio.AudioRecorder;
import datamodels.UserProfile;
import datamodels.UserProfileFactory;
import properties.Defaults;
import properties.StringProperties;
import view.EnrollmentPanel;
import view.LoginWindow;
import view.MainWindow;

/**
 * Starts the program as its main class does, picks an existing profile from the "Previous
 * logins" menu (G1), then uses the Application and Help menus (G26, G27).
 */
public class ApplicationStartTest {

	/** Other tests share the profiles folder, so the name is unique to this run. */
	private static final String NAME = "Old Hand " + System.nanoTime();
	/**
	 * Id of the profile made in setup; the teardown uses it to delete profiles/<id>, and the
	 * enrollment test uses it to find the enrollment folder.
	 */
	private static String existingId;
	/**
	 * Count of profiles taken after the test profile exists, so logging in can be shown to add
	 * none.
	 */
	private static long existingProfilesBefore;

	/**
	 * Runs the callable on the event thread and waits for it; task.get returns its value or
	 * rethrows what it threw, wrapped in an ExecutionException.
	 */
	private static <T> T onEdt(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<T>(callable);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/**
	 * Queues the click and returns at once, so a modal dialog the click opens does not block the
	 * test thread.
	 */
	private static void clickLater(final AbstractButton button) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/**
	 * Depth first, it returns the first match. A non-null text only matches buttons whose text is
	 * equal, so passing "" finds a button that has no text.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (text == null || c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Polls all windows every 10 ms, up to 1000 rounds (about 10 s), and returns the first showing
	 * window of the type.
	 */
	private static <T extends Window> T waitForWindow(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			Thread.sleep(10);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/**
	 * Looks up the item whose text equals the action's name; the cast assumes that each element of
	 * the menu bar is a JMenu. It returns null when no menu has the item, which the help test
	 * relies on.
	 */
	private static JMenuItem menuItem(ActionResource action) {
		for (MenuElement menu : MainWindow.instance().getJMenuBar().getSubElements())
			for (Component item : ((JMenu) menu).getMenuComponents())
				if (item instanceof JMenuItem && action.getName().equals(((JMenuItem) item).getText()))
					return (JMenuItem) item;
		return null;
	}

	@BeforeClass
	public static void startWithExistingProfile() throws Exception {
		UserProfile existing = UserProfileFactory.createProfile(NAME, NAME.replace(' ', '.') + "@example.org");
		existingId = existing.getId();
		existingProfilesBefore = UserProfileFactory.getAvailableProfiles().size();
		// runApplication runs on its own thread so this thread can work the login window while it
		// waits.
		Thread main = new Thread(new Runnable() {
			public void run() {
				MainController.instance().runApplication();
			}
		});
		main.start();
		final LoginWindow login = waitForWindow(LoginWindow.class);
		// the window reads the profiles when it is activated
		for (int i = 0; i < 500 && !login.isActive(); i++)
			Thread.sleep(10);
		// The first text field in the login window is taken as the mail field.
		final JTextField email = find(login, JTextField.class, null);
		final JButton dropDown = onEdt(new Callable<JButton>() {
			public JButton call() {
				// the drop-down button is the one without text
				return find(login, JButton.class, "");
			}
		});
		onEdt(new Callable<Void>() {
			public Void call() {
				email.setText("");
				dropDown.doClick();
				// The first element of the selected path is the popup that the drop-down click
				// just opened.
				JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
				find(menu, JMenuItem.class, NAME).doClick();
				// Closes the popup by hand, since selecting an item through doClick may leave it
				// open.
				menu.setVisible(false);
				assertEquals(NAME.replace(' ', '.') + "@example.org", email.getText());
				// Logs in as the profile whose mail now fills the field.
				find(login, JButton.class, view.GUILabels.instance().label(view.GUILabels.Constants.LOGIN_SELECTED_USER)).doClick();
				return null;
			}
		});
		// Waits at most 20 s for runApplication to return, then for the main window to be showing.
		main.join(20000);
		waitForWindow(MainWindow.class);
	}

	@AfterClass
	public static void removeProfile() throws Exception {
		// Assumes the profiles folder lies under the working directory.
		FileUtils.deleteDirectory(new File("profiles", existingId));
	}

	@Test
	public void existingProfileIsChosenFromPreviousLogins() throws Exception {
		// An unchanged count means choosing an existing profile created no second one.
		assertEquals(existingProfilesBefore, UserProfileFactory.getAvailableProfiles().size());
		UserProfile saved = UserProfileFactory.loadProfileFromJson(existingId);
		assertEquals(NAME, saved.getAttribute(UserProfile.ProfileAttributes.FULL_NAME));
		// logging in records the time and the enrollment folder in profiles/<id>/profile.json
		assertNotNull(saved.getAttribute(UserProfile.ProfileAttributes.LAST_LOGIN));
		assertNotNull(saved.getAttribute(UserProfile.ProfileAttributes.ENROLLMENT_DIR));
	}

	@Test
	public void helpShowsTheHelpMessageAndTermsListIsOffByDefault() throws Exception {
		// The help dialog is modal, so the click is queued rather than run and waited on.
		clickLater(menuItem(ActionResource.SHOW_HELP));
		JDialog help = waitForWindow(JDialog.class);
		final JOptionPane pane = find(help, JOptionPane.class, null);
		assertEquals(Defaults.instance.getProperty(StringProperties.HELP_MESSAGE), pane.getMessage());
		onEdt(new Callable<Void>() {
			public Void call() {
				// The first button of the option pane closes the dialog.
				find(pane, JButton.class, null).doClick();
				return null;
			}
		});
		assertFalse(help.isShowing());
		// Off by default, the terms list has no menu item and its action is disabled.
		assertNull(menuItem(ActionResource.OPEN_TERMS_LIST));
		assertFalse(MainController.instance().openTermsListAction.isEnabled());
	}

	@Test
	public void enrollmentRecordsListensAndDeletes() throws Exception {
		// Two lines give two sentences; the name is unique so parallel runs do not collide.
		File sentences = new File(System.getProperty("java.io.tmpdir"), "enrollment-sentences-" + System.nanoTime() + ".txt");
		Files.write(sentences.toPath(), "First sentence\nSecond sentence\n".getBytes(StandardCharsets.UTF_8));
		try {
			clickLater(menuItem(ActionResource.OPEN_ENROLLMENT));
			final EnrollmentPanel panel = waitForPanel();
			// This button opens a file chooser dialog, so it is queued as well.
			clickLater(find(panel, JButton.class, "Add sentences.."));
			JDialog chooserDialog = waitForWindow(JDialog.class);
			final JFileChooser chooser = find(chooserDialog, JFileChooser.class, null);
			final File file = sentences;
			onEdt(new Callable<Void>() {
				public Void call() {
					// approveSelection acts like the user confirming the file, which closes the
					// chooser and loads the sentences.
					chooser.setSelectedFile(file);
					chooser.approveSelection();
					return null;
				}
			});
			// The first sentence's recording is expected as 1.wav in the profile's enrollment
			// folder.
			File enrDir = new File("profiles/" + existingId + "/enrollment");
			File wav = new File(enrDir, "1.wav");
			onEdt(new Callable<Void>() {
				public Void call() {
					find(panel, JButton.class, "Start Recording").doClick();
					return null;
				}
			});
			// Waits up to 2.5 s for data in the file, so the stop click comes after capture has
			// begun.
			for (int i = 0; i < 500 && wav.length() == 0; i++)
				Thread.sleep(5);
			onEdt(new Callable<Void>() {
				public Void call() {
					find(panel, JButton.class, "Stop Recording").doClick();
					return null;
				}
			});
			// the capture thread holds the recorder's (interned) lock until the file is complete
			synchronized ("syncRec") {
				// A plain PCM WAV header is 44 bytes, so a longer file holds recorded samples.
				assertTrue(wav.length() > 44);
			}
			String index = new String(Files.readAllBytes(new File(enrDir, "sentences").toPath()), StandardCharsets.UTF_8);
			// Each sentence line pairs the recording file with the text; empty braces mean no
			// recording yet.
			assertEquals("{{1.wav} {First sentence}}\n{{} {Second sentence}}\n", index);
			onEdt(new Callable<Void>() {
				public Void call() {
					// While playing, the Listen button reads "Stop Listening"; it is found again
					// by that text and clicked to stop.
					find(panel, JButton.class, "Listen").doClick();
					assertNotNull(find(panel, JButton.class, "Stop Listening"));
					find(panel, JButton.class, "Stop Listening").doClick();
					return null;
				}
			});
			// deleting is refused until the capture thread has ended the recording
			for (int i = 0; i < 500 && wav.exists(); i++) {
				onEdt(new Callable<Void>() {
					public Void call() {
						find(panel, JButton.class, "Delete Recording").doClick();
						return null;
					}
				});
				Thread.sleep(10);
			}
			// Up to 500 tries, 10 ms apart, must have removed the file.
			assertFalse(wav.exists());
			index = new String(Files.readAllBytes(new File(enrDir, "sentences").toPath()), StandardCharsets.UTF_8);
			// Deleting clears the file from the first sentence's entry and keeps its text.
			assertEquals("{{} {First sentence}}\n{{} {Second sentence}}\n", index);
		} finally {
			sentences.delete();
		}
	}

	/** A recording whose file cannot be written ends instead of staying in progress. */
	@Test
	public void recordingThatCannotBeWrittenEnds() throws Exception {
		AudioRecorder recorder = new AudioRecorder();
		// The unique parent folder does not exist, so the file cannot be created.
		recorder.record(new File(System.getProperty("java.io.tmpdir"), "missing-" + System.nanoTime() + "/1.wav"));
		for (int i = 0; i < 500 && recorder.getState() == AudioRecorder.AudioRecorderState.RECORDING; i++)
			Thread.sleep(10);
		// Polls up to 5 s; the recorder must leave RECORDING and end in FINISHED.
		assertEquals(AudioRecorder.AudioRecorderState.FINISHED, recorder.getState());
	}

	/**
	 * Polls the main window up to 500 times, 10 ms apart, for a showing enrollment panel.
	 */
	private static EnrollmentPanel waitForPanel() throws Exception {
		for (int i = 0; i < 500; i++) {
			EnrollmentPanel panel = find(MainWindow.instance(), EnrollmentPanel.class, null);
			if (panel != null && panel.isShowing())
				return panel;
			Thread.sleep(10);
		}
		throw new AssertionError("enrollment panel not shown");
	}
}
