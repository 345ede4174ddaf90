/*
 * Runs UploadTask.doInBackground on one background thread against a LectureStandIn server built in
 * a temporary folder, while the test thread polls the open Swing windows for JOptionPane dialogs,
 * keeps each message and answers OK so the upload can go on. setUp registers a login, loads and
 * downloads the authorized tasks through LectureAccess, stamps the first project as edited and
 * writes debug.log in the working directory. tearDown stops the executor, removes that file and
 * stops the server. One test checks the stored resource, keystrokes and debug log and that
 * needsUpload clears. The other turns the server's resources directory into a plain file so
 * storing fails, then checks the zipped project dump and that needsUpload stays true.
 */
package beldato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import datamodels.Project;
import datamodels.UserProfile;
import datamodels.UserProfileFactory;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;
import datamodels.segment.WordListAnnotation;

/**
 * G24: "Upload all" through UploadTask: the changed transcript, its keystroke log and the debug
 * log reach the stand-in server.
 */
public class UploadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One worker thread, so the upload runs off the test thread while the test thread watches for
	 * dialogs; shutdownNow in tearDown interrupts it if a test left it running.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	/**
	 * A relative path, so debug.log sits in the working directory; its bytes are later compared
	 * with the copy the server stored.
	 */
	private final File debugLog = new File("debug.log");
	private LectureStandIn server;
	private UserProfile profile;
	private LectureAccess lectureAccess;
	private Project project;

	@Before
	public void setUp() throws Exception {
		server = new LectureStandIn(folder);
		profile = UserProfileFactory.createProfile("Alice", "alice");
		// The credentials are registered before the task list is loaded from the server below.
		LoginPool.instance.registerNameAndPassword("alice", "secret");
		lectureAccess = new LectureAccess(profile);
		List<Task> tasks = lectureAccess.loadAuthorizedTasksFromDb();
		lectureAccess.downloadAndInitializeTasks(tasks, new DownloadTask(lectureAccess, tasks, null, true, false), true, false);
		// The first project id of the profile selects the project the tests edit and upload.
		project = profile.getProjectForId(profile.getProjectIds()[0]);
		// Stamping and saving a last-edited time makes the project count as changed, as the first
		// assertion of each test relies on.
		project.setCurrentTimestampAsLastEdited();
		project.saveChangesBlocking();
		Files.write(debugLog.toPath(), "debug lines\n".getBytes("UTF-8"));
	}

	@After
	public void tearDown() throws Exception {
		background.shutdownNow();
		debugLog.delete();
		server.stop();
	}

	@Test
	public void changedProjectIsUploadedWithKeystrokesAndDebugLog() throws Exception {
		// The keystroke time is one second in the future, so it is later than the edit stamp
		// written in setUp.
		String now = StringParser.getDateStringOrEmptyString(new Date(System.currentTimeMillis() + 1000));
		Files.write(new File(project.getProjectFolder(), "keystroke.log").toPath(),
				("- {dateTime: '" + now + "', event: keyPressed, value: a}\n").getBytes("UTF-8"));
		assertTrue(project.needsUpload());
		// a typed correction of the first segment, as the editor leaves it, saved and read back
		project.loadSegmentData();
		Segment first = project.getSegmentsResource().getCompleteSegmentsList().get(0);
		first.putAnnotationForMode(new WordListAnnotation("good morning dear students", first, SupervisionMode.TYPING));
		first.setActiveSupervisionMode(SupervisionMode.TYPING);
		project.saveChangesBlocking();
		// Reading back after the blocking save makes the upload work from what was stored, not
		// only from the in-memory segment.
		project.loadSegmentData();

		assertEquals("Upload complete. You may now delete finished talks by clicking on the trash symbol.", runUploadAndCloseMessages());
		String resource = server.read("resources/13.yaml");
		// The resource must name task execution 1 and hold the typed text as well as "world",
		// which the typed correction does not contain.
		assertTrue(resource, resource.contains("\"taskExecution\":1") && resource.contains("good morning dear students") && resource.contains("world"));
		String keystrokes = server.read("keystrokes/1-3.json");
		assertTrue(keystrokes, keystrokes.contains("\"resourceInvolved\":13") && keystrokes.contains("keyPressed"));
		// Byte-for-byte comparison of the local debug log with the server's uploads/1-debug.log.
		assertArrayEquals(Files.readAllBytes(debugLog.toPath()), Files.readAllBytes(new File(server.data, "uploads/1-debug.log").toPath()));
		// A successful upload clears the changed state.
		assertFalse(project.needsUpload());
	}

	@Test
	public void refusedResourceIsDumpedAndStaysToBeUploaded() throws Exception {
		// the stand-in answers 500 when it cannot store the resource
		File resources = new File(server.data, "resources");
		// The files are deleted first so that deleting the directory itself can succeed;
		// createNewFile then puts a regular file at that path, so nothing can be stored beneath
		// it.
		for (File file : resources.listFiles()) {
			file.delete();
		}
		resources.delete();
		resources.createNewFile();

		assertTrue(runUploadAndCloseMessages().startsWith("Upload was not succesful for all talks."));
		// Even though the resource was refused, the project is sent as a zipped project.yaml under
		// uploads.
		assertTrue(new File(server.data, "uploads/1-project.yaml.zip").exists());
		assertTrue(project.needsUpload());
	}

	/**
	 * Runs the upload as its worker thread would, closing each message it shows; returns the
	 * last one.
	 */
	private String runUploadAndCloseMessages() throws Exception {
		// A ProgressMonitor without a parent and with a range of 0 to 100 gives the task a place
		// to report progress.
		UploadTask task = new UploadTask(profile, lectureAccess, new ProgressMonitor(null, "", "", 0, 100));
		// doInBackground is called directly on the executor, so the test holds a Future it can
		// wait on and read failures from.
		Future<Void> upload = background.submit(task::doInBackground);
		String message = null;
		// Polls every 50 ms, for up to 20 s or until the upload is done; an unanswered dialog
		// would keep the worker waiting.
		for (long end = System.currentTimeMillis() + 20000; !upload.isDone() && System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window window : Window.getWindows()) {
				JOptionPane pane = window instanceof JDialog && window.isShowing() ? pane((JDialog) window) : null;
				if (pane != null) {
					// Runs of whitespace, line breaks included, become single spaces so the
					// message compares as one line; each later dialog overwrites the earlier
					// message.
					message = pane.getMessage().toString().replaceAll("\\s+", " ");
					// Setting the value on the event thread closes the option pane's dialog as if
					// OK were pressed.
					SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
				}
			}
		}
		// Rethrows any exception of the upload, and fails with a timeout if it has not ended
		// within one more second.
		upload.get(1, TimeUnit.SECONDS);
		return message;
	}

	/**
	 * Depth-first search for the first JOptionPane; a child that contains one is searched a second
	 * time to return it, so each hit walks that subtree twice.
	 */
	private static JOptionPane pane(Container container) {
		for (Component component : container.getComponents()) {
			if (component instanceof JOptionPane) {
				return (JOptionPane) component;
			} else if (component instanceof Container && pane((Container) component) != null) {
				return pane((Container) component);
			}
		}
		return null;
	}
}
