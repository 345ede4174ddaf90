/*
 * Rebuilds the segmentation of a transcription by keeping segments that already hold user work and
 * re-splitting the words of the untouched ones, then pushes the result to the segment list UI.
 * Both update and computeParetoCurve start with extractSegmentsToSegment, which separates kept
 * segments from a pool of words and records forced bounds, the pool offsets where a kept segment
 * interrupts the pool. computeSegmentation splits the pool with an EnergySegmenter, or with a
 * PenalizedDPSegmenter when a time budget and a score table are given.
 * beautifyAdjacentSkipSegments evens out runs of hypothesis segments, and
 * createSegmentsFromPositions turns the positions into Segment objects. The class is also passed
 * to the Pareto curve computation as its interruptor.
 */
package controller;

import datamodels.SegmentsResource;
import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.ProbabilisticConfidenceLevel;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import regression.CostModel;

import segmentation.EnergySegmenter;
import segmentation.GPTranscriptionSegmentScoreTable;
import segmentation.PenalizedDPSegmenter;
import segmentation.PositionAndMode;
import segmentation.SegmentationResult;

import view.models.SegmentListModel;

public class SegmentationUpdateController implements PenalizedDPSegmenter.ParetoCurveInterruptor{

	/**
	 * Supplies the complete segment list that is read at the start of each update, and receives
	 * the rebuilt list.
	 */
	private final SegmentsResource segmentsResource;
	/**
	 * Set while update, updateActivateAll or the preparation phase of computeParetoCurve runs, and
	 * read through isUpdating.
	 */
	private boolean updating = false;
	/**
	 * Candidate modes handed to the DP segmenter in both update and computeParetoCurve, filled in
	 * the constructor as HYPOTHESIS then TYPING.
	 */
	private List<SupervisionMode> TWO_MODES = new LinkedList<SupervisionMode>();
	private SegmentListModel segmentListModel;
	/**
	 * Changed only through interruptParetoCurveComputation; nothing in this class resets it
	 * between runs, so it stays as last set.
	 */
	private boolean paretoCurveComputationInterrupted = false;
	
	public SegmentationUpdateController(SegmentsResource segmentsResource, SegmentListModel segmentListModel){
		this.segmentsResource = segmentsResource;
		this.segmentListModel = segmentListModel;
		TWO_MODES.add(SupervisionMode.HYPOTHESIS);
		TWO_MODES.add(SupervisionMode.TYPING);
	}
	
	/**
	 * The central method to actually compute a new segmentation for the current transcription.   
	 * Requires the segments resource in addition to the score table since it also must update the segment list of the segments resource.
	 * 
	 * @param currentlyEditedSegment Null: recompute transcription from scratch
	 * 								  Non-null: Recompute restricted to all items after the currently edited segment 
	 * @param remainingTimeSec How many seconds of audio can the user listen to still? Can be null.
	 */
	public synchronized void update(Segment currentlyEditedSegment, Double remainingTimeSec, final CostModel costScorer, final GPTranscriptionSegmentScoreTable scoreTable){
		updating = true;
		
		List<Segment> oldSegmentation = segmentsResource.getCompleteSegmentsList();
		final List<Segment> newSegmentation = new LinkedList<>();
		List<Integer> forcedSegmentBounds = new LinkedList<>(); 
		List<Word> wordListToSegment = new LinkedList<>();
		// Fills newSegmentation with the kept segments in their original order and fills
		// wordListToSegment with the pooled words.
		extractSegmentsToSegment(currentlyEditedSegment, remainingTimeSec,
				oldSegmentation, newSegmentation, forcedSegmentBounds,
				wordListToSegment);
		
		Integer[] forcedSegmentBoundsArr = new Integer[forcedSegmentBounds.size()];
		for(int i = 0; i < forcedSegmentBounds.size(); i++){
			forcedSegmentBoundsArr[i] = forcedSegmentBounds.get(i);
		}
		
		// The offset newSegmentation.size() makes the new segments' indices continue after the
		// kept ones, because the new segments are appended at the end of the list.
		List<Segment> updatedPendingSegments = computeSegmentation(wordListToSegment, remainingTimeSec, newSegmentation.size(), forcedSegmentBoundsArr, scoreTable);
		
		// A null result from the DP segmenter leaves the displayed segmentation unchanged and
		// skips the UI refresh.
		if(updatedPendingSegments != null){
			newSegmentation.addAll(updatedPendingSegments);
	
			SwingUtilities.invokeLater(new Runnable() {												//Update the UI on the event dispatch thread
				public void run() {	
					segmentsResource.readAndConfigureSegmentList(newSegmentation);
					segmentListModel.updateSegmentList(segmentsResource.getDisplayedSegmentsList());
				}
			});		
		}
		
		// The refresh posted above may still be pending when the flag drops, so isUpdating can
		// report false before the list shows the new segments.
		updating = false;
	}

	/**
	 * Whether any editable segment still has an unknown or merely probabilistic confidence.
	 */
	public boolean hasUnfinishedEditables() {
		for(Segment s : segmentsResource.getDisplayedSegmentsList()){
			if(s.isEditable() && (s.getActiveAnnotation().getConfidence() == DiscreteConfidenceLevel.UNKNOWN || s.getActiveAnnotation().getConfidence() instanceof ProbabilisticConfidenceLevel))
				return true;
		}
		return false;
	}
	
	/**  Sets the editable flag of all segments to value.  */
	public synchronized void updateActivateAll(boolean value){
		updating = true;
		
		List<Segment> oldSegmentation = segmentsResource.getCompleteSegmentsList();
		final List<Segment> newSegmentation = new LinkedList<>();
		
		// The same Segment objects are changed in place, and the new list only re-wraps them for
		// the refresh; an empty list leads to an empty refresh.
		for(Segment s : oldSegmentation){
			s.setEditable(value);
			newSegmentation.add(s);
		}

		SwingUtilities.invokeLater(new Runnable() {												//Update the UI on the event dispatch thread
			public void run() {	
				segmentsResource.readAndConfigureSegmentList(newSegmentation);
				segmentListModel.updateSegmentList(segmentsResource.getDisplayedSegmentsList());
			}
		});

		updating = false;
	}
	
	
	/**
	 * Classifies each segment in order: it counts as unedited if its active annotation is a
	 * hypothesis, or an empty typing annotation with UNKNOWN confidence. Unedited segments are
	 * frozen when the time budget is used up; otherwise they are pooled when they come after
	 * currentlyEditedSegment, or always when it is null. All other segments are kept. Example:
	 * unedited A with 5 words, edited B and C, and unedited D with 4 words, with no edited
	 * segment, give kept [B, C], a pool of 9 words and forced bounds [5].
	 */
	private void extractSegmentsToSegment(Segment currentlyEditedSegment,
			Double remainingTimeSec, List<Segment> oldSegmentation,
			List<Segment> newSegmentation, List<Integer> forcedSegmentBounds,
			List<Word> wordListToSegment) {
		
		for(int i  = 0; i < oldSegmentation.size(); i++){
			Segment curSegment = oldSegmentation.get(i);
			boolean segmentHasBeenEdited = true;
			if(curSegment.getActiveAnnotation().getMode() == SupervisionMode.HYPOTHESIS 
				|| (curSegment.getActiveAnnotation().getMode() == SupervisionMode.TYPING && curSegment.getActiveAnnotation().getReadableStringRepresentation().length() == 0 && curSegment.getActiveAnnotation().getConfidence() == DiscreteConfidenceLevel.UNKNOWN)
			){	//Pre filled by ASR
				segmentHasBeenEdited = false;
			}
			
			// When the remaining time is zero or negative, untouched segments are kept but made
			// non-editable instead of being re-split.
			if(!segmentHasBeenEdited && remainingTimeSec != null && remainingTimeSec <= 0.0){
				curSegment.setEditable(false);
				newSegmentation.add(curSegment);
			}else if(!segmentHasBeenEdited && (currentlyEditedSegment == null || curSegment.compareTo(currentlyEditedSegment) > 0)){	//<-- Segments after the currently edited segment are changed by the update method.  
				//Only include words that have not been edited by the user into the segmentation process.
				if(curSegment.getActiveAnnotation().getMode()==SupervisionMode.TYPING	//Empty, unconfirmed typing segment: take the words of its hypothesis.
						&& curSegment.getActiveAnnotation().getReadableStringRepresentation().length() == 0
						&& curSegment.getActiveAnnotation().getConfidence() == DiscreteConfidenceLevel.UNKNOWN
				){
					wordListToSegment.addAll(((WordListAnnotation)curSegment.getAnnotation(SupervisionMode.HYPOTHESIS)).getWordsList());
				}else{
					// Here the active annotation is a hypothesis, so its own words are pooled; the
					// cast requires it to be a WordListAnnotation.
					wordListToSegment.addAll(((WordListAnnotation)curSegment.getActiveAnnotation()).getWordsList());
				}
			}else{
				newSegmentation.add(curSegment);
				// Adds the pool size as a bound only if the pool is non-empty and the last bound
				// differs. As a result, a run of consecutive kept segments yields one bound, and
				// kept segments before any pooled word yield none.
				if(wordListToSegment.size() > 0 && (forcedSegmentBounds.size() == 0 || !forcedSegmentBounds.get(forcedSegmentBounds.size()-1).equals(wordListToSegment.size()))){
					//The segment boundary between newSegmentation and wordListToSegment is preserved.
					forcedSegmentBounds.add(wordListToSegment.size());
				}
			}
		}
	}

	/**
	 * <p>Adjacent segments for skipping (hypothesis) are merged and split again into segments of roughly equal size,
	 * at most 10 words each. Forced segment bounds are kept.</p>
	 */
	public static List<PositionAndMode> beautifyAdjacentSkipSegments(
			List<PositionAndMode> segments, Integer[] forcedSegmentBounds, int numWords) {

		
		// A set gives direct lookup per position, and null is treated as no forced bounds.
		Set<Integer> bounds;
		if(forcedSegmentBounds != null){
			bounds = new HashSet<>(Arrays.asList(forcedSegmentBounds));
		}else{
			bounds = new HashSet<>();
		}
		List<PositionAndMode> newSegments = new LinkedList<>();
		
		// Start of the open run of hypothesis segments awaiting a re-split, or null when no run is
		// open.
		Integer pendingMergeSplitStartPosition = null;
		
		for(PositionAndMode segment : segments){
			// At a forced bound the open run always ends, even if this segment is itself a
			// hypothesis. A hypothesis then opens a new run, so runs never cross a bound.
			if(bounds.contains(segment.position)){
				newSegments.addAll(splitIntoEvenSkipSegments(pendingMergeSplitStartPosition, segment.position));
				
				if(segment.mode == SupervisionMode.HYPOTHESIS){
					pendingMergeSplitStartPosition = segment.position;
				}else{
					pendingMergeSplitStartPosition = null;
					newSegments.add(segment);
				}
			}else if(segment.mode == SupervisionMode.HYPOTHESIS){
				if(pendingMergeSplitStartPosition == null){
					pendingMergeSplitStartPosition = segment.position;
				}
			}else{
				// A typing segment closes the open run at its own position and is passed through
				// unchanged.
				newSegments.addAll(splitIntoEvenSkipSegments(pendingMergeSplitStartPosition, segment.position));
				pendingMergeSplitStartPosition = null;
				newSegments.add(segment);
			}
		}
		// The last open run extends to the end of the word list.
		newSegments.addAll(splitIntoEvenSkipSegments(pendingMergeSplitStartPosition, numWords));
		
		return newSegments;
	}
	
	/**
	 * Splits the words from firstPosition up to endPosition (exclusive) into ceil(n/10) hypothesis
	 * segments whose lengths differ by at most one, with the longer ones first. For 31 words this
	 * gives 4 segments of base length 7 with remainder 3, so the starts are 0, 8, 16 and 24. A
	 * null start yields an empty list, which lets callers flush a run without checking for one.
	 */
	protected static List<PositionAndMode> splitIntoEvenSkipSegments(
			Integer firstPosition, int endPosition) {
		
		if(firstPosition == null){
			return Collections.emptyList();
		}
		
		int numWords = endPosition - firstPosition;
		
		int maxSegLen = 10;
		int numSegs = numWords/maxSegLen;
		if(numWords%maxSegLen != 0){
			numSegs++;
		}
		
		int numWordsForSmallSegs = numWords/numSegs;
		
		List<PositionAndMode> newSegments = new LinkedList<>();
		int curPos = firstPosition;
		for(int i = 0; i < numSegs; i++){
			newSegments.add(new PositionAndMode(curPos, SupervisionMode.HYPOTHESIS));
			curPos += numWordsForSmallSegs;
			if(newSegments.size() <= numWords%numSegs){	//The first segments take one extra word each
				curPos++;
			}
		}
		
		return newSegments;
	}
	
	
	private List<Segment> computeSegmentation(List<Word> wordList, Double remainingTimeSec, int segmentPositionOffset, Integer[] forcedSegmentBounds, GPTranscriptionSegmentScoreTable scoreTable){
		
		// The score table is narrowed to the pooled words and bounds before either path runs, even
		// though the energy path does not receive it.
		if(scoreTable != null){
			scoreTable.setCurrentSubWordListForScoring(wordList, forcedSegmentBounds);
		}
		
		List<PositionAndMode> resultingSegmentPositions = null;
		// Without a time budget or a score table, the energy segmenter is used and each result
		// becomes an editable TYPING segment; its numeric arguments are fixed settings.
		if(remainingTimeSec == null || scoreTable == null){
			EnergySegmenter segmenter = new EnergySegmenter();
			resultingSegmentPositions = segmenter.computeSegmentation(wordList, 3, 10, 20);
			for(PositionAndMode posAndMode : resultingSegmentPositions){
				posAndMode.mode = SupervisionMode.TYPING;
			}
		}else{
			SegmentationResult result = null;

			PenalizedDPSegmenter segmenter = initializeSegmenter(remainingTimeSec, wordList.size(), forcedSegmentBounds);
			
			result = segmenter.estimateBestSegmentation(TWO_MODES, scoreTable, false);
			if(result == null){
				return null;
			}
			
			resultingSegmentPositions = result.segments;
		}

		// Only hypothesis runs are rewritten, so the all-TYPING output of the energy path passes
		// through unchanged.
		List<PositionAndMode> beautifiedResSegments = beautifyAdjacentSkipSegments(resultingSegmentPositions, forcedSegmentBounds, wordList.size());
		
		List<Segment> retSegments = createSegmentsFromPositions(beautifiedResSegments, wordList, segmentsResource, segmentPositionOffset);
		
		return retSegments;
	}

	
	/**
	 * Overload with index offset 0, for a segmentation that starts at the first segment.
	 */
	public static List<Segment> createSegmentsFromPositions(List<PositionAndMode> segmentPositions, List<Word> wordList, SegmentsResource segmentsResource){
		return createSegmentsFromPositions(segmentPositions, wordList, segmentsResource, 0);
	}
	
	/**
	 * Each position starts a segment that runs to the word before the next position; the last
	 * segment runs to the end of wordList, and positions must ascend within wordList. Segment i
	 * gets index segmentPositionOffset+i. Example: [0 TYPING, 5 HYPOTHESIS] over 12 words gives an
	 * editable segment of words 0-4 and a non-editable one of words 5-11.
	 */
	public static List<Segment> createSegmentsFromPositions(List<PositionAndMode> segmentPositions, List<Word> wordList, SegmentsResource segmentsResource, int segmentPositionOffset) {

		int index = 0;
		List<Segment> retSegments = new ArrayList<Segment>(segmentPositions.size());
		for(PositionAndMode posAndMode : segmentPositions){
			int firstWordIndex = posAndMode.position;
			int lastWordIndex;
			if(index == segmentPositions.size()-1){
				lastWordIndex = wordList.size()-1;
			}else{
				lastWordIndex = segmentPositions.get(index+1).position -1;
			}
			
			Segment segment = new Segment(
					wordList.get(firstWordIndex).getTimeFrom(), 
					wordList.get(lastWordIndex).getTimeTo(), 
					segmentPositionOffset+index,
					null
			);
			
			segment.setEditable(posAndMode.mode == SupervisionMode.TYPING);	//Typing is activated, hypothesis not.
			
			// The words are always stored as a HYPOTHESIS annotation whatever mode was chosen; the
			// mode only decides whether the segment is editable.
			WordListAnnotation annotation = new WordListAnnotation(wordList.subList(firstWordIndex, lastWordIndex+1), segment, SupervisionMode.HYPOTHESIS);
			try {
				// Segment confidence is the mean word confidence, so 0.9 and 0.7 give 0.8. A
				// NullPointerException or IllegalArgumentException while computing it leaves the
				// annotation without a confidence.
				float segConfidence = 0f;
				float count = 0;
				for(Word w : wordList.subList(firstWordIndex, lastWordIndex+1)){
					segConfidence += w.getConfidence();
					count++;
				}
				annotation.setConfidence(new ProbabilisticConfidenceLevel(segConfidence/count));
			} catch (NullPointerException | IllegalArgumentException e) {	//Missing or invalid confidence values.
				//Skip confidence.
			}
			segment.putAnnotationForMode(annotation);
			
			segment.setSegmentsResource(segmentsResource);
			
			retSegments.add(segment);
			index++;
		}
		
		return retSegments;
	}
	
	/**
	 * The maximum cost equals the time budget, and the segment length limits are 3 and 20. Forced
	 * bounds are passed only when there is at least one. The last three calls set fixed tuning
	 * values.
	 */
	private PenalizedDPSegmenter initializeSegmenter(double timeBudget, int numWords, Integer[] forcedSegmentBounds){
		int maxSegmentLength = 20;
		int minSegmentLength = 3;
		
		double maxCost = timeBudget;
		PenalizedDPSegmenter segmenter = new PenalizedDPSegmenter(numWords, maxCost, maxSegmentLength, minSegmentLength);
		
		if(forcedSegmentBounds != null && forcedSegmentBounds.length > 0){
			segmenter.forceSegmentBounds(forcedSegmentBounds);
		}
		
		segmenter.setOptimizationBound(0.01);
		segmenter.setInitialLambda(-0.01);
		segmenter.setExpectedDeviationFromInitialLambda(10.0);
		
		return segmenter;
	}
	
	
	/**
	 * Not synchronized, so it can be polled without waiting for a running update to release the
	 * lock.
	 */
	public boolean isUpdating(){
		return updating;
	}
	/**
	 * Builds the same pooled word list and forced bounds as a full update, then computes the DP
	 * segmenter's Pareto curve with this controller as interruptor. Nothing is written back to the
	 * segments resource.
	 */
	public List<PenalizedDPSegmenter.IterationStatistic> computeParetoCurve(GPTranscriptionSegmentScoreTable scoreTable) {
		updating = true;
		PenalizedDPSegmenter segmenter = null;
		try{
			List<Segment> oldSegmentation = segmentsResource.getCompleteSegmentsList();
			final List<Segment> newSegmentation = new LinkedList<>();
			List<Integer> forcedSegmentBounds = new LinkedList<>(); 
			List<Word> wordListToSegment = new LinkedList<>();

			// The value 1.0 only needs to be positive here: it keeps the time-exhausted branch
			// from freezing any unedited segment, so all of them are pooled.
			extractSegmentsToSegment(null, 1.0, 
					oldSegmentation, newSegmentation, forcedSegmentBounds,
					wordListToSegment);

			Integer[] forcedSegmentBoundsArr = new Integer[forcedSegmentBounds.size()];
			for(int i = 0; i < forcedSegmentBounds.size(); i++){
				forcedSegmentBoundsArr[i] = forcedSegmentBounds.get(i);
			}

			scoreTable.setCurrentSubWordListForScoring(wordListToSegment, forcedSegmentBoundsArr);
			segmenter = initializeSegmenter(1.0, wordListToSegment.size(), forcedSegmentBoundsArr);
		}catch(RuntimeException e){
			throw e;
		}finally{
			// The flag drops once preparation ends, even on an exception, so it is already false
			// while the curve itself is computed below.
			updating = false;
		}

		List<PenalizedDPSegmenter.IterationStatistic> ret = segmenter.computeParetoCurve(this, TWO_MODES, scoreTable, true);
		
		return ret;
	}

	@Override
	public void interruptParetoCurveComputation(boolean val) {
		paretoCurveComputationInterrupted = val;		
	}

	@Override
	public boolean paretoCurveComputationInterrupted() {
		return this.paretoCurveComputationInterrupted;
	}
	
}
