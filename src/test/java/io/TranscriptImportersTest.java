/*
 * Feeds small transcript files through the CTM, SRT, MLF, XML and KyTea readers and checks the
 * segments they build: grouping, times in seconds, text, word classes and positions, confidences,
 * and which segments stay editable. file() writes each input into the temporary folder. Words are
 * taken from each segment's annotation for its active supervision mode, and HYPOTHESIS is the mode
 * passed to the first four readers.
 */
package io;

import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.ProbabilisticConfidenceLevel;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;
import datamodels.segment.WordSegmentationAnnotation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of the transcript readers behind the new-project dialogs: CTM, SRT, MLF, XML and KyTea.
 */
public class TranscriptImportersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final SupervisionMode HYPO = SupervisionMode.HYPOTHESIS;

	@Test
	public void ctmHeadersSegconfInactiveFillersAndWordPositions() throws Exception {
		List<Segment> segs = new CtmImporter(null).loadSegmentsFromFile(file("a.ctm",
				"# seg0 segconf=0.75 method=m0\n"
				+ "# seg1 segconf=0.25 method=m1\n"
				+ "s1 A 0.10 0.20 hello(2) 0.9\n"
				+ "s1 A 0.30 0.20 $laugh 0.8\n"
				+ "s1 A 0.50 0.20 world 0.7\n"
				+ "\n"
				+ "s2 A 1.00 0.50 gone 0.5 __INACTIVE_SEGMENT__\n"
				+ "s3 A 2.00 0.50 x 0.4\n"
				+ "s3 A 2.50 0.50 y 0.6\n"
				+ "s4 __SCORED:DELETION\n"), HYPO);
		// s1, s2 and s3 become segments, while the s4 deletion line yields none.
		Assert.assertEquals(3, segs.size());
		List<Word> w = words(segs.get(0));
		// The "(2)" suffix is stripped from the word text.
		Assert.assertEquals("hello", w.get(0).getText());
		// "$laugh" becomes a filler (FP) with empty text.
		Assert.assertEquals("", w.get(1).getText());
		Assert.assertEquals(Word.WordClassEnum.FP, w.get(1).getWordClass());
		for (int i = 0; i < 3; i++)
			Assert.assertEquals(i, w.get(i).getPosition());
		// Positions restart in each segment: y is at position 1 in s3.
		Assert.assertEquals(1, words(segs.get(2)).get(1).getPosition());
		// The first segment takes segconf 0.25 and method m1 from the "# seg1" header, not from "#
		// seg0".
		Assert.assertEquals(0.25f, ((ProbabilisticConfidenceLevel) segs.get(0).getAnnotation(HYPO).getConfidence()).getProbability(), 1e-6);
		Assert.assertEquals("m1", segs.get(0).getUserHint());
		// The segment spans from the first word's start, 0.10, to the last word's end, 0.50 + 0.20
		// = 0.70.
		Assert.assertEquals(0.1, segs.get(0).getTimeFrom(), 1e-9);
		Assert.assertEquals(0.7, segs.get(0).getTimeTo(), 1e-9);
		Assert.assertTrue(segs.get(0).isEditable());
		// The __INACTIVE_SEGMENT__ marker on s2 makes that segment read-only.
		Assert.assertFalse(segs.get(1).isEditable());
		// without segconf, the segment confidence is the mean of its word confidences
		Assert.assertEquals(0.5f, ((ProbabilisticConfidenceLevel) segs.get(2).getAnnotation(HYPO).getConfidence()).getProbability(), 1e-6);
	}

	@Test
	public void ctmConfidenceOutOfRangeDisablesWordConfidencesOfWholeFile() throws Exception {
		List<Segment> segs = new CtmImporter(null).loadSegmentsFromFile(file("b.ctm",
				"u1 A 0.0 0.5 a 0.5\nu1 A 0.5 0.5 b -7.5\nu2 A 2.0 0.5 c 0.3\n"), HYPO);
		// A single confidence of -7.5 is out of range, so even u2's 0.3 is dropped and each
		// segment's confidence falls back to UNKNOWN.
		for (Segment s : segs) {
			for (Word w : words(s))
				Assert.assertNull(w.getText(), w.getConfidence());
			Assert.assertEquals(DiscreteConfidenceLevel.UNKNOWN, s.getAnnotation(HYPO).getConfidence());
		}
	}

	@Test
	public void srtCuesSpeakerTagsMultilineTextAndLastCueWithoutBlankLine() throws Exception {
		// The first cue uses a one-digit hour and has extra fields after its end time; the second
		// cue has no blank line after it.
		List<Segment> segs = new SrtImporter(null).loadSegmentsFromFile(file("c.srt",
				"1\n0:00:01,000 --> 00:00:02,500 X1:0 Y1:0\nfirst <noise> line\nsecond line\n\n"
				+ "7\n01:00:00,250 --> 01:00:01,000\nlast\n"), HYPO);
		Assert.assertEquals(2, segs.size());
		Assert.assertEquals(1.0, segs.get(0).getTimeFrom(), 1e-9);
		Assert.assertEquals(2.5, segs.get(0).getTimeTo(), 1e-9);
		// The <noise> tag is dropped and the cue's two lines are joined with a space.
		Assert.assertEquals("first line second line", segs.get(0).getContentStringOrNull());
		// 01:00:00,250 gives 3600 + 0.25 = 3600.25 s.
		Assert.assertEquals(3600.25, segs.get(1).getTimeFrom(), 1e-9);
		Assert.assertEquals("last", segs.get(1).getContentStringOrNull());
	}

	@Test
	public void mlfTimesConfidencesAndSegmentStarts() throws Exception {
		// MLF times are in units of 100 ns, so 10000000 is 1.0 s.
		List<Segment> segs = new MlfImporter(null).loadSegmentsFromFile(file("d.mlf",
				"#!MLF!#\n\"*/a.lab\"\n"
				+ "0 5000000 hello 0.8\n"
				+ "5000000 10000000 world 0.6\n"
				+ "10000000 15000000 next 0.9 x __INACTIVE_SEGMENT__\n"
				+ "15000000 20000000 more\n.\n"), HYPO);
		// The line marked __INACTIVE_SEGMENT__ starts a second segment, which also takes the
		// unmarked line after it.
		Assert.assertEquals(2, segs.size());
		Assert.assertEquals("hello world", segs.get(0).getContentStringOrNull());
		Assert.assertEquals(0.0, segs.get(0).getTimeFrom(), 1e-9);
		Assert.assertEquals(1.0, segs.get(0).getTimeTo(), 1e-9);
		// Segment confidence is the mean of its word confidences: (0.8 + 0.6) / 2 = 0.7.
		Assert.assertEquals(0.7f, ((ProbabilisticConfidenceLevel) segs.get(0).getAnnotation(HYPO).getConfidence()).getProbability(), 1e-6);
		Assert.assertTrue(segs.get(0).isEditable());
		Assert.assertEquals("next more", segs.get(1).getContentStringOrNull());
		Assert.assertEquals(2.0, segs.get(1).getTimeTo(), 1e-9);
		Assert.assertFalse(segs.get(1).isEditable());
		// "more" has no confidence but still gets position 1.
		Assert.assertEquals(1, words(segs.get(1)).get(1).getPosition());
	}

	@Test
	public void xmlSegmentsAnnotationsAndWordTokens() throws Exception {
		// XML offsets are in milliseconds.
		List<Segment> segs = new XmlImporter(null).loadSegmentsFromFile(file("e.xml",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><Collection>"
				+ "<Segment startoffset=\"1000\" stopoffset=\"2001\" enabled=\"false\"><SegmentAnnotation>"
				+ "<WordToken startoffset=\"1000\" stopoffset=\"1500\" confidence=\"0.5\" isfiller=\"0\">hello+w%C3%B6rld</WordToken>"
				+ "<WordToken isfiller=\"1\">%3Cnoise%3E</WordToken></SegmentAnnotation></Segment>"
				+ "<Segment><WordToken startoffset=\"3000\" stopoffset=\"3500\">x</WordToken></Segment>"
				+ "<Segment startoffset=\"4000\" stopoffset=\"5000\"/>"
				+ "<Segment startoffset=\"6000\" stopoffset=\"7000\"><SegmentAnnotation mode=\"typed-transcript-correction\" active=\"1\">"
				+ "<WordToken>typed</WordToken></SegmentAnnotation></Segment></Collection>"), HYPO);
		// The Segment with times but no content yields no segment, leaving three.
		Assert.assertEquals(3, segs.size());
		Segment s = segs.get(0);
		Assert.assertFalse(s.isEditable());
		// A stopoffset of 2001 ms becomes 2.001 s.
		Assert.assertEquals(2.001, s.getTimeTo(), 1e-9);
		List<Word> w = words(s);
		// Word text is URL-decoded, so '+' becomes a space.
		Assert.assertEquals("hello wörld", w.get(0).getText());
		Assert.assertEquals(1.5, w.get(0).getTimeTo(), 1e-9);
		Assert.assertEquals(0.5, w.get(0).getConfidence(), 1e-9);
		// isfiller="1" marks the word as a filler.
		Assert.assertEquals(Word.WordClassEnum.FP, w.get(1).getWordClass());
		Assert.assertEquals(1, w.get(1).getPosition());
		// times of a segment without them come from its words
		Assert.assertEquals(3.0, segs.get(1).getTimeFrom(), 1e-9);
		Assert.assertEquals(3.5, segs.get(1).getTimeTo(), 1e-9);
		// An active typed-transcript-correction annotation makes TYPING the active mode.
		Assert.assertEquals(SupervisionMode.TYPING, segs.get(2).getActiveSupervisionMode());
		Assert.assertEquals("typed", segs.get(2).getContentStringOrNull());
	}

	@Test
	public void kyteaQueriesHintsAndReference() throws Exception {
		// The line without an "N:" prefix is skipped; g.annot supplies a reference annotation for
		// each query of the same number.
		List<Segment> segs = KyTeaImporter.loadKyteaFile(file("f.annot", "1: a|b-c\nno prefix here\n2:   de\n"),
				SupervisionMode.UNSEGMENTED, file("g.annot", "1: a|b|c\n2: d|e\n"));
		Assert.assertEquals(2, segs.size());
		// The first query, which has boundary marks, is editable with hint "supervise"; plain "de"
		// gets "skip" and is read-only.
		Assert.assertEquals("supervise", segs.get(0).getUserHint());
		Assert.assertTrue(segs.get(0).isEditable());
		Assert.assertEquals("skip", segs.get(1).getUserHint());
		Assert.assertFalse(segs.get(1).isEditable());
		// The content drops the marks, so "a|b-c" reads as "abc".
		Assert.assertEquals("abc", segs.get(0).getContentStringOrNull());
		Assert.assertEquals("d|e", segs.get(1).getAnnotation(SupervisionMode.REFERENCE_SEGMENTATION).getPersistentStringRepresentation());
		Assert.assertEquals(SupervisionMode.UNSEGMENTED, segs.get(1).getActiveSupervisionMode());
		// a literal backslash is written escaped, so it reads back as the same annotation
		Assert.assertEquals("a\\\\|b", new WordSegmentationAnnotation("a\\\\|b", null, SupervisionMode.SEGMENTED).getPersistentStringRepresentation());
	}

	private static List<Word> words(Segment s) {
		// Assumes the active annotation is a word list; otherwise the cast throws
		// ClassCastException.
		return ((WordListAnnotation) s.getAnnotation(s.getActiveSupervisionMode())).getWordsList();
	}

	private File file(String name, String content) throws Exception {
		// Each test passes different names, so files never collide within one temporary folder.
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}
}
