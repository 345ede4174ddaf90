/*
 * Lays segments out on a vertical axis running from 0 to 1, where each segment's share of the axis
 * is its share of the total duration. Segments too short to reach a minimum pixel height at the
 * current zoom are widened, and the whole layout is rescaled to fit. The layout is rebuilt on
 * construction, on segmentation changes, on explicit extent changes, and on resizes or
 * visible-area changes that alter the height or extent. Conversions between seconds and positions
 * first look up a starting segment in a coarse bucket map. They then walk forward, interpolating
 * linearly inside a segment, in the gap between two segments, or in the tail after the last one.
 */
package view.models;

import datamodels.segment.Segment;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import selection.Selection;

public class MinHeightTimeAlignedSegmentPositionModel implements SegmentPositionModel, SegmentListModel.SegmentListDataListener, ComponentListener, VisibleAreaListener {
	private SegmentListModel segmentsListModel; // needs to have the segments ordered by time
	/**
	 * Segment times are divided by this, so the unadjusted layout spans 0 to 1 and the tail after
	 * the last segment ends at position 1.
	 */
	private double totalDuration;
	private double visibleExtent;
	/**
	 * Paired with visibleExtent, which is a fraction of the axis, to turn the minimum pixel height
	 * into a minimum extent.
	 */
	private Integer visibleExtentPixels = null;
	private int minSegmentPixelHeight;
	/**
	 * Parallel to the segment list: entry i holds segment i's height and top on the 0..1 axis, and
	 * both lists are rebuilt on every update.
	 */
	private List<Double> segmentExtents = null;
	private List<Double> segmentPositions = null;
	/**
	 * Maps the bucket floor(seconds / 5) to a segment that starts at or before the bucket's first
	 * second; buckets before the first segment's bucket have no key.
	 */
	private Map<Integer, Integer> timeLookupMap = null;
	/**
	 * Same scheme over the axis in tenths, built from the adjusted positions.
	 */
	private Map<Integer, Integer> posLookupMap = null;
	private int timeLookupResolutionDivisor = 5;
	private double posLookupResolutionMultiplier = 10.0;
	private JComponent frame = null;
	private AudioVisibleAreaModel visibleAreaModel;

	/**
	 * Needs at least one segment, ordered by time; passing true builds the time lookup map as well
	 * as the layout.
	 */
	public MinHeightTimeAlignedSegmentPositionModel(SegmentListModel segmentsListModel, double totalDuration, double initialVisibleExtent, int initialVisibleExtentPixels, int minSegmentPixelHeight) {
		this.segmentsListModel = segmentsListModel;
		this.totalDuration = totalDuration;
		this.visibleExtent = initialVisibleExtent;
		this.minSegmentPixelHeight = minSegmentPixelHeight;
		this.visibleExtentPixels = initialVisibleExtentPixels;
		updateSegmentsExtents(true);
	}

	@Override
	public double getPositionOfSegment(int segmentIndex) {
		return segmentPositions.get(segmentIndex);
	}

	@Override
	public double getExtentOfSegment(int segmentIndex) {
		return segmentExtents.get(segmentIndex);
	}

	@Override
	public double convertSecondsToPosition(double seconds) {
		// A null result means the time lies in a bucket before the first segment's bucket.
		Integer segIndex = getCloseSegmentIndexStartingBeforeTime(seconds);
		if (segIndex == null) {
			// Before the first segment, time scales linearly onto 0..first position: with the
			// first segment starting at 4 s at position 0.1, 2 s maps to 0.05.
			if (segmentsListModel.getElementAt(0).getTimeFrom() > seconds) {
				return seconds * segmentPositions.get(0) / segmentsListModel.getElementAt(0).getTimeFrom();
			} else {
				segIndex = 0;
			}
		}
		// iterate over each segment and check if it contains the desired second
		for (int i = segIndex;; i++) {
			Segment curSegment = segmentsListModel.getElementAt(i);
			double posBefore; // pos before segment (already) at desired second
			double timeDeltaWithin; // time within segment
			double posExtent; // position extent if inside segment or between segments
			double timeExtent; // time extent if inside segment or between segments
			// Each branch picks a span (a segment, the gap after it, or the tail) whose start
			// position, start time and two extents feed the interpolation below.
			if (curSegment.getTimeFrom() <= seconds && curSegment.getTimeTo() >= seconds) {
				posBefore = segmentPositions.get(i);
				timeDeltaWithin = seconds - curSegment.getTimeFrom();
				posExtent = segmentExtents.get(i);
				timeExtent = curSegment.getTimeTo() - curSegment.getTimeFrom();
			} else if (segmentsListModel.getSize() == i+1) { // after last segment
				posBefore = segmentPositions.get(i) + segmentExtents.get(i);
				timeDeltaWithin = seconds - curSegment.getTimeTo();
				posExtent = 1 - posBefore;
				timeExtent = totalDuration - curSegment.getTimeTo();
			} else if (curSegment.getTimeTo() <= seconds && segmentsListModel.getElementAt(i+1).getTimeFrom() >= seconds) { // in between two segments
				posBefore = segmentPositions.get(i) + segmentExtents.get(i);
				timeDeltaWithin = seconds - segmentsListModel.getElementAt(i).getTimeTo();
				posExtent = segmentPositions.get(i+1) - (segmentPositions.get(i) + segmentExtents.get(i));
				timeExtent = segmentsListModel.getElementAt(i+1).getTimeFrom() - curSegment.getTimeTo();
			} else {
				// The target is not in this segment or the gap after it, so the walk moves on; the
				// loop has no bound and relies on the lookup never starting past the target.
				continue;
			}
			// Example: a gap from the end of one segment at 10 s, position 0.3, to the next start
			// at 14 s, position 0.5; 12 s maps to 0.3 + 2 × 0.2 / 4 = 0.4.
			return posBefore + (timeDeltaWithin * posExtent / timeExtent);
		}
	}

	@Override
	public double convertPositionToSeconds(double pos) {
		Integer segIndex = getCloseSegmentIndexStartingBeforePosition(pos);
		if (segIndex == null) {
			if (segmentPositions.get(0) > pos) {
				// Inverse of the pre-first-segment scaling: with the first segment at position 0.1
				// starting at 4 s, position 0.05 maps to 2 s.
				return pos / segmentPositions.get(0) * segmentsListModel.getElementAt(0).getTimeFrom();
			} else {
				segIndex = 0;
			}
		}
		// iterate over each segment and check if it contains the desired position
		for (int i = segIndex;; i++) {
			Segment curSegment = segmentsListModel.getElementAt(i);
			Double curSegmentPos = segmentPositions.get(i);
			Double curSegmentExtent = segmentExtents.get(i);
			double timeBefore; // time before segment (already) at desired pos
			double posDeltaWithin; // pos within segment
			double timeExtent; // time extent if inside segment or between segments
			double posExtent; // position extent if inside segment or between segments
			if (curSegmentPos <= pos && curSegmentPos + curSegmentExtent >= pos) {
				timeBefore = curSegment.getTimeFrom();
				posDeltaWithin = (pos - curSegmentPos);
				timeExtent = curSegment.getTimeTo() - curSegment.getTimeFrom();
				posExtent = curSegmentExtent;
			} else if (segmentExtents.size() == i+1) { // after last segment
				timeBefore = curSegment.getTimeTo();
				posDeltaWithin = (pos - (curSegmentPos + curSegmentExtent));
				timeExtent = totalDuration - curSegment.getTimeTo();
				posExtent = 1 - (curSegmentPos + curSegmentExtent);
			} else if (curSegmentPos + curSegmentExtent <= pos && segmentPositions.get(i+1) >= pos) { // in between two segments
				timeBefore = curSegment.getTimeTo();
				posDeltaWithin = (pos - (curSegmentPos + curSegmentExtent));
				timeExtent = segmentsListModel.getElementAt(i+1).getTimeFrom() - curSegment.getTimeTo();
				posExtent = segmentPositions.get(i+1) - (curSegmentPos + curSegmentExtent);
			} else {
				continue;
			}
			// Mirrors the seconds-to-position interpolation: position 0.4 in the 0.3..0.5 gap
			// spanning 10..14 s gives 0.1 × 4 / 0.2 + 10 = 12 s.
			return posDeltaWithin * timeExtent / posExtent + timeBefore;
		}
	}

	/**
	 * Moves the resize listener from the previous component to this one; frame must not be null.
	 */
	public void setWindowToListenTo(JComponent frame) {
		if (this.frame != null) {
			this.frame.removeComponentListener(this);
		}
		this.frame = frame;
		this.frame.addComponentListener(this);
	}

	/**
	 * Swaps the visible-area listener registration the same way; the argument must not be null.
	 */
	public void setVisibleAreaModel(AudioVisibleAreaModel visibleAreaModel) {
		if (this.visibleAreaModel != null) {
			this.visibleAreaModel.removeListener(this);
		}
		this.visibleAreaModel = visibleAreaModel;
		this.visibleAreaModel.addListener(this);
	}

	private void updateSegmentsExtentsIfNecessary() {
		boolean doUpdate = false;
		// Recomputes only when the component height really differs from the last one used.
		if (frame != null && (visibleExtentPixels == null || (visibleExtentPixels != frame.getHeight()))) {
			visibleExtentPixels = frame.getHeight();
			doUpdate = true;
		}
		if (visibleAreaModel != null) {
			double curVisibleExtent = visibleAreaModel.getVisibleExtent();
			// The tolerance keeps floating-point noise in the reported extent from triggering a
			// relayout.
			if (Math.abs(curVisibleExtent - visibleExtent) > 0.00001) {
				visibleExtent = curVisibleExtent;
				doUpdate = true;
				updateSegmentsExtents(false);
			}
		}
		if (doUpdate) {
			updateSegmentsExtents(false);
		}
	}

	private void updateSegmentsExtents(boolean segmentsUpdated) {
		// Example: 10 px minimum, visible extent 0.2 and 400 px visible give a minimum extent of
		// 0.005 of the axis.
		double goalMinSegmentExtent = getMinSegmentExtent(visibleExtent, visibleExtentPixels);
		initializeOriginalSegmentPositionsAndExtents();
		if (segmentsUpdated || segmentPositions == null) {
			// Segment times do not depend on layout, so the time map is rebuilt only when the
			// segments themselves change.
			initializeTimeLookupMap();
		}
		// determine and correct segments with too small length with up to 5 iterations
		for (int iteration = 0; iteration < 5; ++iteration) {
			double sumOfTooSmallSegments = 0;
			int numSegmentsTooSmall = 0;
			// get sum of too small segments
			for (int i = 0; i < segmentExtents.size(); ++i) {
				if (segmentExtents.get(i) < goalMinSegmentExtent) {
					++numSegmentsTooSmall;
					sumOfTooSmallSegments += segmentExtents.get(i);
				}
			}
			// Chosen so that widened segments land on the goal after rescaling: goal 0.1 with two
			// segments of 0.02 each gives 0.1 × 0.96 / 0.8 = 0.12, and 0.12 / (1 + 0.2) = 0.1.
			double adjustedMinSegExtent = goalMinSegmentExtent * (1 - sumOfTooSmallSegments) / (1 - goalMinSegmentExtent * numSegmentsTooSmall);
			// adjust sizes of too small segments and shift down following segments
			double totalAddedExtent = 0;
			for (int i = 0; i < segmentExtents.size(); ++i) {
				// shift the segment by the extent added before by segments before
				if (numSegmentsTooSmall > 0) {
					// The shift happens before this segment is widened, so a segment's own added
					// extent pushes only the segments after it.
					segmentPositions.set(i, segmentPositions.get(i) + totalAddedExtent);
				}
				// This compares against the adjusted value, not the goal, so segments slightly
				// above the goal can also grow, and rescaling can push others below it; that is
				// why the pass repeats.
				if (segmentExtents.get(i) < adjustedMinSegExtent) {
					totalAddedExtent += adjustedMinSegExtent - segmentExtents.get(i);
					segmentExtents.set(i, adjustedMinSegExtent);
				}
			}
			// normalize resulting positions and extents to factor shifted elements
			if (numSegmentsTooSmall > 0) {
				// Dividing by 1 plus the added extent brings the axis back to a total of 1.
				double normalizationFactor = 1 + totalAddedExtent;
				for (int i = 0; i < segmentExtents.size(); ++i) {
					segmentPositions.set(i, segmentPositions.get(i) / normalizationFactor);
					segmentExtents.set(i, segmentExtents.get(i) / normalizationFactor);
				}
			}
			// Stops when nothing is too small, when every segment is too small and widening cannot
			// help, or when a pass changed almost nothing.
			if ((numSegmentsTooSmall == 0) || (numSegmentsTooSmall >= segmentExtents.size()) || (totalAddedExtent < 0.001)) {
				break;
			}
		}
		// Position map is built from the adjusted positions, after small segments are widened.
		initializePosLookupMap();
		if (visibleAreaModel != null) {
			visibleAreaModel.visibleAreaChangedWithoutBackNotice(this);
		}
	}

	private void initializeTimeLookupMap() {
		timeLookupMap = new HashMap<>();
		// Builds keys backwards from the last segment using ceil, while the lookup uses floor.
		// Example with starts 0, 7 and 12 s: 3 and above map to segment 2, 2 to segment 1, and 0
		// and 1 to segment 0, so 11 s looks up bucket 2 and gets segment 1, which starts at 7 s.
		int prevLookupIndex = (int) Math.ceil(segmentsListModel.getElementAt(segmentsListModel.getSize()-1).getTimeFrom() / timeLookupResolutionDivisor);
		timeLookupMap.put(prevLookupIndex, segmentsListModel.getSize()-1);
		for (int j = prevLookupIndex + 1; j <= (totalDuration / timeLookupResolutionDivisor); ++j) {
			timeLookupMap.put(j, segmentsListModel.getSize()-1);
		}
		for (int i = segmentsListModel.getSize()-2; i >= 0; --i) {
			int curLookupIndex = (int) Math.ceil(segmentsListModel.getElementAt(i).getTimeFrom() / timeLookupResolutionDivisor);
			// When segments share a bucket key, the later one keeps it; it still starts at or
			// before any time in that bucket.
			if (curLookupIndex != prevLookupIndex) {
				for (int j = prevLookupIndex - 1; j > curLookupIndex; --j) {
					timeLookupMap.put(j, i);
				}
				timeLookupMap.put(curLookupIndex, i);
				prevLookupIndex = curLookupIndex;
			}
		}
	}

	private Integer getCloseSegmentIndexStartingBeforeTime(double timeSec) {
		// Truncating the time here pairs with the ceil used when building the map, so the segment
		// found never starts after the queried time.
		return timeLookupMap.get(new Integer((int) (timeSec / timeLookupResolutionDivisor)));
	}

	private void initializePosLookupMap() {
		posLookupMap = new HashMap<>();
		int prevLookupIndex = (int) Math.ceil(segmentPositions.get(segmentPositions.size()-1) * posLookupResolutionMultiplier);
		posLookupMap.put(prevLookupIndex, segmentPositions.size()-1);
		// Buckets from the last segment's bucket up to 10, the end of the axis, point to the last
		// segment.
		for (int j = prevLookupIndex + 1; j <= (1 * posLookupResolutionMultiplier); ++j) {
			posLookupMap.put(j, segmentPositions.size()-1);
		}
		for (int i = segmentPositions.size()-2; i >= 0; --i) {
			int curLookupIndex = (int) Math.ceil(segmentPositions.get(i) * posLookupResolutionMultiplier);
			if (curLookupIndex != prevLookupIndex) {
				for (int j = prevLookupIndex - 1; j > curLookupIndex; --j) {
					posLookupMap.put(j, i);
				}
				posLookupMap.put(curLookupIndex, i);
				prevLookupIndex = curLookupIndex;
			}
		}
	}

	private Integer getCloseSegmentIndexStartingBeforePosition(double pos) {
		return posLookupMap.get(new Integer((int) (pos * posLookupResolutionMultiplier)));
	}

	private void initializeOriginalSegmentPositionsAndExtents() {
		Iterator<Segment> iterator = segmentsListModel.getIterator();
		segmentPositions = new ArrayList<>();
		segmentExtents = new ArrayList<>();
		while (iterator.hasNext()) {
			Segment segment = iterator.next();
			// Example: a segment from 30 s to 45 s in a 300 s timeline gets position 0.1 and
			// extent 0.05.
			segmentPositions.add(segment.getTimeFrom() / totalDuration);
			segmentExtents.add((segment.getTimeTo() - segment.getTimeFrom()) / totalDuration);
		}
	}

	private double getMinSegmentExtent(double visibleExtent, int visibleExtentPixels) {
		return (minSegmentPixelHeight * visibleExtent) / visibleExtentPixels;
	}

	@Override
	public void contentsChanged() {
		// nothing to do
	}

	@Override
	public void selectionChanged(Selection newSelection) {
		// nothing to do
	}

	@Override
	public void selectionChangeFinished(Selection newSelection) {
		// nothing to do
	}

	@Override
	public void segmentationChanged(List<Segment> newSegments) {
		// A new segmentation also needs a fresh time lookup map, hence true.
		updateSegmentsExtents(true);
	}

	/**
	 * Sets both values directly and relays out without rebuilding the time map.
	 */
	public void setVisibleExtent(double visibleExtent, int visibleExtentPixels) {
		this.visibleExtent = visibleExtent;
		this.visibleExtentPixels = visibleExtentPixels;
		updateSegmentsExtents(false);
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// Only height changes matter here; the check in the called method ignores moves or
		// same-height resizes.
		updateSegmentsExtentsIfNecessary();
	}

	@Override
	public void componentMoved(ComponentEvent e) {
		// nothing to do
	}

	@Override
	public void componentShown(ComponentEvent e) {
		// nothing to do
	}

	@Override
	public void componentHidden(ComponentEvent e) {
		// nothing to do
	}

	@Override
	public void visibleAreaChanged(VisibleAreaModel source) {
		updateSegmentsExtentsIfNecessary();
	}
}
