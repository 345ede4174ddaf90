/*
 * Runs the startup profile choice on a background thread, waits until the login window is active,
 * then fills the e-mail and name fields and presses the select button on the event thread. The
 * profile returned is checked for its full name and for the fields written to its profile.json,
 * and its folder is deleted afterwards.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import controller.StartupProfileController;
import datamodels.UserProfile;

/**
 * G1: at start a new profile is made from the name and e-mail typed into the login window and
 * written to profiles/&lt;id&gt;/profile.json.
 */
public class LoginWindowTest {

	/**
	 * Adds every descendant depth-first in component order, which is the order the two text fields
	 * are picked from below.
	 */
	private static void collect(Container container, List<Component> found) {
		for (Component c : container.getComponents()) {
			found.add(c);
			if (c instanceof Container)
				collect((Container) c, found);
		}
	}

	@Test(timeout = 30000)
	public void newProfileIsCreatedFromTheLoginWindow() throws Exception {
		final String name = "New Person " + System.nanoTime();
		final UserProfile[] chosen = new UserProfile[1];
		// The startup choice runs on its own thread and is joined later; the one-element array
		// carries its result out of the Runnable.
		Thread start = new Thread(new Runnable() {
			public void run() {
				chosen[0] = StartupProfileController.determineStartupProfileId();
			}
		});
		start.start();
		// the window reads the known profiles when it is activated
		while (LoginWindow.instance() == null || !LoginWindow.instance().isActive())
			Thread.sleep(10);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				List<Component> all = new ArrayList<Component>();
				collect(LoginWindow.instance(), all);
				List<JTextField> fields = new ArrayList<JTextField>();
				JButton select = null;
				for (Component c : all) {
					if (c instanceof JTextField)
						fields.add((JTextField) c);
					// The select button is recognised by its localized label text.
					if (c instanceof JButton && GUILabels.instance().label(GUILabels.Constants.LOGIN_SELECTED_USER).equals(((JButton) c).getText()))
						select = (JButton) c;
				}
				// e-mail field first, then the name field
				fields.get(0).setText("new.person@example.org");
				// Clearing the name is what lets the disabled state of the button be checked
				// before the name is typed.
				fields.get(1).setText("");
				// the button stays disabled while the name is missing
				assertTrue(!select.isEnabled());
				fields.get(1).setText(name);
				select.doClick();
			}
		});
		// Waits at most 10 s for the startup thread to return the new profile.
		start.join(10000);
		try {
			assertEquals(name, chosen[0].getAttribute(UserProfile.ProfileAttributes.FULL_NAME));
			String json = new String(Files.readAllBytes(new File(new File("profiles", chosen[0].getId()), "profile.json").toPath()),
					StandardCharsets.UTF_8);
			// The JSON is matched as plain substrings, so the key names and the compact form
			// without spaces after colons are part of what is checked.
			assertTrue(json, json.contains("\"EMAIL\":\"new.person@example.org\"") && json.contains("\"FULL_NAME\":\"" + name + "\"")
					&& json.contains("\"LAST_LOGIN\""));
		} finally {
			chosen[0].closeUserProfile();
			FileUtils.deleteDirectory(new File("profiles", chosen[0].getId()));
		}
	}
}
