/*
 * Starts LectureStandIn in a temporary folder, raises the minimum tool version in the first task's
 * YAML, loads the authorized tasks and checks that VersionController reports an update as
 * required. The prompt runs on a background thread, since it waits on a dialog. The test thread
 * polls for a showing dialog with a Cancel button, checks that version.txt in the working
 * directory holds the required version, and clicks Cancel on the event thread. The prompt must
 * then end with DialogAbortedException; tearDown deletes version.txt and stops the server.
 */
package controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import beldato.LectureAccess;
import beldato.LectureStandIn;
import beldato.LoginPool;
import beldato.Task;
import datamodels.UserProfileFactory;

/**
 * G20, the version gate: a queued task that needs a newer tool writes version.txt and asks the
 * user to update; "Cancel" ends the prompt without quitting.
 */
public class VersionGateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One worker thread, so the prompt can wait on its dialog while the test thread answers it.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	private LectureStandIn server;

	@After
	public void tearDown() throws Exception {
		background.shutdownNow();
		// version.txt is written in the working directory, so it is removed after each run.
		new File("version.txt").delete();
		// server stays null if the constructor failed, so stop is skipped.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void tooNewTaskWritesVersionFileAndCancelAborts() throws Exception {
		server = new LectureStandIn(folder);
		File task = new File(server.data, "tasks/1.yaml");
		// Rewrites the stored task with a higher minimum version; the replace changes the text
		// only if it holds "minRequiredTToolVersion: 0" exactly, and the assertion below checks
		// the result.
		Files.write(task.toPath(), server.read("tasks/1.yaml")
				.replace("minRequiredTToolVersion: 0", "minRequiredTToolVersion: 209901010000").getBytes("UTF-8"));
		// The credentials are registered before the task list is loaded.
		LoginPool.instance.registerNameAndPassword("alice", "secret");
		List<Task> tasks = new LectureAccess(UserProfileFactory.createProfile("Alice", "alice")).loadAuthorizedTasksFromDb();
		assertTrue(VersionController.updateRequired(tasks));

		// A Callable, so an exception from the prompt is kept in the Future.
		Future<Object> prompt = background.submit(() -> {
			VersionController.promptSoftwarUpdateIfNecessary(tasks);
			return null;
		});
		AbstractButton cancel = awaitButton("Cancel");
		// version.txt already holds the required version while the dialog is still open.
		assertEquals("209901010000", new String(Files.readAllBytes(new File("version.txt").toPath()), "UTF-8"));
		SwingUtilities.invokeAndWait(cancel::doClick);
		// get rethrows the prompt's exception wrapped in ExecutionException; a normal return
		// within 10 s means Cancel did not abort, and the test fails.
		try {
			prompt.get(10, TimeUnit.SECONDS);
			throw new AssertionError("Cancel must abort the prompt");
		} catch (ExecutionException expected) {
			assertTrue(expected.getCause() instanceof VersionController.DialogAbortedException);
		}
	}

	private static AbstractButton awaitButton(String text) throws InterruptedException {
		// Polls every 50 ms for up to 10 s.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && find(window, text) != null) {
					return find(window, text);
				}
			}
		}
		throw new AssertionError("no update prompt appeared");
	}

	/**
	 * Depth-first search for a button with exactly this text; a child that contains one is
	 * searched again to return it.
	 */
	private static AbstractButton find(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
				return (AbstractButton) component;
			} else if (component instanceof Container && find((Container) component, text) != null) {
				return find((Container) component, text);
			}
		}
		return null;
	}
}
