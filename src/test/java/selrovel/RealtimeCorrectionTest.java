/*
 * Drives the real-time logger and the segment submission with three generated words, then checks
 * the written log text and the hypothesis word lists of the resulting segments. RTLogger.instance
 * is one shared object, so its word list is set before logging starts, and logging is finished
 * before the file is read.
 */
package selrovel;

import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules of the real-time screen's submissions and its activity log. */
public class RealtimeCorrectionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Word i starts at second i, lasts 0.5 s and has confidence 0.5, so a count of 3 gives w0 at
	 * 0.0, w1 at 1.0 and w2 at 2.0.
	 */
	private static List<Word> words(int count) {
		List<Word> words = new ArrayList<Word>();
		for (int i = 0; i < count; i++) {
			Word word = new Word(i);
			word.setText("w" + i);
			word.setTimeFrom(i + 0.);
			word.setDuration(0.5);
			word.setConfidence(0.5);
			words.add(word);
		}
		return words;
	}

	@Test
	public void insertionAfterTheLastWordAndInactiveSubmitsAreSummarizedOnce() throws Exception {
		File log = tmp.newFile("activity.log");
		RTLogger.instance.allWords = words(3);
		RTLogger.instance.startLogging(log, true);
		RTLogger.logSelectedNextSegment(1, 0, 3, 0);
		RTLogger.logCorrection(2);
		RTLogger.logSubmitting(3, 3, 3, "more", 0);
		RTLogger.logSegmentingNextAndCreateSummary(4);
		RTLogger.logSubmitInactiveWithSummary(5, 2, 2);
		RTLogger.instance.finishLogging();
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// With limit -1 the split keeps empty trailing pieces, so the piece count minus one is the
		// number of occurrences, which must be two.
		Assert.assertEquals(text, 2, text.split("segment summary", -1).length - 1);
		Assert.assertTrue(text, text.contains("correctionHypoDuration: 0.0"));
	}

	@Test
	public void correctionAfterAllWordsWereCollectedAddsNoWordTwice() {
		SegmentSubmission submission = new SegmentSubmission(words(3), null);
		submission.submitUncorrected(3, 1, DiscreteConfidenceLevel.MARKED_AS_UNSURE);
		submission.submitCorrection(1, 2, "x", 2);
		int covered = 0;
		for (Segment segment : submission.getGaplessSegmentList(3))
			covered += ((WordListAnnotation) segment.getAnnotation(SupervisionMode.HYPOTHESIS)).getWordsList().size();
		// The hypothesis list sizes must add up to the three words, so no word was counted twice.
		Assert.assertEquals(3, covered);
	}
}
