/*
 * Starts the whole application once for the class, with its profile directory in a class-level
 * temporary folder and autologin on. It reads the logged-in profile from MainController by
 * reflection and writes a three-second 300 Hz WAV that every imported project uses. Each test
 * imports a CTM, opens it through openTranscription, and drives the transcription actions, the
 * SpellCheckWindow or the budget prompt by finding their components in the open windows. Results
 * are read only after the main executor and the event thread are drained, since corrections and
 * opening finish on those threads. cleanUp turns segment spell check off, disposes open dialogs
 * and closes the transcription, so the next test starts with no project open.
 */
package controller;

import static controller.TranscriptionScreenTest.find;
import static controller.TranscriptionScreenTest.flushEdt;
import static controller.TranscriptionScreenTest.perform;
import static controller.TranscriptionScreenTest.type;
import static controller.TranscriptionScreenTest.waitFor;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import actions.ActionResource;
import datamodels.MetaProject.ProjectAttributes;
import datamodels.Project;
import datamodels.UserProfile;
import datamodels.UserProfileFactory;
import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.Segment;
import datamodels.segment.WordListAnnotation;
import io.CtmImporter;
import properties.Defaults;
import properties.FeatureProperties;
import properties.IOProperties;
import review.SpellingCorrector;
import view.MainWindow;
import view.segment.SegmentTextEditor;
import view.transcription.SpellCheckWindow;

/**
 * Spell check of segments (G11) and budgeted transcription with the user model (G12), driven
 * through openTranscription and the transcription actions.
 */
public class SpellCheckAndBudgetTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static UserProfile profile;
	private static File wav;
	private Project project;

	@BeforeClass
	public static void startApplication() throws Exception {
		// Profile directory and autologin are set before the profile is created and the
		// application started, so runApplication finds this single profile and logs it in.
		Defaults.instance.setProperty(IOProperties.USER_PROFILES_DIR, tmp.newFolder("profiles"));
		Defaults.instance.setProperty(FeatureProperties.AUTOLOGIN_IF_UNAMBIGUOUS, true);
		UserProfileFactory.createProfile("Tester", "tester@example.org");
		MainController.instance().runApplication();
		// userProfile is private; reflection reads the profile that autologin chose.
		Field f = MainController.class.getDeclaredField("userProfile");
		f.setAccessible(true);
		profile = (UserProfile) f.get(MainController.instance());
		wav = tmp.newFile("talk.wav");
		// 16 kHz, 16-bit, mono, signed, little-endian PCM.
		AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
		// 3 s × 16000 samples × 2 bytes = 96000 bytes.
		byte[] data = new byte[3 * 16000 * 2];
		for (int i = 0; i < data.length / 2; i++) {
			// A 300 Hz sine with amplitude 8000 out of 32767; sample 0 is 0.
			short v = (short) (8000 * Math.sin(2 * Math.PI * 300 * i / 16000.0));
			// Low byte first, then high byte, as the little-endian format requires.
			data[2 * i] = (byte) v;
			data[2 * i + 1] = (byte) (v >> 8);
		}
		// The frame count is bytes / 2, since one frame is one 16-bit mono sample: 48000 frames.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / 2), AudioFileFormat.Type.WAVE, wav);
	}

	private Project importCtm(String description, String ctmText) throws Exception {
		// Spaces become underscores in the file name; descriptions must differ within the class,
		// because newFile fails on a name that already exists in the shared folder.
		File ctm = tmp.newFile(description.replace(' ', '_') + ".ctm");
		Files.write(ctm.toPath(), ctmText.getBytes(StandardCharsets.UTF_8));
		CtmImporter importer = new CtmImporter(profile);
		importer.description = description;
		importer.title = profile.generateProjectNameForDescription(description);
		return importer.importProject(ctm, wav.getPath());
	}

	private TranscriptionController open(Project p) throws Exception {
		// The project is remembered for cleanUp and registered with the profile before opening;
		// flushEdt lets the opening finish on the event thread before isLoaded is checked.
		project = p;
		profile.putProject(p.getId(), p);
		MainController.instance().openTranscription(p);
		flushEdt();
		assertTrue(TranscriptionController.instance().isLoaded());
		return TranscriptionController.instance();
	}

	@After
	public void cleanUp() throws Exception {
		// The property lives in the global Defaults, so it is reset to keep confirmations in later
		// tests from opening a SpellCheckWindow.
		Defaults.instance.setProperty(FeatureProperties.SPELL_CORRECT_SEGMENTS, false);
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					w.dispose();
				}
			}
		});
		// project is an instance field and is non-null only when this test opened one.
		if (project != null && TranscriptionController.instance().isLoaded()) {
			perform(MainController.instance().closeTranscriptionAction);
		}
	}

	private static String text(Segment s) {
		return s.getActiveAnnotation().getReadableStringRepresentation();
	}

	/**
	 * The list carries the found window out of the lambda; the first showing window of the type is
	 * returned.
	 */
	private static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
		List<T> found = new ArrayList<T>();
		waitFor("a " + type.getSimpleName(), () -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					found.add(type.cast(w));
					return true;
				}
			}
			return false;
		});
		return found.get(0);
	}

	/** The spell-check window's button that holds an action of the given type. */
	private static void click(Container root, Class<?> actionType) throws Exception {
		List<JButton> buttons = new ArrayList<JButton>();
		collect(root, JButton.class, buttons);
		// Fails with NoSuchElementException if no button holds such an action, and asserts the
		// button is enabled before clicking it on the event thread.
		JButton button = buttons.stream().filter(b -> actionType.isInstance(b.getAction())).findFirst().get();
		assertTrue(actionType.getSimpleName(), button.isEnabled());
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/**
	 * Depth-first, in component order; a match's own children are searched too, so nested matches
	 * are also collected.
	 */
	private static <T> void collect(Container root, Class<T> type, List<T> into) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				into.add(type.cast(c));
			}
			if (c instanceof Container) {
				collect((Container) c, type, into);
			}
		}
	}

	/** Waits until the single-thread main executor has run everything queued before. */
	private static void drainMainExecutor() throws Exception {
		boolean[] done = new boolean[1];
		// The executor runs tasks in order, so this flag is set only after every earlier task has
		// run; the one-element array lets the lambda write it.
		MainController.MAIN_EXECUTOR.execute(() -> done[0] = true);
		waitFor("the main executor", () -> done[0]);
	}

	@Test
	public void confirmingMisspelledSegmentOffersSuggestionAndChangesWord() throws Exception {
		// Three CTM lines give two segments: u1 with "hello world" and u2 with "good".
		TranscriptionController tc = open(importCtm("spell one", "u1 1 0.0 0.5 hello 0.9\nu1 1 0.5 0.5 world 0.9\nu2 1 1.5 0.5 good 0.9\n"));
		perform(ActionResource.TOGGLE_SPELLCHECK_SEGMENTS);
		assertEquals(true, Defaults.instance.getProperty(FeatureProperties.SPELL_CORRECT_SEGMENTS));
		// Moves to the first segment, which the editor then shows.
		perform(ActionResource.NEXT_SEGMENT);
		SegmentTextEditor editor = find(MainWindow.instance(), SegmentTextEditor.class);
		SwingUtilities.invokeAndWait(editor::selectAll);
		// "helo" is the misspelling the window must report.
		type(editor, "helo there");
		perform(ActionResource.CONFIRM_SEGMENT); // "Seg. correct": the editor stays on the segment

		SpellCheckWindow window = waitForWindow(SpellCheckWindow.class);
		List<JList> lists = new ArrayList<JList>();
		collect(window.getContentPane(), JList.class, lists);
		List<Object> suggestions = new ArrayList<Object>();
		// The first list's model holds the suggestions for the word.
		for (int i = 0; i < lists.get(0).getModel().getSize(); i++) {
			suggestions.add(lists.get(0).getModel().getElementAt(i));
		}
		assertTrue(suggestions.toString(), suggestions.contains("hello"));
		List<JTextField> fields = new ArrayList<JTextField>();
		collect(window.getContentPane(), JTextField.class, fields);
		// The replacement is typed into the first text field, then applied by the change-word
		// action.
		SwingUtilities.invokeAndWait(() -> fields.get(0).setText("hello"));
		click(window, SpellCheckWindow.ChangeWordAction.class);
		click(window, SpellCheckWindow.FinishAction.class);
		// The correction is applied on the main executor and then shown on the event thread, so
		// both are drained before the segment is read.
		drainMainExecutor();
		flushEdt();
		assertEquals("hello there", text(tc.getSegmentListModel().getElementAt(0)));
		// The confirmation survives the spell-check round and marks the segment as correct.
		assertSame(DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT, tc.getSegmentListModel().getElementAt(0).getActiveAnnotation().getConfidence());
	}

	@Test
	public void spellCheckAllSegmentsAddsToVocabularyIgnoresAndSkipsHypothesisWords() throws Exception {
		// "mornin" comes from the recognizer, so opening the project puts it in the vocabulary
		TranscriptionController tc = open(importCtm("spell all", "u1 1 0.0 0.5 hello 0.9\nu2 1 1.5 0.5 good 0.9\nu2 1 2.0 0.5 mornin 0.9\n"));
		perform(ActionResource.NEXT_SEGMENT);
		SegmentTextEditor editor = find(MainWindow.instance(), SegmentTextEditor.class);
		SwingUtilities.invokeAndWait(editor::selectAll);
		// Three flagged words: a near miss of "hello", a string in no vocabulary, and "thier".
		type(editor, "helo zzqxv thier");
		// Spell check is still off here, so confirming opens no window and stores the text as
		// typed.
		perform(ActionResource.CONFIRM_SEGMENT_NEXT);
		assertEquals("helo zzqxv thier", text(tc.getSegmentListModel().getElementAt(0)));
		// Precondition: the word is unknown before it is added.
		assertFalse(SpellingCorrector.instance.isWordCorrectlySpelled("zzqxv"));

		// Segment spell check is switched on before checking all segments.
		Defaults.instance.setProperty(FeatureProperties.SPELL_CORRECT_SEGMENTS, true);
		perform(ActionResource.SPELLCHECK_ALL_SEGMENTS);
		SpellCheckWindow window = waitForWindow(SpellCheckWindow.class);
		List<JTextField> fields = new ArrayList<JTextField>();
		collect(window.getContentPane(), JTextField.class, fields);
		SwingUtilities.invokeAndWait(() -> fields.get(0).setText("hello"));
		click(window, SpellCheckWindow.ChangeWordAction.class); // "helo", one letter longer
		click(window, SpellCheckWindow.InsertIntoVocabAction.class); // "zzqxv"
		click(window, SpellCheckWindow.IgnoreAction.class); // "thier"
		click(window, SpellCheckWindow.FinishAction.class);
		drainMainExecutor(); // the second segment needs no window
		// The insert action has added the word to the vocabulary.
		assertTrue(SpellingCorrector.instance.isWordCorrectlySpelled("zzqxv"));
		// Only "helo" changed; "thier" was ignored and stays as typed.
		assertEquals("hello zzqxv thier", text(tc.getSegmentListModel().getElementAt(0)));
		// the segment without errors keeps its annotation: word times and status
		Segment unchanged = tc.getSegmentListModel().getElementAt(1);
		assertEquals("good mornin", text(unchanged));
		// The second word of u2 still starts at 2.0 s as in the CTM, so its annotation was not
		// rebuilt.
		assertEquals(2.0, ((WordListAnnotation) unchanged.getActiveAnnotation()).getWordsList().get(1).getTimeFrom(), 0.001);
		// Finishing closed the window and no other one opened for the error-free segment.
		for (Window w : Window.getWindows()) {
			assertFalse(w instanceof SpellCheckWindow && w.isShowing());
		}
	}

	@Test
	public void budgetPromptSetsBudgetAndUserModelRecordsConfirmedSegments() throws Exception {
		// thirty short segments of one to three words of varied confidence: enough for a curve
		StringBuilder ctm = new StringBuilder();
		// Segment i gets i % 3 + 1 words, cycling 1, 2, 3; word w starts at i*0.1 + w*0.02 s and
		// lasts 0.02 s.
		for (int i = 0; i < 30; i++) {
			for (int w = 0; w <= i % 3; w++) {
				// The confidence is 0. followed by 5 + (i*37 % 90) in two digits: i = 0 gives
				// 0.05, i = 3 gives 111 % 90 = 21 plus 5, so 0.26; the range 5 to 94 keeps two
				// digits, and Locale.ROOT keeps the decimal point.
				ctm.append(String.format(java.util.Locale.ROOT, "u%d 1 %.2f 0.02 word%c 0.%02d%n", i, i * 0.1 + w * 0.02, (char) ('a' + w), 5 + i * 37 % 90));
			}
		}
		Project p = importCtm("budget", ctm.toString());
		p.setAttribute(ProjectAttributes.TASK_INTERNAL_DESCRIPTION, "maxTimeChoose"); // the budget box of the new-project dialog
		p.saveChangesBlocking();
		project = p;
		profile.putProject(p.getId(), p);
		// Opening waits on the budget prompt, so it runs on its own thread; as a daemon it cannot
		// keep the JVM alive if the prompt never closes.
		Thread opener = new Thread(() -> MainController.instance().openTranscription(p));
		opener.setDaemon(true);
		opener.start();

		BudgetChoiceController.BudgetPromptPanel[] panel = new BudgetChoiceController.BudgetPromptPanel[1];
		waitFor("the budget prompt", () -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof Container) {
					panel[0] = find((Container) w, BudgetChoiceController.BudgetPromptPanel.class);
					if (panel[0] != null) {
						return true;
					}
				}
			}
			return false;
		});
		List<JTextField> fields = new ArrayList<JTextField>();
		collect(panel[0], JTextField.class, fields);
		JTextField field = fields.get(0);
		// The prompt proposes 30 minutes.
		assertEquals("30:00", field.getText());
		List<JButton> buttons = new ArrayList<JButton>();
		collect(panel[0], JButton.class, buttons);
		JButton ok = buttons.get(0);
		// "2:5" is not accepted as minutes and seconds, so OK stays disabled.
		SwingUtilities.invokeAndWait(() -> field.setText("2:5"));
		assertFalse(ok.isEnabled());
		// Valid text and the click happen together on the event thread; 2:05 is 2 × 60 + 5 = 125
		// s.
		SwingUtilities.invokeAndWait(() -> {
			field.setText("2:05");
			ok.doClick();
		});
		opener.join(10000);
		assertFalse(opener.isAlive());
		flushEdt();
		TranscriptionController tc = TranscriptionController.instance();
		assertTrue(tc.isLoaded());
		// The stored initial budget is 125 seconds.
		assertEquals(125.0, Double.valueOf(p.getAttribute(ProjectAttributes.INITIAL_BUDGET_TIME_SEC, null).toString()), 0);
		// The remaining time is within 2 s of 125, allowing for time passed since opening.
		assertEquals(125.0, tc.getRemainingTimeOrNull(), 2.0);

		// each confirmed segment, longer in the editing than its audio, becomes a user-model example
		perform(ActionResource.NEXT_SEGMENT);
		Segment first = tc.getCurrentSelection().getAssociatedSegmentOrNull();
		assertNotNull(first);
		// The pause makes the editing time of the segment at least a second, far longer than its
		// audio of a few hundredths of a second.
		Thread.sleep(1000);
		perform(ActionResource.CONFIRM_SEGMENT_NEXT);
		Thread.sleep(1000);
		perform(ActionResource.CONFIRM_SEGMENT_NEXT);
		File examples = new File(profile.getProfileFolder(), UserModelController.UM_EXAMPLES_DEFAULT_FILENAME);
		// The examples file is written asynchronously, so the test waits for it.
		waitFor("umExamples.txt", () -> examples.exists());
		List<String> lines = Files.readAllLines(examples.toPath(), StandardCharsets.UTF_8);
		// Two confirmations give two lines.
		assertEquals(lines.toString(), 2, lines.size());
		String[] sample = lines.get(0).split(" ");
		assertEquals(4, sample.length); // time, words, duration, confidence
		// At least the one-second pause was spent editing.
		assertTrue(Double.valueOf(sample[0]) >= 1.0);
		assertTrue(Double.valueOf(sample[1]) >= 1); // words of the (possibly re-segmented) segment
		// The audio duration is positive and shorter than the editing time.
		assertTrue(Double.valueOf(sample[2]) > 0 && Double.valueOf(sample[2]) < Double.valueOf(sample[0]));
	}
}
