/*
 * Tests a time-aligned position model that also takes a visible extent, that extent's height in
 * pixels, and a minimum segment size in pixels. With 1000 pixels for the whole 0-to-1 range, a
 * 2-second segment of a 10-second track is 0.2, or 200 pixels. When every segment reaches the
 * minimum, the mapping is plain seconds / 10. When a segment falls short, it is widened to the
 * minimum and the rest of the axis gives up that room. Position 0 and position 1 stay fixed, and
 * the two conversions invert each other.
 */
package view.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import datamodels.segment.Segment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TestMinHeightTimeAlignedSegmentPositionModel {

	@Test
	public void testConvertPositionToSecondsBigSizeSegments() {
		double totalDuration = 10;
		double initialVisibleExtent = 1.0;
		int initialVisibleExtentPixels = 1000;
		List<Segment> segments = new ArrayList<Segment>();
		segments.add(new Segment(2.0, 4.0, 0, ""));
		segments.add(new Segment(6.0, 8.0, 1, ""));
		SegmentListModel segmentListModel = new SegmentListModel(segments);
		// Minimum 40 pixels: both segments are 200 pixels, so none is widened and the expectations
		// below are linear, seconds / 10.
		MinHeightTimeAlignedSegmentPositionModel tester = new MinHeightTimeAlignedSegmentPositionModel(
				segmentListModel, totalDuration, initialVisibleExtent,
				initialVisibleExtentPixels, 40);

		assertEquals(0.0, tester.convertPositionToSeconds(0), 0.01);
		assertEquals(1.0, tester.convertPositionToSeconds(0.1), 0.01);
		assertEquals(2.0, tester.convertPositionToSeconds(0.2), 0.01);
		assertEquals(3.0, tester.convertPositionToSeconds(0.3), 0.01);
		assertEquals(4.0, tester.convertPositionToSeconds(0.4), 0.01);
		assertEquals(5.0, tester.convertPositionToSeconds(0.5), 0.01);
		assertEquals(6.0, tester.convertPositionToSeconds(0.6), 0.01);
		assertEquals(7.0, tester.convertPositionToSeconds(0.7), 0.01);
		assertEquals(8.0, tester.convertPositionToSeconds(0.8), 0.01);
		assertEquals(9.0, tester.convertPositionToSeconds(0.9), 0.01);
		assertEquals(10.0, tester.convertPositionToSeconds(1), 0.01);
	}

	@Test
	public void testConvertSecondsToPositionBigSizeSegments() {
		double totalDuration = 10;
		double initialVisibleExtent = 1.0;
		int initialVisibleExtentPixels = 1000;
		List<Segment> segments = new ArrayList<Segment>();
		segments.add(new Segment(2.0, 4.0, 0, ""));
		segments.add(new Segment(6.0, 8.0, 1, ""));
		SegmentListModel segmentListModel = new SegmentListModel(segments);
		MinHeightTimeAlignedSegmentPositionModel tester = new MinHeightTimeAlignedSegmentPositionModel(
				segmentListModel, totalDuration, initialVisibleExtent,
				initialVisibleExtentPixels, 40);

		assertEquals(0.0, tester.convertSecondsToPosition(0), 0.01);
		assertEquals(0.1, tester.convertSecondsToPosition(1), 0.01);
		assertEquals(0.2, tester.convertSecondsToPosition(2), 0.01);
		assertEquals(0.3, tester.convertSecondsToPosition(3), 0.01);
		assertEquals(0.4, tester.convertSecondsToPosition(4), 0.01);
		assertEquals(0.5, tester.convertSecondsToPosition(5), 0.01);
		assertEquals(0.6, tester.convertSecondsToPosition(6), 0.01);
		assertEquals(0.7, tester.convertSecondsToPosition(7), 0.01);
		assertEquals(0.8, tester.convertSecondsToPosition(8), 0.01);
		assertEquals(0.9, tester.convertSecondsToPosition(9), 0.01);
		assertEquals(1.0, tester.convertSecondsToPosition(10), 0.01);
	}

	@Test
	public void testGetPositionOfSegment() {
		double totalDuration = 10;
		double initialVisibleExtent = 1.0;
		int initialVisibleExtentPixels = 1000;
		List<Segment> segments = new ArrayList<Segment>();
		segments.add(new Segment(2.0, 4.0, 0, ""));
		segments.add(new Segment(6.0, 8.0, 1, ""));
		SegmentListModel segmentListModel = new SegmentListModel(segments);
		MinHeightTimeAlignedSegmentPositionModel tester = new MinHeightTimeAlignedSegmentPositionModel(
				segmentListModel, totalDuration, initialVisibleExtent,
				initialVisibleExtentPixels, 40);
		// segment 0 is 2 - 4 seconds, segment 1 is 6 - 8 seconds. 
		assertEquals(0.2, tester.getPositionOfSegment(0), 0.01);
		assertEquals(0.6, tester.getPositionOfSegment(1), 0.01);
	}

	@Test
	public void testGetExtentOfSegment() {
		double totalDuration = 10;
		double initialVisibleExtent = 1.0;
		int initialVisibleExtentPixels = 1000;
		List<Segment> segments = new ArrayList<Segment>();
		segments.add(new Segment(2.0, 4.0, 0, ""));
		segments.add(new Segment(6.0, 8.0, 1, ""));
		SegmentListModel segmentListModel = new SegmentListModel(segments);
		MinHeightTimeAlignedSegmentPositionModel tester = new MinHeightTimeAlignedSegmentPositionModel(
				segmentListModel, totalDuration, initialVisibleExtent,
				initialVisibleExtentPixels, 40);
		
		// This re-applies the visible extent the constructor already received; the extents must
		// still be 2 / 10 = 0.2.
		tester.setVisibleExtent(initialVisibleExtent, initialVisibleExtentPixels);
		// both segments are 2 seconds len
		assertEquals(0.2, tester.getExtentOfSegment(0), 0.01);
		assertEquals(0.2, tester.getExtentOfSegment(1), 0.01);
	}

	@Test
	public void testConvertPositionToSecondsWithSmallSegments() {
		double totalDuration = 10;
		double initialVisibleExtent = 1.0;
		int initialVisibleExtentPixels = 1000;
		List<Segment> segments = new ArrayList<Segment>();
		segments.add(new Segment(2.0, 3.0, 0, ""));
		segments.add(new Segment(6.0, 9.0, 1, ""));
		SegmentListModel segmentListModel = new SegmentListModel(segments);
		// Minimum 200 pixels: segment 0 is 1 second, which is 100 pixels, so it gets widened;
		// segment 1 is 3 seconds, which is 300 pixels, so it does not.
		MinHeightTimeAlignedSegmentPositionModel tester = new MinHeightTimeAlignedSegmentPositionModel(
				segmentListModel, totalDuration, initialVisibleExtent,
				initialVisibleExtentPixels, 200);
		
		tester.setVisibleExtent(initialVisibleExtent, initialVisibleExtentPixels);
		
		assertEquals(0.0 , tester.convertPositionToSeconds(0), 0.01); // beginning stays the same
		// Segment 0 takes 0.2 for its 1 second, so the other 9 seconds share 0.8, and position 0.1
		// before it maps to 0.1 * 9 / 0.8 = 9/8 seconds.
		assertEquals(9.0/8.0 , tester.convertPositionToSeconds(0.1), 0.01); // 1*9/8
		assertEquals(10.0 , tester.convertPositionToSeconds(1), 0.01);  // end stays the same
	}
	
	@Test
	public void testConvertSecondsToPositionWithSmallSegments() {
		double totalDuration = 10;
		double initialVisibleExtent = 1.0;
		int initialVisibleExtentPixels = 1000;
		List<Segment> segments = new ArrayList<Segment>();
		segments.add(new Segment(2.0, 3.0, 0, ""));
		segments.add(new Segment(6.0, 9.0, 1, ""));
		SegmentListModel segmentListModel = new SegmentListModel(segments);
		MinHeightTimeAlignedSegmentPositionModel tester = new MinHeightTimeAlignedSegmentPositionModel(
				segmentListModel, totalDuration, initialVisibleExtent,
				initialVisibleExtentPixels, 200);
		
		tester.setVisibleExtent(initialVisibleExtent, initialVisibleExtentPixels);
		
		assertEquals(0.0 , tester.convertSecondsToPosition(0), 0.01); // beginning stays the same
		
		assertEquals(0.2, (tester.convertSecondsToPosition(3) - tester.convertSecondsToPosition(2)), 0.01); // segment has the minimum size
		// The 0.2 given to segment 0 has to come from the rest of the axis, so the 3-second
		// segment ends up under its linear 0.3.
		assertTrue((tester.convertSecondsToPosition(9) - tester.convertSecondsToPosition(6)) < 0.3); // and is smaller
		assertEquals(1.0 , tester.convertSecondsToPosition(10), 0.01); // end stays the same
	}
	
	@Test
	public void testConvertSecondsToPositionAllEventuallySmallSegments() {
		double totalDuration = 10;
		double initialVisibleExtent = 1.0;
		int initialVisibleExtentPixels = 1000;
		List<Segment> segments = new ArrayList<Segment>();
		segments.add(new Segment(2.0, 3.0, 0, ""));
		segments.add(new Segment(6.0, 8.0, 1, ""));
		SegmentListModel segmentListModel = new SegmentListModel(segments);
		MinHeightTimeAlignedSegmentPositionModel tester = new MinHeightTimeAlignedSegmentPositionModel(
				segmentListModel, totalDuration, initialVisibleExtent,
				initialVisibleExtentPixels, 200);
		
		tester.setVisibleExtent(initialVisibleExtent, initialVisibleExtentPixels);
		
		// both segments are < than minHeight so be displayed at the min. size
		assertEquals(0.0 , tester.convertSecondsToPosition(0), 0.01); // beginning stays the same
		assertEquals(1.0 , tester.convertSecondsToPosition(10), 0.01); // end stays the same
		// Segment 0 is 1 second (100 pixels), so it is widened to 0.2.
		assertEquals(0.2, (tester.convertSecondsToPosition(3) - tester.convertSecondsToPosition(2)), 0.01); // segments are very small
		// Segment 1 is 2 seconds, which is exactly 200 pixels, so it also shows at 0.2.
		assertEquals(0.2, (tester.convertSecondsToPosition(8) - tester.convertSecondsToPosition(6)), 0.01); 
	}

	@Test
	public void testConvertPositionToSecondsAfterSmallSegmentsMovedLater() {
		double totalDuration = 10;
		List<Segment> segments = new ArrayList<Segment>();
		// The first two segments are 0.5 and 0.3 seconds, which is 50 and 30 pixels, both below
		// 200; the third is 2 seconds, exactly the minimum. Both short segments are widened, so
		// the segments after them shift later.
		segments.add(new Segment(0.5, 1.0, 0, ""));
		segments.add(new Segment(4.0, 4.3, 1, ""));
		segments.add(new Segment(7.0, 9.0, 2, ""));
		SegmentListModel segmentListModel = new SegmentListModel(segments);
		MinHeightTimeAlignedSegmentPositionModel tester = new MinHeightTimeAlignedSegmentPositionModel(
				segmentListModel, totalDuration, 1.0, 1000, 200);

		// widening the short segments moves the ones after them; every position maps back to its time
		for (double seconds = 0; seconds <= totalDuration; seconds += 0.1) {
			// Going to a position and back must return the same second within 0.01, in 0.1-second
			// steps that cover the ranges before, inside and after each widened segment.
			assertEquals(seconds, tester.convertPositionToSeconds(tester.convertSecondsToPosition(seconds)), 0.01);
		}
	}

}
