/*
 * Holds a candidate segmentation as a list of ordered, non-overlapping index ranges, together with
 * utility, cost and priority fields that the caller sets. Extending builds a new path from a copy
 * of the list and leaves the old path's segments as they were, so one prefix can feed many search
 * branches. compareTo puts the highest priority first and breaks ties by the furthest end index,
 * an order that suits a priority queue. reachesTarget tells when a path needs no further
 * extension.
 */
package cysavex;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SegmentPath implements Comparable <SegmentPath> {

	private List<PathSegment> segments;
	/**
	 * These start null for paths built from a list and must be set before compareTo is used, since
	 * compareTo throws on a null priority.
	 */
	private Double utility;
	private Double cost;
	private Double priorityScore;
	// Important to not break immutability that modifies do not change static path
	public static final SegmentPath EMPTY_PATH = new SegmentPath();

	/**
	 * Each segment needs start <= end and may not begin before the previous one ends; touching
	 * ranges such as <0,2>,<2,5> and zero-length ranges pass.
	 */
	public SegmentPath(List<PathSegment> segments) {
		// Validate input
		for(int i=0; i < segments.size(); i++) {
			if(segments.get(i).startIndex > segments.get(i).endIndex ||
					(i >= 1 && segments.get(i-1).endIndex > segments.get(i).startIndex)) {
				throw new IllegalArgumentException();
			}
		}
		this.segments = segments;
	}
	
	/**
	 * Used only for EMPTY_PATH, which starts with zero scores instead of nulls.
	 */
	private SegmentPath() {
		this.segments = new ArrayList<PathSegment>();
		this.utility = 0.0;
		this.cost = 0.0;
		this.priorityScore = 0.0;
	}

	/**
	 * The new path's utility, cost and priority are null, not copied from this path.
	 */
	public SegmentPath extendBySegment(int segmentStart, int segmentEnd, double startTime, double waitingTime, double correctionTimeIncludingWaiting) {
		List <PathSegment> extendedList = new LinkedList<>(segments);
		extendedList.add(new PathSegment(segmentStart, segmentEnd, startTime, waitingTime, correctionTimeIncludingWaiting));
		return new SegmentPath(extendedList);
	}

	public SegmentPath extendBySegment(int segmentStart, int segmentEnd) {
		List<PathSegment> extendedList = new LinkedList<>(segments);
		extendedList.add(new PathSegment(segmentStart, segmentEnd));
		return new SegmentPath(extendedList);
	}

	public int endIndex() {
		// An empty path ends at index 0, so the first extension begins at the first word.
		if(segments.size() == 0) return 0;
		return segments.get(segments.size() - 1).endIndex;

	}

	/**
	 * Determine whether a path reaches end of utterance or points where it is safe to do absolutely nothing
	 */
	public boolean reachesTarget(List<Double> wordUtilities, RTSegmentScorer segmentCostScorer, List<Double> wordTimeLimits, double curTime, int numWords) {
		// Besides reaching numWords, a path also counts as finished when from curTime no remaining
		// word can be typed alone within its limit, or when the remaining utility totals less than
		// 1e-6.
		if(this.endIndex() >= numWords) {
			return true;
		}
		// Also possible that reached auto loss point
		double totalUtility = 0;
		boolean canAnnotateSingleWord = false;
		for(int i=this.endIndex(); i < numWords; i++) {
			totalUtility += wordUtilities.get(i);
			// Uses the non-RT cost, which leaves out waiting for the word to be observed.
			if(wordTimeLimits.get(i) >= curTime + segmentCostScorer.computeSegmentNonRTCost(i, i+1)) {
				canAnnotateSingleWord = true;
			}
		}
		if(!canAnnotateSingleWord || totalUtility < 1e-6) {
			return true;
		}
		// Otherwise doesn't reach target or autofail point
		return false;
	}

	@Override
	public int compareTo(SegmentPath o) {
		if(priorityScore == null || o.priorityScore == null) {
			throw new IllegalArgumentException();
		}
		int scoreComp = priorityScore.compareTo(o.priorityScore);
		// Both results are negated, so priority 3 sorts before 2 and, on equal priority, the path
		// ending further along sorts first.
		if(scoreComp==0) return -Integer.valueOf(this.endIndex()).compareTo(o.endIndex());
		return -scoreComp;
	}

	public PathSegment getSegment(int index) {
		return segments.get(index);
	}
	
	public Double getUtility() {
		return utility;
	}

	public void setUtility(Double utility) {
		this.utility = utility;
	}

	public Double getCost() {
		return cost;
	}

	public void setCost(Double cost) {
		this.cost = cost;
	}

	public Double getPriorityScore() {
		return priorityScore;
	}

	public void setPriorityScore(Double priorityScore) {
		this.priorityScore = priorityScore;
	}

	@Override
	public String toString() {
		return this.segments.toString();
	}

	/**
	 * The timing fields are null when a segment is built with the two-argument constructor.
	 */
	public static class PathSegment {
		public final int startIndex;
		public final int endIndex;
		public final Double startTime;
		public final Double waitingTime;
		public final Double correctionTimeIncludingWaiting;

		public PathSegment(int segStart, int segEnd) {
			this(segStart, segEnd, null, null, null);
		}
		public PathSegment(int segStart, int segEnd, Double startTime, Double waitingTime, Double correctionTimeIncludingWaiting) {
			this.startIndex = segStart;
			this.endIndex = segEnd;
			this.startTime = startTime;
			this.waitingTime = waitingTime;
			this.correctionTimeIncludingWaiting = correctionTimeIncludingWaiting;
		}
		@Override
		public String toString() {
			// Prints only the index range, for example <2,5>.
			return new StringBuilder("<").append(startIndex).
					append(",").append(endIndex).
					append(">").toString();
		}
	}

	public int getSize() {
		return segments.size();
	}
}
