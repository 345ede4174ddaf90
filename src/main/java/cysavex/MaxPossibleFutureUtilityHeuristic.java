/*
 * Sums the utilities of the words from startWordIndex onward whose time limit is not before
 * startTime, ignoring what correcting them would cost; wordTimeObservable is not consulted.
 */
package cysavex;

import java.util.List;
import java.util.ListIterator;

public class MaxPossibleFutureUtilityHeuristic implements FutureUtilityHeuristic {

    @Override
    public double compute(double startTime, int startWordIndex,
                          List<Double> wordUtilities, List<Double> wordTimeLimits,
                          List<Double> wordTimeObservable) {
        double heuristic = 0.0d;
        ListIterator<Double> iterator = wordUtilities.listIterator(startWordIndex);
        int curWordIndex = startWordIndex;
        while (iterator.hasNext()) {
            Double curWordUtility = iterator.next();
            // Example: utilities [0.2, 0.5, 0.3], limits [4, 9, 12], startWordIndex 1 and
            // startTime 10 count only the last word, giving 0.3.
            if (wordTimeLimits.get(curWordIndex) >= startTime)
                heuristic += curWordUtility;
            curWordIndex++;
        }
        return heuristic;
    }
}
