/*
 * Builds three CTM-imported projects in a fresh user profile and runs
 * MainController.exportAllChangesToFile on its own thread, after putting the profile into the
 * controller's private userProfile field by reflection. The test polls the open windows for a
 * JFileChooser, checks the proposed file name, approves a ZIP path in the temporary folder on the
 * event thread and waits for the export thread to end. The ZIP must hold only the linked project's
 * project.yaml and keystroke.log. The project uploaded after its last edit and the one with no
 * database id are left out.
 */
package controller;

import datamodels.MetaProject.ProjectAttributes;
import datamodels.Project;
import datamodels.UserProfile;
import datamodels.UserProfileFactory;

import io.CtmImporter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import beldato.StringParser;

/**
 * G18: export all changes to a ZIP; only projects linked to the server database that were edited
 * after their last upload are written.
 */
public class ExportAllChangesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private UserProfile profile;

	@Before
	public void setUp() throws Exception {
		// The current nanosecond time in the name gives each run its own profile folder, which
		// tearDown deletes.
		profile = UserProfileFactory.createProfile("exp" + System.nanoTime(), "t@example.org");
		profile.activateUserProfile();
	}

	@After
	public void tearDown() throws Exception {
		profile.closeUserProfile();
		FileUtils.deleteDirectory(profile.getProfileFolder());
	}

	@Test
	public void exportAllChangesWritesEditedDbLinkedProjectsOnly() throws Exception {
		// Has a database id and an edit time of now, long after its last upload, so it counts as a
		// change; it is saved so its project.yaml exists for the export.
		Project linked = project("linked");
		linked.setAttribute(ProjectAttributes.DB_ID, "42");
		linked.setAttribute(ProjectAttributes.DATETIME_LAST_UPLOAD, "2001-01-01 00:00:00.000000Z");
		linked.setAttribute(ProjectAttributes.DATETIME_LAST_EDITED, StringParser.getDateStringOrEmptyString(new java.util.Date()));
		linked.saveChangesBlocking();
		// A keystroke log in the project folder is expected in the ZIP beside project.yaml.
		Files.write(new File(linked.getProjectFolder(), "keystroke.log").toPath(), "- {}\n".getBytes(StandardCharsets.UTF_8));
		// Its upload time is later than its edit time, so it has no change to export.
		Project uploaded = project("uploaded");
		uploaded.setAttribute(ProjectAttributes.DB_ID, "43");
		uploaded.setAttribute(ProjectAttributes.DATETIME_LAST_EDITED, "2001-01-01 00:00:00.000000Z");
		uploaded.setAttribute(ProjectAttributes.DATETIME_LAST_UPLOAD, "2002-01-01 00:00:00.000000Z");
		// Edited now but given no database id, so it is not linked and must be skipped.
		Project local = project("local");
		local.setAttribute(ProjectAttributes.DATETIME_LAST_EDITED, StringParser.getDateStringOrEmptyString(new java.util.Date()));

		// userProfile is private, so reflection puts this test's profile into the singleton
		// controller.
		Field f = MainController.class.getDeclaredField("userProfile");
		f.setAccessible(true);
		f.set(MainController.instance(), profile);
		// The export waits on the save dialog, so it runs on its own thread while this thread
		// finds and answers the dialog.
		Thread export = new Thread(() -> MainController.instance().exportAllChangesToFile());
		export.start();
		JFileChooser chooser = null;
		// Up to 200 polls of 25 ms each, about five seconds.
		for (int i = 0; i < 200 && chooser == null; i++) {
			Thread.sleep(25);
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w) != null) chooser = find(w);
		}
		Assert.assertNotNull("no save dialog", chooser);
		Assert.assertEquals("transcriptions.zip", chooser.getSelectedFile().getName());
		final File zip = new File(tmp.getRoot(), "all.zip");
		final JFileChooser fc = chooser;
		// Selecting and approving run on the event thread; approval closes the chooser and lets
		// the export write to zip.
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(zip);
			fc.approveSelection();
		});
		export.join(10000);
		// The export must have finished within the ten-second join.
		Assert.assertFalse(export.isAlive());

		Set<String> names = new TreeSet<>();
		try (ZipFile z = new ZipFile(zip)) {
			for (ZipEntry e : java.util.Collections.list(z.entries())) names.add(e.getName());
			String id = profile.getId();
			// Entry names are the profile id, two underscores, the project description, two
			// underscores, then the file name.
			Assert.assertEquals(new TreeSet<>(java.util.Arrays.asList(id + "__linked__keystroke.log", id + "__linked__project.yaml")), names);
			String yaml = new String(z.getInputStream(z.getEntry(id + "__linked__project.yaml")).readAllBytes(), StandardCharsets.UTF_8);
			// The exported YAML carries the database id set above.
			Assert.assertTrue(yaml, yaml.contains("id: '42'"));
		}
	}

	/**
	 * Imports a one-word CTM as a project with the given description and registers it in the
	 * profile; the WAV path names a file in the temporary folder that this test does not write.
	 */
	private Project project(String description) throws Exception {
		File ctm = tmp.newFile(description + ".ctm");
		Files.write(ctm.toPath(), "u1 A 0.0 0.5 word 0.9\n".getBytes(StandardCharsets.UTF_8));
		CtmImporter importer = new CtmImporter(profile);
		importer.description = description;
		Project p = importer.importProject(ctm, new File(tmp.getRoot(), "a.wav").getPath());
		profile.putProject(p.getId(), p);
		return p;
	}

	/**
	 * Depth-first search of the component tree; a child that contains a chooser is searched again
	 * to return it.
	 */
	private static JFileChooser find(Component c) {
		if (c instanceof JFileChooser) return (JFileChooser) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				if (find(child) != null) return find(child);
		return null;
	}
}
