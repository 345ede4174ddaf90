/*
 * Tests the two static helpers that re-split runs of hypothesis segments.
 * splitIntoEvenSkipSegments is checked on even, uneven and shifted word ranges.
 * beautifyAdjacentSkipSegments is checked on mixed runs without forced bounds, and on a single run
 * cut by one forced bound.
 */
package controller;

import datamodels.segment.SupervisionMode;

import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import segmentation.PositionAndMode;

public class TestSegmentationUpdateController {

	@Test
	public void testSplitIntoEvenSkipSegments_equalSplit(){
		List<PositionAndMode> result = SegmentationUpdateController.splitIntoEvenSkipSegments(0, 20);
		Assert.assertEquals(2, result.size());
		Assert.assertEquals(0, result.get(0).position);
		Assert.assertEquals(SupervisionMode.HYPOTHESIS, result.get(0).mode);
		Assert.assertEquals(10, result.get(1).position);
		Assert.assertEquals(SupervisionMode.HYPOTHESIS, result.get(1).mode);
	}
	
	
	@Test
	public void testSplitIntoEvenSkipSegments_unequalSplit(){
		// 31 words give 4 segments of base length 7 with remainder 3, so the first three segments
		// take 8 words each.
		List<PositionAndMode> result = SegmentationUpdateController.splitIntoEvenSkipSegments(0, 31);
		Assert.assertEquals(4, result.size());
		Assert.assertEquals(0, result.get(0).position);
		Assert.assertEquals(8, result.get(1).position);
		Assert.assertEquals(16, result.get(2).position);
		Assert.assertEquals(24, result.get(3).position);
	}
	
	@Test
	public void testSplitIntoEvenSkipSegments_unequalSplit2(){
		// 33 words give base length 8 with remainder 1, so only the first segment takes 9 words.
		List<PositionAndMode> result = SegmentationUpdateController.splitIntoEvenSkipSegments(0, 33);
		Assert.assertEquals(4, result.size());
		Assert.assertEquals(0, result.get(0).position);
		Assert.assertEquals(9, result.get(1).position);
		Assert.assertEquals(17, result.get(2).position);
		Assert.assertEquals(25, result.get(3).position);
	}
	
	@Test
	public void testSplitIntoEvenSkipSegments2_unequalSplit_shifted(){
		// The same 31-word split as above, shifted by the start position 10.
		List<PositionAndMode> result = SegmentationUpdateController.splitIntoEvenSkipSegments(10, 41);
		Assert.assertEquals(4, result.size());
		Assert.assertEquals(10, result.get(0).position);
		Assert.assertEquals(18, result.get(1).position);
		Assert.assertEquals(26, result.get(2).position);
		Assert.assertEquals(34, result.get(3).position);
	}
	
	@Test
	public void testBeautifyAdjacentSkipSegments(){
		List<PositionAndMode> segs = new LinkedList<>();
		segs.add(new PositionAndMode(0, SupervisionMode.HYPOTHESIS));
		segs.add(new PositionAndMode(5, SupervisionMode.TYPING));
		segs.add(new PositionAndMode(10, SupervisionMode.HYPOTHESIS));
		
		segs.add(new PositionAndMode(20, SupervisionMode.HYPOTHESIS));
		segs.add(new PositionAndMode(30, SupervisionMode.TYPING));
		segs.add(new PositionAndMode(32, SupervisionMode.HYPOTHESIS));
		segs.add(new PositionAndMode(35, SupervisionMode.HYPOTHESIS));
		segs.add(new PositionAndMode(46, SupervisionMode.HYPOTHESIS));

		segs.add(new PositionAndMode(65, SupervisionMode.TYPING));
		segs.add(new PositionAndMode(70, SupervisionMode.TYPING));
		segs.add(new PositionAndMode(73, SupervisionMode.HYPOTHESIS));
		segs.add(new PositionAndMode(75, SupervisionMode.TYPING));
		segs.add(new PositionAndMode(100, SupervisionMode.HYPOTHESIS));
		
		// An empty bounds array behaves like no forced bounds.
		List<PositionAndMode> ret = SegmentationUpdateController.beautifyAdjacentSkipSegments(segs, new Integer[]{}, 125);

		Assert.assertEquals(16, ret.size());
		Assert.assertEquals(new PositionAndMode(0	,SupervisionMode.HYPOTHESIS), ret.get(0));
		Assert.assertEquals(new PositionAndMode(5	,SupervisionMode.TYPING		), ret.get(1));
		Assert.assertEquals(new PositionAndMode(10	,SupervisionMode.HYPOTHESIS), ret.get(2));

		Assert.assertEquals(new PositionAndMode(20	,SupervisionMode.HYPOTHESIS), ret.get(3));
		Assert.assertEquals(new PositionAndMode(30	,SupervisionMode.TYPING		), ret.get(4));
		Assert.assertEquals(new PositionAndMode(32	,SupervisionMode.HYPOTHESIS), ret.get(5));
		Assert.assertEquals(new PositionAndMode(41	,SupervisionMode.HYPOTHESIS), ret.get(6));
		Assert.assertEquals(new PositionAndMode(49	,SupervisionMode.HYPOTHESIS), ret.get(7));
		Assert.assertEquals(new PositionAndMode(57	,SupervisionMode.HYPOTHESIS), ret.get(8));

		Assert.assertEquals(new PositionAndMode(65	,SupervisionMode.TYPING		), ret.get(9));
		Assert.assertEquals(new PositionAndMode(70	,SupervisionMode.TYPING		), ret.get(10));
		Assert.assertEquals(new PositionAndMode(73	,SupervisionMode.HYPOTHESIS), ret.get(11));
		Assert.assertEquals(new PositionAndMode(75	,SupervisionMode.TYPING		), ret.get(12));

		Assert.assertEquals(new PositionAndMode(100	,SupervisionMode.HYPOTHESIS), ret.get(13));
		Assert.assertEquals(new PositionAndMode(109	,SupervisionMode.HYPOTHESIS), ret.get(14));
		Assert.assertEquals(new PositionAndMode(117	,SupervisionMode.HYPOTHESIS), ret.get(15));
	}
	
	@Test
	public void testBeautifyAdjacentSkipSegments_forcedBounds(){
		List<PositionAndMode> segs = new LinkedList<>();
		segs.add(new PositionAndMode(18, SupervisionMode.HYPOTHESIS));
		
		segs.add(new PositionAndMode(21, SupervisionMode.HYPOTHESIS));
		segs.add(new PositionAndMode(25, SupervisionMode.HYPOTHESIS));

		segs.add(new PositionAndMode(30, SupervisionMode.HYPOTHESIS));
		segs.add(new PositionAndMode(31, SupervisionMode.HYPOTHESIS));
		segs.add(new PositionAndMode(32, SupervisionMode.HYPOTHESIS));
		segs.add(new PositionAndMode(34, SupervisionMode.HYPOTHESIS));
		segs.add(new PositionAndMode(35, SupervisionMode.HYPOTHESIS));
		
		segs.add(new PositionAndMode(38, SupervisionMode.HYPOTHESIS));
		segs.add(new PositionAndMode(39, SupervisionMode.HYPOTHESIS));
		segs.add(new PositionAndMode(40, SupervisionMode.HYPOTHESIS));
		
		List<PositionAndMode> ret = SegmentationUpdateController.beautifyAdjacentSkipSegments(segs, new Integer[]{31}, 41);

		Assert.assertEquals(3, ret.size());
		Assert.assertEquals(new PositionAndMode(18	,SupervisionMode.HYPOTHESIS), ret.get(0));

		Assert.assertEquals(new PositionAndMode(25	,SupervisionMode.HYPOTHESIS), ret.get(1));
		
		Assert.assertEquals(new PositionAndMode(31	,SupervisionMode.HYPOTHESIS), ret.get(2));
	}
}
