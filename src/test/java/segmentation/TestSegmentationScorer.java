/*
 * Checks SegmentationScorer's profit, cost, cost-penalty, constraint and Lagrangian evaluations
 * against hand-computed totals on a 10-word segmentation. Only one mode is used, with constant
 * scorers: every segment earns profit 1 and costs 2 whatever its length, so each total depends
 * only on how many segments are counted. Each test commits bounds to a MutatingSegmentation,
 * builds a utility/cost score table over 10 words from the maps set up before each test, and wraps
 * it in a SegmentationScorer whose second argument is the cost limit.
 */
package segmentation;

import datamodels.segment.SupervisionMode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TestSegmentationScorer {

    private static List<SupervisionMode> ONE_MODE;
    private static Map<SupervisionMode, SegmentScorer> PROFIT_SCORERS;
    private static Map<SupervisionMode, SegmentScorer> WEIGHT_SCORERS;
    
    @Before
    public void setUp() throws Exception {
        
        ONE_MODE = new LinkedList<>();
        ONE_MODE.add(SupervisionMode.HYPOTHESIS);
        
    	PROFIT_SCORERS = new HashMap<>();
		// Factor 0 and overhead 1 give every segment a profit of exactly 1.
		PROFIT_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1));
		
		WEIGHT_SCORERS = new HashMap<>();
		// Factor 0 and overhead 2 give every segment a cost of exactly 2.
		WEIGHT_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 2));
    }

    @Test
    public void testEvaluateLagrangianFunction() {
    	MutatingSegmentation seg1 = new MutatingSegmentation(10, ONE_MODE);
        // Each bound is staged, then committed with applyTemporaryProposal; the expected totals
        // count all three bounds, so each one must be applied.
        seg1.insertBoundTemporarily(1, 0);
        seg1.applyTemporaryProposal();
        seg1.insertBoundTemporarily(2, 0);
        seg1.applyTemporaryProposal();
        seg1.insertBoundTemporarily(9, 0);
        seg1.applyTemporaryProposal();
        // The Lagrangian is staged and committed like the bounds.
        seg1.setTemporaryLagrangian(-3);
        seg1.applyTemporaryProposal();
        
        DefaultSegmentScoreTable segmentScoreTable = 
    			new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(
    					SegmentScoreTable.Criterion.UTILITY,
    					SegmentScoreTable.Criterion.COST, 
    					ONE_MODE, 
    					PROFIT_SCORERS, 
    					WEIGHT_SCORERS, 
    					10);
        // Bounds 1, 2 and 9 split the 10 words into four segments, so profit is 4 and cost is 8.
        SegmentationScorer tester = new SegmentationScorer(segmentScoreTable, 10);
        
        // Under the cost limit of 10 the overshoot is 0, so the value equals the profit: 4 + (-3)
        // * 0 = 4.
        assertEquals(4, tester.evaluateLagrangianFunction(seg1), 1e-5);
        
        tester = new SegmentationScorer(segmentScoreTable, 5);
        // With a limit of 5 the cost of 8 overshoots by 3, and the expected value agrees with
        // profit plus Lagrangian times overshoot: 4 + (-3) * 3 = -5.
        assertEquals(-5, tester.evaluateLagrangianFunction(seg1), 1e-5);
    }
    
    @Test
    public void testConstraintSatisfied() {
    	MutatingSegmentation seg1 = new MutatingSegmentation(10, ONE_MODE);
        seg1.insertBoundTemporarily(1, 0);
        seg1.applyTemporaryProposal();
        seg1.insertBoundTemporarily(2, 0);
        seg1.applyTemporaryProposal();
        seg1.insertBoundTemporarily(9, 0);
        seg1.applyTemporaryProposal();
        seg1.setTemporaryLagrangian(3);
        seg1.applyTemporaryProposal();
        
        DefaultSegmentScoreTable segmentScoreTable = 
    			new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(
    					SegmentScoreTable.Criterion.UTILITY,
    					SegmentScoreTable.Criterion.COST, 
    					ONE_MODE, 
    					PROFIT_SCORERS, 
    					WEIGHT_SCORERS, 
    					10);
        SegmentationScorer tester = new SegmentationScorer(segmentScoreTable, 5);
        
        // Four segments cost 8, which exceeds the limit of 5.
        assertFalse(tester.costConstraintSatisfied(seg1));
        
        tester = new SegmentationScorer(segmentScoreTable, 8);
        // A cost equal to the limit, 8 against 8, counts as satisfied.
        assertTrue(tester.costConstraintSatisfied(seg1));
        
        tester = new SegmentationScorer(segmentScoreTable, 50);
        assertTrue(tester.costConstraintSatisfied(seg1));
    }
    
    @Test
    public void testEvaluateConstrainedWeight() {
    	MutatingSegmentation seg1 = new MutatingSegmentation(10, ONE_MODE);
        seg1.insertBoundTemporarily(1, 0);
        seg1.applyTemporaryProposal();
        seg1.insertBoundTemporarily(2, 0);
        seg1.applyTemporaryProposal();
        seg1.insertBoundTemporarily(9, 0);
        seg1.applyTemporaryProposal();
        seg1.setTemporaryLagrangian(3);
        seg1.applyTemporaryProposal();
        DefaultSegmentScoreTable segmentScoreTable = 
    			new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(
    					SegmentScoreTable.Criterion.UTILITY,
    					SegmentScoreTable.Criterion.COST, 
    					ONE_MODE, 
    					PROFIT_SCORERS, 
    					WEIGHT_SCORERS, 
    					10);
        SegmentationScorer tester = new SegmentationScorer(segmentScoreTable, 5);
        
        // The penalty is the cost overshoot: 8 - 5 = 3; the Lagrangian of 3 does not scale it.
        assertEquals(3, tester.evaluateCostPenalty(seg1), 0.001);
        
        tester = new SegmentationScorer(segmentScoreTable, 10);
        // With the cost under the limit (8 against 10), the penalty stays at 0 instead of going
        // negative.
        assertEquals(0, tester.evaluateCostPenalty(seg1), 0.001);
    }
   
    /**
     * Evaluate the total weight of a given segmentation
     */
    @Test
    public void testEvaluateWeight() {
    	MutatingSegmentation seg1 = new MutatingSegmentation(10, ONE_MODE);
        seg1.insertBoundTemporarily(1, 0);
        seg1.applyTemporaryProposal();
        seg1.insertBoundTemporarily(9, 0);
        seg1.applyTemporaryProposal();
        // Bounds are inserted out of order (1, 9, 3), yet the segments are [0,1), [1,3), [3,9) and
        // [9,10), as the expected range totals show.
        seg1.insertBoundTemporarily(3, 0);
        seg1.applyTemporaryProposal();
        int numWords = 10;
        double maxWeight = 5;
        DefaultSegmentScoreTable segmentScoreTable = 
    			new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(
    					SegmentScoreTable.Criterion.UTILITY,
    					SegmentScoreTable.Criterion.COST, 
    					ONE_MODE, 
    					PROFIT_SCORERS, 
    					WEIGHT_SCORERS, 
    					numWords);
        SegmentationScorer tester = new SegmentationScorer(segmentScoreTable, maxWeight);
        // The word range 0 to 1 holds one segment and costs 2; 0 to 3 holds two and costs 4; 1 to
        // 9 holds [1,3) and [3,9) and costs 4; 0 to 9 holds three and costs 6.
        assertEquals(8.0, tester.evaluateCost(seg1, 0, numWords), 0.001);
        assertEquals(2.0, tester.evaluateCost(seg1, 0, 1), 0.001);
        assertEquals(4.0, tester.evaluateCost(seg1, 0, 3), 0.001);
        assertEquals(4.0, tester.evaluateCost(seg1, 1, 9), 0.001);
        assertEquals(6.0, tester.evaluateCost(seg1, 0, 9), 0.001);
    }

    /**
     * Evaluate the overall profit 
     */
    @Test
    public void testEvaluateProfit() {
    	MutatingSegmentation seg1 = new MutatingSegmentation(10, ONE_MODE);
        seg1.insertBoundTemporarily(1, 0);
        seg1.applyTemporaryProposal();
        seg1.insertBoundTemporarily(9, 0);
        seg1.applyTemporaryProposal();
        seg1.insertBoundTemporarily(3, 0);
        seg1.applyTemporaryProposal();
        int numWords = 10;
        double maxWeight = 5;
        DefaultSegmentScoreTable segmentScoreTable = 
    			new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(
    					SegmentScoreTable.Criterion.UTILITY,
    					SegmentScoreTable.Criterion.COST, 
    					ONE_MODE, 
    					PROFIT_SCORERS, 
    					WEIGHT_SCORERS, 
    					numWords);
        SegmentationScorer tester = new SegmentationScorer(segmentScoreTable, maxWeight);
        // Four segments at profit 1 each give 4.
        assertEquals(4, tester.evaluateProfit(seg1), 0.001);
    }
}
