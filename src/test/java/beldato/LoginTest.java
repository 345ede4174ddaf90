/*
 * Tests the login flow against a LectureStandIn server. A LoginController prompt answered with the
 * right password stores that password in LoginPool. A wrong password reopens the prompt with an
 * error until it is canceled. Direct loginUser calls show the exceptions for a bad password and
 * for an unreachable URL, and the switch to beldato.fallbackUrl. Calls that open a prompt wait for
 * it, so they run on a background thread while the test thread finds each new visible DialogWindow
 * and answers it on the event thread. setUp registers the test user with a null password, so each
 * test starts with no stored password.
 */
package beldato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import beldato.Connection.ConnectionException;
import beldato.Connection.UnauthorizedException;
import datamodels.UserProfile;
import datamodels.UserProfileFactory;
import view.generalpurpose.DialogWindow;

/**
 * G19: logging in through LoginController's prompt and logging out, against the stand-in server.
 */
public class LoginTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A single thread keeps prompt-opening calls in order and away from the test thread, which
	 * must stay free to answer the dialogs.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	/**
	 * Remembers the dialogs already returned, so that after a wrong password awaitDialog returns
	 * the second prompt, not the first one again.
	 */
	private final Set<Window> seenDialogs = new HashSet<Window>();
	private LectureStandIn server;
	private LectureAccess lectureAccess;

	@Before
	public void setUp() throws Exception {
		server = new LectureStandIn(folder);
		UserProfile profile = UserProfileFactory.createProfile("Alice", "alice");
		lectureAccess = new LectureAccess(profile);
		LoginPool.instance.registerNameAndPassword("alice", null);
	}

	@After
	public void tearDown() throws Exception {
		// Clearing the fallback property and disposing every window keeps one test's state and
		// prompts from reaching the next. shutdownNow interrupts a call that is still waiting on a
		// prompt.
		System.clearProperty("beldato.fallbackUrl");
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
		background.shutdownNow();
		server.stop();
	}

	@Test
	public void loginThroughPromptAndLogoutMakesTheNextJobAskAgain() throws Exception {
		Future<Login> login = background.submit(() -> controller().login());
		answer(awaitDialog(), "secret", "OK");
		assertEquals("secret", login.get(10, TimeUnit.SECONDS).password);
		assertEquals("secret", LoginPool.instance.getPasswordForName("alice"));

		lectureAccess.logout();
		// Setting the pooled password back to null means the next server call must prompt again
		// instead of reusing the stored password.
		LoginPool.instance.registerNameAndPassword("alice", null);
		Future<List<Task>> tasks = background.submit(() -> lectureAccess.loadTasksWithIDsFromDb(Arrays.asList(1)));
		answer(awaitDialog(), "secret", "OK");
		assertEquals(1, tasks.get(10, TimeUnit.SECONDS).size());
	}

	@Test
	public void wrongPasswordPromptsAgainWithTheErrorUntilCanceled() throws Exception {
		Future<Login> login = background.submit(() -> controller().login());
		answer(awaitDialog(), "wrong", "OK");
		DialogWindow second = awaitDialog();
		// The reopened prompt must show the server's rejection as a label.
		assertTrue(texts(second).contains("Error: invalid username or password"));
		answer(second, "", "Cancel");
		try {
			login.get(10, TimeUnit.SECONDS);
			fail("a canceled prompt must end the login");
		} catch (ExecutionException expected) {
			assertTrue(expected.getCause() instanceof LectureAccess.PromptCanceledException);
		}
		// A canceled prompt leaves no password in the pool.
		assertEquals(null, LoginPool.instance.getPasswordForName("alice"));
	}

	@Test
	public void connectErrorsAndTheFallbackUrl() throws Exception {
		try {
			lectureAccess.loginUser(new Login("alice", "wrong"));
			fail("wrong password");
		} catch (UnauthorizedException expected) {
		}
		int deadPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		// The port was just freed by closing the socket, so nothing listens there and connecting
		// ends in ConnectionException.
		System.setProperty("beldato.url", "http://127.0.0.1:" + deadPort + "/api/");
		try {
			lectureAccess.loginUser(new Login("alice", "secret"));
			fail("nothing listens on the primary URL");
		} catch (ConnectionException expected) {
		}
		System.setProperty("beldato.fallbackUrl", server.url);
		// With the fallback property set, Connection offers exactly one access method, FALLBACK,
		// and the next login goes through it.
		assertEquals(Arrays.asList(Connection.AccessMethod.FALLBACK), new Connection().getFallbackAccessMethods());
		lectureAccess.loginUser(new Login("alice", "secret"));
		assertEquals(1, lectureAccess.loadTasksWithIDsFromDb(Arrays.asList(1)).size());
	}

	private LectureAccess.LoginController controller() {
		LectureAccess.LoginController controller = lectureAccess.new LoginController();
		// Forcing the default name puts the test user in the prompt's name field, which answer
		// checks before typing the password.
		controller.forceDefaultLoginName = true;
		controller.defaultLoginName = "alice";
		return controller;
	}

	private DialogWindow awaitDialog() throws InterruptedException {
		// Polls every 50 ms for up to 10 s. seenDialogs.add returns false for a dialog already
		// returned, so that dialog is skipped.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window window : Window.getWindows()) {
				if (window instanceof DialogWindow && window.isShowing() && seenDialogs.add(window)) {
					return (DialogWindow) window;
				}
			}
		}
		throw new AssertionError("no login prompt appeared");
	}

	@SuppressWarnings("unchecked")
	private static void answer(DialogWindow dialog, String password, String button) throws Exception {
		// Runs on the event thread. invokeAndWait passes on any failed assertion wrapped in
		// InvocationTargetException, which then fails the test.
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("alice", dialog.getItem("name").getValue());
			((DialogWindow.DialogItem<String>) dialog.getItem("password")).setValue(password);
			find(dialog, button).doClick();
		});
	}

	private static AbstractButton find(Container container, String name) {
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton && name.equals(component.getName())) {
				return (AbstractButton) component;
			} else if (component instanceof Container && find((Container) component, name) != null) {
				return find((Container) component, name);
			}
		}
		return null;
	}

	private static List<String> texts(Container container) {
		List<String> texts = new ArrayList<String>();
		for (Component component : container.getComponents()) {
			// Only label texts are gathered. A JLabel is not searched further, while any other
			// container is searched recursively.
			if (component instanceof JLabel) {
				texts.add(((JLabel) component).getText());
			} else if (component instanceof Container) {
				texts.addAll(texts((Container) component));
			}
		}
		return texts;
	}
}
