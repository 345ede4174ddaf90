/*
 * Estimates how much utility the words from a given index onward can still contribute when work
 * resumes at a given time.
 */
package cysavex;

import java.util.List;

public interface FutureUtilityHeuristic {

    double compute(double startTime, int startWordIndex,
                   List<Double> wordUtilities, List<Double> wordTimeLimits,
                   List<Double> wordTimeObservable);
}
