/*
 * Drives the whole application through its start class and its Swing windows, as a user would.
 * startRealtimeApp starts main("realtime") on its own thread, logs in through the profile window
 * and waits for main to return; the static email records that this happened, so every later test
 * in the JVM reuses the same running application and profile. All Swing state is read and changed
 * on the event thread through onEdt, and widgets are found by walking the component tree with
 * components and collect. profileDir locates the profile folder written for that e-mail under the
 * working folder.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.lang.reflect.InvocationTargetException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.text.JTextComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import properties.Defaults;
import properties.FeatureProperties;
import properties.StringProperties;
import actions.ActionResource;
import controller.MainController;
import selrovel.RTTranscriptionController;
import selrovel.RTTranscriptionPanel;
import view.GUILabels;
import view.LectureSelectionPanel;
import view.LectureTable;
import view.generalpurpose.DialogWindow;
import view.LoginWindow;
import view.MainWindow;

/**
 * Job S1: the start class applies the named preset, then runs the application (profile window, then
 * the main window). Runs in the working folder that surefire gives this class.
 */
public class TranscriptionToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testUnknownPresetRefused() throws Exception {
		try {
			// A typo of the real preset; the exception message has to name it.
			TranscriptionTool.main(new String[] { "realtme" });
			Assert.fail("unknown preset accepted");
		} catch (IllegalArgumentException expected) {
			Assert.assertTrue(expected.getMessage().contains("realtme"));
		}
	}

	/**
	 * Static because JUnit makes a new instance per test; set only after a successful login, so a
	 * failed start is tried again by the next test.
	 */
	private static String email;

	/** Runs main("realtime") and logs in through the profile window, once per JVM. */
	private static synchronized void startRealtimeApp() throws Throwable {
		// Later callers return at once; synchronized so concurrent callers cannot start the
		// application twice.
		if (email != null)
			return;
		// An array so the anonymous Runnable can hand the thrown error back; it is checked while
		// polling and after the join.
		final Throwable[] failure = new Throwable[1];
		Thread app = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					TranscriptionTool.main(new String[] { "realtime" });
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		});
		// A daemon thread, so a main that never returns does not keep the JVM alive after the
		// tests.
		app.setDaemon(true);
		app.start();

		// the preset is applied before the profile window opens, which loads the known profiles
		// when it becomes active
		while (LoginWindow.instance() == null || !LoginWindow.instance().isActive()) {
			// Fails at once if main threw before the profile window became active, instead of
			// polling until the test timeout.
			Assert.assertNull(failure[0]);
			Thread.sleep(20);
		}
		Assert.assertEquals(Boolean.TRUE, Defaults.instance.getProperty(FeatureProperties.RT_TRANSCRIPTION));
		Assert.assertEquals("Realtime Distribution", Defaults.instance.getProperty(StringProperties.DISTRIBUTION_NAME));

		// the realtime preset logs in by e-mail only; type it and press "Continue"
		final String mail = "rt" + System.nanoTime() + "@example.org";
		// nanoTime makes the address new on every run, so a fresh profile is created; only showing
		// text fields get it, then the button carrying the continue label is clicked.
		onEdt(new Runnable() {
			@Override
			public void run() {
				String continueLabel = GUILabels.instance().label(GUILabels.Constants.LOGIN_SELECTED_USER);
				for (Component c : components(LoginWindow.instance()))
					if (c instanceof JTextField && c.isShowing())
						((JTextField) c).setText(mail);
				for (Component c : components(LoginWindow.instance()))
					if (c instanceof JButton && continueLabel.equals(((JButton) c).getText())) {
						// Asserting first makes a disabled button fail here, not later as a join
						// timeout.
						Assert.assertTrue(c.isEnabled());
						((JButton) c).doClick();
					}
			}
		});

		// Waits up to 50 s for main to return after the login; an error caught on the app thread
		// is rethrown before the isAlive check so its own cause is reported.
		app.join(50000);
		if (failure[0] != null)
			throw failure[0];
		Assert.assertFalse("runApplication did not return", app.isAlive());
		email = mail;
	}

	@Test(timeout = 60000)
	public void testRealtimePresetThenLoginThenMainWindow() throws Throwable {
		startRealtimeApp();
		Assert.assertNotNull(MainWindow.instance());
		onEdt(new Runnable() {
			@Override
			public void run() {
				Assert.assertTrue(MainWindow.instance().isShowing());
			}
		});
		// a new profile for that e-mail was written in the working folder
		File json = new File(profileDir(), "profile.json");
		Assert.assertTrue(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8).contains(email));
	}

	/**
	 * Job G25: a real-time project (.ctm + .wav) is created through its dialog, opened from the
	 * lecture list, counts down, streams the hypothesis, takes a correction, writes its exports and
	 * is saved and closed; a second project then opens with a log of its own.
	 */
	@Test(timeout = 60000)
	public void testRealtimeTranscription() throws Throwable {
		startRealtimeApp();
		File wav = tmp.newFile("talk.wav");
		// 16000 frames per second times 2 bytes per 16-bit mono frame times 3/2 gives 48000 bytes,
		// i.e. 24000 frames or 1.5 s of silence.
		byte[] silence = new byte[16000 * 2 * 3 / 2];
		AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, silence.length / 2),
				AudioFileFormat.Type.WAVE, wav);
		File ctm = tmp.newFile("talk.ctm");
		// Four CTM words between 0.1 s and 0.9 s, all inside the 1.5 s of audio; "quick" is the
		// one with the lower confidence (0.4) and is corrected below.
		Files.write(ctm.toPath(), ("utt1 1 0.10 0.20 the 0.9\nutt1 1 0.30 0.20 quick 0.4\n"
				+ "utt1 1 0.50 0.20 brown 0.9\nutt1 1 0.70 0.20 fox 0.9\n").getBytes(StandardCharsets.UTF_8));

		// The nanoTime suffix keeps the description unique, so the lecture-table lookup by
		// description finds this project only.
		RTTranscriptionPanel panel = openNewRealtimeProject("rt talk " + System.nanoTime(), wav, ctm);
		JTextPane hypo = null;
		JTextArea correction = null;
		JButton submit = null;
		// Widgets are told apart by type, and the submit button by its action's name; if several
		// match, the last one wins.
		for (Component c : components(panel)) {
			if (c instanceof JTextPane)
				hypo = (JTextPane) c;
			if (c instanceof JTextArea)
				correction = (JTextArea) c;
			if (c instanceof JButton && ActionResource.SUBMIT_CORRECTION.getName().equals(((JButton) c).getText()))
				submit = (JButton) c;
		}
		Assert.assertTrue(text(hypo).startsWith("Transcription starting in"));
		// after the countdown the hypothesis words stream in, then correction mode starts
		while (!text(hypo).contains("fox"))
			Thread.sleep(20);
		final String shown = text(hypo);
		// (?s) lets .* run across line breaks, so the words may be spread over lines but must
		// appear in this order.
		Assert.assertTrue(shown, shown.matches("(?s).*the.*quick.*brown.*fox.*"));

		// select the wrong word, type its correction and submit
		final JTextPane h = hypo;
		final JTextArea corr = correction;
		final JButton sub = submit;
		onEdt(new Runnable() {
			@Override
			public void run() {
				// Selecting "quick" in the hypothesis marks what the typed text replaces; submit
				// is expected to be enabled once both exist.
				int at = h.getText().indexOf("quick");
				h.select(at, at + "quick".length());
				corr.setText("quiet");
				Assert.assertTrue(sub.isEnabled());
				sub.doClick();
			}
		});
		// the rest is left as it is: "next" until the transcription is finished
		AbstractButton next = null;
		for (Component c : components(panel))
			if (c instanceof AbstractButton && ((AbstractButton) c).getAction() instanceof RTTranscriptionPanel.NextAction)
				next = (AbstractButton) c;
		final AbstractButton nxt = next;
		// Each pass waits 50 ms, then clicks "next" on the event thread if it is enabled, until
		// the finished message appears.
		while (!text(hypo).contains("Transcription finished.")) {
			Thread.sleep(50);
			onEdt(new Runnable() {
				@Override
				public void run() {
					if (nxt.isEnabled())
						nxt.doClick();
				}
			});
		}

		File projectDir = null;
		// The project folder is the one under the profile that holds exported.txt.
		for (File dir : profileDir().listFiles())
			if (new File(dir, "exported.txt").isFile())
				projectDir = dir;
		Assert.assertNotNull(projectDir);
		// The hypothesis export keeps the recognised word, while the corrected text is checked
		// after saving.
		String hypoCtm = new String(Files.readAllBytes(new File(projectDir, "exported.hypo.ctm").toPath()), StandardCharsets.UTF_8);
		Assert.assertTrue(hypoCtm, hypoCtm.contains("quick"));
		Assert.assertTrue(new File(projectDir, "exported.submitTimes.ctm").length() > 0);

		// Transcription > Save & Close goes back to the lecture list
		saveAndClose();
		// After save and close the text export holds the correction in place of the original word.
		String exported = new String(Files.readAllBytes(new File(projectDir, "exported.txt").toPath()), StandardCharsets.UTF_8);
		Assert.assertTrue(exported, exported.matches("(?s).*the.*quiet.*brown.*fox.*"));
		Assert.assertFalse(exported, exported.contains("quick"));
		String log = new String(Files.readAllBytes(new File(projectDir, "activity.log").toPath()), StandardCharsets.UTF_8);
		Assert.assertTrue(log, log.contains("quiet"));

		// a second project streams, and its log starts with its own segments
		File secondDir = new File(profileDir(), "second");
		// The same audio and transcript are reused; secondDir assumes the project folder is named
		// after the description.
		panel = openNewRealtimeProject("second", wav, ctm);
		for (Component c : components(panel))
			if (c instanceof JTextPane)
				hypo = (JTextPane) c;
		while (!text(hypo).contains("fox"))
			Thread.sleep(20);
		saveAndClose();
		String secondLog = new String(Files.readAllBytes(new File(secondDir, "activity.log").toPath()), StandardCharsets.UTF_8);
		Assert.assertTrue(secondLog, secondLog.contains("next segment selected"));
		// Nothing before the first "next segment selected" may be a segment summary, so the second
		// log does not begin with entries of the first project.
		Assert.assertFalse(secondLog, secondLog.substring(0, secondLog.indexOf("next segment selected")).contains("segment summary"));
		Assert.assertTrue(new File(secondDir, "exported.txt").isFile());
	}

	/** The "new real-time project" dialog, then a double click on the new project in the lecture list. */
	private static RTTranscriptionPanel openNewRealtimeProject(final String description, final File wav, final File ctm) throws Throwable {
		final AbstractButton[] create = new AbstractButton[1];
		onEdt(new Runnable() {
			@Override
			public void run() {
				for (Component c : components(MainWindow.instance()))
					if (c instanceof AbstractButton && ((AbstractButton) c).getAction()
							instanceof LectureSelectionPanel.NewRealtimeTranscriptionProjectAction)
						create[0] = (AbstractButton) c;
			}
		});
		// invokeLater rather than onEdt: the click opens a modal DialogWindow whose setVisible
		// blocks the event thread until it closes, so invokeAndWait would never return.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				create[0].doClick();
			}
		});
		DialogWindow dialog = null;
		// Polls every open window until a DialogWindow is showing.
		while (dialog == null) {
			Thread.sleep(20);
			for (Window w : Window.getWindows())
				if (w instanceof DialogWindow && w.isShowing())
					dialog = (DialogWindow) w;
		}
		final DialogWindow d = dialog;
		// Items are filled by id through getItem; the OK click runs the dialog's check of required
		// items and closes it only if they are all filled.
		onEdt(new Runnable() {
			@Override
			public void run() {
				((DialogWindow.DialogString) d.getItem("description")).setValue(description);
				((DialogWindow.DialogFile) d.getItem("audio")).setValue(wav);
				((DialogWindow.DialogFile) d.getItem("transcript")).setValue(ctm);
				((DialogWindow.DialogString) d.getItem("method")).setValue("b");
				// Matched by component name "OK", which does not depend on the translated button
				// label.
				for (Component c : components(d.getContentPane()))
					if ("OK".equals(c.getName()))
						((JButton) c).doClick();
			}
		});

		// double click the new project in the lecture list: opens it in real-time mode
		onEdt(new Runnable() {
			@Override
			public void run() {
				JTable table = null;
				for (Component c : components(MainWindow.instance()))
					if (c instanceof LectureTable)
						table = (JTable) c;
				// Any cell of a row containing the description selects that row; the last match
				// wins.
				int row = -1;
				for (int r = 0; r < table.getRowCount(); r++)
					for (int col = 0; col < table.getColumnCount(); col++)
						if (String.valueOf(table.getValueAt(r, col)).contains(description))
							row = r;
				Assert.assertTrue("project not listed", row >= 0);
				table.setRowSelectionInterval(row, row);
				java.awt.Rectangle cell = table.getCellRect(row, 0, true);
				// A MOUSE_CLICKED event with click count 2 near the cell's top-left corner,
				// dispatched straight to the table, so its listeners see a double click without a
				// real mouse.
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
						cell.x + 2, cell.y + 2, 2, false, MouseEvent.BUTTON1));
			}
		});

		// Opening happens asynchronously; this polls until the controller's panel is the real-time
		// one.
		while (!(RTTranscriptionController.instance().getTranscriptionPanel() instanceof RTTranscriptionPanel))
			Thread.sleep(20);
		return (RTTranscriptionPanel) RTTranscriptionController.instance().getTranscriptionPanel();
	}

	private static void saveAndClose() throws Throwable {
		onEdt(new Runnable() {
			@Override
			public void run() {
				// Runs the close action directly with a null event; it must return to the lecture
				// list and leave the controller without a project.
				MainController.instance().closeTranscriptionAction.actionPerformed(null);
				Assert.assertEquals(MainWindow.LECTURE_SELECTION_PANEL, MainWindow.instance().getActivePanelId());
			}
		});
		Assert.assertNull(RTTranscriptionController.instance().getProject());
	}

	/**
	 * Reads the text on the event thread; checked throwables are wrapped so the method fits inside
	 * loop conditions.
	 */
	private static String text(final JTextComponent c) {
		final String[] t = new String[1];
		try {
			onEdt(new Runnable() {
				@Override
				public void run() {
					t[0] = c.getText();
				}
			});
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		return t[0];
	}

	private static File profileDir() throws Exception {
		// A relative path, resolved against the working folder the tests run in.
		File[] profiles = new File("profiles").listFiles();
		Assert.assertNotNull(profiles);
		for (File dir : profiles) {
			File json = new File(dir, "profile.json");
			if (json.isFile() && new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8).contains(email))
				return dir;
		}
		throw new AssertionError("no profile for " + email);
	}

	private static void onEdt(Runnable r) throws Throwable {
		try {
			// invokeAndWait wraps what the Runnable throws in InvocationTargetException;
			// unwrapping lets an AssertionError raised on the event thread fail the test with its
			// own message.
			SwingUtilities.invokeAndWait(r);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static List<Component> components(Container root) {
		List<Component> all = new ArrayList<Component>();
		collect(root, all);
		return all;
	}

	/**
	 * Depth first, each parent before its children; the root itself is not included.
	 */
	private static void collect(Container parent, List<Component> out) {
		for (Component c : parent.getComponents()) {
			out.add(c);
			if (c instanceof Container)
				collect((Container) c, out);
		}
	}
}
