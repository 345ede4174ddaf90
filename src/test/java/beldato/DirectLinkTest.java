package beldato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import beldato.Connection.EmptyDirectLinkException;
import datamodels.ImportingProject;
import datamodels.MetaProject.ProjectAttributes;
import datamodels.Project;
import datamodels.ProjectFactory;
import datamodels.UserProfile;
import datamodels.UserProfileFactory;
import datamodels.segment.Segment;

/**
 * G23: a direct link fetched anonymously and imported the way LectureSelectionPanel's
 * downloadMetaProject and its import listener do it.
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
	public void directLinkImportEndsInASavedProjectWithTranscriptAndAudio() throws Exception {
		DownloadableLectureInfo downloadable = lectureAccess.getDownloadableForDirectLink("https://lectures.example/demo");
		assertEquals("Demo talk", downloadable.getAttribute(ProjectAttributes.DESCRIPTION, null));
		assertEquals("Someone", downloadable.getAttribute(ProjectAttributes.PRESENTER, null));

		final ImportingProject importing = new ImportingProject(profile, downloadable);
		importing.setAttribute(ProjectAttributes.LOCAL_ID, profile.generateProjectIdForDescription("Demo talk"));
		profile.putProject(importing.getId(), importing);
		final CompletableFuture<Void> done = new CompletableFuture<Void>();
		importing.addImportListener(new ImportingProject.ImportListener() {
			public void importFinished(ImportingProject source) {
				try {
					source.saveChangesBlocking();
					done.complete(null);
				} catch (Exception exception) {
					done.completeExceptionally(exception);
				}
			}
			public void importFailed(ImportingProject source) {
				done.completeExceptionally(new AssertionError("import failed"));
			}
			public void importCanceled(ImportingProject source) {
				done.completeExceptionally(new AssertionError("import canceled"));
			}
			public void progressUpdate(ImportingProject source) {
			}
		});
		importing.importInBackground(lectureAccess);
		done.get(20, TimeUnit.SECONDS);
		assertEquals(100, importing.getProgressPercent());

		Project saved = ProjectFactory.loadProjectMetadataFromYaml(profile, new File(importing.getProjectFolder(), "project.yaml"));
		saved.loadSegmentData();
		assertEquals("3", saved.getDbid().toString());
		StringBuilder words = new StringBuilder();
		for (Segment segment : saved.getSegmentsResource().getCompleteSegmentsList()) {
			words.append(segment.getActiveAnnotation().getReadableStringRepresentation().trim()).append(' ');
		}
		assertEquals("hello world ", words.toString());
		assertArrayEquals(Files.readAllBytes(new File(server.data, "media/3.wav").toPath()),
				Files.readAllBytes(new File(saved.getAudioResource().getWaveFileName()).toPath()));
	}

	@Test
	public void unknownDirectLinkIsEmpty() throws Exception {
		try {
			lectureAccess.getDownloadableForDirectLink("https://lectures.example/none");
			fail("the link is unknown");
		} catch (EmptyDirectLinkException expected) {
		}
		assertTrue(profile.getProjectIds().length == 0);
	}
}
