/*
 * Loads a CTM transcript, keeps only its lexical words, and segments them with EnergySegmenter
 * using a minimum length of 3, a goal of 7 and a maximum of 15. The test then checks the resulting
 * segment lengths. The three helpers take each segment's length as the gap to the next start
 * position, with the last segment running to the word count.
 */
package segmentation;

import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import io.CtmImporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestEnergySegmenter {

    @Test
    public void test() throws FileNotFoundException {
        EnergySegmenter tester = new EnergySegmenter();

        int minSegLen = 3;
        int maxSegLen = 15;
        int goalSegLen = 7;
        List<Word> completeWordList = new LinkedList<>();

        // The path is resolved against the working directory of the test run.
        File ctmFile = new File("test/segmentation/testFiles/1284.ctm");
        List<Segment> segments = new CtmImporter(null).loadSegmentsFromFile(ctmFile, SupervisionMode.HYPOTHESIS);
        // Only LEX words are kept, so positions in the result index this filtered list and not
        // every word in the file.
        for (Segment segment : segments)
            for (Word word : ((WordListAnnotation) segment.getActiveAnnotation()).getWordsList())
                if (word.getWordClass() == Word.WordClassEnum.LEX)
                    completeWordList.add(word);

        List<PositionAndMode> segments1 = tester.computeSegmentation(completeWordList, minSegLen, goalSegLen, maxSegLen);
        // The average segment length must lie within 1 of the goal length.
        Assert.assertEquals(goalSegLen, getAvgSegLen(segments1, completeWordList.size()), 1);
        Assert.assertTrue(minSegLen <= getMinSegLen(segments1, completeWordList.size()));
        Assert.assertTrue(maxSegLen >= getMaxSegLen(segments1, completeWordList.size()));
    }

    /**
     * Example: starts 0, 3, 7 over 10 words give lengths 3, 4, 3, so the average is 10/3, the
     * minimum 3 and the maximum 4. An empty list yields NaN here.
     */
    private double getAvgSegLen(List<PositionAndMode> segments, int numWords) {
        int sumSegLen = 0;
        for (int i = 0 ; i < segments.size() ; i++) {
            int segLen;
            if (i < segments.size() - 1)
                segLen = segments.get(i+1).position - segments.get(i).position;
            else // last segment
                segLen = numWords - segments.get(i).position;
            sumSegLen += segLen;
        }
        return (double) sumSegLen / segments.size();
    }

    private int getMinSegLen(List<PositionAndMode> segments, int numWords) {
        // Starting at numWords caps the result, and an empty list returns numWords.
        int min = numWords;
        for (int i = 0 ; i < segments.size() ; i++) {
            int segLen;
            if (i < segments.size() - 1)
                segLen = segments.get(i+1).position - segments.get(i).position;
            else // last segment
                segLen = numWords - segments.get(i).position;
            min = Math.min(min, segLen);
        }
        return min;
    }

    private int getMaxSegLen(List<PositionAndMode> segments, int numWords) {
        // An empty list returns 0.
        int max = 0;
        for (int i = 0 ; i < segments.size() ; i++) {
            int segLen;
            if (i < segments.size() - 1)
                segLen = segments.get(i+1).position - segments.get(i).position;
            else // last segment
                segLen = numWords - segments.get(i).position;
            max = Math.max(max, segLen);
        }
        return max;
    }
}
