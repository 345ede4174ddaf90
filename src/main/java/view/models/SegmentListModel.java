/*
 * Holds the current segment list and the current selection, and passes changes on to the
 * registered listeners. select records the selection and then runs two notification passes. The
 * other methods scan the segments for word counts, tags and edits.
 */
package view.models;

import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;

import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import selection.NoSelection;
import selection.Selection;

public class SegmentListModel {
	private List<SegmentListDataListener> listeners = new LinkedList<>();

	private List<Segment> segments = null;
	private Selection currentSelection = NoSelection.instance;

	public SegmentListModel(List<Segment> segments) {
		this.segments = segments;
	}


	/**
	 * The given list is kept as it is, not copied, and listeners receive that same list.
	 */
	public void updateSegmentList(List<Segment> segments) {
		this.segments = segments;
		segmentationChanged(segments);
	}


	public void addListDataListener(SegmentListDataListener l) {
		this.listeners.add(l);
	}

	public void removeListDataListener(SegmentListDataListener l) {
		this.listeners.remove(l);
	}

	public Segment getElementAt(int index) {
		return this.segments.get(index);
	}

	public int getSize() {
		return this.segments.size();
	}

	public Iterator<Segment> getIterator() {
		return this.segments.iterator();
	}

	

	/*
	 * To notify views and controllers, fire events on this class.
	 */
	public interface SegmentListDataListener {
		public void contentsChanged();
		public void selectionChanged(Selection newSelection);
		public void selectionChangeFinished(Selection newSelection);
		public void segmentationChanged(List<Segment> newSegments);
	}
	
	public static class SegmentsListDataEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		
		public SegmentsListDataEvent(Object source) {
			super(source);
		}
	}
	
	public void contentsChanged() {
		for (SegmentListDataListener listener : listeners) {
			listener.contentsChanged();
		}
	}
	
	public void segmentationChanged(List<Segment> newSegments) {
		for (SegmentListDataListener listener : listeners) {
			listener.segmentationChanged(newSegments);
		}
	}


	/**
	 * The two loops are kept separate so that every listener gets selectionChanged before any
	 * listener gets selectionChangeFinished.
	 */
	public synchronized void select(Selection selection) {
		if (selection==null) {
			throw new UnsupportedOperationException("null selection should probably be SpeechSelection or NoSelection object..");
		}
		
		this.currentSelection = selection;

		for (SegmentListDataListener listener : listeners) {
			listener.selectionChanged(selection);
		}
		for (SegmentListDataListener listener : listeners) {
			listener.selectionChangeFinished(selection);
		}
	}

	public Selection getCurrentSelection() {
		return this.currentSelection;
	}


	/**
	 * Unlike select, this notifies the listeners without storing the selection, so
	 * getCurrentSelection still returns the previous one.
	 */
	public void selectionChanged(Selection newSelection) {
		for (SegmentListDataListener listener : listeners) {
			listener.selectionChanged(newSelection);
		}
	}


	/**
	 * The parameter is a word-count threshold. Splitting on single whitespace characters counts
	 * empty tokens too: "a  b" with two spaces yields 3.
	 */
	public boolean containsSegmentsLongerThan(int i) {
		for (Segment segment : segments) {
			// Counts whitespace-separated words; a segment without content is skipped.
			if (segment.getContentStringOrNull() != null && segment.getContentStringOrNull().split("\\s").length >= i) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Segments without content are skipped entirely; if none has content, this returns 0.0 / 0.0,
	 * which is NaN.
	 */
	public double avgSegmentsLength() {
		double sum = 0;
		double cnt = 0;
		for (Segment segment : segments) {
			if (segment.getContentStringOrNull() == null) {
				continue;
			}
			sum += segment.getContentStringOrNull().split("\\s").length;
			cnt++;
		}
		return sum / cnt;
	}


	public boolean containsTags() {
		for (Segment segment : segments) {
			// An empty tag counts as no tag.
			if (segment.getTag() != null && !segment.getTag().equals("")) {
				return true;
			}
		}
		return false;
	}


	/**
	 * A segment counts as unedited only in hypothesis mode, or in typing mode with empty text and
	 * unknown confidence. Any other segment makes this return true, and an empty list returns
	 * false.
	 */
	public boolean containsEdits() {
		for (Segment curSegment : segments) {
			boolean segmentHasBeenEdited = true;
			if (curSegment.getActiveAnnotation().getMode() == SupervisionMode.HYPOTHESIS) {
				segmentHasBeenEdited = false;
			} else if (curSegment.getActiveAnnotation().getMode() == SupervisionMode.TYPING &&
					   curSegment.getActiveAnnotation().getReadableStringRepresentation().length() == 0 &&
					   curSegment.getActiveAnnotation().getConfidence() == DiscreteConfidenceLevel.UNKNOWN) {
				segmentHasBeenEdited = false;
			}
			if (segmentHasBeenEdited) {
				return true;
			}
		}
		return false;
	}


}
