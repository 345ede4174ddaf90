package cysavex;

import java.util.LinkedList;
import java.util.List;

/**
 * Finds a segmentation by dynamic programming over word end indices and quantized time bins.
 */
public class QuantizedDynamicProgrammingRTSegmenter implements RTSegmenter {
	/**
	 * number of time bins per second that we consider as possible segment time borders.
	 */
	private int binsPerSecond = 10;
	/**
	 * max seg length in seconds
	 */
	private double maxSegTime = 15;
	/**
	 * max seg length in words
	 */
	private int maxSegLen = 15;
	/**
	 * Derived from maxSegTime and binsPerSecond; setBinsPerSecond recomputes it, e.g. 15 s at 10
	 * bins gives 150 bins.
	 */
	private int maxSegTimePoints = (int) (maxSegTime * binsPerSecond);
	
	/**
	 * table of dp scores for each index that a segement can end on in the transcription, and time index
	 */
	private double[][] dpScoreForSegsAndTimes;
	/**
	 * mode assigned for each index a segment can end on in the transcription, and time index
	 */
	private int[][] dpModeForSegsAndTimes;
	/**
	 * table backreferences on "start" index of the segment, points to end of the preceding segment.
	 */
	private int[][] dpSegBackpointers;
	/**
	 * time index backreferences from second dimension (for segment start and mode freeze)
	 */
	private int[][] dpTimeBackpointers;

	private RTSegmentScorer rtSegmentScorer;
	
	public QuantizedDynamicProgrammingRTSegmenter(
			RTSegmentScorer rtSegmentScorer) {
		this.rtSegmentScorer = rtSegmentScorer;
	}
	
	public int getMaxSegLen() {
		return maxSegLen;
	}
	
	public void setMaxSegLen(int maxSegLen) {
		this.maxSegLen = maxSegLen;
	}
	
	public void setBinsPerSecond(int binsPerSecond) {
		this.binsPerSecond = binsPerSecond;
		//recompute depending parameter
		maxSegTimePoints = (int) (maxSegTime * binsPerSecond);
	}

	@Override
	public SegmentPath findSegmentation(RTData data, double startTime) {
		int numWords = data.getWordUtilities().size();
		double finalTimeLimit = data.getWordTimeLimits().get(
				data.getWordTimeLimits().size() - 1);
		
		//simple case
		if (finalTimeLimit <= startTime) {
			List<SegmentPath.PathSegment> segList = new LinkedList<SegmentPath.PathSegment>();
			SegmentPath retPath = new SegmentPath(segList);
			retPath.setUtility(0d);
			retPath.setCost(0d);
			return retPath;
		}
		
		// at startTime a new bin starts
		int numTimeBins = timeToIndex(finalTimeLimit, startTime, binsPerSecond) + 1;
		
		// initialization of the dp table
		// one dimension is the end point index of a consecutive segment, and the second is
		// the potential time point when the segment is being finished
		dpScoreForSegsAndTimes = new double[ numWords + 1][numTimeBins];
		dpModeForSegsAndTimes = new int[numWords + 1][numTimeBins];		
		// this is to store the backpointers
		dpSegBackpointers = new int[numWords + 1][numTimeBins];
		dpTimeBackpointers = new int[numWords + 1][numTimeBins];
		
				// initializing the entries of the dp table
				initDPArray();
				
				/**
				 * for rounding issues, slightly "advance" the time that we would see to make the segment.
				 */
				double timeTolerance = 0.1 / numTimeBins;
				
				// for each word index
				for (int curWord = 1; curWord < numWords + 1; curWord++) {
					// and for each time bin
					for (int curTimeIndex = 1; curTimeIndex < numTimeBins; curTimeIndex++) {
						// set an initial maxScore for the dp table entry
						double maxScore = 0;
						// backpointer to most recent previous index
						int bestPrevWord = 0;
						// backpointer to the previous time index
						int bestPrevTimeIndex = 0;
						// Mode 0 marks a skipped segment that adds no utility; such segments are
						// left out of the result when backtracking.
						int bestMode = 0;
						// go back over all possible starts of the last segment,
						// limited by the maximal segment length
						for (int prevWord = Math.max(0, curWord -  maxSegLen); prevWord < curWord; prevWord++) {
							
							// then try to search over all time bins up to the current index
							for (int prevTimeIndex = Math.max(0,curTimeIndex - maxSegTimePoints);
									prevTimeIndex <= curTimeIndex; prevTimeIndex++) {
							// qualitatively check: prevIndex < curIndex, prevTimeIndex <= curTimeIndex
								double prevTime = indexToTime(prevTimeIndex, startTime, binsPerSecond);
								// time required for the respective segment
								double newCost = rtSegmentScorer.computeSegmentCost(prevWord,
										curWord,
										data,
										prevTime);
								int mode = 0;		

								double newUtility;
							
								// only add if the segment can be completed before the (extended) end of the current time bin
								double newTime = prevTime + newCost;
								double deadline = indexToTime(curTimeIndex, startTime, binsPerSecond) + timeTolerance;
								// Segments that miss the deadline still take part as zero-utility
								// transitions, so word coverage continues without gain.
								if (newTime <= deadline) {
									// compute the utility for the given segment
									newUtility = rtSegmentScorer.computeSegmentUtility(prevWord,
												curWord,
												data,
												// critically start time -\eps
												indexToTime(prevTimeIndex, startTime, binsPerSecond) -
												timeTolerance);
									
									// mode based on utility (since only one mode)
									if (newUtility > 0.000001) {
										mode = 1;
									}
								} else {
									// we cannot make up the segment, dont add it
									newUtility = 0;
								}
								// compute the score
								double score = newUtility + dpScoreForSegsAndTimes[prevWord][prevTimeIndex];
								// check if the newly obtained score is larger than any before
								if (score > maxScore) {
									maxScore = score;
									bestMode = mode;
									bestPrevWord = prevWord;
									bestPrevTimeIndex = prevTimeIndex;
								}
							}
						}
						// set the struct for this index and time
						// to the maximum score found above
						dpScoreForSegsAndTimes[curWord][curTimeIndex] = maxScore;
						dpModeForSegsAndTimes[curWord][curTimeIndex] = bestMode;
						// the following is needed for retrospectively decoding the 
						// optimal segmentation
						dpSegBackpointers[curWord][curTimeIndex] = bestPrevWord;
						dpTimeBackpointers[curWord][curTimeIndex] = bestPrevTimeIndex;
					}
				}
		
		
		// delinearizing the optimal segmentation
		// creating a segmentation list, which will be retrospectively filled
		List<SegmentPath.PathSegment> segList =
				new LinkedList<SegmentPath.PathSegment>();
		// used as a starting point for backtracking
		int prevEndIndex = numWords;
		
		/**
		 * find the leftmost entry in the last word column where the utility is maximal, but only
		 * take first element if none greater has value
		 * we want this since the left leaning solution is supposed to have
		 * a less urgent time limit (and certainly less strict)
		 */
		int prevTimeIndex = numTimeBins - 1;
		// Moves left while the earlier bin is at least as good within 0.00001, picking the
		// earliest bin with the maximal score.
		while (prevTimeIndex > 0 && dpScoreForSegsAndTimes[prevEndIndex][prevTimeIndex - 1] >=
				dpScoreForSegsAndTimes[prevEndIndex][prevTimeIndex]-0.00001) {
			prevTimeIndex--;
		}
		
		// here, the backtracking starts
		while (true) {
			// the start index is retrospectively decoded from the table
			int curStartIndex = dpSegBackpointers[prevEndIndex][prevTimeIndex];
			double curStartTime = indexToTime(dpTimeBackpointers[prevEndIndex][prevTimeIndex], startTime, binsPerSecond);
			double curEndTime = indexToTime(prevTimeIndex, startTime, binsPerSecond);
			
			// read the mode for the current segment from the table
			int mode = dpModeForSegsAndTimes[prevEndIndex][prevTimeIndex];
			
			if (mode == 1) {
				segList.add(0, new SegmentPath.PathSegment(curStartIndex, prevEndIndex, curStartTime,
						rtSegmentScorer.computeWaitingTime(curStartIndex, prevEndIndex,
								data.getWordTimeLimits(), data.getWordTimeObservable(),
								curStartTime),
								curEndTime - curStartTime));
			}
			
			// Backtracking ends once a segment starts at word 0, since every chain of backpointers
			// leads back there.
			if (curStartIndex == 0) {
				// just break here, for the first segment it has been added already
				break;
			}
			
			// adjust the index that points to the end of the border
			prevTimeIndex = dpTimeBackpointers[prevEndIndex][prevTimeIndex];
			prevEndIndex = curStartIndex;
		}
		
		
		// try to fix double-segmenting issues
		int i = 0;
		// Adjacent segments are merged when the joined segment is shorter in time and loses no
		// utility; the size is read afresh after every removal.
		while (i < segList.size()-1) {
			boolean didMerge = false;
			if (segList.get(i).endIndex == segList.get(i + 1).startIndex &&
					segList.get(i + 1).endIndex - segList.get(i).startIndex <= maxSegLen) {
				SegmentPath.PathSegment seg1 = segList.get(i);
				SegmentPath.PathSegment seg2 = segList.get(i + 1);
				
				double joinedTime = rtSegmentScorer.computeSegmentCost(
						seg1.startIndex, seg2.endIndex, data, seg1.startTime);
				double timeSeg1 = rtSegmentScorer.computeSegmentCost(
						seg1.startIndex, seg1.endIndex, data, seg1.startTime);
				double timeSeg2 = rtSegmentScorer.computeSegmentCost(
						seg2.startIndex, seg2.endIndex, data, seg2.startTime);

				double joinedUtility = rtSegmentScorer.computeSegmentUtility(
						seg1.startIndex, seg2.endIndex, data, seg1.startTime);
				double utilitySeg1 = rtSegmentScorer.computeSegmentUtility(
						seg1.startIndex, seg1.endIndex, data, seg1.startTime);
				double utilitySeg2 = rtSegmentScorer.computeSegmentUtility(
						seg2.startIndex, seg2.endIndex, data, seg2.startTime);
				
				// merge only if it saves time without losing utility
				if (joinedTime < timeSeg1 + timeSeg2 - 0.0001 &&
						joinedUtility >= utilitySeg1 + utilitySeg2 - 0.00001) {
					SegmentPath.PathSegment joinedSeg = new SegmentPath.PathSegment(
							seg1.startIndex,
							seg2.endIndex,
							seg1.startTime,
							rtSegmentScorer.computeWaitingTime(
									seg1.startIndex,
									seg2.endIndex,
									data.getWordTimeLimits(),
									data.getWordTimeObservable(),
									seg1.startTime),
							joinedTime);
					segList.set(i, joinedSeg);
					segList.remove(i + 1);
					didMerge = true;
				}
			}
			// after a merge, re-check this position with the next segment;
			// otherwise move on
			if (!didMerge) {
				i++;
			}
		}

		// compute the total cost of the segmentation
		double totalCost = 0;
		// Costs are accumulated back to back from startTime, ignoring the start times found by the
		// table, so this is a packed estimate.
		for (SegmentPath.PathSegment segment : segList) {
			totalCost += rtSegmentScorer.computeSegmentCost(
					segment.startIndex,
					segment.endIndex,
					data,
					(totalCost + startTime));
		}
		SegmentPath retPath = new SegmentPath(segList);
		// the utility corresponds to the total utility of the segmentation
		retPath.setUtility(dpScoreForSegsAndTimes[numWords][numTimeBins - 1]);
		retPath.setCost(totalCost);
		return retPath;
	}

	
	private void initDPArray() {
		// zero the first time bin and the entries for zero words
		for (int i = 0; i < dpScoreForSegsAndTimes.length; i++) {
			// Zero words or the first time bin give zero score; Java already zero-fills new
			// arrays, so this just makes the base case explicit.
			dpScoreForSegsAndTimes[i][0] = 0;
		}
		for (int j = 0; j < dpScoreForSegsAndTimes[0].length; j++) {
			dpScoreForSegsAndTimes[0][j] = 0;
		}
	}
		
	private int timeToIndex(double time, double startTime, int binsPerSecond) {
		/**
		 * convert to time bin. negative times or numerical errors can cause negative returns. beware.
		 */
		return (int) ((time - startTime) * binsPerSecond);
	}
	
	private double indexToTime(int index, double startTime, int binsPerSecond) {
		/*
		 * convert from time bin
		 */
		return ((double) index) / binsPerSecond + startTime;
	}
}
