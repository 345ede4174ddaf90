/*
 * Exercises the project actions of the lecture selection panel against a fresh profile in each
 * test: a test writes its input files to a temporary folder, opens the action's dialog, sets its
 * items by id and presses OK, then reloads the profile from disk to check the stored project.
 * Exports call the panel's private export methods by reflection, and deletion goes through the
 * table row's remove action and its confirmation pane. Small helpers find new windows and
 * components by type, and confirm runs the whole OK step on the event thread so the dialog
 * listener has finished before the assertions run.
 */
package view;

import beldato.LectureAccess;
import datamodels.ContentTypes;
import datamodels.InputMethod;
import datamodels.MetaProject.ProjectAttributes;
import datamodels.Project;
import datamodels.UserProfile;
import datamodels.UserProfileFactory;
import datamodels.segment.Segment;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import view.generalpurpose.DialogWindow;

/**
 * Project jobs of the lecture list, driven through the panel's actions and dialogs: new
 * transcription project (G2), project from audio only (G3), real-time project (G4),
 * word-segmentation project (G5), project file import (G6), deletion (G15) and exports (G17).
 */
public class LectureSelectionPanelProjectsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A new profile is created and activated before each test, and its folder is removed after it.
	 */
	private UserProfile profile;
	private LectureSelectionPanel panel;

	@Before
	public void setUp() throws Exception {
		profile = UserProfileFactory.createProfile("lsp" + System.nanoTime(), "t@example.org");
		profile.activateUserProfile();
		// The panel is built on the event thread, and the lambda stores it in the field before
		// invokeAndWait returns.
		SwingUtilities.invokeAndWait(() -> panel = new LectureSelectionPanel(new LectureAccess(profile), profile));
	}

	@After
	public void tearDown() throws Exception {
		profile.closeUserProfile();
		// Deleting the profile folder keeps repeated runs from piling up profiles.
		org.apache.commons.io.FileUtils.deleteDirectory(profile.getProfileFolder());
	}

	@Test
	public void newTranscriptionProjectFromCtmThroughDialog() throws Exception {
		File wav = wav("a.wav", 3);
		// CTM lines hold utterance, channel, start, duration, word and confidence; the two words
		// of utt1 are expected to form one segment and utt2 another.
		File ctm = text("a.ctm", "# utt1 segconf=0.5\nutt1 A 0.10 0.40 hello 0.9\nutt1 A 0.50 0.40 world 0.8\n"
				+ "utt2 A 1.50 0.50 again 0.7\n");
		File supp = text("s.txt", "Abstract line\n");
		DialogWindow d = openDialog(panel.new NewTranscriptionProjectAction());
		// Values follow their item ids in pairs; ticking budget is what the later max-time
		// assertion checks.
		confirm(d, "description", "My Lecture", "audio", wav, "transcript", ctm, "supplementary", supp,
				"transcriptionInput", InputMethod.AIDED.getGuiLabel(), "labelingConstraints", "%desc(Corrected:)", "budget", true);

		// The project id is the description without its spaces, so My Lecture is listed as
		// MyLecture.
		Project p = reloaded("MyLecture");
		Assert.assertEquals("My Lecture", p.getAttribute(ProjectAttributes.DESCRIPTION, null));
		Assert.assertEquals(ContentTypes.TRANSCRIPTION, p.getAttribute(ProjectAttributes.PROJECT_TYPE, null));
		Assert.assertEquals("%desc(Corrected:)", p.getAttribute(ProjectAttributes.INPUT_CONSTRAINT, null));
		Assert.assertTrue(p.taskInternalDescSpecifiesMaxTimeChoose());
		Assert.assertEquals(wav.getPath(), p.getAudioResource().getWaveFileName());
		Assert.assertTrue(p.getSupplementaryTextResource().getText().startsWith("Abstract line"));
		p.loadSegmentData();
		List<Segment> segs = p.getSegmentsResource().getDisplayedSegmentsList();
		Assert.assertEquals(2, segs.size());
		Assert.assertEquals("hello world", segs.get(0).getContentStringOrNull());
		Assert.assertEquals("again", segs.get(1).getContentStringOrNull());
	}

	@Test
	public void newProjectFromAudioWithoutTranscript() throws Exception {
		DialogWindow d = openDialog(panel.new NewTranscriptionProjectWithoutInitialTranscriptAction());
		confirm(d, "description", "Audio only", "audio", wav("b.wav", 10));
		Project p = reloaded("Audioonly");
		p.loadSegmentData();
		List<Segment> segs = p.getSegmentsResource().getDisplayedSegmentsList();
		Assert.assertEquals(2, segs.size());
		// Ten seconds of audio with no transcript are expected to come out as two segments, the
		// second from 5.0 to 10.0 s and the first with empty content.
		Assert.assertEquals(5.0, segs.get(1).getTimeFrom(), 0.01);
		Assert.assertEquals(10.0, segs.get(1).getTimeTo(), 0.01);
		Assert.assertEquals("", segs.get(0).getContentStringOrNull());
	}

	@Test
	public void newRealtimeProjectSetsEnrollmentAndMethod() throws Exception {
		DialogWindow d = openDialog(panel.new NewRealtimeTranscriptionProjectAction());
		confirm(d, "description", "RT one", "audio", wav("c.wav", 2), "transcript", text("c.ctm", "u1 A 0.0 0.5 hi 0.9\n"),
				"enrollment", true, "method", "b2");
		Project p = reloaded("RTone");
		// The enrollment box and method b2 are encoded into the task-internal description string
		// that the two predicates then read.
		Assert.assertEquals("rtEnrollment1-rtMethodb2", p.getAttribute(ProjectAttributes.TASK_INTERNAL_DESCRIPTION, null));
		Assert.assertTrue(p.taskInternalDescSpecifiesRTEnrollment());
		Assert.assertTrue(p.taskInternalDescSpecifiesRTBaseline2());
	}

	@Test
	public void newSegmentationProjectFromKyteaAnnotAndExport() throws Exception {
		// Each line is a number, a colon and an annotation; the export below must reproduce these
		// data lines, not the reference ones.
		File annot = text("q.annot", "1: a|b-c\n2: d!e\n3: f-g\n");
		File ref = text("r.annot", "1: a|b|c\n2: d|e\n3: f|g\n");
		DialogWindow d = openDialog(panel.new NewSegmentationProjectAction());
		confirm(d, "description", "Seg", "data", annot, "reference", ref);
		Project p = reloaded("Seg");
		Assert.assertEquals(ContentTypes.WORD_SEGMENTATION, p.getAttribute(ProjectAttributes.PROJECT_TYPE, null));
		p.loadSegmentData();
		Assert.assertEquals(3, p.getSegmentsResource().getDisplayedSegmentsList().size());

		// G17, KyTea export: one "<number>: <annotation>" line per segment
		File out = tmp.newFile("out.annot");
		// The export writes the project's own segments, so the lines equal q.annot exactly.
		export("exportKyteaFile", p, out);
		Assert.assertEquals(Arrays.asList("1: a|b-c", "2: d!e", "3: f-g"), Files.readAllLines(out.toPath()));
	}

	@Test
	public void importProjectFileFromElsewhere() throws Exception {
		// The localId imported1 is the id the project is listed under; the YAML holds one 0 to
		// 1000 ms segment with an active ASR hypothesis.
		File yaml = text("u1__imported1__project.yaml", "localId: imported1\ntitle: Imported\ndescription: imp\nprojectType: transcript\n"
				+ "resources:\n- resourceType: annotation\n  segments:\n"
				+ "  - {startOffsetMs: 0, stopOffsetMs: 1000, annotations: [{mode: asr-hypothesis, readableString: hello there, active: true}]}\n");
		DialogWindow d = openDialog(panel.new ImportTranscriptionProjectAction());
		confirm(d, "transcript", yaml);
		Project p = reloaded("imported1");
		Assert.assertEquals("Imported", p.getName());
		p.loadSegmentData();
		Assert.assertEquals(1, p.getSegmentsResource().getDisplayedSegmentsList().size());
		Assert.assertEquals("hello there", p.getSegmentsResource().getDisplayedSegmentsList().get(0).getContentStringOrNull());
	}

	@Test
	public void deleteProjectFromListAndExportTextAndSrt() throws Exception {
		DialogWindow d = openDialog(panel.new NewTranscriptionProjectAction());
		// Two SRT cues; the text export keeps only the cue texts, while the SRT export repeats
		// number, timing, text and a blank line per cue.
		confirm(d, "description", "Del me", "audio", wav("e.wav", 5), "transcript",
				text("e.srt", "1\n00:00:01,000 --> 00:00:02,500\nfirst cue\n\n2\n00:00:03,000 --> 00:00:04,000\nsecond\n\n"));
		Project p = profile.getProjectForId("Delme");

		// G17, text and SRT export
		File txt = tmp.newFile("o.txt"), srt = tmp.newFile("o.srt");
		export("exportTextTranscriptionFile", p, txt);
		export("exportSrtTranscriptionFile", p, srt);
		Assert.assertEquals(Arrays.asList("first cue", "second"), Files.readAllLines(txt.toPath()));
		Assert.assertEquals(Arrays.asList("1", "00:00:01,000 --> 00:00:02,500", "first cue", "", "2",
				"00:00:03,000 --> 00:00:04,000", "second", ""), Files.readAllLines(srt.toPath()));

		// G15: the row's remove action, confirmed with "Yes"
		File folder = p.getProjectFolder();
		// An empty invokeAndWait lets events already queued on the event thread run, so the table
		// reflects the new project before it is searched.
		SwingUtilities.invokeAndWait(() -> { });
		LectureTable table = find(panel, LectureTable.class);
		LectureTableModel model = (LectureTableModel) table.getModel();
		// The row is found by identity with the model's row value and stays -1 if the project is
		// not listed.
		int row = -1;
		for (int r = 0; r < model.getRowCount(); r++)
			if (model.getRowValue(r) == p) row = r;
		final int fRow = row;
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(fRow, fRow));
		// Column 3 of the model holds the row's remove Action.
		final Action remove = (Action) model.getValueAt(row, 3);
		// The remove action is posted with invokeLater because its confirmation pane is modal and
		// would block; the loop then polls up to 200 times every 25 ms, about 5 s, for a showing
		// window that contains a JOptionPane.
		SwingUtilities.invokeLater(() -> remove.actionPerformed(new ActionEvent(table, 0, "")));
		JOptionPane pane = null;
		for (int i = 0; i < 200 && pane == null; i++) {
			Thread.sleep(25);
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JOptionPane.class) != null) pane = find(w, JOptionPane.class);
		}
		Assert.assertNotNull("no confirmation dialog", pane);
		final JOptionPane fPane = pane;
		// Setting the pane's value to YES_OPTION closes it as the Yes button would; the empty
		// invokeAndWait after it waits for the deletion that follows on the event thread.
		SwingUtilities.invokeAndWait(() -> fPane.setValue(JOptionPane.YES_OPTION));
		SwingUtilities.invokeAndWait(() -> { });
		// Removal is checked in memory, as the missing project folder and in a profile reloaded
		// from its JSON.
		Assert.assertNull(profile.getProjectForId("Delme"));
		Assert.assertFalse(folder.exists());
		Assert.assertNull(UserProfileFactory.loadProfileFromJson(profile.getId()).getProjectForId("Delme"));
	}

	/** The project as listed in the profile, then as listed after reloading the profile from disk. */
	private Project reloaded(String id) throws Exception {
		// Also requires a project.yaml in the listed project's folder before reloading; either
		// failed lookup fails the test instead of returning null.
		Assert.assertNotNull("not listed: " + id, profile.getProjectForId(id));
		Assert.assertTrue(new File(profile.getProjectForId(id).getProjectFolder(), "project.yaml").isFile());
		Project p = UserProfileFactory.loadProfileFromJson(profile.getId()).getProjectForId(id);
		Assert.assertNotNull("not on disk: " + id, p);
		return p;
	}

	private void export(String method, Project p, File out) throws Exception {
		// The export methods are private, so they are looked up by name with a (Project, File)
		// signature and made accessible.
		Method m = LectureSelectionPanel.class.getDeclaredMethod(method, Project.class, File.class);
		m.setAccessible(true);
		m.invoke(panel, p, out);
	}

	private static DialogWindow openDialog(Action action) throws Exception {
		// Windows open before the action are remembered, and the first new DialogWindow afterwards
		// is returned; the action must therefore create its dialog before actionPerformed returns,
		// as there is no waiting.
		Set<Window> before = new HashSet<>(Arrays.asList(Window.getWindows()));
		action.actionPerformed(new ActionEvent(action, 0, ""));
		for (Window w : Window.getWindows())
			if (w instanceof DialogWindow && !before.contains(w)) return (DialogWindow) w;
		throw new AssertionError("no dialog");
	}

	/** Sets id/value pairs and presses OK on the EDT; the listener runs there too. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void confirm(final DialogWindow d, final Object... idsAndValues) throws Exception {
		// Ids sit at even indexes and values at the odd ones after them; the OK button is matched
		// by its component name, not its text.
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < idsAndValues.length; i += 2)
				((DialogWindow.DialogItem) d.getItem((String) idsAndValues[i])).setValue(idsAndValues[i + 1]);
			for (JButton b : findAll(d, JButton.class))
				if ("OK".equals(b.getName())) b.doClick();
		});
		// A dialog that is still displayable means OK was refused.
		Assert.assertFalse("dialog still open", d.isDisplayable());
	}

	private File wav(String name, int seconds) throws Exception {
		// 8000 Hz, 16-bit, mono, signed, little-endian PCM, so one second takes 8000 frames of 2
		// bytes each.
		AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
		byte[] data = new byte[8000 * 2 * seconds];
		File file = new File(tmp.getRoot(), name);
		// The frame count matches the buffer: 3 seconds give 24000 frames and 48000 bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), f, 8000 * seconds), AudioFileFormat.Type.WAVE, file);
		return file;
	}

	private File text(String name, String content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * First match in findAll's order, which checks the component itself and then its children
	 * depth-first; null if none.
	 */
	private static <T> T find(Component c, Class<T> type) {
		List<T> all = findAll(c, type);
		return all.isEmpty() ? null : all.get(0);
	}

	/**
	 * Unlike the other tests' finders, this one includes the starting component, so it also works
	 * on a window passed in directly.
	 */
	private static <T> List<T> findAll(Component c, Class<T> type) {
		List<T> out = new java.util.ArrayList<>();
		if (type.isInstance(c)) out.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) out.addAll(findAll(child, type));
		return out;
	}
}
