package segmentation;

import datamodels.segment.SupervisionMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.yaml.snakeyaml.Yaml;

import cysavex.SegmentPath;

/**
 * Word-level segmentation stored as one int per word: -1 means no bound before that word, a value
 * >= 0 is the index into availableModes of the segment that starts there. Index 0 always holds a
 * bound in the constructor paths below, since the lookups that walk left rely on finding one.
 */
public class MutatingSegmentation {
	// the current segmentation; you can propose modifications using the functions in this class,
	// and then accept or revert the modifications by calling applyTemporaryProposal/revertTemporaryProposal
	private int[] segmentBoundModes;
	private int[] curBestSegmentBoundModes;	// for remembering "best" solution durinng training
	private List<SupervisionMode> availableModes;
	private Map<SupervisionMode, Integer> modeIndexMapping = new HashMap<>();
	private int numSegments = 0;
	/**
	 * Only the first write per index matters for revert; each proposal touches an index at most
	 * once, so put() keeps the pre-proposal value.
	 */
	private Map<Integer, Integer> originalState = new HashMap<>();		// maps word indices to the original segment bound modes before the proposed change
	/**
	 * Net change to numSegments made by the pending proposal, subtracted again on revert.
	 */
	private int tempNumSegmentsDelta = 0;
	private boolean temporaryChangeProposed = false;
	private List<ModalSegment> temporarilyAddedSegments = new LinkedList<>();
	private List<ModalSegment> temporarilyRemovedSegments = new LinkedList<>();
	private int numWords;
	
	// Lagrangian multiplier for Lagrangian relaxation (dual formulation)
	private double lagrangianMultiplier;
	/**
	 * Difference between the proposed and previous multiplier, so revert can restore the old value
	 * by subtraction.
	 */
	private double temporaryLagrangianDelta;
	
	/*
	 * Construction and conversion to/from string
	 */
	public MutatingSegmentation(int numWords, List<SupervisionMode> availableModes) {
		// With maxSegmentLen equal to numWords, the stride loop places only the bound at word 0,
		// giving one segment over all words.
		this(numWords, availableModes, numWords);
	}

	public MutatingSegmentation(int numWords, List<SupervisionMode> availableModes, int maxSegmentLen) {
		this(numWords, availableModes, maxSegmentLen, null);
	}

	/**
	 * Initializes a segmentation with a given number of words and given supervision modes
	 * At the beginning, either places bounds at every "maxSegmentLen"-th word if initialPath==null,
	 * otherwise it generates the initial bounds from the given initialPath.
	 */
	public MutatingSegmentation(int numWords, List<SupervisionMode> availableModes, int maxSegmentLen, SegmentPath initialPath) {
		// Rejects empty input because every lookup walks back to a bound at index 0, which needs
		// at least one word.
		if(numWords <=0 || availableModes.size() == 0)
			throw new IllegalArgumentException();
		
		this.numWords = numWords;
		// Defensive copy, so later changes to the caller's list cannot shift mode indices.
		this.availableModes = Collections.unmodifiableList(new ArrayList<>(availableModes));

		// Java array initialization sets all entries to 0
		segmentBoundModes = new int[numWords];
		// Left at all zeros until rememberCurrentSegmentationAsBestSolution runs; reverting before
		// that yields a bound of mode 0 at every word.
		curBestSegmentBoundModes = new int[numWords];
		// -1: no bound
		for(int i = 0; i < segmentBoundModes.length; i++)
			segmentBoundModes[i] = -1;

		if(initialPath == null) {
			// place a bound at every maxSegmentLen-th word
			for(int i = 0; i < segmentBoundModes.length; i += maxSegmentLen) {
				// Example: numWords 10, maxSegmentLen 4 gives bounds at 0, 4 and 8, so 3 segments.
				segmentBoundModes[i] = 0;						// TODO possibly support different modes
				numSegments++;
			}
		} else {
			// initial state are set according to initialPath argument
			segmentBoundModes[0] = 0;
			numSegments++;
			
			// A start and end index may coincide with a bound already set; numSegments only grows
			// when a -1 slot is filled. An endIndex equal to numWords would be out of range here.
			for(int i=0; i<initialPath.getSize(); i++) {
				SegmentPath.PathSegment seg = initialPath.getSegment(i);
				
				if(segmentBoundModes[seg.startIndex] == -1)
					numSegments++;
				// Path segments are marked with mode 1 and the text after them with mode 0, so
				// this path requires at least two available modes.
				segmentBoundModes[seg.startIndex] = 1;
				if(segmentBoundModes[seg.endIndex] == -1)
					numSegments++;
				segmentBoundModes[seg.endIndex] = 0;
			}
		}

		for(int i = 0; i < availableModes.size(); i++) {
			modeIndexMapping.put(availableModes.get(i), i);
		}
		
		lagrangianMultiplier = 0.0;
	}
	
	/**
	 * Builds a segmentation from the given string.
	 * Uses the format that is output by toString()
	 */
	public MutatingSegmentation(String s, double lagrangianMultiplier) {
		// Splitting "[0,-,1]" on commas and brackets yields a leading empty string before the
		// first entry, hence numWords = length - 1 and the loop starting at 1.
		String[] segStr = s.split("[,\\[\\]]");
		numWords = segStr.length - 1;
		segmentBoundModes = new int[numWords];
		int maxMode = 0;
		for(int i = 1; i < segStr.length; i++) {
			String seg = segStr[i];
			if(seg.equals("-")) {
				segmentBoundModes[i - 1] = -1;
			} else {
				segmentBoundModes[i - 1] = Integer.valueOf(seg);
				maxMode = Math.max(maxMode, segmentBoundModes[i - 1]);
				numSegments++;
			}
		}
		ArrayList<SupervisionMode> modes = new ArrayList<>();
		// Modes are rebuilt as the first maxMode+1 enum constants, so the result only round-trips
		// when the original list was that enum prefix in declaration order.
		for(int i = 0; i < maxMode + 1; i++)
			modes.add(SupervisionMode.values()[i]);
		availableModes = Collections.unmodifiableList(modes);
		
		// The best-solution snapshot is not restored from the string and starts all zero.
		curBestSegmentBoundModes = new int[numWords];
		
		for(int i = 0; i < availableModes.size(); i++) {
			modeIndexMapping.put(availableModes.get(i), i);
		}
		
		this.lagrangianMultiplier = lagrangianMultiplier;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for(int i = 0; i < segmentBoundModes.length; i++) {
			if(segmentBoundModes[i] == -1) {
				sb.append("-");
			} else {
				sb.append(""+segmentBoundModes[i]);
			}
			if(i < segmentBoundModes.length - 1) sb.append(",");
		}
		sb.append("]");
		return sb.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof MutatingSegmentation) {
			MutatingSegmentation om = (MutatingSegmentation)o;
			// Compares modes, bounds and multiplier only; pending proposal state is ignored.
			// hashCode is not overridden alongside this.
			if(om.availableModes.equals(availableModes)
					&& Arrays.equals(om.segmentBoundModes, segmentBoundModes)
					// tolerance for the floating point comparison
					&& Math.abs(om.lagrangianMultiplier - lagrangianMultiplier) < 0.00001) {
				return true;
			} else {
				return false;
			}
		} else return false;
	}
	
	/*
	 * Queries
	 */
	
	public int getNumTokens() {
		return numWords;
	}
	
	public int getNumSegments() {
		return numSegments;
	}

	public List<SupervisionMode> getAvailableSupervisionModes() {
		return availableModes;
	}

	public boolean hasSegmentBoundBeforeWord(int wordIndex) {
		if(segmentBoundModes[wordIndex] >= 0) return true;
		return false;
	}
	
	public SupervisionMode getModeOfSegmentAtWordIndex(int wordIndex) {
		// Walks left to the bound that opens the segment; terminates because index 0 holds a
		// bound.
		while(segmentBoundModes[wordIndex] < 0)
			wordIndex--;
		return availableModes.get(segmentBoundModes[wordIndex]);
	}

	public int getModeIndexOfSegmentAtWordIndex(int wordIndex) {
		while(segmentBoundModes[wordIndex] < 0)
			wordIndex--;
		return segmentBoundModes[wordIndex];
	}

	public int getLengthOfSegmentStartingAtIndex(int wordIndex) {
		if(segmentBoundModes[wordIndex] < 0)
			throw new IllegalArgumentException("wordIndex is not a valid segment bound position (no bound here)");
		int endIndex = wordIndex + 1;
		// The segment ends at the next bound, or at numWords if none follows.
		while(endIndex < segmentBoundModes.length && segmentBoundModes[endIndex] < 0) {
			endIndex++;
		}
		return endIndex - wordIndex;
	}
	
	/**
	 * Length of the merged segment that would result if the bound at wordIndex were dropped, from
	 * the previous bound to the next.
	 */
	public int getLengthOfSegmentAfterRemovingIndex(int wordIndex) {
		if(segmentBoundModes[wordIndex] < 0)
			throw new IllegalArgumentException("wordIndex is not a valid segment bound position (no bound here)");

		if(wordIndex == 0) throw new IllegalArgumentException("wordIndex==0 couldn't be removed");
		
		int endIndex = wordIndex + 1;
		while(endIndex < segmentBoundModes.length && segmentBoundModes[endIndex] < 0) {
			endIndex++;
		}
		int startIndex = wordIndex - 1;
		// Stops at 0 even when index 0 has no bound, since index 0 is treated as a bound.
		while(startIndex > 0 && segmentBoundModes[startIndex] < 0) {
			startIndex--;
		}
		return endIndex - startIndex;		
	}
	
	public int getSegmentStartOfWordAtIndex(int wordIndex) {
		while(segmentBoundModes[wordIndex] < 0)
			wordIndex--;
		return wordIndex;
	}
	
	/**
	 * Returns the exclusive end, which is numWords for the last segment.
	 */
	public int getSegmentEndOfWordAtIndex(int wordIndex) {
		wordIndex++;
		while(wordIndex < segmentBoundModes.length && segmentBoundModes[wordIndex] < 0)
			wordIndex++;
		return wordIndex;
	}
	
	/*
	 * Modification and bookKeeping
	 */
	
	/**
	 * Adds a segment bound before word "wordIndex", with the supervision mode denoted by
	 * the entry of modeIndex in the availableModes list.
	 * If a segment bound already exists at this position, it will be overwritten with the new mode.
	 */
	public void setBound(int wordIndex, int supervisionModeIndex) {
		if(temporaryChangeProposed)
			throw new IllegalStateException("a temporary proposal has been made, apply or revert before making a change");
		// numSegments only changes when a slot switches between "no bound" and "bound";
		// overwriting one mode with another leaves it unchanged.
		if(supervisionModeIndex < 0 && segmentBoundModes[wordIndex] >= 0) numSegments--;
		else if (supervisionModeIndex >= 0 && segmentBoundModes[wordIndex] < 0) numSegments++;
		
		segmentBoundModes[wordIndex] = supervisionModeIndex;
	}
	
	/**
	 * Removes the segment bound before word "wordIndex". There must actually be a bound there.
	 */
	public void removeBound(int wordIndex) {
		if(temporaryChangeProposed)
			throw new IllegalStateException("a temporary proposal has been made, apply or revert before making a change");
		// Removing where no bound exists is allowed and leaves the count as is.
		if(segmentBoundModes[wordIndex] >= 0) numSegments--;
		segmentBoundModes[wordIndex] = -1;
	}
	
	/**
	 * Places a new segment bound between two existing bounds. Sets the new bound to be described by the given mode.
	 */
	public void insertBoundTemporarily(int wordIndex, int supervisionModeIndex) {
		if(segmentBoundModes[wordIndex] >= 0)
			throw new IllegalArgumentException("can't insert a new segment bound, because there already is a bound here");
		if(temporaryChangeProposed)
			throw new IllegalStateException("a proposal has already been made, apply or revert before making the next");
		// Index 0 is excluded because the first segment must always start there, and the
		// left-neighbour lookups below read wordIndex-1.
		if(wordIndex <= 0 || wordIndex >= numWords) throw new IndexOutOfBoundsException();
		
		// The segment being split is recorded before the array changes, while its bounds are still
		// the old ones.
		temporarilyRemovedSegments.add(new ModalSegment(getSegmentStartOfWordAtIndex(wordIndex), getSegmentEndOfWordAtIndex(wordIndex), getModeIndexOfSegmentAtWordIndex(wordIndex), availableModes));
		
		originalState.put(wordIndex, segmentBoundModes[wordIndex]);
		segmentBoundModes[wordIndex] = supervisionModeIndex;
		
		// After the write, the left half ends at wordIndex and the right half takes the new mode.
		temporarilyAddedSegments.add(new ModalSegment(getSegmentStartOfWordAtIndex(wordIndex-1), wordIndex, getModeIndexOfSegmentAtWordIndex(wordIndex-1), availableModes));
		temporarilyAddedSegments.add(new ModalSegment(wordIndex, getSegmentEndOfWordAtIndex(wordIndex), supervisionModeIndex, availableModes));
		
		numSegments++;
		tempNumSegmentsDelta++;
		temporaryChangeProposed = true;
	}
	
	/**
	 * Removes the segment bound before word "wordIndex". There must actually be a bound there.
	 */
	public void removeBoundTemporarily(int wordIndex) {
		if(segmentBoundModes[wordIndex] < 0)
			throw new IllegalArgumentException("can't remove segment bound, because there is none here");
		if(temporaryChangeProposed)
			throw new IllegalStateException("a proposal has already been made, apply or revert before making the next");

		// Recorded before clearing the bound so both halves are still visible; wordIndex 0 would
		// read index -1 here.
		temporarilyRemovedSegments.add(new ModalSegment(getSegmentStartOfWordAtIndex(wordIndex-1), wordIndex, getModeIndexOfSegmentAtWordIndex(wordIndex-1), availableModes));
		temporarilyRemovedSegments.add(new ModalSegment(wordIndex, getSegmentEndOfWordAtIndex(wordIndex), segmentBoundModes[wordIndex], availableModes));

		originalState.put(wordIndex, segmentBoundModes[wordIndex]);
		segmentBoundModes[wordIndex] = -1;

		// After clearing, the lookup at wordIndex finds the merged segment and its left
		// neighbour's mode.
		temporarilyAddedSegments.add(new ModalSegment(getSegmentStartOfWordAtIndex(wordIndex), getSegmentEndOfWordAtIndex(wordIndex), getModeIndexOfSegmentAtWordIndex(wordIndex), availableModes));
		
		numSegments--;
		tempNumSegmentsDelta--;
		temporaryChangeProposed = true;
	}
	
	/**
	 * Moves the segment bound at "fromWordIndex" to position "toWordIndex". Keeps the corresponding supervision mode.
	 */
	public void shiftBoundTemporarily(int fromWordIndex, int toWordIndex) {
		if(segmentBoundModes[fromWordIndex] < 0)
			throw new IllegalArgumentException("can't shift segment bound, because there is none here");
		if(temporaryChangeProposed)
			throw new IllegalStateException("a proposal has already been made, apply or revert before making the next");
		
		// it doesn't make sense to shift a bound across a boundary because that would create two new boundaries, ie. an insert operation
		if(toWordIndex < fromWordIndex) {
			// A leftward shift must stay inside the segment preceding fromWordIndex; passing
			// another bound would reorder segments.
			if(getSegmentStartOfWordAtIndex(fromWordIndex-1) != getSegmentStartOfWordAtIndex(toWordIndex))
				throw new IllegalArgumentException("can only shift within segment bounds");
		} else if ( toWordIndex > fromWordIndex) {
			if(getSegmentEndOfWordAtIndex(fromWordIndex+1) != getSegmentEndOfWordAtIndex(toWordIndex))
				throw new IllegalArgumentException("can only shift within segment bounds");
		}
		
		// Both segments touching the old bound are recorded before the move; numSegments stays the
		// same because one bound is removed and one added.
		temporarilyRemovedSegments.add(new ModalSegment(getSegmentStartOfWordAtIndex(fromWordIndex-1), fromWordIndex, getModeIndexOfSegmentAtWordIndex(fromWordIndex-1), availableModes));
		temporarilyRemovedSegments.add(new ModalSegment(fromWordIndex, getSegmentEndOfWordAtIndex(fromWordIndex), getModeIndexOfSegmentAtWordIndex(fromWordIndex), availableModes));

		int mode = segmentBoundModes[fromWordIndex];
		// fromWordIndex is saved before toWordIndex so that, when both are equal, the entry for
		// toWordIndex keeps the original mode, and revert then restores the bound.
		originalState.put(fromWordIndex, segmentBoundModes[fromWordIndex]);
		segmentBoundModes[fromWordIndex] = -1;
		originalState.putIfAbsent(toWordIndex, segmentBoundModes[toWordIndex]);
		segmentBoundModes[toWordIndex] = mode;
		
		temporarilyAddedSegments.add(new ModalSegment(getSegmentStartOfWordAtIndex(toWordIndex-1), toWordIndex, getModeIndexOfSegmentAtWordIndex(toWordIndex-1), availableModes));
		temporarilyAddedSegments.add(new ModalSegment(toWordIndex, getSegmentEndOfWordAtIndex(toWordIndex), getModeIndexOfSegmentAtWordIndex(toWordIndex), availableModes));
		
		temporaryChangeProposed = true;
	}
	
	
	public void updateSupervisionModeTemporarily(int wordIndex, int supervisionModeIndex) {
		if(segmentBoundModes[wordIndex] < 0)
			throw new IllegalArgumentException("can't update segment mode, because there is no bound here");
		if(temporaryChangeProposed)
			throw new IllegalStateException("a proposal has already been made, apply or revert before making the next");
		
		temporarilyRemovedSegments.add(new ModalSegment(wordIndex, getSegmentEndOfWordAtIndex(wordIndex), segmentBoundModes[wordIndex], availableModes));
		
		originalState.put(wordIndex, segmentBoundModes[wordIndex]);
		segmentBoundModes[wordIndex] = supervisionModeIndex;

		temporarilyAddedSegments.add(new ModalSegment(wordIndex, getSegmentEndOfWordAtIndex(wordIndex), supervisionModeIndex, availableModes));
		
		temporaryChangeProposed = true;
	}
	
	/**
	 * Replaces all segment bounds in the range [fromWordIndex, toWordIndex) with the given boundaries.
	 * @param fromWordIndex
	 * @param toWordIndex
	 * @param boundaries new bounds, each with fromWordIndex<=position<toWordIndex; one must lie at fromWordIndex.
	 */
	public void changeMultipleBetweenBoundsTemporarily(int fromWordIndex, int toWordIndex, List<PositionAndMode> boundaries) {
		if(fromWordIndex >= toWordIndex || fromWordIndex<0 || toWordIndex > segmentBoundModes.length)
			throw new IllegalArgumentException("illegal from / to indices");		
		// toWordIndex may equal the array length, meaning the range runs to the last word;
		// otherwise it must sit on an existing bound.
		if(segmentBoundModes[fromWordIndex] < 0 || (toWordIndex<segmentBoundModes.length && segmentBoundModes[toWordIndex] < 0))
			throw new IllegalArgumentException("must specify a range that lies in between two segment modes");
		if(temporaryChangeProposed)
			throw new IllegalStateException("a proposal has already been made, apply or revert before making the next");

		boolean beginningFound = false;
		for(PositionAndMode posAndMode : boundaries) {
			if(posAndMode.position<fromWordIndex || posAndMode.position >= toWordIndex)
				throw new IllegalArgumentException("all specified new boundaries must lie within the range");
			if(posAndMode.position == fromWordIndex) 
				beginningFound = true;			
		}	
		// we need this basically just to ensure that the segmentation remains valid
		if(!beginningFound)
			throw new IllegalArgumentException("there must be one new bound at exactly the beginning of the range");
		
		for(int i=fromWordIndex; i<toWordIndex; i++) {
			if(segmentBoundModes[i] >= 0) {
				temporarilyRemovedSegments.add(new ModalSegment(i, getSegmentEndOfWordAtIndex(i), getModeIndexOfSegmentAtWordIndex(i), availableModes));

				numSegments--;
				tempNumSegmentsDelta--;
			}
			// The whole range is saved, not just the bounds, because any word inside it may
			// receive a new bound.
			originalState.put(i, segmentBoundModes[i]);
		}
		
		for(int i=fromWordIndex; i<toWordIndex; i++)
			segmentBoundModes[i] = -1;
		for(PositionAndMode posAndMode : boundaries)
			segmentBoundModes[posAndMode.position] = modeIndexMapping.get(posAndMode.mode);
		
		for(int i=fromWordIndex; i<toWordIndex; i++) {
			if(segmentBoundModes[i] >= 0) {
				temporarilyAddedSegments.add(new ModalSegment(i, getSegmentEndOfWordAtIndex(i), getModeIndexOfSegmentAtWordIndex(i), availableModes));

				numSegments++;
				tempNumSegmentsDelta++;
			}
		}

		temporaryChangeProposed = true;
	}

	/**
	 * Accepts that last temporary modification
	 */
	public void applyTemporaryProposal() {
		// Accepting only drops the undo data; the array and numSegments already hold the proposed
		// state.
		originalState.clear();
		tempNumSegmentsDelta = 0;
		temporaryLagrangianDelta = 0.0;
		temporaryChangeProposed = false;
		temporarilyAddedSegments.clear();
		temporarilyRemovedSegments.clear();
	}
	
	/**
	 * Reverts to the previous state. Call this if the last proposal was deemed unfavorable and must be reverted
	 */
	public void revertTemporaryProposal() {
		// Restores each touched index, then undoes the count and multiplier changes made by the
		// proposal.
		for(Map.Entry<Integer, Integer> entry : originalState.entrySet()) {
			segmentBoundModes[entry.getKey()] = entry.getValue();
		}
		lagrangianMultiplier -= temporaryLagrangianDelta;
		temporaryLagrangianDelta = 0.0;
		originalState.clear();
		
		numSegments -= tempNumSegmentsDelta;
		tempNumSegmentsDelta = 0;
		temporaryChangeProposed = false;
		temporarilyAddedSegments.clear();
		temporarilyRemovedSegments.clear();
	}

	/**
	 * Updates the best solution that is remembered by this object.
	 */
	public void rememberCurrentSegmentationAsBestSolution() {
		if(temporaryChangeProposed)
			throw new IllegalStateException("a temporary proposal has been made, apply or revert it before remembering a current best");
		System.arraycopy(segmentBoundModes, 0, curBestSegmentBoundModes, 0, segmentBoundModes.length);
	}

	/**
	 * Reverts the current state of this object to the best solution that was remembered earlier.
	 */
	public void revertToBestSolution() {
		// numSegments is recounted because the snapshot stores no count.
		System.arraycopy(curBestSegmentBoundModes, 0, segmentBoundModes, 0, segmentBoundModes.length);
		
		// recompute numSegments
		numSegments = 0;
		for(int i = 0; i < segmentBoundModes.length; i++)
			if(segmentBoundModes[i] >= 0) numSegments++;
		temporaryChangeProposed = false;
		temporarilyAddedSegments.clear();
		temporarilyRemovedSegments.clear();
		temporaryLagrangianDelta = 0.0;
		originalState.clear();
	}

	/*
	 * Evaluation / saving results
	 */
	
	public List<ModalSegment> generateSegmentList() {
		List<ModalSegment> segmentList = new LinkedList<>();
		int curSegmentStart = 0;
		// Assumes index 0 holds a bound; the last segment is closed at numWords after the loop.
		int curSegmentMode = segmentBoundModes[0];
		for(int i = 1; i < segmentBoundModes.length; i++) {
			if(segmentBoundModes[i] >= 0) {
				segmentList.add(new ModalSegment(curSegmentStart, i, curSegmentMode, availableModes));
				curSegmentStart = i;
				curSegmentMode = segmentBoundModes[i];
			}
		}
		segmentList.add(new ModalSegment(curSegmentStart, numWords, curSegmentMode, availableModes));
		return segmentList;
	}
	
	/**
	 * Returns the live internal list, which is cleared by apply, revert and revertToBestSolution.
	 */
	public List<ModalSegment> listTemporarilyAddedSegments() {
		return temporarilyAddedSegments;
	}
	
	public List<ModalSegment> listTemporarilyRemovedSegments() {
		return temporarilyRemovedSegments;
	}
	
	public double getLagrangianMultiplier() {
		return lagrangianMultiplier;
	}
	
	public void setTemporaryLagrangian(double value) {
		// Records the delta before overwriting, so a revert can subtract it. Example: 0.5 to 0.8
		// stores 0.3.
		temporaryLagrangianDelta = value - lagrangianMultiplier;
		lagrangianMultiplier = value;
	}
	
	public void setLagrangian(double value) {
		// Sets and accepts in one step; any other pending proposal is accepted too.
		setTemporaryLagrangian(value);
		applyTemporaryProposal();
	}
	
	public double getProposedMinusOriginalLagrangian() {
		return temporaryLagrangianDelta;
	}

	public int getRthSegmentBoundWordIndex(int r) {
		if(r >= numSegments)
			throw new IndexOutOfBoundsException();
		int count = 0;
		for(int i = 0; i < numWords; i++) {
			if(segmentBoundModes[i] >= 0)
				count++;
			// Tested on every word, so the first index where the count reaches r+1 is the r-th
			// bound, counting from 0.
			if(count-1 == r)
				return i;
		}
		throw new IndexOutOfBoundsException();
	}

	public int getRthNonSegmentBoundWordIndex(int r) {
		// The largest valid r is numWords-numSegments-1; r equal to numWords-numSegments passes
		// this check and ends in the final throw.
		if(r > numWords - numSegments)
			throw new IndexOutOfBoundsException();
		int count = 0;
		for(int i = 0; i < numWords; i++) {
			if(segmentBoundModes[i] < 0)
				count++;
			if(count-1 == r)
				return i;
		}
		throw new IndexOutOfBoundsException();
	}
	
	/**
	 * Computes the length of the largest segment in the current segmentation.
	 */
	public int largestSegmentLength() {
		// Quadratic in the word count, since each lookup rescans the array from the start.
		int len = 0;
		for(int i=0; i<getNumSegments(); i++) {
			len = Math.max(len, getLengthOfSegmentStartingAtIndex(getRthSegmentBoundWordIndex(i)));
		}
		return len;
	}
	
	/**
	 * Renders the list of segments along with the scores to a YAML string.
	 */
	public String toYamlString(double profit, double cost) {
		// Output is a YAML sequence: profit, cost, then one [start, endExclusive, modeIndex] entry
		// per segment.
		List<Object> yamlObj = new LinkedList<>();
		yamlObj.add(profit);
		yamlObj.add(cost);
		
		List<Object> segList = new LinkedList<>();
		for(ModalSegment seg : generateSegmentList()) {
			List<Object> curSegList = new LinkedList<>();
			curSegList.add(seg.getStartIndex());
			curSegList.add(seg.getEndIndex());
			curSegList.add(seg.getSupervisionModeIndex());
			segList.add(curSegList);
		}
		yamlObj.add(segList);
		return new Yaml().dump(yamlObj);
	}
	
	/*
	 * Static generation functions
	 */
	public static MutatingSegmentation createRandomSegmentation(int numWords, List<SupervisionMode> modesList, int maxSegmentLen, Random random) {
		MutatingSegmentation segmentation = new MutatingSegmentation(numWords, modesList, maxSegmentLen);
		// nextInt throws when numWords is 1, because the bound must be positive.
		int numSegmentBounds = random.nextInt(numWords - 1);
		// TODO / XXX I think this does not generate uniform distr.
		// choose word positions at which to place segment bounds at
		List<Integer> wordBoundCandidates = new LinkedList<Integer>();
		for(int i = 1; i < numWords; i++)
			wordBoundCandidates.add(i);
		Collections.shuffle(wordBoundCandidates);
		for(int i = 0; i < wordBoundCandidates.size()
				&& (segmentation.getNumSegments() < numSegmentBounds || segmentation.largestSegmentLength() > maxSegmentLen); i++) {
			try {
				// add segment bounds until either the desired number of bounds is reached,
				// or no more free segment regions are available
				segmentation.setBound(wordBoundCandidates.get(i), random.nextInt(modesList.size()));
			} catch(IllegalArgumentException e) {
				// setBound does not throw IllegalArgumentException itself, so this only skips
				// failures thrown by the checks inside the loop condition.
				continue;
			}
		}
		return segmentation;
	}

}
