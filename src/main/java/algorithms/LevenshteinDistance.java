/*
 * Measures how many word insertions, deletions and substitutions turn one string into another,
 * treating each whitespace-separated word as one symbol. Both public methods fill the same
 * dynamic-programming matrix. computeLevenshteinAlignment then backtracks through it to pair up
 * the words, marks gaps with null, and returns both word lists together with the distance.
 */
package algorithms;

import java.util.LinkedList;
import java.util.List;

import view.analysis.StatisticsDialog;

public class LevenshteinDistance{
    private static int minimum(int a, int b, int c) {
        return Math.min(Math.min(a, b), c);
    }

    public static int computeLevenshteinDistance(String s1, String s2) {
        // Trimming and collapsing runs of whitespace before splitting keeps empty tokens out. A
        // blank input still yields one empty word, so two blank strings have distance 0 and a
        // blank string against "a" has distance 1.
        String[] wordSequence1 = s1.trim().replaceAll("\\s+", " ").split("\\s");
        String[] wordSequence2 = s2.trim().replaceAll("\\s+", " ").split("\\s");
        // distance[i][j] holds the edit distance between the first i words of s1 and the first j
        // words of s2. Row 0 and column 0 cost one edit per word.
        int[][] distance =
                new int[wordSequence1.length + 1][wordSequence2.length + 1];

        for (int i = 0; i <= wordSequence1.length; i++)
            distance[i][0] = i;

        for (int j = 1; j <= wordSequence2.length; j++)
            distance[0][j] = j;

        for (int i = 1; i <= wordSequence1.length; i++) {
            for (int j = 1; j <= wordSequence2.length; j++) {
                // Takes the cheapest of three steps: drop word i, add word j, or pair the two
                // words at cost 0 if they are equal and 1 otherwise.
                distance[i][j] = minimum(
                        distance[i - 1][j] + 1,
                        distance[i][j - 1] + 1,
                        distance[i - 1][j - 1]
                                + ((wordSequence1[i - 1].equals(wordSequence2[j - 1])) ? 0 : 1));
            }
        }

        return distance[wordSequence1.length][wordSequence2.length];
    }

    public static StatisticsDialog.LevenshteinAlignment computeLevenshteinAlignment(String s1, String s2) {
        String[] wordSequence1 = s1.trim().replaceAll("\\s+", " ").split("\\s");
        String[] wordSequence2 = s2.trim().replaceAll("\\s+", " ").split("\\s");
        int[][] distance =
                new int[wordSequence1.length + 1][wordSequence2.length + 1];

        for (int i = 0; i <= wordSequence1.length; i++)
            distance[i][0] = i;

        for (int j = 1; j <= wordSequence2.length; j++)
            distance[0][j] = j;

        for (int i = 1; i <= wordSequence1.length; i++) {
            for (int j = 1; j <= wordSequence2.length; j++) {
                distance[i][j] = minimum(
                        distance[i - 1][j] + 1,
                        distance[i][j - 1] + 1,
                        distance[i - 1][j - 1]
                                + ((wordSequence1[i - 1].equals(wordSequence2[j - 1])) ? 0 : 1));
            }
        }

        List<String> alignedWords1 = new LinkedList<>();
        List<String> alignedWords2 = new LinkedList<>();

        // Backtrack to find the alignment
        int i = wordSequence1.length;
        int j = wordSequence2.length;

        while (i > 0 || j > 0) {
            // Ties are broken in the order deletion, insertion, diagonal. The border values force
            // a deletion when j == 0 and an insertion when i == 0, so the loop always reaches (0,
            // 0).
            if (i > 0 && distance[i][j] == distance[i - 1][j] + 1) {
                // Deletion
                alignedWords1.add(0, wordSequence1[i - 1]);
                alignedWords2.add(0, null); // Null indicates an alignment gap
                i--;
            } else if (j > 0 && distance[i][j] == distance[i][j - 1] + 1) {
                // Insertion
                alignedWords1.add(0, null); // Null indicates an alignment gap
                alignedWords2.add(0, wordSequence2[j - 1]);
                j--;
            } else {
                // Match or substitution
                if (i > 0) {
                    // Example: for "a b c" against "a c", the walk pairs c with c, then deletes b
                    // opposite a null, then pairs a with a. The result is [a, b, c] and [a, null,
                    // c] with distance 1.
                    alignedWords1.add(0, wordSequence1[i - 1]);
                    i--;
                }
                if (j > 0) {
                    alignedWords2.add(0, wordSequence2[j - 1]);
                    j--;
                }
            }
        }

        System.out.println(alignedWords1);
        System.out.println(alignedWords2);
        System.out.println(distance[wordSequence1.length][wordSequence2.length]);
        System.out.println("---");

        return new StatisticsDialog.LevenshteinAlignment(alignedWords1, alignedWords2, distance[wordSequence1.length][wordSequence2.length]);
    }

}
