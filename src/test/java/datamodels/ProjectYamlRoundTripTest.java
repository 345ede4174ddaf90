/*
 * Imports a CTM into a fresh user profile, then changes attributes, supplementary text, a
 * confidence, an untimed word, a user hint and a creation time and saves. It reloads through
 * ProjectFactory.loadProjectMetadataFromYaml followed by loadSegmentData. The reloaded metadata,
 * segments and words are compared field by field with the saved project. A second test deletes
 * project.yaml and its .bkp copy before loading segments and expects YamlFormatException. Each
 * test gets its own profile named with the current nanosecond time, deleted in tearDown.
 */
package datamodels;

import datamodels.MetaProject.ProjectAttributes;
import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import io.CtmImporter;
import io.yaml.YamlFormatException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * project.yaml round trip: a project packed and saved, then loaded by ProjectFactory, has the same
 * attributes, segments and words.
 */
public class ProjectYamlRoundTripTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private UserProfile profile;

	@Before
	public void setUp() throws Exception {
		profile = UserProfileFactory.createProfile("rt" + System.nanoTime(), "t@example.org");
		profile.activateUserProfile();
	}

	@After
	public void tearDown() throws Exception {
		profile.closeUserProfile();
		FileUtils.deleteDirectory(profile.getProfileFolder());
	}

	@Test
	public void savedProjectLoadsWithSameSegmentsWordsAndAttributes() throws Exception {
		File ctm = tmp.newFile("a.ctm");
		// A comment line with a segconf value for s1, two words of s1 (the second written with a
		// leading $), and one word of s2 carrying __INACTIVE_SEGMENT__; s2 is asserted
		// non-editable after loading.
		Files.write(ctm.toPath(), ("# s1 segconf=0.25\ns1 A 0.10 0.20 hello 0.9\ns1 A 0.30 0.20 $uh 0.8\n"
				+ "s2 A 1.00 0.50 gone 0.5 __INACTIVE_SEGMENT__\n").getBytes(StandardCharsets.UTF_8));
		CtmImporter importer = new CtmImporter(profile);
		importer.title = "T";
		importer.presenter = "P";
		importer.transcriptionInput = InputMethod.AIDED;
		Project saved = importer.importProject(ctm, new File(tmp.getRoot(), "a.wav").getPath());
		saved.setAttribute(ProjectAttributes.TASK_INTERNAL_DESCRIPTION, "maxTimeChoose");
		saved.getSupplementaryTextResource().setText("notes");
		// The second segment is marked unsure; the mark must survive reloading.
		saved.getSegmentsResource().getCompleteSegmentsList().get(1).getActiveAnnotation()
				.setConfidence(DiscreteConfidenceLevel.MARKED_AS_UNSURE);
		// A word with text and class but no times, added to the second segment's hypothesis.
		Word untimed = new Word(1);
		untimed.setText("untimed");
		untimed.setWordClass(Word.WordClassEnum.LEX);
		saved.getSegmentsResource().getCompleteSegmentsList().get(1).addWordToWLAnnotation(SupervisionMode.HYPOTHESIS, untimed);
		saved.getSegmentsResource().getCompleteSegmentsList().get(0).setUserHint("hint");
		saved.getSegmentsResource().getCompleteSegmentsList().get(0).setDateTimeCreated("2026-01-02 03:04:05.000000Z");
		// The blocking save ensures project.yaml is on disk before it is read back.
		saved.saveChangesBlocking();

		// Reads only the metadata from project.yaml; segments are loaded separately below.
		Project loaded = ProjectFactory.loadProjectMetadataFromYaml(profile, new File(saved.getProjectFolder(), "project.yaml"));
		for (ProjectAttributes a : new ProjectAttributes[] { ProjectAttributes.LOCAL_ID, ProjectAttributes.TITLE,
				ProjectAttributes.PRESENTER, ProjectAttributes.INPUT_METHOD, ProjectAttributes.TASK_INTERNAL_DESCRIPTION,
				ProjectAttributes.DATETIME_CREATED, ProjectAttributes.PROJECT_TYPE })
			Assert.assertEquals(a.toString(), saved.getAttribute(a, null).toString(), loaded.getAttribute(a, "").toString());
		Assert.assertEquals("notes", loaded.getSupplementaryTextResource().getText());
		Assert.assertEquals(saved.getAudioResource().getWaveFileName(), loaded.getAudioResource().getWaveFileName());
		// The segment data is loaded only now, after the metadata checks.
		loaded.loadSegmentData();

		List<Segment> a = saved.getSegmentsResource().getCompleteSegmentsList();
		List<Segment> b = loaded.getSegmentsResource().getCompleteSegmentsList();
		// The inactive segment is kept, so both come back.
		Assert.assertEquals(2, b.size());
		for (int i = 0; i < a.size(); i++) {
			Segment s = a.get(i), t = b.get(i);
			Assert.assertEquals(s.getTimeFrom(), t.getTimeFrom());
			Assert.assertEquals(s.getTimeTo(), t.getTimeTo());
			Assert.assertEquals(s.isEditable(), t.isEditable());
			// Every reloaded segment is in HYPOTHESIS mode.
			Assert.assertEquals(SupervisionMode.HYPOTHESIS, t.getActiveSupervisionMode());
			Assert.assertEquals(s.getActiveAnnotation().getConfidence().getPersistenceString(),
					t.getActiveAnnotation().getConfidence().getPersistenceString());
			List<Word> ws = ((WordListAnnotation) s.getActiveAnnotation()).getWordsList();
			List<Word> wt = ((WordListAnnotation) t.getActiveAnnotation()).getWordsList();
			Assert.assertEquals(ws.size(), wt.size());
			for (int j = 0; j < ws.size(); j++) {
				Assert.assertEquals(ws.get(j).getText(), wt.get(j).getText());
				Assert.assertEquals(ws.get(j).getPosition(), wt.get(j).getPosition());
				Assert.assertEquals(ws.get(j).getTimeFrom(), wt.get(j).getTimeFrom());
				Assert.assertEquals(ws.get(j).getTimeTo(), wt.get(j).getTimeTo());
				Assert.assertEquals(ws.get(j).getConfidence(), wt.get(j).getConfidence());
				Assert.assertEquals(ws.get(j).getWordClass(), wt.get(j).getWordClass());
				// Each reloaded word points back to the very annotation object that holds it.
				Assert.assertSame(t.getActiveAnnotation(), wt.get(j).getSegmentAnnotation());
			}
		}
		Assert.assertFalse(b.get(1).isEditable());
		Assert.assertEquals(DiscreteConfidenceLevel.MARKED_AS_UNSURE, b.get(1).getActiveAnnotation().getConfidence());
		// The untimed word's start stays null after reloading, not a number.
		Assert.assertNull(((WordListAnnotation) b.get(1).getActiveAnnotation()).getWordsList().get(1).getTimeFrom());
		// The second word of s1 keeps position 1.
		Assert.assertEquals(1, ((WordListAnnotation) b.get(0).getActiveAnnotation()).getWordsList().get(1).getPosition());
		// Hint and creation time are kept as strings.
		Assert.assertEquals("hint", b.get(0).getUserHint());
		Assert.assertEquals("2026-01-02 03:04:05.000000Z", b.get(0).getDateTimeCreated());
	}

	/** A project file that can't be read is reported, not loaded as a project without segments. */
	@Test(expected = YamlFormatException.class)
	public void missingProjectFileIsReported() throws Exception {
		File ctm = tmp.newFile("b.ctm");
		Files.write(ctm.toPath(), "s1 A 0.10 0.20 hello 0.9\n".getBytes(StandardCharsets.UTF_8));
		CtmImporter importer = new CtmImporter(profile);
		importer.title = "T";
		importer.transcriptionInput = InputMethod.AIDED;
		Project saved = importer.importProject(ctm, new File(tmp.getRoot(), "b.wav").getPath());
		saved.saveChangesBlocking();
		// Both the file and its backup are deleted, so neither copy is there to read, and
		// loadSegmentData must throw.
		new File(saved.getProjectFolder(), "project.yaml").delete();
		new File(saved.getProjectFolder(), "project.yaml.bkp").delete();
		saved.loadSegmentData();
	}
}
