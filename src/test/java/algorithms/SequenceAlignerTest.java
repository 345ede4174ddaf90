/*
 * Checks SequenceAligner against small alignments worked out by hand under the default settings,
 * where a match scores 0 and each mismatch or gap scores -1. Further tests change the gap penalty,
 * the gap symbol and the similarity measure. Each test builds its own aligner, calls align or one
 * of the string helpers, and asserts the aligned lists, the edit at each position and the total
 * score.
 */
package algorithms;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SequenceAlignerTest {
    /**
     * Treats two strings as similar when their lengths are equal, so testSimilarityMeasure can
     * show that edits follow the similarity measure rather than string equality.
     */
    private class StringLengthSimilarity implements SequenceAligner.SymbolSimilarity<String> {
        @Override
        public float computeSimilarity(String v, String w) {
            // Mirrors the null handling of the default identity measure: two nulls score 0, and
            // null against a string scores -1.
            if (v == null)
                return w == null ? 0 : -1;
            else
                return v.length() == w.length() ? 0 : -1;
        }
    }

    @Test
    public void testAlignEqualStrings() {
        SequenceAligner<String> aligner = new SequenceAligner<String>();
        SequenceAligner<String>.SequenceAlignment alignment =
                aligner.align(Arrays.asList("a", "b", "c", "d"), Arrays.asList("a", "b", "c", "d"));

        // Four matches at 0 each give a total of 0.
        assertTrue(alignment.score == 0);
        assertTrue(alignment.alignedSequence1.size() == 4 &&
                alignment.alignedSequence2.size() == 4 &&
                alignment.edits.size() == 4);

        // The aligned lists hold the same element objects as the input lists, and equal string
        // literals are interned, so these == comparisons hold.
        assertTrue(alignment.alignedSequence1.get(0) == "a" &&
                alignment.alignedSequence1.get(1) == "b" &&
                alignment.alignedSequence1.get(2) == "c" &&
                alignment.alignedSequence1.get(3) == "d");

        assertTrue(alignment.alignedSequence2.get(0) == "a" &&
                alignment.alignedSequence2.get(1) == "b" &&
                alignment.alignedSequence2.get(2) == "c" &&
                alignment.alignedSequence2.get(3) == "d");

        assertTrue(alignment.edits.get(0) == SequenceAligner.EditType.CORRECT &&
                alignment.edits.get(1) == SequenceAligner.EditType.CORRECT &&
                alignment.edits.get(2) == SequenceAligner.EditType.CORRECT &&
                alignment.edits.get(3) == SequenceAligner.EditType.CORRECT);
    }

    @Test
    public void testAlignInsertions() {
        SequenceAligner<String> aligner = new SequenceAligner<String>();
        // Trace: the backtrack maps d and c diagonally. At a against b it finds f[1][2] = -1,
        // which equals f[1][1] plus the gap penalty, so it puts the gap into the first sequence.
        // The total is one gap, -1.
        SequenceAligner<String>.SequenceAlignment alignment =
                aligner.align(Arrays.asList("a", "c", "d"), Arrays.asList("a", "b", "c", "d"));

        assertTrue(alignment.alignedSequence1.size() == 4 &&
                alignment.alignedSequence2.size() == 4 &&
                alignment.edits.size() == 4);

        // The null at index 1 is the default gap symbol. Because only the first list has a gap
        // there, that position is classed as INSERTION.
        assertTrue(alignment.alignedSequence1.get(0) == "a" &&
                alignment.alignedSequence1.get(1) == null &&
                alignment.alignedSequence1.get(2) == "c" &&
                alignment.alignedSequence1.get(3) == "d");

        assertTrue(alignment.alignedSequence2.get(0) == "a" &&
                alignment.alignedSequence2.get(1) == "b" &&
                alignment.alignedSequence2.get(2) == "c" &&
                alignment.alignedSequence2.get(3) == "d");

        assertTrue(alignment.edits.get(0) == SequenceAligner.EditType.CORRECT &&
                alignment.edits.get(1) == SequenceAligner.EditType.INSERTION &&
                alignment.edits.get(2) == SequenceAligner.EditType.CORRECT &&
                alignment.edits.get(3) == SequenceAligner.EditType.CORRECT);

        assertTrue(alignment.score == -1);
    }

    @Test
    public void testAlignDeletions() {
        SequenceAligner<String> aligner = new SequenceAligner<String>();
        // The two unmatched trailing elements c and d face null gaps at -1 each, giving a score of
        // -2.
        SequenceAligner<String>.SequenceAlignment alignment =
                aligner.align(Arrays.asList("a", "b", "c", "d"), Arrays.asList("a", "b"));

        assertTrue(alignment.alignedSequence1.size() == 4 &&
                alignment.alignedSequence2.size() == 4 &&
                alignment.edits.size() == 4);

        assertTrue(alignment.alignedSequence1.get(0) == "a" &&
                alignment.alignedSequence1.get(1) == "b" &&
                alignment.alignedSequence1.get(2) == "c" &&
                alignment.alignedSequence1.get(3) == "d");

        assertTrue(alignment.alignedSequence2.get(0) == "a" &&
                alignment.alignedSequence2.get(1) == "b" &&
                alignment.alignedSequence2.get(2) == null &&
                alignment.alignedSequence2.get(3) == null);

        assertTrue(alignment.edits.get(0) == SequenceAligner.EditType.CORRECT &&
                alignment.edits.get(1) == SequenceAligner.EditType.CORRECT &&
                alignment.edits.get(2) == SequenceAligner.EditType.DELETION &&
                alignment.edits.get(3) == SequenceAligner.EditType.DELETION);

        assertTrue(alignment.score == -2);
    }

    @Test
    public void testAlignSubstitutions() {
        SequenceAligner<String> aligner = new SequenceAligner<String>();
        // Substituting a by x costs -1, while deleting a and inserting x would cost -2, so the
        // diagonal pairing wins and the score is -1.
        SequenceAligner<String>.SequenceAlignment alignment =
                aligner.align(Arrays.asList("a", "b", "c", "d"), Arrays.asList("x", "b", "c", "d"));

        assertTrue(alignment.alignedSequence1.size() == 4 &&
                alignment.alignedSequence2.size() == 4 &&
                alignment.edits.size() == 4);

        assertTrue(alignment.alignedSequence1.get(0) == "a" &&
                alignment.alignedSequence1.get(1) == "b" &&
                alignment.alignedSequence1.get(2) == "c" &&
                alignment.alignedSequence1.get(3) == "d");

        assertTrue(alignment.alignedSequence2.get(0) == "x" &&
                alignment.alignedSequence2.get(1) == "b" &&
                alignment.alignedSequence2.get(2) == "c" &&
                alignment.alignedSequence2.get(3) == "d");

        assertTrue(alignment.edits.get(0) == SequenceAligner.EditType.SUBSTITUTION &&
                alignment.edits.get(1) == SequenceAligner.EditType.CORRECT &&
                alignment.edits.get(2) == SequenceAligner.EditType.CORRECT &&
                alignment.edits.get(3) == SequenceAligner.EditType.CORRECT);

        assertTrue(alignment.score == -1);
    }

    @Test
    public void testAlignMixed() {
        SequenceAligner<String> aligner = new SequenceAligner<String>();
        // The best score is -3: substitute a by x, insert c, and delete f. Pairing all five
        // positions diagonally would score -4 (a/x, d/c, e/d, f/e), so the gapped alignment of
        // length 6 wins.
        SequenceAligner<String>.SequenceAlignment alignment =
                aligner.align(Arrays.asList("a", "b", "d", "e", "f"), Arrays.asList("x", "b", "c", "d", "e"));

        assertTrue(alignment.alignedSequence1.size() == 6 &&
                alignment.alignedSequence2.size() == 6 &&
                alignment.edits.size() == 6);

        // Index 2 pairs a null gap with c (INSERTION), and index 5 pairs f with a null gap
        // (DELETION).
        assertTrue(alignment.alignedSequence1.get(0) == "a" &&
                alignment.alignedSequence1.get(1) == "b" &&
                alignment.alignedSequence1.get(2) == null &&
                alignment.alignedSequence1.get(3) == "d" &&
                alignment.alignedSequence1.get(4) == "e" &&
                alignment.alignedSequence1.get(5) == "f");

        assertTrue(alignment.alignedSequence2.get(0) == "x" &&
                alignment.alignedSequence2.get(1) == "b" &&
                alignment.alignedSequence2.get(2) == "c" &&
                alignment.alignedSequence2.get(3) == "d" &&
                alignment.alignedSequence2.get(4) == "e" &&
                alignment.alignedSequence2.get(5) == null);

        assertTrue(alignment.edits.get(0) == SequenceAligner.EditType.SUBSTITUTION &&
                alignment.edits.get(1) == SequenceAligner.EditType.CORRECT &&
                alignment.edits.get(2) == SequenceAligner.EditType.INSERTION &&
                alignment.edits.get(3) == SequenceAligner.EditType.CORRECT &&
                alignment.edits.get(4) == SequenceAligner.EditType.CORRECT &&
                alignment.edits.get(5) == SequenceAligner.EditType.DELETION);

        assertTrue(alignment.score == -3);
    }


    @Test
    public void testGapPenalty() {
        SequenceAligner<String> aligner = new SequenceAligner<String>();
        // With gaps costing -100, the gapped alignment of testAlignMixed would score -201 (one
        // substitution plus two gaps). Five diagonal pairs, four of them substitutions, score -4
        // and win instead.
        aligner.setGapPenalty(-100);

        SequenceAligner<String>.SequenceAlignment alignment =
                aligner.align(Arrays.asList("a", "b", "d", "e", "f"), Arrays.asList("x", "b", "c", "d", "e"));

        // Without gaps, the aligned lists keep the input length of 5.
        assertTrue(alignment.edits.size() == 5);

        assertTrue(alignment.edits.get(0) == SequenceAligner.EditType.SUBSTITUTION &&
                alignment.edits.get(1) == SequenceAligner.EditType.CORRECT &&
                alignment.edits.get(2) == SequenceAligner.EditType.SUBSTITUTION &&
                alignment.edits.get(3) == SequenceAligner.EditType.SUBSTITUTION &&
                alignment.edits.get(4) == SequenceAligner.EditType.SUBSTITUTION);

        assertTrue(alignment.score == -4);
    }


    @Test
    public void testGapSymbol() {
        SequenceAligner<String> aligner = new SequenceAligner<String>();
        // A non-null gap symbol is placed opposite each unmatched element instead of null, here
        // "-" opposite the inserted b.
        aligner.setGapSymbol("-");

        SequenceAligner<String>.SequenceAlignment alignment =
                aligner.align(Arrays.asList("a", "c", "d"), Arrays.asList("a", "b", "c", "d"));

        assertTrue(alignment.alignedSequence1.get(0) == "a" &&
                alignment.alignedSequence1.get(1) == "-" &&
                alignment.alignedSequence1.get(2) == "c" &&
                alignment.alignedSequence1.get(3) == "d");

        assertTrue(alignment.alignedSequence2.get(0) == "a" &&
                alignment.alignedSequence2.get(1) == "b" &&
                alignment.alignedSequence2.get(2) == "c" &&
                alignment.alignedSequence2.get(3) == "d");
    }


    @Test
    public void testSimilarityMeasure() {
        SequenceAligner<String> aligner = new SequenceAligner<String>();
        // Under the length measure, a/b and aaa/bbb score 0 and are classed CORRECT although the
        // strings differ, because edits are classified by similarity >= 0. The pair aa/bbbb scores
        // -1 and becomes a SUBSTITUTION. Three diagonal pairs (total -1) beat any alignment with
        // gaps, which needs at least two gaps (-2).
        aligner.setSimilarity(new StringLengthSimilarity());

        SequenceAligner<String>.SequenceAlignment alignment =
                aligner.align(Arrays.asList("a", "aa", "aaa"), Arrays.asList("b", "bbbb", "bbb"));

        assertTrue(alignment.alignedSequence1.size() == 3);
        assertTrue(alignment.edits.get(0) == SequenceAligner.EditType.CORRECT);
        assertTrue(alignment.edits.get(1) == SequenceAligner.EditType.SUBSTITUTION);
        assertTrue(alignment.edits.get(2) == SequenceAligner.EditType.CORRECT);
    }

    @Test
    public void testAlignStringsCharacters() {
        SequenceAligner<String> aligner = new SequenceAligner<String>();

        // alignStringCharacters splits each string into one-character strings and drops a leading
        // empty element if split produces one, so "abcd" gives four elements.
        SequenceAligner<String>.SequenceAlignment alignment =
                aligner.alignStringCharacters("abcd", "abcd");

        assertTrue(alignment.alignedSequence1.size() == 4 &&
                alignment.alignedSequence2.size() == 4 &&
                alignment.edits.size() == 4);

        // split creates new String objects, so these checks use equals rather than ==.
        assertTrue(alignment.alignedSequence1.get(0).equals("a") &&
                alignment.alignedSequence1.get(1).equals("b") &&
                alignment.alignedSequence1.get(2).equals("c") &&
                alignment.alignedSequence1.get(3).equals("d"));

        assertTrue(alignment.alignedSequence2.get(0).equals("a") &&
                alignment.alignedSequence2.get(1).equals("b") &&
                alignment.alignedSequence2.get(2).equals("c") &&
                alignment.alignedSequence2.get(3).equals("d"));
    }

    @Test
    public void testAlignStringsTokens() {
        SequenceAligner<String> aligner = new SequenceAligner<String>();

        // trim removes the leading blank of the second input, and splitting on runs of whitespace
        // absorbs the double blank in the first. Both inputs therefore become the three tokens A,
        // test and sentence.
        SequenceAligner<String>.SequenceAlignment alignment =
                aligner.alignStringTokens("A test  sentence", " A test sentence");

        assertTrue(alignment.edits.size() == 3);
        assertTrue(alignment.alignedSequence1.get(0).equals("A"));
        assertTrue(alignment.alignedSequence1.get(1).equals("test"));
        assertTrue(alignment.alignedSequence1.get(2).equals("sentence"));
        assertTrue(alignment.alignedSequence2.get(0).equals("A"));
        assertTrue(alignment.alignedSequence2.get(1).equals("test"));
        assertTrue(alignment.alignedSequence2.get(2).equals("sentence"));
    }
}
