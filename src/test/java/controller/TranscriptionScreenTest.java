/*
 * Runs the application against a fresh profiles folder, imports a generated three-second WAV with
 * a five-word CTM, and drives the transcription screen through its actions. The class setup logs
 * in the only profile, then reaches the active profile through reflection. Each test opens a new
 * project through the same path the new-project dialog uses, and the @After method closes it. Most
 * steps run an action on the Swing event thread and then flush that queue. Waits poll a condition
 * with a 5 s limit. Reflection also reaches the autosave timer, which the tests fire or inspect.
 */
package controller;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import actions.ActionResource;
import audio.AudioPlayer;
import datamodels.InputMethod;
import datamodels.MetaProject;
import datamodels.Project;
import datamodels.UserProfile;
import datamodels.UserProfileFactory;
import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.Segment;
import io.CtmImporter;
import io.KeyStrokeLogAnalyzer;
import io.KeyStrokeLogger;
import properties.Defaults;
import properties.FeatureProperties;
import properties.IOProperties;
import selection.AudioSelection;
import view.MainWindow;
import view.analysis.StatisticsDialog;
import view.generalpurpose.DialogWindow;
import view.generalpurpose.StatusBar;
import view.segment.SegmentCheckBoxButton;
import view.segment.SegmentRadioButton;
import view.segment.SegmentTextEditor;
import view.transcription.SegmentListPanel;
import view.transcription.TranscriptionToolBar;
import view.transcription.WaveForm;

/**
 * Opens CTM + WAV projects through MainController.openTranscription and drives the transcription
 * screen through its actions (G7, G8, G14, G28).
 */
public class TranscriptionScreenTest {

	/**
	 * The temporary folder holds the profiles, the WAV and the CTM, and is removed after all
	 * tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static UserProfile profile;
	private static File wav;
	private static File ctm;
	private Project project;

	@BeforeClass
	public static void startApplication() throws Exception {
		// profiles in a folder of their own: the single profile logs in without the login window
		Defaults.instance.setProperty(IOProperties.USER_PROFILES_DIR, tmp.newFolder("profiles"));
		// Together with the single profile made below, this makes the login step pass without any
		// window.
		Defaults.instance.setProperty(FeatureProperties.AUTOLOGIN_IF_UNAMBIGUOUS, true);
		UserProfileFactory.createProfile("Tester", "tester@example.org");
		MainController.instance().runApplication();
		// the active profile has no public getter
		Field f = MainController.class.getDeclaredField("userProfile");
		f.setAccessible(true);
		// Every project is imported for this profile and registered with it.
		profile = (UserProfile) f.get(MainController.instance());

		wav = tmp.newFile("talk.wav");
		// 3.0 s of tone; the duration, status bar and playback checks below all rely on this
		// length.
		writeWav(wav, 3.0);
		ctm = tmp.newFile("talk.ctm");
		// CTM columns: utterance, channel, start, duration, word, confidence. The words group into
		// three segments: utt1 from 0 to 1 s, utt2 from 1.5 to 2.5 s, and utt3 from 2.6 to 2.9 s.
		Files.write(ctm.toPath(), ("utt1 1 0.00 0.50 hello 0.9\nutt1 1 0.50 0.50 world 0.9\n"
				+ "utt2 1 1.50 0.50 good 0.9\nutt2 1 2.00 0.50 morning 0.9\nutt3 1 2.60 0.30 again 0.9\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 16 kHz, 16-bit, mono, signed, little endian; 3.0 s gives 48000 frames and 96000 bytes of a
	 * 310 Hz sine with amplitude 8000.
	 */
	private static void writeWav(File file, double seconds) throws Exception {
		AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
		int frames = (int) (seconds * 16000);
		byte[] data = new byte[frames * 2];
		for (int i = 0; i < frames; i++) {
			short v = (short) (8000 * Math.sin(2 * Math.PI * 310 * i / 16000.0));
			// Little endian: the low byte comes first, then the high byte.
			data[2 * i] = (byte) v;
			data[2 * i + 1] = (byte) (v >> 8);
		}
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames), AudioFileFormat.Type.WAVE, file);
	}

	private TranscriptionController open(String description) throws Exception {
		// Post-editing with no input constraint.
		return open(description, InputMethod.POST_EDIT, "");
	}

	/** Imports the CTM as the new-project dialog does and opens it as a double click does. */
	private TranscriptionController open(String description, InputMethod method, String inputOptions) throws Exception {
		CtmImporter importer = new CtmImporter(profile);
		importer.description = description;
		// The title comes from the profile's naming for the description.
		importer.title = profile.generateProjectNameForDescription(description);
		importer.transcriptionInput = method;
		project = importer.importProject(ctm, wav.getPath());
		// An input constraint is stored and saved, and the save is waited on, before the project
		// opens.
		if (!inputOptions.isEmpty()) {
			project.setAttribute(MetaProject.ProjectAttributes.INPUT_CONSTRAINT, inputOptions);
			project.saveChangesBlocking();
		}
		// Registered with the profile before opening, as projects in its list are.
		profile.putProject(project.getId(), project);
		MainController.instance().openTranscription(project);
		// openTranscription may queue work on the event thread; the flush lets that finish before
		// isLoaded is checked.
		flushEdt();
		assertTrue(TranscriptionController.instance().isLoaded());
		return TranscriptionController.instance();
	}

	@After
	public void closeTranscription() throws Exception {
		if (project != null && TranscriptionController.instance().isLoaded()) {
			perform(MainController.instance().closeTranscriptionAction);
		}
	}

	/**
	 * Each empty invokeAndWait returns only after all earlier events have run. Three rounds also
	 * let tasks queued by those events, and by their own tasks, finish.
	 */
	static void flushEdt() throws Exception {
		for (int i = 0; i < 3; i++) {
			SwingUtilities.invokeAndWait(() -> { });
		}
	}

	static void perform(ActionListener action) throws Exception {
		// The action gets an event whose source is the main window, as a menu or key binding would
		// send it.
		SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(MainWindow.instance(), ActionEvent.ACTION_PERFORMED, "")));
		flushEdt();
	}

	static void perform(ActionResource resource) throws Exception {
		perform(resource.getAssociatedAction());
	}

	@SuppressWarnings("unchecked")
	static <T> T find(Container root, Class<T> type) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && c.isShowing()) {
				return (T) c;
			}
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Key press, typed and release events as the keyboard sends them to the focused editor. */
	static void type(Component target, String text) throws Exception {
		// Events go straight to the target on the event thread and skip focus handling, so no
		// focus is needed.
		SwingUtilities.invokeAndWait(() -> {
			for (char c : text.toCharArray()) {
				int code = KeyEvent.getExtendedKeyCodeForChar(c);
				long when = System.currentTimeMillis();
				target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, when, 0, code, c));
				// A KEY_TYPED event must carry VK_UNDEFINED as its key code; the character alone
				// says what was typed.
				target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, c));
				target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_RELEASED, when, 0, code, c));
			}
		});
		flushEdt();
	}

	private Segment segment(TranscriptionController tc, int index) {
		return tc.getSegmentListModel().getElementAt(index);
	}

	@Test
	public void openProjectShowsTranscriptionScreen() throws Exception {
		TranscriptionController tc = open("open test");
		MainWindow window = MainWindow.instance();
		assertEquals(MainWindow.TRANSCRIPTION_PANEL, window.getActivePanelId());
		// Three utterances in the CTM give three segments.
		assertEquals(3, tc.getSegmentListModel().getSize());
		assertEquals("hello world", segment(tc, 0).getActiveAnnotation().getReadableStringRepresentation());
		assertEquals("good morning", segment(tc, 1).getActiveAnnotation().getReadableStringRepresentation());
		assertNotNull(find(window, SegmentListPanel.class));
		assertNotNull(find(window, TranscriptionToolBar.class));
		// the wave is drawn at once, not only after the first zoom or scroll
		WaveForm wave = find(window, WaveForm.class);
		// Paints the wave into an off-screen image and counts the pixels that have the speech
		// color.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(wave.getWidth(), wave.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> wave.paint(image.getGraphics()));
		int speechColor = ((java.awt.Color) Defaults.instance.getProperty(properties.StyleProperties.WAVE_FORM_SPEECH_COLOR)).getRGB();
		int speechPixels = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				speechPixels += image.getRGB(x, y) == speechColor ? 1 : 0;
			}
		}
		assertTrue(speechPixels > 0);
		// Matches the 3.0 s written by writeWav.
		assertEquals(3.0, tc.getMainPlayer().getDurationSeconds(), 0.01);
		// Opening a project starts its keystroke log in the project folder.
		assertTrue(new File(project.getProjectFolder(), KeyStrokeLogger.getDefaultFileName()).exists());
	}

	@Test
	public void typeConfirmUnsureIncorrectAndNavigate() throws Exception {
		TranscriptionController tc = open("edit test");
		// With nothing selected yet, the next-segment action selects segment 0.
		perform(ActionResource.NEXT_SEGMENT);
		assertSame(segment(tc, 0), tc.getCurrentSelection().getAssociatedSegmentOrNull());
		SegmentTextEditor editor = find(MainWindow.instance(), SegmentTextEditor.class);
		assertNotNull("selecting an editable segment opens its text editor", editor);
		// Selecting all first makes the typed text replace "hello world" instead of adding to it.
		SwingUtilities.invokeAndWait(() -> editor.selectAll());
		type(editor, "hello there");
		perform(ActionResource.CONFIRM_SEGMENT_NEXT);
		assertEquals("hello there", segment(tc, 0).getActiveAnnotation().getReadableStringRepresentation());
		assertSame(DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT, segment(tc, 0).getActiveAnnotation().getConfidence());
		assertSame(segment(tc, 1), tc.getCurrentSelection().getAssociatedSegmentOrNull());
		// what is typed next goes to the next segment's editor
		waitFor("the focus in the next segment's editor", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof SegmentTextEditor);

		perform(ActionResource.SEGMENT_UNSURE_NEXT);
		assertSame(DiscreteConfidenceLevel.MARKED_AS_UNSURE, segment(tc, 1).getActiveAnnotation().getConfidence());
		assertEquals("good morning", segment(tc, 1).getActiveAnnotation().getReadableStringRepresentation());

		perform(ActionResource.PREVIOUS_SEGMENT);
		assertSame(segment(tc, 1), tc.getCurrentSelection().getAssociatedSegmentOrNull());
		// Unconfirming marks the segment incorrect; it does not return to an unmarked state.
		perform(ActionResource.UNCONFIRM_SEGMENT);
		assertSame(DiscreteConfidenceLevel.MARKED_AS_INCORRECT, segment(tc, 1).getActiveAnnotation().getConfidence());
	}

	@Test
	public void labelingEditorWithRadioOptions() throws Exception {
		// Per the check below, "@" marks the preset option, so "3" starts selected.
		TranscriptionController tc = open("labeling test", InputMethod.LABELING, "%desc(Errors:)%radio(0|1-2|@3)");
		perform(ActionResource.NEXT_SEGMENT);
		List<String> labels = new java.util.ArrayList<String>();
		collectTexts(MainWindow.instance(), labels);
		assertTrue(labels.toString(), labels.stream().anyMatch(t -> t != null && t.contains("Errors:")));
		SegmentRadioButton preset = find(MainWindow.instance(), SegmentRadioButton.class);
		Container group = preset.getParent();
		List<String> options = new java.util.ArrayList<String>();
		// A one-element array, so the lambda below can read a value set in the loop.
		SegmentRadioButton[] middle = new SegmentRadioButton[1];
		for (Component c : group.getComponents()) {
			// The cast assumes that the preset button's parent holds only radio buttons.
			SegmentRadioButton b = (SegmentRadioButton) c;
			options.add(b.getText() + (b.isSelected() ? "*" : ""));
			if (b.getText().equals("1-2")) {
				middle[0] = b;
			}
		}
		assertEquals(java.util.Arrays.asList("0", "1-2", "3*"), options);
		SwingUtilities.invokeAndWait(() -> middle[0].doClick());
		perform(ActionResource.CONFIRM_SEGMENT_NEXT);
		assertEquals("1-2", segment(tc, 0).getActiveAnnotation().getReadableStringRepresentation());
		assertSame(DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT, segment(tc, 0).getActiveAnnotation().getConfidence());
		assertSame(segment(tc, 1), tc.getCurrentSelection().getAssociatedSegmentOrNull());
	}

	/** The pooled check boxes save what they show on every segment; a negative number is kept. */
	@Test
	public void labelingEditorWithCheckBoxesAndNumbers() throws Exception {
		TranscriptionController tc = open("check test", InputMethod.LABELING, "%check(noise|@music|@overlap)");
		perform(ActionResource.NEXT_SEGMENT);
		// Two rounds on consecutive segments: the first clicks noise, and the second clicks noise
		// and music, which toggles what the reused boxes already show.
		for (String[] clicks : new String[][] { { "noise" }, { "noise", "music" } }) {
			Segment labeled = tc.getCurrentSelection().getAssociatedSegmentOrNull();
			java.util.Set<String> shown = new java.util.TreeSet<String>();
			SwingUtilities.invokeAndWait(() -> {
				for (Component c : find(MainWindow.instance(), SegmentCheckBoxButton.class).getParent().getComponents()) {
					SegmentCheckBoxButton box = (SegmentCheckBoxButton) c;
					// Each named box is clicked once; after the clicks, every selected box is
					// recorded as shown.
					if (java.util.Arrays.asList(clicks).contains(box.getText())) {
						box.doClick();
					}
					if (box.isSelected()) {
						shown.add(box.getText());
					}
				}
			});
			perform(ActionResource.CONFIRM_SEGMENT_NEXT);
			// The annotation lists the labels joined by ", "; tree sets make the order irrelevant.
			assertEquals(shown, new java.util.TreeSet<String>(java.util.Arrays.asList(labeled.getActiveAnnotation().getReadableStringRepresentation().split(", "))));
		}
		// Closed by hand so the next open starts from the lecture list.
		perform(MainController.instance().closeTranscriptionAction);

		// A number input; "-3" must be kept with its sign.
		tc = open("number test", InputMethod.LABELING, "%int(1)");
		perform(ActionResource.NEXT_SEGMENT);
		SegmentTextEditor editor = find(MainWindow.instance(), SegmentTextEditor.class);
		SwingUtilities.invokeAndWait(() -> editor.selectAll());
		type(editor, "-3");
		perform(ActionResource.CONFIRM_SEGMENT_NEXT);
		assertEquals("-3", segment(tc, 0).getActiveAnnotation().getReadableStringRepresentation());
	}

	@Test
	public void saveBackupCloseAndKeystrokeLog() throws Exception {
		TranscriptionController tc = open("save test");
		File folder = project.getProjectFolder();
		perform(ActionResource.NEXT_SEGMENT);
		SegmentTextEditor editor = find(MainWindow.instance(), SegmentTextEditor.class);
		SwingUtilities.invokeAndWait(() -> editor.selectAll());
		type(editor, "hi all");
		perform(ActionResource.CONFIRM_SEGMENT_NEXT);

		perform(ActionResource.SAVE_TRANSCRIPTION);
		// Waiting on a second save, queued behind the action's save, ensures that the file has
		// been written.
		tc.saveTranscriptionBlocking(); // queued behind the action's save
		String saved = new String(Files.readAllBytes(new File(folder, "project.yaml").toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains("hi all"));

		// the 30 s backup timer: fire it instead of waiting
		Field f = TranscriptionController.class.getDeclaredField("autosaveTimer");
		f.setAccessible(true);
		Timer timer = (Timer) f.get(tc);
		assertEquals(30000, timer.getDelay());
		assertTrue(timer.isRunning() && timer.isRepeats());
		// Running each listener by hand does what one tick of the timer does.
		for (ActionListener l : timer.getActionListeners()) {
			l.actionPerformed(new ActionEvent(timer, 0, null));
		}
		tc.saveTranscriptionBlocking();
		// The backup goes to project.yaml.bkp, next to the project file.
		assertTrue(new String(Files.readAllBytes(new File(folder, "project.yaml.bkp").toPath()), StandardCharsets.UTF_8).contains("hi all"));

		perform(MainController.instance().closeTranscriptionAction);
		// Closing returns to the lecture list.
		assertEquals(MainWindow.LECTURE_SELECTION_PANEL, MainWindow.instance().getActivePanelId());
		List<String> exported = Files.readAllLines(new File(folder, "exported.txt").toPath(), StandardCharsets.UTF_8);
		// One line per segment: the typed text for segment 0 and the CTM words for the rest.
		assertEquals(java.util.Arrays.asList("hi all", "good morning", "again"), exported);
		// reopened, the project shows the typed text again
		MainController.instance().openTranscription(project);
		flushEdt();
		assertEquals("hi all", segment(TranscriptionController.instance(), 0).getActiveAnnotation().getReadableStringRepresentation());

		// the keystroke log of the session reads back with the typed keys
		KeyStrokeLogAnalyzer analyzer = new KeyStrokeLogAnalyzer(new File(folder, KeyStrokeLogger.getDefaultFileName()));
		// "hi all" has 6 characters, so the log holds 6 presses and 6 releases.
		assertEquals("hi all".length(), analyzer.getNumActions(EnumSet.of(KeyStrokeLogger.Action.KEY_PRESSED)));
		assertEquals("hi all".length(), analyzer.getNumActions(EnumSet.of(KeyStrokeLogger.Action.KEY_RELEASED)));
		assertTrue(analyzer.getNumActions(EnumSet.of(KeyStrokeLogger.Action.ACTION_ENTERED)) > 0);
		// Each logged action entry has a matching exit.
		assertEquals(analyzer.getNumActions(EnumSet.of(KeyStrokeLogger.Action.ACTION_ENTERED)),
				analyzer.getNumActions(EnumSet.of(KeyStrokeLogger.Action.ACTION_EXITED)));
	}

	/** A save that fails on close is shown, and the transcription stays open with its backups. */
	@Test
	public void failedSaveOnCloseKeepsTranscriptionOpen() throws Exception {
		TranscriptionController tc = open("unsaved test");
		File yaml = new File(project.getProjectFolder(), "project.yaml");
		// With a folder named like the file, writing project.yaml fails.
		assertTrue(yaml.delete() && yaml.mkdir()); // a folder where the file goes: the save fails
		// Queued so the modal error dialog does not block the test thread.
		SwingUtilities.invokeLater(() -> MainController.instance().closeTranscriptionAction.actionPerformed(new ActionEvent(MainWindow.instance(), 0, "")));
		JOptionPane[] message = new JOptionPane[1];
		// Scans every showing dialog for an option pane until one is found.
		waitFor("the error message", () -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog) {
					message[0] = find((JDialog) w, JOptionPane.class);
				}
			}
			return message[0] != null;
		});
		assertTrue(message[0].getMessage().toString().startsWith("Error saving file"));
		// Disposes the error dialog's window, as closing it would.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message[0]).dispose());
		flushEdt();
		// The same controller is still active, so the close stopped after the failed save.
		assertSame(tc, TranscriptionController.instance());
		assertEquals(MainWindow.TRANSCRIPTION_PANEL, MainWindow.instance().getActivePanelId());
		Field f = TranscriptionController.class.getDeclaredField("autosaveTimer");
		f.setAccessible(true);
		// The backup timer keeps running while the project stays open.
		assertTrue(((Timer) f.get(tc)).isRunning());
		assertTrue(yaml.delete()); // now the close after the test saves
	}

	@Test
	public void statisticsDialogAnalysesKeystrokeLog() throws Exception {
		// No selectAll here: "xy" goes into the first editor's text without first selecting it.
		open("statistics test");
		perform(ActionResource.NEXT_SEGMENT);
		type(find(MainWindow.instance(), SegmentTextEditor.class), "xy");
		perform(ActionResource.CONFIRM_SEGMENT_NEXT);
		perform(MainController.instance().closeTranscriptionAction);

		// as the lecture list's "statistics" popup item builds it
		StatisticsDialog[] dialog = new StatisticsDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new StatisticsDialog(MainWindow.instance(), project);
			dialog[0].setVisible(true);
		});
		try {
			List<String> texts = new java.util.ArrayList<String>();
			collectTexts(dialog[0].getContentPane(), texts);
			// Values are labels that follow their caption labels in component order, so each value
			// sits one index after its caption.
			assertEquals("2", texts.get(texts.indexOf("Actions:") + 1)); // key and mouse presses
			// A number with dots followed by "s", such as "0.12s".
			assertTrue(texts.get(texts.indexOf("Average time per key press:") + 1).matches("[0-9.]+s"));
			JTextArea history = find(dialog[0].getContentPane(), JTextArea.class);
			assertTrue(history.getText(), history.getText().contains("xy"));
		} finally {
			SwingUtilities.invokeAndWait(dialog[0]::dispose);
		}
	}

	/**
	 * Depth first; label texts are collected, and labels are not searched inside.
	 */
	private static void collectTexts(Container root, List<String> texts) {
		for (Component c : root.getComponents()) {
			if (c instanceof JLabel) {
				texts.add(((JLabel) c).getText());
			} else if (c instanceof Container) {
				collectTexts((Container) c, texts);
			}
		}
	}

	/**
	 * Returns the first label shaped "mm:ss / mm:ss", or null when none matches.
	 */
	private static String statusBarTime() {
		StatusBar bar = find(MainWindow.instance(), StatusBar.class);
		for (Component c : bar.getComponents()) {
			if (c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().matches("\\d\\d:\\d\\d / \\d\\d:\\d\\d")) {
				return ((JLabel) c).getText();
			}
		}
		return null;
	}

	/**
	 * Polls every 20 ms and fails with the given description after 5 s.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long start = System.currentTimeMillis();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() - start < 5000);
			Thread.sleep(20);
		}
	}

	/** Waits until the player has played the selection to its end and the status bar shows it. */
	private static void waitForEndOfPlayback(AudioPlayer player, AudioSelection selection) throws Exception {
		// A selection without an end plays to the end of the audio; ends past 3.0 s are cut to the
		// audio length.
		double end = selection.getTimeTo() == null ? 3.0 : Math.min(selection.getTimeTo(), 3.0);
		waitFor("the end of " + selection, () -> {
			double pos = player.getCurPositionSeconds();
			// The player has stopped within 0.15 s of the end, and the status bar shows that
			// position; 2.5 s gives "00:02 / 00:03".
			return player.getState() != AudioPlayer.PlayerState.PLAYING && Math.abs(pos - end) < 0.15
					&& String.format("%02d:%02d / 00:03", (int) pos / 60, (int) pos % 60).equals(statusBarTime());
		});
	}

	@Test
	public void playStopReplayMoveStatusBarTime() throws Exception {
		TranscriptionController tc = open("play test");
		AudioPlayer player = tc.getMainPlayer();
		perform(ActionResource.NEXT_SEGMENT);
		AudioSelection first = (AudioSelection) tc.getCurrentSelection();
		assertSame(segment(tc, 0), first.getAssociatedSegmentOrNull());
		// Stopping first makes PLAY start the first selection from its beginning.
		perform(ActionResource.STOP_AUDIO);
		perform(ActionResource.PLAY);
		waitForEndOfPlayback(player, first);

		perform(ActionResource.NEXT_SEGMENT); // a selection after 0 s plays at once
		AudioSelection second = (AudioSelection) tc.getCurrentSelection();
		assertSame(segment(tc, 1), second.getAssociatedSegmentOrNull());
		waitForEndOfPlayback(player, second);
		// utt2 ends at 2.00 + 0.50 = 2.5 s.
		assertTrue(second.getTimeTo() >= 2.5);

		perform(ActionResource.STOP_AUDIO);
		assertSame(AudioPlayer.PlayerState.STOPPED, player.getState());
		// Stop moves the position back to 0 s.
		assertEquals(0.0, player.getCurPositionSeconds(), 0.0);
		// Replay plays the second selection again from its start.
		perform(ActionResource.REPLAY_SEGMENT);
		waitForEndOfPlayback(player, second);

		// a click at the top of the waveform selects from 0 s on; until the end is the whole audio
		SwingUtilities.invokeAndWait(() -> tc.select(new AudioSelection(project.getAudioResource().getSpeechAudio(), 0d, null)));
		perform(ActionResource.SELECT_AUDIO_UNTIL_END);
		// Selecting until the end sets the player's end to the whole 3 s.
		assertEquals(3.0, player.getToSec(), 0.01);
	}

	@Test
	public void shiftAudioOffsetDialog() throws Exception {
		TranscriptionController tc = open("shift test");
		// Queued because the action shows a modal dialog.
		SwingUtilities.invokeLater(() -> ActionResource.SHIFT_AUDIO.getAssociatedAction().actionPerformed(new ActionEvent(MainWindow.instance(), 0, "")));
		DialogWindow[] dialog = new DialogWindow[1];
		waitFor("the offset dialog", () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof DialogWindow && w.isShowing()) {
					dialog[0] = (DialogWindow) w;
				}
			}
			return dialog[0] != null;
		});
		@SuppressWarnings("unchecked")
		DialogWindow.DialogItem<String> offset = (DialogWindow.DialogItem<String>) dialog[0].getItem("offset");
		assertEquals("0.0", offset.getValue());
		SwingUtilities.invokeAndWait(() -> {
			offset.setValue("0.5");
			// With a Class<JButton> and a String, this calls the overload below, which matches by
			// component name.
			find(dialog[0], JButton.class, "OK").doClick();
		});
		// Saving the dialog's value sets the player's offset.
		waitFor("the new offset", () -> tc.getMainPlayer().getOffset() == 0.5);
		// The offset is stored in the project as an attribute.
		assertEquals(0.5, Double.valueOf(project.getAttribute(MetaProject.ProjectAttributes.AUDIO_OFFSET, null).toString()), 0);
		// Once the offset is set, the player's position starts at it.
		assertEquals(0.5, tc.getMainPlayer().getCurPositionSeconds(), 0);

		// reopening the saved project restores the offset
		perform(MainController.instance().closeTranscriptionAction);
		MainController.instance().openTranscription(project);
		flushEdt();
		// The reopened player reads the offset back from the project.
		assertEquals(0.5, TranscriptionController.instance().getMainPlayer().getOffset(), 0);
	}

	/**
	 * Matches by component name, as set with setName, not by shown text; depth first, the first
	 * match wins.
	 */
	static JButton find(Container root, Class<JButton> type, String name) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && name.equals(c.getName())) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				JButton found = find((Container) c, type, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
