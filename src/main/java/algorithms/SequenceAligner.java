package algorithms;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Allows the global alignment of two sequences with the same element type.
 * <p>
 * The classic example for this kind of alignment are DNA sequences. However, this
 * implementation is more generic and is therefore applicable to any sequence
 * of elements.
 * <p>
 * The implementation is based on the Needleman-Wunsch algorithm.
 * <p>
 * This implementation is not thread-safe.
 */
public class SequenceAligner<T> {
    /**
     * Data structure for a sequence alignment.
     */
    public class SequenceAlignment {
        /**
         * The alignment score to maximize.
         */
        public final float score;

        /**
         * The first aligned sequence.
         */
        public final List<T> alignedSequence1;

        /**
         * The second aligned sequence.
         */
        public final List<T> alignedSequence2;

        /**
         * The edit for each aligned position.
         */
        public final List<EditType> edits;

        /**
         * Constructs an alignment obtained from this {@link SequenceAligner}.
         *
         * @param score            the alignment score.
         * @param alignedSequence1 the first aligned sequence.
         * @param alignedSequence2 the second aligned sequence.
         * @param edits            the edits that are applied when replacing
         *                         <code>alignedSequence1</code> with <code>alignedSequence2</code>.
         */
        public SequenceAlignment(float score, List<T> alignedSequence1, List<T> alignedSequence2, List<EditType> edits) {
            this.score = score;
            this.alignedSequence1 = alignedSequence1;
            this.alignedSequence2 = alignedSequence2;
            this.edits = edits;
        }
    }

    /**
     * This type describes the possible edits for two aligned elements.
     */
    public enum EditType {
        /**
         * A correct element.
         */
        CORRECT,

        /**
         * A substituted element.
         */
        SUBSTITUTION,

        /**
         * A deleted element.
         */
        DELETION,

        /**
         * An inserted element.
         */
        INSERTION
    }

    /**
     * Measures the similarity of two elements of the sequence.
     *
     * @param <T> the type of sequence elements.
     */
    public interface SymbolSimilarity<T> {
        /**
         * Determines the similarity of two elements that are aligned to each other.
         *
         * @param v the first element.
         * @param w the second element.
         * @return the similarity, typically a number between -1 and 0 where larger
         * values indicate better alignment and smaller values indicate worse
         * alignment.
         */
        float computeSimilarity(T v, T w);
    }

    /**
     * The default similarity measure. This measure computes the similarity
     * of two symbols as their identity, i.e. they are similar if they are
     * equal and dissimilar otherwise.
     */
    public static final class IdentitySymbolSimilarity<T> implements SymbolSimilarity<T> {
        @Override
        public float computeSimilarity(T v, T w) {
            if (v == null)
                return w == null ? 0 : -1;
            else
                return v.equals(w) ? 0 : -1;
        }
    }

    /**
     * Both deletions and insertions cost this much; with the default of -1 and identity
     * similarity, the score is the negative of the edit count.
     */
    private float gapPenalty = -1;
    /**
     * The default of null lets gaps appear as null entries; edits are told apart from gaps by
     * reference comparison with this value.
     */
    private T gapSymbol = null;
    private SymbolSimilarity<T> similarity = new IdentitySymbolSimilarity<T>(); // by default align characters by equivalence

    /**
     * Gets the penalty for an inserted or deleted symbol.
     *
     * @return the penalty for an inserted or a deleted symbol.
     */
    public float getGapPenalty() {
        return gapPenalty;
    }

    /**
     * Sets the penalty for an inserted or deleted symbol. This should be a value
     * smaller then zero to favor alignments which reduce both deletions and
     * insertions.
     *
     * @param gapPenalty the penalty for an inserted or deleted symbol.
     */
    public void setGapPenalty(float gapPenalty) {
        this.gapPenalty = gapPenalty;
    }

    /**
     * Gets the symbol for a gap. This symbol is inserted into an aligned sequence
     * when the respectively other sequence contains a symbol which has no correspondence.
     *
     * @return the symbol for a gap or null to only align the sequences.
     */
    public T getGapSymbol() {
        return gapSymbol;
    }

    /**
     * Sets the symbol for a gap. This symbol is inserted into an aligned sequence
     * when the respectively other sequence contains a symbol which has no correspondence.
     *
     * @param gapSymbol the symbol for a gap e.g. <code>-</code> or null to only align
     *                  the sequences. The default value is null.
     */
    public void setGapSymbol(T gapSymbol) {
        this.gapSymbol = gapSymbol;
    }

    /**
     * Gets the similarity measure used to compute sequence element similarity.
     *
     * @return the similarity measure used to compute sequence element similarity.
     */
    public SymbolSimilarity<T> getSimilarity() {
        return similarity;
    }

    /**
     * Sets the similarity measure used to compute sequence element similarity.
     *
     * @param similarity the similarity measure used to compute sequence element
     *                   similarity. The default is the identity similarity.
     */
    public void setSimilarity(SymbolSimilarity<T> similarity) {
        this.similarity = similarity;
    }

    /**
     * Performs a global sequence alignment.
     *
     * @param sequence1 the first sequence to align.
     * @param sequence2 the second sequence to align.
     * @return a sequence alignment.
     */
    public SequenceAlignment align(List<T> sequence1, List<T> sequence2) {
        // f[i][j] holds the best score for aligning the first i elements of sequence1 with the
        // first j elements of sequence2.
        float[][] f = new float[sequence1.size() + 1][sequence2.size() + 1];

        // fill the matrices
        for (int i = 0; i < sequence1.size() + 1; i++)
            f[i][0] = i * gapPenalty;

        // Row 0 and column 0 score a prefix aligned only against gaps, for example f[3][0] = 3 *
        // gapPenalty = -3 by default.
        for (int j = 0; j < sequence2.size() + 1; j++)
            f[0][j] = j * gapPenalty;


        for (int i = 0; i < sequence1.size(); i++) {
            for (int j = 0; j < sequence2.size(); j++) {
                float match = f[i][j] + similarity.computeSimilarity(sequence1.get(i), sequence2.get(j));
                float delete = f[i][j + 1] + gapPenalty;
                float insert = f[i + 1][j] + gapPenalty;

                // The maximum is taken because the score is something to maximize; penalties and
                // similarities are negative or zero.
                f[i + 1][j + 1] = Math.max(Math.max(match, delete), insert);
            }
        }
        // The overall score is read before the traceback, which does not change f.
        float c = f[sequence1.size()][sequence2.size()];

        // do the tracking
        LinkedList<T> x = new LinkedList<T>();
        LinkedList<T> y = new LinkedList<T>();

        int i = sequence1.size() - 1;
        int j = sequence2.size() - 1;

        // Traceback tests scores for exact equality; it relies on each float being recomputed by
        // the same addition as in the fill, so no tolerance is used.
        while (i >= 0 && j >= 0) {
            float score = f[i + 1][j + 1];
            float scoreDiag = f[i][j];
            float scoreUp = f[i + 1][j];
            float scoreLeft = f[i][j + 1];

            // A gap in the second sequence is tested first, then a gap in the first, then a match;
            // this order decides which of several equal-score alignments is returned.
            if (score == scoreLeft + gapPenalty) {
                // gap in the second sequence
                x.addFirst(sequence1.get(i));
                y.addFirst(gapSymbol);
                i = i - 1;
            } else if (score == scoreUp + gapPenalty) {
                // gap in the first sequence
                x.addFirst(gapSymbol);
                y.addFirst(sequence2.get(j));
                j = j - 1;
            } else {
                assert (score == scoreDiag + similarity.computeSimilarity(sequence1.get(i), sequence2.get(j)));
                // map
                x.addFirst(sequence1.get(i));
                y.addFirst(sequence2.get(j));
                i = i - 1;
                j = j - 1;
            }
        }

        // Once one sequence is used up, its leftover elements from the other can only pair with
        // gaps.
        while (i >= 0) {
            x.addFirst(sequence1.get(i));
            y.addFirst(gapSymbol);
            i = i - 1;
        }

        while (j >= 0) {
            x.addFirst(gapSymbol);
            y.addFirst(sequence2.get(j));
            j = j - 1;
        }

        // convert the alignment into a list of edits
        LinkedList<EditType> s = new LinkedList<EditType>();
        assert (x.size() == y.size());

        for (i = 0; i < x.size(); i++) {
            // Gaps are found by reference (==), so an element equal to gapSymbol by content but a
            // different object counts as a symbol, while the same instance counts as a gap; when
            // both sides are gaps, the similarity decides the result.
            if (x.get(i) == gapSymbol && y.get(i) != gapSymbol)
                s.add(EditType.INSERTION);
            else if (x.get(i) != gapSymbol && y.get(i) == gapSymbol)
                s.add(EditType.DELETION);
            else if (similarity.computeSimilarity(x.get(i), y.get(i)) >= 0)
                s.add(EditType.CORRECT);
            else
                s.add(EditType.SUBSTITUTION);
        }

        return new SequenceAlignment(c, x, y, s);
    }


    /**
     * Aligns two character sequences given as strings. This calls
     * {@link #align(List, List)} with the character
     * sequences of <code>s1</code> and <code>s2</code>.
     *
     * @param s1 the first string to align.
     * @param s2 the second string to align.
     * @return the sequence alignment.
     */
    @SuppressWarnings("unchecked")
    public SequenceAlignment alignStringCharacters(T s1, T s2) {
        if (s1 instanceof String && s2 instanceof String) {
            String str1 = (String) s1;
            String str2 = (String) s2;

            // skip the leading empty element that some runtimes produce when splitting on ""
            String[] chars1 = str1.split("");
            String[] chars2 = str2.split("");
            // Dropping the first length-minus-string-length entries removes a leading empty string
            // when split("") returns one, leaving exactly one entry per character; an empty string
            // gives an empty list.
            List<T> seq1 = (List<T>) Arrays.asList(chars1).subList(chars1.length - str1.length(), chars1.length);
            List<T> seq2 = (List<T>) Arrays.asList(chars2).subList(chars2.length - str2.length(), chars2.length);

            return align(seq1, seq2);
        }

        throw new UnsupportedOperationException("can only align string characters if type parameter is string");
    }

    /**
     * Aligns two token sequences given as strings. This calls
     * {@link #align(List, List)} with the whitespace separated token
     * sequences of <code>s1</code> and <code>s2</code>.
     *
     * @param s1 the first string to align.
     * @param s2 the second string to align.
     * @return the sequence alignment.
     */
    @SuppressWarnings("unchecked")
    public SequenceAlignment alignStringTokens(T s1, T s2) {
        if (s1 instanceof String && s2 instanceof String) {
            String str1 = (String) s1;
            String str2 = (String) s2;

            // Trimming first stops a leading blank from producing an empty first token; for
            // example " A test" gives ["A", "test"].
            List<T> seq1 = (List<T>) Arrays.asList((str1.trim().split("\\s+")));
            List<T> seq2 = (List<T>) Arrays.asList((str2.trim().split("\\s+")));

            return align(seq1, seq2);
        }

        throw new UnsupportedOperationException("can only align string tokens if type parameter is string");
    }

}
