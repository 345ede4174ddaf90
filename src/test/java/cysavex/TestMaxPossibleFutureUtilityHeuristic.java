/*
 * Checks MaxPossibleFutureUtilityHeuristic.compute on empty lists and on four words with utilities
 * 1, 0.5, 0.7, 0.3 and time limits 1 to 4.
 */
package cysavex;

import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestMaxPossibleFutureUtilityHeuristic {

	@Test
	public void test() {
		
		List<Double> wordUtilities = new LinkedList<>();
		List<Double> wordTimeLimits = new LinkedList<>();
		
		MaxPossibleFutureUtilityHeuristic tester = new MaxPossibleFutureUtilityHeuristic();
		
		
		Assert.assertEquals(0, tester.compute(0, 0, wordUtilities, wordTimeLimits, null), 0.01);
		
		wordUtilities.add(1.);
		wordTimeLimits.add(1.);
		wordUtilities.add(0.5);
		wordTimeLimits.add(2.);
		wordUtilities.add(0.7);
		wordTimeLimits.add(3.);
		wordUtilities.add(0.3);
		wordTimeLimits.add(4.);
		
		// The expected 2.5 equals the sum of all four utilities.
		Assert.assertEquals(2.5, tester.compute(0, 0, wordUtilities, wordTimeLimits, null), 0.01);
		
		// The expected 1.5 equals 0.5 + 0.7 + 0.3, the utilities from index 1 on.
		Assert.assertEquals(1.5, tester.compute(0, 1, wordUtilities, wordTimeLimits, null), 0.01);
		
		// A first argument of 10 exceeds every time limit, and the expected result is 0.
		Assert.assertEquals(0., tester.compute(10, 1, wordUtilities, wordTimeLimits, null), 0.01);
		
	}

}
