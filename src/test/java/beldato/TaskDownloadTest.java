/*
 * Tests downloading tasks from a LectureStandIn server into the test user's profile. The login
 * comes from LoginPool, so no prompt appears. Each test reads server-side effects through
 * server.read and local effects through the single project in the profile. The cases are a queued
 * task executed with audio, tasks fetched by id without execution or audio, a denied execution of
 * a task that is not queued, and an archive session imported to get its task id.
 */
package beldato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import beldato.Connection.ConnectionException;
import beldato.Connection.TaskExecutionDeniedException;
import datamodels.MetaProject.ProjectAttributes;
import datamodels.Project;
import datamodels.UserProfile;
import datamodels.UserProfileFactory;

/**
 * G20-G22: tasks from the queue, tasks by id and archive sessions, downloaded from the stand-in
 * server into local projects.
 */
public class TaskDownloadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private LectureStandIn server;
	private UserProfile profile;
	private LectureAccess lectureAccess;

	@Before
	public void setUp() throws Exception {
		server = new LectureStandIn(folder);
		profile = UserProfileFactory.createProfile("Alice", "alice");
		// the login is taken from the pool, as after an earlier prompt in the same run
		LoginPool.instance.registerNameAndPassword("alice", "secret");
		lectureAccess = new LectureAccess(profile);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void queueTaskIsExecutedAndBecomesAProjectWithAudio() throws Exception {
		List<Task> tasks = lectureAccess.loadAuthorizedTasksFromDb();
		assertEquals(1, tasks.size());
		assertEquals(3, tasks.get(0).getCollection());
		// With both flags true, the server records an execution and the WAV is downloaded. The
		// next test passes both false and gets neither, as its assertions show.
		lectureAccess.downloadAndInitializeTasks(tasks, new DownloadTask(lectureAccess, tasks, null, true, true), true, true);

		Project project = onlyProject();
		// The server appends one line per execution, so this exact text means exactly one
		// execution was recorded.
		assertEquals("1 alice 1 {\"providedUserFullName\":\"Alice\"}\n", server.read("executions.txt"));
		assertEquals(1, project.getAttribute(ProjectAttributes.TASK_EXECUTION_ID, null));
		assertEquals("FROM_SCRATCH", project.getAttribute(ProjectAttributes.INPUT_METHOD, null));
		assertEquals(2, project.getSegmentsResource().getCompleteSegmentsList().size());
		File wave = new File(project.getAudioResource().getWaveFileName());
		// The downloaded WAV must match the server file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(server.data, "media/3.wav").toPath()), Files.readAllBytes(wave.toPath()));
		String saved = new String(Files.readAllBytes(new File(project.getProjectFolder(), "project.yaml").toPath()), "UTF-8");
		// The saved project file must hold the segment words and the absolute path of the
		// downloaded WAV.
		assertTrue(saved, saved.contains("hello") && saved.contains("world") && saved.contains(wave.getAbsolutePath()));
	}

	@Test
	public void tasksByIdAreDownloadedQuietlyWithoutExecutionOrAudio() throws Exception {
		// Id 99 is unknown to the server, so it is dropped without an error and only task 1 comes
		// back.
		List<Task> tasks = lectureAccess.loadTasksWithIDsFromDb(Arrays.asList(1, 99));
		assertEquals(1, tasks.size());
		lectureAccess.downloadAndInitializeTasks(tasks, new DownloadTask(lectureAccess, tasks, null, false, false), false, false);

		Project project = onlyProject();
		assertEquals("", server.read("executions.txt"));
		// Without an execution the execution id is -1, while the task id is still stored
		// separately.
		assertEquals(-1, project.getAttribute(ProjectAttributes.TASK_EXECUTION_ID, null));
		assertEquals(1, project.getAttribute(ProjectAttributes.TASK_ID, null));
		// With no audio download, the wave file name stays the server's relative path instead of a
		// local file.
		assertEquals("media/3.wav", project.getAudioResource().getWaveFileName());
		assertTrue(new File(project.getProjectFolder(), "project.yaml").exists());
	}

	/**
	 * The timeout fails the test instead of letting it hang if the denial or the final cancel
	 * blocks.
	 */
	@Test(timeout = 20000)
	public void executionOfATaskOutsideTheQueueIsDenied() throws Exception {
		// Task 2 is made by copying task 1's YAML with its id replaced, so it exists on the server
		// but not in the user's queue.
		Files.write(new File(server.data, "tasks/2.yaml").toPath(),
				server.read("tasks/1.yaml").replace("id: 1", "id: 2").getBytes("UTF-8"));
		List<Task> tasks = lectureAccess.loadTasksWithIDsFromDb(Arrays.asList(2));
		try {
			lectureAccess.downloadAndInitializeTasks(tasks, new DownloadTask(lectureAccess, tasks, null, true, false), true, false);
			fail("task 2 is not in alice's queue");
		} catch (TaskExecutionDeniedException expected) {
		}
		// A denied execution must leave no project behind.
		assertEquals(0, profile.getProjectIds().length);
		// a cancel after the download has ended returns at once
		lectureAccess.cancelDownloadAndInitializeTasks();
	}

	@Test
	public void archiveSessionImportReturnsItsTask() throws Exception {
		// In the example data, session 7 leads to task 1. Session 8 is missing, so its import ends
		// in ConnectionException.
		int taskId = lectureAccess.importLTSessionIntoDbReturningTaskId(7);
		assertEquals(1, taskId);
		assertEquals(1, lectureAccess.loadTasksWithIDsFromDb(Arrays.asList(taskId)).get(0).getTaskId().intValue());
		try {
			lectureAccess.importLTSessionIntoDbReturningTaskId(8);
			fail("session 8 is unknown");
		} catch (ConnectionException expected) {
		}
	}

	private Project onlyProject() {
		// Also asserts that exactly one project exists before returning it.
		assertEquals(1, profile.getProjectIds().length);
		return profile.getProjectForId(profile.getProjectIds()[0]);
	}
}
