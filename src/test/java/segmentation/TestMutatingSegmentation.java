/*
 * Exercises MutatingSegmentation, which splits a sequence of word positions into consecutive
 * segments separated by bounds, with each segment carrying a supervision mode picked by its index
 * in the mode list passed to the constructor. Most tests follow a propose-then-commit cycle: a
 * temporary edit is visible at once through the query methods, and then applyTemporaryProposal
 * keeps it or revertTemporaryProposal drops it. The temporary edits are inserting, removing or
 * shifting a bound, changing a segment's mode, replacing a range, or setting a Lagrangian. The
 * added and removed segment lists describe how the pending proposal differs from the committed
 * state, and a remembered best solution can be restored later. Every test builds a fresh 10-word
 * segmentation, so word indices run from 0 to 9 and segment ends are exclusive, with the last end
 * being 10.
 */
package segmentation;

import datamodels.segment.SupervisionMode;

import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Holds the JUnit 4 cases; each test method queries a new MutatingSegmentation and checks concrete
 * indices, lengths and modes after every step, so the expected numbers document the class's
 * contract.
 */
public class TestMutatingSegmentation {
    
    /**
     * Mode lists handed to MutatingSegmentation; a mode index used in the tests means a position
     * in whichever list the segmentation was built with, so index 1 means TYPING only for
     * TWO_MODES and THREE_MODES.
     */
    private static List<SupervisionMode> ONE_MODE;
    private static List<SupervisionMode> TWO_MODES;
    private static List<SupervisionMode> THREE_MODES;

    
    
    
    
    /**
     * JUnit 4 creates a new instance of the class for every test method, so this constructor
     * refills the static lists before each test and no test can see list changes left by another.
     */
    public TestMutatingSegmentation() {
        ONE_MODE = new LinkedList<SupervisionMode> ();
        TWO_MODES = new LinkedList<SupervisionMode> ();
        THREE_MODES = new LinkedList<SupervisionMode> ();
        
        // Insertion order fixes the mode indices that the tests rely on: HYPOTHESIS is index 0,
        // TYPING is index 1 and REFERENCE is index 2.
        ONE_MODE.add( SupervisionMode.HYPOTHESIS );
        
        TWO_MODES.add( SupervisionMode.HYPOTHESIS );
        THREE_MODES.add( SupervisionMode.HYPOTHESIS );
        
        TWO_MODES.add( SupervisionMode.TYPING );
        THREE_MODES.add( SupervisionMode.TYPING );
        
        THREE_MODES.add( SupervisionMode.REFERENCE );
    }
    
    
    
    
    
    
    /**
     * The third constructor argument caps segment length; 10 words split into pieces no longer
     * than 3 need ceil(10/3) = 4 segments (for example 3+3+3+1), which is the count expected here.
     */
    @Test
    public void testConstructor_maxSegmentLength() {
        MutatingSegmentation ss1 = new MutatingSegmentation( 10, TWO_MODES, 3 );
        Assert.assertTrue( ss1.getNumSegments() == 4 );
    }
    
    
    
    /**
     * Equality is expected to depend on the sequence length, the current bounds including pending
     * ones, and the pending Lagrangian, not on which edits have been committed.
     */
    @Test
    public void testEqual_sameLen() {
        MutatingSegmentation ss1 = new MutatingSegmentation( 10, TWO_MODES );
        MutatingSegmentation ss2 = new MutatingSegmentation( 10, TWO_MODES );
        MutatingSegmentation ss3 = new MutatingSegmentation( 11, TWO_MODES );
        
        Assert.assertTrue( ss1.equals( ss2) );
        Assert.assertFalse( ss1.equals(ss3) );
        
        // A single pending bound is already enough to make ss1 differ from the untouched ss2.
        ss1.insertBoundTemporarily( 3, 0 );
        Assert.assertFalse( ss1.equals(ss2) );
        ss1.applyTemporaryProposal();
        ss1.insertBoundTemporarily( 7, 1 );
        Assert.assertFalse( ss1.equals(ss2) );
        // ss2 reaches the same bounds, 3 and 7, in the opposite order, committing 7 and leaving 3
        // pending, while ss1 committed 3 and left 7 pending; the test expects them to be equal, so
        // the split between committed and pending state does not matter.
        ss2.insertBoundTemporarily( 7, 1 );
        ss2.applyTemporaryProposal();
        ss2.insertBoundTemporarily( 3, 0 );
        
        Assert.assertTrue( ss1.equals(ss2) );
        
        // The same bounds with different pending Lagrangians count as unequal; equality returns
        // once both sides hold 34345.
        ss2.setTemporaryLagrangian(34345);
        Assert.assertFalse( ss1.equals(ss2) );
        ss1.setTemporaryLagrangian(34345);
        
        Assert.assertTrue( ss1.equals(ss2) );
        
    }

    
    
    /**
     * The segment count is expected to include pending bounds, so it changes at insert or remove
     * time and stays the same on apply.
     */
    @Test
    public void testGetNumSegments() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, TWO_MODES );
        Assert.assertTrue( ss.getNumSegments() == 1 );
        
        ss.insertBoundTemporarily(4, 0);
        Assert.assertTrue(ss.getNumSegments() == 2);
        ss.applyTemporaryProposal();
        
        ss.insertBoundTemporarily(6, 0);
        Assert.assertTrue(ss.getNumSegments() == 3);
        ss.applyTemporaryProposal();
        
        Assert.assertTrue(ss.getNumSegments() == 3);
        
        // Removing the bound at 4 merges [0,4) and [4,6), leaving bounds 0 and 6 and therefore 2
        // segments.
        ss.removeBoundTemporarily(4);
        Assert.assertTrue(ss.getNumSegments() == 2);
        ss.applyTemporaryProposal();
        Assert.assertTrue(ss.getNumSegments() == 2);
    }
    
    
    
    /**
     * Word 0 is expected to start a segment in a new segmentation, while every other word starts
     * with no bound before it.
     */
    @Test
    public void testHasSegmentBoundBeforeWord() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, ONE_MODE);
        Assert.assertTrue(ss.hasSegmentBoundBeforeWord(0));
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(1) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(6) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(9) );
        
        ss.insertBoundTemporarily(6, 0);
        ss.applyTemporaryProposal();
        ss.insertBoundTemporarily( 9, 0 );
        ss.applyTemporaryProposal();
        
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(1) );
        Assert.assertTrue( ss.hasSegmentBoundBeforeWord(6) );
        Assert.assertTrue( ss.hasSegmentBoundBeforeWord(9) );
    }
    
    
    
    /**
     * Modes are compared with ==, which is exact for enum constants; a new segmentation gives
     * every word mode index 0.
     */
    @Test
    public void testGetModeOfSegmentAtWordIndex() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(0) == THREE_MODES.get(0) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(1) == THREE_MODES.get(0) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(9) == THREE_MODES.get(0) );
        
        // The first argument picks the segment by its start word and the second is the new mode
        // index; with one segment, all 10 words switch to TYPING.
        ss.updateSupervisionModeTemporarily(0, 1);
        ss.applyTemporaryProposal();
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(0) == THREE_MODES.get(1) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(1) == THREE_MODES.get(1) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(9) == THREE_MODES.get(1) );
        
        // A bound inserted at 5 with mode 2 gives words 5 to 9 REFERENCE, while words 0 to 4 keep
        // the TYPING set above.
        ss.insertBoundTemporarily( 5, 2 );
        ss.applyTemporaryProposal();
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(0) == THREE_MODES.get(1) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(1) == THREE_MODES.get(1) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(5) == THREE_MODES.get(2) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(9) == THREE_MODES.get(2) );
    }
    
    
    
    /**
     * With bounds at 0, 3 and 9, each length is the distance to the next bound or to the end: 3-0
     * = 3, 9-3 = 6 and 10-9 = 1.
     */
    @Test
    public void testGetLengthOfSegmentAtIndex() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        Assert.assertTrue( ss.getLengthOfSegmentStartingAtIndex(0) == 10 );
        
        ss.insertBoundTemporarily( 3, 2 );
        ss.applyTemporaryProposal();
        ss.insertBoundTemporarily( 9, 2 );
        ss.applyTemporaryProposal();
        
        Assert.assertTrue( ss.getLengthOfSegmentStartingAtIndex(0) == 3 );
        Assert.assertTrue( ss.getLengthOfSegmentStartingAtIndex(3) == 6 );
        Assert.assertTrue( ss.getLengthOfSegmentStartingAtIndex(9) == 1 );
    }
    
    
    
    /**
     * setBound commits straight away without applyTemporaryProposal, so the bounds here are 0, 1,
     * 3 and 9.
     */
    @Test
    public void testGetLengthOfSegmentAfterRemovingIndex() {
        
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        Assert.assertTrue( ss.getLengthOfSegmentStartingAtIndex(0) == 10 );
        
        ss.setBound( 1, 2 );
        ss.setBound( 3, 2 );
        ss.setBound( 9, 2 );
        
        // The length is that of the segment formed by merging the one starting at the given bound
        // with the one before it: removing 1 joins [0,1) and [1,3) into 3, removing 3 joins [1,3)
        // and [3,9) into 8, and removing 9 joins [3,9) and [9,10) into 7.
        Assert.assertTrue( ss.getLengthOfSegmentAfterRemovingIndex(1) == 3 );
        Assert.assertTrue( ss.getLengthOfSegmentAfterRemovingIndex(3) == 8 );
        Assert.assertTrue( ss.getLengthOfSegmentAfterRemovingIndex(9) == 7 );
        
    }
    
    
    /**
     * Index 0 is rejected with IllegalArgumentException, since there is no segment before the
     * first bound to merge with.
     */
    @Test(expected=IllegalArgumentException.class)
    public void testGetLengthOfSegmentAfterRemovingIndex_invalid1() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        ss.getLengthOfSegmentAfterRemovingIndex(0);
    }
    
    
    /**
     * Index 1 is not a bound in a new segmentation, so asking to remove it is rejected as well.
     */
    @Test(expected=IllegalArgumentException.class)
    public void testGetLengthOfSegmentAfterRemovingIndex_invalid2() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        ss.getLengthOfSegmentAfterRemovingIndex(1);
    }
    
    
    
    /**
     * The start of a word's segment is the nearest bound at or before that word; with bounds 0, 3
     * and 9, words 0 to 2 map to 0, words 3 to 8 map to 3 and word 9 maps to 9.
     */
    @Test
    public void testGetSegmentStartOfWordAtIndex() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        Assert.assertTrue( ss.getSegmentStartOfWordAtIndex(0) == 0 );
        Assert.assertTrue( ss.getSegmentStartOfWordAtIndex(1) == 0 );
        Assert.assertTrue( ss.getSegmentStartOfWordAtIndex(9) == 0 );
        
        ss.insertBoundTemporarily( 3, 2 );
        ss.applyTemporaryProposal();
        ss.insertBoundTemporarily( 9, 2 );
        ss.applyTemporaryProposal();
        
        Assert.assertTrue( ss.getSegmentStartOfWordAtIndex(0) == 0 );
        Assert.assertTrue( ss.getSegmentStartOfWordAtIndex(1) == 0 );
        Assert.assertTrue( ss.getSegmentStartOfWordAtIndex(2) == 0 );
        Assert.assertTrue( ss.getSegmentStartOfWordAtIndex(3) == 3 );
        Assert.assertTrue( ss.getSegmentStartOfWordAtIndex(4) == 3 );
        Assert.assertTrue( ss.getSegmentStartOfWordAtIndex(5) == 3 );
        Assert.assertTrue( ss.getSegmentStartOfWordAtIndex(6) == 3 );
        Assert.assertTrue( ss.getSegmentStartOfWordAtIndex(7) == 3 );
        Assert.assertTrue( ss.getSegmentStartOfWordAtIndex(8) == 3 );
        Assert.assertTrue( ss.getSegmentStartOfWordAtIndex(9) == 9 );
        
    }
    
    
    
    /**
     * The end returned is exclusive: it is the next bound after the word, or 10 (the sequence
     * length) for the last segment, so word 9 gives 10 rather than 9.
     */
    @Test
    public void testGetSegmentEndOfWordAtIndex() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, ONE_MODE );
        Assert.assertTrue( ss.getSegmentEndOfWordAtIndex(0) == 10 );
        Assert.assertTrue( ss.getSegmentEndOfWordAtIndex(1) == 10 );
        Assert.assertTrue( ss.getSegmentEndOfWordAtIndex(9) == 10 );
        
        ss.insertBoundTemporarily( 3, 0 );
        ss.applyTemporaryProposal();
        ss.insertBoundTemporarily( 9, 0 );
        ss.applyTemporaryProposal();
        
        Assert.assertTrue( ss.getSegmentEndOfWordAtIndex(0) == 3 );
        Assert.assertTrue( ss.getSegmentEndOfWordAtIndex(1) == 3 );
        Assert.assertTrue( ss.getSegmentEndOfWordAtIndex(2) == 3 );
        Assert.assertTrue( ss.getSegmentEndOfWordAtIndex(3) == 9 );
        Assert.assertTrue( ss.getSegmentEndOfWordAtIndex(4) == 9 );
        Assert.assertTrue( ss.getSegmentEndOfWordAtIndex(5) == 9 );
        Assert.assertTrue( ss.getSegmentEndOfWordAtIndex(6) == 9 );
        Assert.assertTrue( ss.getSegmentEndOfWordAtIndex(7) == 9 );
        Assert.assertTrue( ss.getSegmentEndOfWordAtIndex(8) == 9 );
        Assert.assertTrue( ss.getSegmentEndOfWordAtIndex(9) == 10 );
    }
    
    
    
    /**
     * setBound with a mode index of at least 0 places a bound, and a mode index of -1 removes one;
     * these changes take effect without a propose/apply cycle.
     */
    @Test
    public void testSetBound() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, ONE_MODE );
        Assert.assertTrue(ss.hasSegmentBoundBeforeWord(0));
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(1) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(3) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(4) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(9) );
        Assert.assertTrue( ss.getNumSegments() == 1 );
        
        ss.setBound( 3, 0 );
        ss.setBound( 9, 0);
        
        Assert.assertTrue( ss.hasSegmentBoundBeforeWord(0) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(1) );
        Assert.assertTrue( ss.hasSegmentBoundBeforeWord( 3) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord( 4) );
        Assert.assertTrue( ss.hasSegmentBoundBeforeWord(9) );
        Assert.assertTrue( ss.getNumSegments() == 3 );
        
        // Setting a bound that already exists again leaves the segment count at 3, so a duplicate
        // does not add a segment.
        ss.setBound( 9, 0);
        
        Assert.assertTrue( ss.hasSegmentBoundBeforeWord(0) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(1) );
        Assert.assertTrue( ss.hasSegmentBoundBeforeWord( 3) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord( 4) );
        Assert.assertTrue( ss.hasSegmentBoundBeforeWord(9) );
        Assert.assertTrue( ss.getNumSegments() == 3);
        
        // A mode of -1 removes the bound at 9, merging [3,9) and [9,10) and dropping the count
        // from 3 to 2.
        ss.setBound(9, -1);
        
        Assert.assertTrue( ss.hasSegmentBoundBeforeWord(0) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(1) );
        Assert.assertTrue( ss.hasSegmentBoundBeforeWord( 3) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord( 4) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(9) );
        Assert.assertTrue( ss.getNumSegments() == 2);
        
    }
    
    
    
    /**
     * A pending bound is visible to hasSegmentBoundBeforeWord before it is applied; the bound at 9
     * is still pending when the last checks run.
     */
    @Test
    public void testInsertBoundTemporarily() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, ONE_MODE );
        Assert.assertTrue(ss.hasSegmentBoundBeforeWord(0));
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(1) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(3) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(4) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(9) );
        
        ss.insertBoundTemporarily( 3, 0 );
        
        Assert.assertTrue( ss.hasSegmentBoundBeforeWord(0) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(1) );
        Assert.assertTrue( ss.hasSegmentBoundBeforeWord( 3) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord( 4) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(9) );
        
        ss.applyTemporaryProposal();
        ss.insertBoundTemporarily( 9, 0);
        
        Assert.assertTrue( ss.hasSegmentBoundBeforeWord(0) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(1) );
        Assert.assertTrue( ss.hasSegmentBoundBeforeWord( 3) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord( 4) );
        Assert.assertTrue( ss.hasSegmentBoundBeforeWord(9) );
        
    }
    
    
    
    /**
     * Each removal is visible while pending and still holds after apply; removing 9 leaves the
     * bound at 3 in place.
     */
    @Test
    public void testRemoveBoundTemporarily() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, ONE_MODE );
        
        ss.insertBoundTemporarily( 3, 0 );
        ss.applyTemporaryProposal();
        
        ss.insertBoundTemporarily( 9, 0);
        ss.applyTemporaryProposal();
        
        Assert.assertTrue(ss.hasSegmentBoundBeforeWord(9));
        
        ss.removeBoundTemporarily(9);
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(9) );
        
        ss.applyTemporaryProposal();
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(9) );
        
        Assert.assertTrue( ss.hasSegmentBoundBeforeWord(3));
        
        ss.removeBoundTemporarily(3);
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(3) );
        
        ss.applyTemporaryProposal();
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(3) );
        
    }
    
    
    
    /**
     * Bounds end up at 0, 3 with mode 1 and 9 with mode 2, so word 7 lies in the TYPING segment
     * [3,9) before the shift.
     */
    @Test
    public void testShiftBoundTemporarily() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        
        ss.insertBoundTemporarily( 3, 1 );
        ss.applyTemporaryProposal();
        
        ss.insertBoundTemporarily( 9, 2);
        ss.applyTemporaryProposal();
        
        Assert.assertTrue(ss.hasSegmentBoundBeforeWord(9));
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(7) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(7) == THREE_MODES.get(1) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(9) == THREE_MODES.get(2) );
        
        // Moving bound 9 to 7 carries its mode with it: [7,10) becomes REFERENCE and [3,7) keeps
        // TYPING, so word 7 changes mode while word 9 keeps its mode.
        ss.shiftBoundTemporarily( 9, 7);
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(7) == THREE_MODES.get(2) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(9) == THREE_MODES.get(2) );
        Assert.assertTrue(ss.hasSegmentBoundBeforeWord(7));
        Assert.assertFalse(ss.hasSegmentBoundBeforeWord(9));
        
        ss.applyTemporaryProposal();
        Assert.assertTrue(ss.hasSegmentBoundBeforeWord(7));
        Assert.assertFalse(ss.hasSegmentBoundBeforeWord(6));
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(6) == THREE_MODES.get(1) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(7) == THREE_MODES.get(2) );
        
        // A shift can also move a bound one word to the left; word 6 then joins the REFERENCE
        // segment starting at 6.
        ss.shiftBoundTemporarily(7, 6);
        Assert.assertTrue(ss.hasSegmentBoundBeforeWord(6));
        Assert.assertFalse(ss.hasSegmentBoundBeforeWord(7));
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(6) == THREE_MODES.get(2) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(7) == THREE_MODES.get(2) );
        
        ss.applyTemporaryProposal();
        
    }
    
    
    
    /**
     * Bounds at 0, 3 and 9 carry modes 0, 1 and 2, and each update below changes only the segment
     * starting at the given word.
     */
    @Test
    public void testUpdateSupervisionModeTemporarily() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        
        ss.insertBoundTemporarily( 3, 1 );
        ss.applyTemporaryProposal();
        
        ss.insertBoundTemporarily( 9, 2);
        ss.applyTemporaryProposal();
        
        Assert.assertTrue(ss.getModeOfSegmentAtWordIndex(0) == THREE_MODES.get(0) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(3) == THREE_MODES.get(1) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(9) == THREE_MODES.get(2) );
        
        // Setting the segment at 3 to mode 0 makes it match the segment at 0, but the segment at 9
        // stays REFERENCE; only the chosen segment changes.
        ss.updateSupervisionModeTemporarily(3, 0);
        Assert.assertTrue(ss.getModeOfSegmentAtWordIndex(0) == THREE_MODES.get(0) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(3) == THREE_MODES.get(0) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(9) == THREE_MODES.get(2) );
        
        ss.applyTemporaryProposal();
        
        // The first segment can be updated too; the committed mode-0 segment at 3 is left
        // unchanged.
        ss.updateSupervisionModeTemporarily(0, 2);
        Assert.assertTrue(ss.getModeOfSegmentAtWordIndex(0) == THREE_MODES.get(2) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(3) == THREE_MODES.get(0) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(9) == THREE_MODES.get(2) );
        
        ss.applyTemporaryProposal();
        
    }
    
    
    
    
    /**
     * changeMultipleBetweenBoundsTemporarily replaces everything from the first index up to the
     * second with the segments listed; each entry gives a start position and a mode value, and the
     * mode value is turned into its index in THREE_MODES.
     */
    @Test
    public void testChangeMultipleBetweenBoundsTemporarily() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        
        ss.setBound(3, 1);
        ss.setBound(9, 2);
        
        List<PositionAndMode> posModeList = new LinkedList<PositionAndMode>();
        posModeList.add(new PositionAndMode( 3, SupervisionMode.TYPING) );
        posModeList.add(new PositionAndMode( 6, SupervisionMode.HYPOTHESIS) );
        
        // The range [3,9) becomes [3,6) TYPING and [6,9) HYPOTHESIS, while the bounds at 0 and 9
        // and the modes outside the range stay as they were.
        ss.changeMultipleBetweenBoundsTemporarily(3, 9, posModeList);
        
        Assert.assertTrue(ss.getModeOfSegmentAtWordIndex(0) == THREE_MODES.get(0) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(3) == THREE_MODES.get(1) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(4) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(5) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(6) == THREE_MODES.get(0) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(7) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(8) );
        Assert.assertTrue(ss.getModeOfSegmentAtWordIndex(9) == THREE_MODES.get(2) );
        
        
        // Reverting restores the committed state before the same list is proposed and applied
        // again.
        ss.revertTemporaryProposal();
        
        Assert.assertTrue(ss.getModeOfSegmentAtWordIndex(0) == THREE_MODES.get(0) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(3) == THREE_MODES.get(1) );
        Assert.assertTrue(ss.getModeOfSegmentAtWordIndex(9) == THREE_MODES.get(2) );
        
        
        ss.changeMultipleBetweenBoundsTemporarily(3, 9, posModeList);
        ss.applyTemporaryProposal();
        
        posModeList = new LinkedList<PositionAndMode>();
        posModeList.add(new PositionAndMode( 6, SupervisionMode.TYPING) );
        posModeList.add(new PositionAndMode( 8, SupervisionMode.HYPOTHESIS) );
        
        // An end of 10, the sequence length, lets the replacement reach the last segment:
        // committed [6,9) HYPOTHESIS and [9,10) REFERENCE become [6,8) TYPING and [8,10)
        // HYPOTHESIS, so the bound at 9 disappears.
        ss.changeMultipleBetweenBoundsTemporarily(6, 10, posModeList);
        
        Assert.assertTrue(ss.getModeOfSegmentAtWordIndex(6) == THREE_MODES.get(1) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(8) == THREE_MODES.get(0) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(7) );
        Assert.assertFalse( ss.hasSegmentBoundBeforeWord(9) );
        
        // Added segments are expected in order of start index, each with its mode index as well as
        // the mode itself; TYPING comes back as index 1.
        List<ModalSegment> added = ss.listTemporarilyAddedSegments();
        Assert.assertTrue( added.size() == 2);
        
        Assert.assertTrue( added.get(0).getStartIndex() == 6);
        Assert.assertTrue( added.get(0).getEndIndex() == 8);
        Assert.assertTrue( added.get(0).getSupervisionModeIndex() == 1);
        Assert.assertTrue( added.get(0).getSupervisionMode() == SupervisionMode.TYPING);
        
        Assert.assertTrue( added.get(1).getStartIndex() == 8);
        Assert.assertTrue( added.get(1).getEndIndex() == 10);
        Assert.assertTrue( added.get(1).getSupervisionModeIndex() == 0);
        Assert.assertTrue( added.get(1).getSupervisionMode() == SupervisionMode.HYPOTHESIS);
        
        // The removed list holds the committed segments that the proposal replaces, in order,
        // including [9,10), whose bound the replacement dropped.
        List<ModalSegment> removed = ss.listTemporarilyRemovedSegments();
        
        Assert.assertTrue(removed.size() == 2);
        
        Assert.assertTrue( removed.get(0).getStartIndex() == 6);
        Assert.assertTrue( removed.get(0).getEndIndex() == 9);
        Assert.assertTrue( removed.get(0).getSupervisionModeIndex() == 0);
        Assert.assertTrue( removed.get(0).getSupervisionMode() == SupervisionMode.HYPOTHESIS);
        
        Assert.assertTrue( removed.get(1).getStartIndex() == 9);
        Assert.assertTrue( removed.get(1).getEndIndex() == 10);
        Assert.assertTrue( removed.get(1).getSupervisionModeIndex() == 2);
        Assert.assertTrue( removed.get(1).getSupervisionMode() == SupervisionMode.REFERENCE);
        
    }
    
    
    
    /**
     * Committed bounds 0, 3, 5 and 9 give 4 segments; replacing [3,9) with segments starting at 3,
     * 5 and 7 leaves bounds 0, 3, 5, 7 and 9, which is 5 segments, and reverting brings back 4.
     */
    @Test
    public void testChangeMultipleBetweenBoundsTemporarily_numSegments() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        
        ss.setBound(3, 1);
        ss.setBound(5, 1);
        ss.setBound(9, 2);
        Assert.assertEquals(4, ss.getNumSegments());
        
        List<PositionAndMode> posModeList = new LinkedList<PositionAndMode>();
        posModeList.add(new PositionAndMode( 3, SupervisionMode.TYPING) );
        posModeList.add(new PositionAndMode( 5, SupervisionMode.HYPOTHESIS) );
        posModeList.add(new PositionAndMode( 7, SupervisionMode.HYPOTHESIS) );
        
        ss.changeMultipleBetweenBoundsTemporarily(3, 9, posModeList);
        Assert.assertEquals(5, ss.getNumSegments());
        
        ss.revertTemporaryProposal();
        Assert.assertEquals(4, ss.getNumSegments());
    }
    
    
    
    /**
     * A pending bound already changes the mode and the count, and applying it keeps both.
     */
    @Test
    public void testApplyTemporaryProposal() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        
        ss.insertBoundTemporarily(3, 1);
        
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex( 3) == THREE_MODES.get(1) );
        Assert.assertTrue( ss.getNumSegments() == 2 );
        
        ss.applyTemporaryProposal();
        
        Assert.assertTrue( ss.getNumSegments() == 2);
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex( 3) == THREE_MODES.get(1) );
    }
    
    
    
    /**
     * Reverting drops the pending bound, so the count returns to 1 and word 3 falls back to mode
     * 0.
     */
    @Test
    public void testRevertTemporaryProposal() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        
        ss.insertBoundTemporarily(3, 1);
        
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex( 3) == THREE_MODES.get(1) );
        Assert.assertTrue( ss.getNumSegments() == 2 );
        
        ss.revertTemporaryProposal();
        
        Assert.assertTrue( ss.getNumSegments() == 1);
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex( 3) == THREE_MODES.get(0) );
    }
    
    
    
    
    /**
     * The snapshot is taken when the only bounds are 0 and 3; the later bounds at 6 and 9 raise
     * the count to 4, and reverting to the best solution brings back the 2-segment state with
     * words 0 to 2 in mode 0 and words 3 to 9 in mode 1.
     */
    @Test
    public void testRevertToBestSolution() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        
        ss.insertBoundTemporarily(3, 1);
        ss.applyTemporaryProposal();
        ss.rememberCurrentSegmentationAsBestSolution();
        
        ss.insertBoundTemporarily(6, 2);
        ss.applyTemporaryProposal();
        
        ss.insertBoundTemporarily( 9, 2);
        ss.applyTemporaryProposal();
        
        Assert.assertTrue(ss.getNumSegments() == 4);
        
        ss.revertToBestSolution();
        Assert.assertTrue(ss.getNumSegments() == 2);
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(0) == THREE_MODES.get(0) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(1) == THREE_MODES.get(0) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(2) == THREE_MODES.get(0) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(3) == THREE_MODES.get(1) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(4) == THREE_MODES.get(1) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(5) == THREE_MODES.get(1) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(6) == THREE_MODES.get(1) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(7) == THREE_MODES.get(1) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(8) == THREE_MODES.get(1) );
        Assert.assertTrue( ss.getModeOfSegmentAtWordIndex(9) == THREE_MODES.get(1) );
    }
    
    
    
    /**
     * Two segmentations built with the same steps compare equal; a pending shift makes them
     * differ, and reverting it makes them equal again.
     */
    @Test
    public void testRevertTemporaryProposal_shift() {
        MutatingSegmentation seg1 = new MutatingSegmentation( 10, THREE_MODES );
        seg1.insertBoundTemporarily(3, 1);
        seg1.applyTemporaryProposal();
        
        seg1.insertBoundTemporarily(9, 2);
        seg1.applyTemporaryProposal();
        
        MutatingSegmentation seg2 = new MutatingSegmentation( 10, THREE_MODES );
        seg2.insertBoundTemporarily(3, 1);
        seg2.applyTemporaryProposal();
        
        seg2.insertBoundTemporarily(9, 2);
        seg2.applyTemporaryProposal();
        
        Assert.assertTrue( seg1.equals(seg2) );
        
        seg2.shiftBoundTemporarily( 9, 7 );
        Assert.assertFalse( seg1.equals(seg2) );
        
        seg2.revertTemporaryProposal();
        
        Assert.assertTrue( seg1.equals(seg2) );
    }
    
    
    
    /**
     * generateSegmentList returns the segments in order as start, exclusive end and mode, and a
     * new segmentation gives one segment [0,10) with mode 0.
     */
    @Test
    public void testGenerateSegmentList() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        
        List<ModalSegment> list = ss.generateSegmentList();
        Assert.assertTrue(list.size() == 1);
        
        Assert.assertTrue( list.get(0).getStartIndex() == 0);
        Assert.assertTrue( list.get(0).getEndIndex() == 10);
        Assert.assertTrue( list.get(0).getSupervisionModeIndex() == 0);
        Assert.assertTrue( list.get(0).getSupervisionMode() == SupervisionMode.HYPOTHESIS);

        
        // The bound at 9 is left pending, yet the generated list already has 3 segments, so the
        // list reflects the proposal and not only the committed state.
        ss.insertBoundTemporarily( 3, 1 );
        ss.applyTemporaryProposal();
        ss.insertBoundTemporarily( 9, 2 );
        
        list = ss.generateSegmentList();
        Assert.assertTrue(list.size() == 3);
        
        Assert.assertTrue( list.get(0).getStartIndex() == 0);
        Assert.assertTrue( list.get(0).getEndIndex() == 3);
        Assert.assertTrue( list.get(0).getSupervisionModeIndex() == 0);
        Assert.assertTrue( list.get(0).getSupervisionMode() == SupervisionMode.HYPOTHESIS);

        Assert.assertTrue( list.get(1).getStartIndex() == 3);
        Assert.assertTrue( list.get(1).getEndIndex() == 9);
        Assert.assertTrue( list.get(1).getSupervisionModeIndex() == 1);
        Assert.assertTrue( list.get(1).getSupervisionMode() == SupervisionMode.TYPING);

        Assert.assertTrue( list.get(2).getStartIndex() == 9);
        Assert.assertTrue( list.get(2).getEndIndex() == 10);
        Assert.assertTrue( list.get(2).getSupervisionModeIndex() == 2);
        Assert.assertTrue( list.get(2).getSupervisionMode() == SupervisionMode.REFERENCE);
    }
    
    
    
    /**
     * Inserting bound 3 into [0,10) lists both resulting pieces as added, [0,3) as well as [3,10):
     * [0,3) keeps mode 0, but its end has changed.
     */
    @Test
    public void testListTemporarilyAddedSegments_insert() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        ss.insertBoundTemporarily( 3, 1 );
        
        List<ModalSegment> added = ss.listTemporarilyAddedSegments();
        Assert.assertTrue( added.size() == 2);
        
        Assert.assertTrue( added.get(0).getStartIndex() == 0);
        Assert.assertTrue( added.get(0).getEndIndex() == 3);
        Assert.assertTrue( added.get(0).getSupervisionModeIndex() == 0);
        Assert.assertTrue( added.get(0).getSupervisionMode() == SupervisionMode.HYPOTHESIS);

        Assert.assertTrue( added.get(1).getStartIndex() == 3);
        Assert.assertTrue( added.get(1).getEndIndex() == 10);
        Assert.assertTrue( added.get(1).getSupervisionModeIndex() == 1);
        Assert.assertTrue( added.get(1).getSupervisionMode() == SupervisionMode.TYPING);
        
        // After apply there is no pending difference, so the added list is empty.
        ss.applyTemporaryProposal();
        
        added = ss.listTemporarilyAddedSegments();
        Assert.assertTrue( added.size() == 0);
    }
    
    
    
    /**
     * The same insert lists the single committed segment [0,10) as removed, because both new
     * pieces replace it.
     */
    @Test
    public void testListTemporarilyRemovedSegments_insert() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        ss.insertBoundTemporarily( 3, 1 );
        
        List<ModalSegment> removed = ss.listTemporarilyRemovedSegments();
        Assert.assertTrue( removed.get(0).getStartIndex() == 0);
        Assert.assertTrue( removed.get(0).getEndIndex() == 10);
        Assert.assertTrue( removed.get(0).getSupervisionModeIndex() == 0);
        Assert.assertTrue( removed.get(0).getSupervisionMode() == SupervisionMode.HYPOTHESIS);
        
        ss.applyTemporaryProposal();
        
        removed = ss.listTemporarilyRemovedSegments();
        Assert.assertTrue( removed.size() == 0);
    }
    
    
    /**
     * Removing bound 3 yields one added segment, [0,10), which takes mode 0 from the left piece
     * rather than TYPING from the right one.
     */
    @Test
    public void testListTemporarilyAddedSegments_remove() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        ss.insertBoundTemporarily( 3, 1 );
        ss.applyTemporaryProposal();
        
        ss.removeBoundTemporarily(3);
        
        List<ModalSegment> added = ss.listTemporarilyAddedSegments();
        Assert.assertTrue( added.size() == 1 );
        
        Assert.assertTrue( added.get(0).getStartIndex() == 0);
        Assert.assertTrue( added.get(0).getEndIndex() == 10);
        Assert.assertTrue( added.get(0).getSupervisionModeIndex() == 0);
        Assert.assertTrue( added.get(0).getSupervisionMode() == SupervisionMode.HYPOTHESIS);
        
        ss.applyTemporaryProposal();
        
        added = ss.listTemporarilyAddedSegments();
        Assert.assertTrue( added.size() == 0);
    }
    
    
    
    /**
     * The same removal lists both committed pieces, [0,3) in mode 0 and [3,10) in mode 1, as
     * removed.
     */
    @Test
    public void testListTemporarilyRemovedSegments_remove() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        ss.insertBoundTemporarily( 3, 1 );
        ss.applyTemporaryProposal();
        
        ss.removeBoundTemporarily(3);
        
        List<ModalSegment> removed = ss.listTemporarilyRemovedSegments();
        Assert.assertTrue( removed.size() == 2 );
        Assert.assertTrue( removed.get(0).getStartIndex() == 0);
        Assert.assertTrue( removed.get(0).getEndIndex() == 3);
        Assert.assertTrue( removed.get(0).getSupervisionModeIndex() == 0);
        Assert.assertTrue( removed.get(0).getSupervisionMode() == SupervisionMode.HYPOTHESIS);
        Assert.assertTrue( removed.get(1).getStartIndex() == 3);
        Assert.assertTrue( removed.get(1).getEndIndex() == 10);
        Assert.assertTrue( removed.get(1).getSupervisionModeIndex() == 1);
        Assert.assertTrue( removed.get(1).getSupervisionMode() == SupervisionMode.TYPING);
        
        ss.applyTemporaryProposal();
        
        removed = ss.listTemporarilyAddedSegments();
        Assert.assertTrue( removed.size() == 0);
    }
    
    
    
    /**
     * With bounds 0, 3 and 7, shifting 3 to 5 yields [0,5) and [5,7) as added; the segment
     * starting at 7 is untouched and is not listed.
     */
    @Test
    public void testListTemporarilyAddedSegments_shift() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        ss.insertBoundTemporarily( 3, 1 );
        ss.applyTemporaryProposal();
        
        ss.insertBoundTemporarily( 7, 1 );
        ss.applyTemporaryProposal();
        
        ss.shiftBoundTemporarily( 3, 5 );
        List<ModalSegment> added = ss.listTemporarilyAddedSegments();
        
        Assert.assertTrue( added.size() == 2);
        Assert.assertTrue( added.get(0).getStartIndex() == 0);
        Assert.assertTrue( added.get(0).getEndIndex() == 5);
        Assert.assertTrue( added.get(0).getSupervisionModeIndex() == 0);
        Assert.assertTrue( added.get(0).getSupervisionMode() == SupervisionMode.HYPOTHESIS);
        
        Assert.assertTrue( added.get(1).getStartIndex() == 5);
        Assert.assertTrue( added.get(1).getEndIndex() == 7);
        Assert.assertTrue( added.get(1).getSupervisionModeIndex() == 1);
        Assert.assertTrue( added.get(1).getSupervisionMode() == SupervisionMode.TYPING);
        
    }
    
    
    
    /**
     * For that shift, the removed list holds the two committed segments on either side of the
     * moved bound: [0,3) and [3,7).
     */
    @Test
    public void testListTemporarilyRemovedSegments_shift() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        ss.insertBoundTemporarily( 3, 1 );
        ss.applyTemporaryProposal();
        
        ss.insertBoundTemporarily( 7, 1 );
        ss.applyTemporaryProposal();
        
        ss.shiftBoundTemporarily( 3, 5 );
        List<ModalSegment> removed = ss.listTemporarilyRemovedSegments();
        
        Assert.assertTrue( removed.size() == 2);
        Assert.assertTrue( removed.get(0).getStartIndex() == 0);
        Assert.assertTrue( removed.get(0).getEndIndex() == 3);
        Assert.assertTrue( removed.get(0).getSupervisionModeIndex() == 0);
        Assert.assertTrue( removed.get(0).getSupervisionMode() == SupervisionMode.HYPOTHESIS);
        
        Assert.assertTrue( removed.get(1).getStartIndex() == 3);
        Assert.assertTrue( removed.get(1).getEndIndex() == 7);
        Assert.assertTrue( removed.get(1).getSupervisionModeIndex() == 1);
        Assert.assertTrue( removed.get(1).getSupervisionMode() == SupervisionMode.TYPING);
        
    }
    
    
    
    /**
     * A mode change with bounds left as they are lists only the segment whose mode changed, [3,7),
     * now with index 2.
     */
    @Test
    public void testListTemporarilyAddedSegments_update() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        ss.insertBoundTemporarily( 3, 1 );
        ss.applyTemporaryProposal();
        
        ss.insertBoundTemporarily( 7, 1 );
        ss.applyTemporaryProposal();
        
        ss.updateSupervisionModeTemporarily( 3, 2);
        List<ModalSegment> added = ss.listTemporarilyAddedSegments();
        
        Assert.assertTrue( added.size() == 1);
        Assert.assertTrue( added.get(0).getStartIndex() == 3);
        Assert.assertTrue( added.get(0).getEndIndex() == 7);
        Assert.assertTrue( added.get(0).getSupervisionModeIndex() == 2);
        Assert.assertTrue( added.get(0).getSupervisionMode() == SupervisionMode.REFERENCE);
        
    }
    
    
    
    
    /**
     * The removed side of that update is the same span, [3,7), still carrying its committed mode
     * index 1.
     */
    @Test
    public void testListTemporarilyRemovedSegments_update() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        ss.insertBoundTemporarily( 3, 1 );
        ss.applyTemporaryProposal();
        
        ss.insertBoundTemporarily( 7, 1 );
        ss.applyTemporaryProposal();
        
        ss.updateSupervisionModeTemporarily( 3, 2);
        List<ModalSegment> removed = ss.listTemporarilyRemovedSegments();
        
        Assert.assertTrue( removed.size() == 1);
        Assert.assertTrue( removed.get(0).getStartIndex() == 3);
        Assert.assertTrue( removed.get(0).getEndIndex() == 7);
        Assert.assertTrue( removed.get(0).getSupervisionModeIndex() == 1);
    }
    
    
    
    
    /**
     * After 2 is committed and 1 is proposed, the getter returns the proposed 1 and the difference
     * is proposed minus committed, 1 - 2 = -1; reverting gives a difference of 0 and a multiplier
     * of 2 again.
     */
    @Test
    public void testLagrangians() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        ss.setTemporaryLagrangian( 2 );
        ss.applyTemporaryProposal();
        
        ss.setTemporaryLagrangian(1);
        
        Assert.assertTrue( ss.getLagrangianMultiplier() == 1 );
        Assert.assertTrue( ss.getProposedMinusOriginalLagrangian() == -1 );
        
        ss.revertTemporaryProposal();
        
        Assert.assertTrue( ss.getProposedMinusOriginalLagrangian() == 0 );
        Assert.assertTrue( ss.getLagrangianMultiplier() == 2 );
    }
    
    
    
    
    /**
     * The r-th bound and the r-th non-bound word are counted from 0 over the current bounds,
     * pending ones included; with only bound 0 the non-bound words are 1 to 9, so r maps to r + 1.
     */
    @Test
    public void testGetRthSegmentBoundNonBoundWordIndex() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        Assert.assertTrue( ss.getRthSegmentBoundWordIndex(0) == 0 );
        
        Assert.assertTrue( ss.getRthNonSegmentBoundWordIndex(0) == 1 );
        Assert.assertTrue( ss.getRthNonSegmentBoundWordIndex(1) == 2 );
        Assert.assertTrue( ss.getRthNonSegmentBoundWordIndex(2) == 3 );
        Assert.assertTrue( ss.getRthNonSegmentBoundWordIndex(7) == 8 );
        Assert.assertTrue( ss.getRthNonSegmentBoundWordIndex(8) == 9 );
        
        ss.insertBoundTemporarily( 3, 1 );
        ss.applyTemporaryProposal();
        
        // With bounds 0 and 3, the non-bound words are 1, 2, 4, 5, 6, 7, 8 and 9, so r = 2 skips
        // word 3 and gives 4, and r = 7 gives 9.
        Assert.assertTrue( ss.getRthSegmentBoundWordIndex(0) == 0 );
        Assert.assertTrue( ss.getRthSegmentBoundWordIndex(1) == 3 );
        
        Assert.assertTrue( ss.getRthNonSegmentBoundWordIndex(0) == 1 );
        Assert.assertTrue( ss.getRthNonSegmentBoundWordIndex(1) == 2 );
        Assert.assertTrue( ss.getRthNonSegmentBoundWordIndex(2) == 4 );
        Assert.assertTrue( ss.getRthNonSegmentBoundWordIndex(6) == 8 );
        Assert.assertTrue( ss.getRthNonSegmentBoundWordIndex(7) == 9 );
        
        // The bound at 7 stays pending but is already counted: the non-bound words become 1, 2, 4,
        // 5, 6, 8 and 9, so r = 5 gives 8 and r = 6 gives 9.
        ss.insertBoundTemporarily( 7, 1 );
        
        Assert.assertTrue( ss.getRthSegmentBoundWordIndex(0) == 0 );
        Assert.assertTrue( ss.getRthSegmentBoundWordIndex(1) == 3 );
        Assert.assertTrue( ss.getRthSegmentBoundWordIndex(2) == 7 );
        
        Assert.assertTrue( ss.getRthNonSegmentBoundWordIndex(0) == 1 );
        Assert.assertTrue( ss.getRthNonSegmentBoundWordIndex(1) == 2 );
        Assert.assertTrue( ss.getRthNonSegmentBoundWordIndex(2) == 4 );
        Assert.assertTrue( ss.getRthNonSegmentBoundWordIndex(5) == 8 );
        Assert.assertTrue( ss.getRthNonSegmentBoundWordIndex(6) == 9 );
    }
    
    
    
    /**
     * The result is the longest current segment: 10 with no bounds, max(3, 7) = 7 with a bound at
     * 3, and max(3, 4, 3) = 4 once 7 is added.
     */
    @Test
    public void testLargestSegmentLength() {
        MutatingSegmentation ss = new MutatingSegmentation( 10, THREE_MODES );
        Assert.assertTrue( ss.largestSegmentLength() == 10 );
        
        ss.insertBoundTemporarily(3, 1);
        ss.applyTemporaryProposal();
        Assert.assertTrue( ss.largestSegmentLength() == 7);
        
        ss.insertBoundTemporarily(7, 1);
        ss.applyTemporaryProposal();
        Assert.assertTrue( ss.largestSegmentLength() == 4);
        
    }
    
}
