/*
 * Tests direct links against a LectureStandIn server started for each test. An unknown link must
 * raise EmptyDirectLinkException and register no project. A known link must yield its description
 * and presenter, then pass through the lecture list's dialog to an imported project whose
 * transcript and audio match the server data. The dialog is driven without a user: the action
 * runs, the new DialogWindow is found by comparing open windows before and after, and its fields
 * are set and OK clicked on the event thread. The import finishes in the background, so the
 * profile is polled until the project is final.
 */
package beldato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import beldato.Connection.EmptyDirectLinkException;
import datamodels.ImportingProject;
import datamodels.MetaProject.ProjectAttributes;
import datamodels.Project;
import datamodels.UserProfile;
import datamodels.UserProfileFactory;
import datamodels.segment.Segment;
import view.LectureSelectionPanel;
import view.generalpurpose.DialogWindow;

/**
 * G23: a direct link fetched anonymously and imported through the lecture list's "Direct link"
 * dialog.
 */
public class DirectLinkTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private LectureStandIn server;
	private UserProfile profile;
	private LectureAccess lectureAccess;

	@Before
	public void setUp() throws Exception {
		server = new LectureStandIn(folder);
		profile = UserProfileFactory.createProfile("Alice", "alice");
		lectureAccess = new LectureAccess(profile);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void directLinkImportEndsInAProjectThatOpensWithTranscriptAndAudio() throws Exception {
		DownloadableLectureInfo downloadable = lectureAccess.getDownloadableForDirectLink("https://lectures.example/demo");
		assertEquals("Demo talk", downloadable.getAttribute(ProjectAttributes.DESCRIPTION, null));
		assertEquals("Someone", downloadable.getAttribute(ProjectAttributes.PRESENTER, null));

		// "Direct link" in the lecture list, through its dialog
		final LectureSelectionPanel[] panel = new LectureSelectionPanel[1];
		// The panel is built on the event dispatch thread, with invokeAndWait, so it exists before
		// the action runs.
		SwingUtilities.invokeAndWait(() -> panel[0] = new LectureSelectionPanel(lectureAccess, profile));
		Set<Window> before = new HashSet<>(Arrays.asList(Window.getWindows()));
		// The action is run directly, with a null event, instead of through its button.
		panel[0].new DirectLinkAction().actionPerformed(null);
		DialogWindow dialog = null;
		// Only a DialogWindow missing from the earlier snapshot counts, so windows that were
		// already open are not picked up.
		for (Window w : Window.getWindows())
			if (w instanceof DialogWindow && !before.contains(w)) dialog = (DialogWindow) w;
		final DialogWindow d = dialog;
		// invokeAndWait makes the test go on only after the fields are set and the OK click has
		// been handled on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			((DialogWindow.DialogMultiline) d.getItem("directlink")).setValue("https://lectures.example/demo");
			((DialogWindow.DialogBoolean) d.getItem("open_when_finished")).setValue(false);
			for (Component c : components(d))
				if (c instanceof JButton && "OK".equals(c.getName())) ((JButton) c).doClick();
		});

		// the finished import is registered as the project that the list opens
		String id = "Demotalk";
		// Rechecks every 50 ms, for up to 20 s, until the id maps to a Project that is no longer
		// an ImportingProject. A null result fails the instanceof test, so a not-yet-registered id
		// also keeps the loop going. The assertion ends the test at the deadline.
		for (long end = System.currentTimeMillis() + 20000; !(profile.getProjectForId(id) instanceof Project)
				|| profile.getProjectForId(id) instanceof ImportingProject; Thread.sleep(50))
			assertTrue("import not finished", System.currentTimeMillis() < end);
		Project opened = profile.getProjectForId(id);
		// Audio conversion and segment loading are called before the transcript and the audio file
		// are read from the project.
		opened.convertAudioIfSupported();
		opened.loadSegmentData();
		assertEquals("3", opened.getDbid().toString());
		StringBuilder words = new StringBuilder();
		for (Segment segment : opened.getSegmentsResource().getCompleteSegmentsList()) {
			words.append(segment.getActiveAnnotation().getReadableStringRepresentation().trim()).append(' ');
		}
		// Each segment's text is trimmed and followed by one space, so two segments give "hello
		// world " with a trailing space.
		assertEquals("hello world ", words.toString());
		// The project's audio must match, byte for byte, the server file whose name carries the
		// same number as the dbid checked above.
		assertArrayEquals(Files.readAllBytes(new File(server.data, "media/3.wav").toPath()),
				Files.readAllBytes(opened.getAudioResource().getSpeechAudio().getAudioFile().toPath()));
	}

	/**
	 * Collects every descendant in depth-first order, each parent before its children, so a button
	 * nested at any depth is found.
	 */
	private static List<Component> components(Container root) {
		List<Component> all = new ArrayList<Component>();
		for (Component c : root.getComponents()) {
			all.add(c);
			if (c instanceof Container) all.addAll(components((Container) c));
		}
		return all;
	}

	@Test
	public void unknownDirectLinkIsEmpty() throws Exception {
		try {
			lectureAccess.getDownloadableForDirectLink("https://lectures.example/none");
			fail("the link is unknown");
		} catch (EmptyDirectLinkException expected) {
		}
		// A failed lookup must leave the profile without projects.
		assertTrue(profile.getProjectIds().length == 0);
	}
}
