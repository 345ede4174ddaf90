/*
 * Keeps a window over the whole audio as a start position and an extent, both fractions of [0,1],
 * and tells every registered listener after each change. Scrolling and zooming pass through
 * setPreferredVisibleArea, which clamps the window before setVisibleArea stores it and notifies. A
 * listener on the segment list brings the selected segment into view on each selection change, and
 * zooming does the same for the current selection. The segment position model supplies where each
 * segment lies, and segment starts and ends are mapped into view coordinates where 0 is the
 * window's left edge and 1 its right edge.
 */
package view.models;

import datamodels.segment.Segment;

import java.util.List;

import properties.Defaults;
import properties.GUILogicProperties;

import selection.Selection;

public class TimelessVisibleAreaModel extends VisibleAreaModel {

	
	private double curVisibleExtent;    // extent of the visible area relative to whole audio data (i.e., [0,1])
	private double curVisiblePos = 0;     // position of the beginning of the visible area relative to whole audio data (i.e., [0,1])
	
	private SegmentPositionModel segmentPositionModel;
	private SegmentListModel segmentListModel;
	
	public TimelessVisibleAreaModel(SegmentListModel segmentListModel, SegmentPositionModel segmentPositionModel, double initialVisibleExtent) {
		
		this.curVisibleExtent = initialVisibleExtent;
		this.segmentPositionModel = segmentPositionModel;
		this.segmentListModel = segmentListModel;
		
		segmentListModel.addListDataListener(new MySegmentListDataListener());
	}
	
	private void notifyListeners() {

		for(VisibleAreaListener l : listeners) {
			l.visibleAreaChanged(this);
		}
	}
	
	/**
	 * @return the curVisibleExtent
	 */
	@Override
	public double getVisibleExtent() {
		return curVisibleExtent;
	}
	
	/**
	 * @return the visiblePos
	 */
	@Override
	public double getVisiblePos() {
		return curVisiblePos;
	}

	@Override
	public void scrollTo(double newVisiblePos) {

		setPreferredVisibleArea(newVisiblePos, curVisibleExtent);
	}

	@Override
	public double elementaryScrollingUnit() {

		// return 10% of the current visible area
		return curVisibleExtent / 10.0;
	}

	/**
	 * Updates the zooming factor. It tries to keep the beginning of the current visible area the same.
	 */
	@Override
	public void zoomByFactor(double factor) {


		// Dividing the extent keeps the start fixed unless clamping moves it; for example, extent
		// 0.4 zoomed by factor 2 becomes 0.2, and factor 0.5 becomes 0.8.
		setPreferredVisibleArea(curVisiblePos, curVisibleExtent / factor);
		
		// After a zoom-in the selected segment may fall outside the narrower window, so the view
		// is moved back onto it.
		if(segmentListModel.getCurrentSelection() != null && segmentListModel.getCurrentSelection().hasAssociatedSegment()) {
			makeSegmentVisible(segmentListModel.getCurrentSelection().getAssociatedSegmentOrNull());
		}
	}

	@Override
	public double elementaryZoomingFactor() {

		return (Double)Defaults.instance.getProperty(GUILogicProperties.ZOOM_FACTOR);
	}

	/**
	 * The end is clamped before the start, so an extent above 1 ends with the position at 0; for
	 * example, position 0.9 with extent 0.2 becomes 0.8. The extent itself is passed through
	 * unchanged.
	 */
	private void setPreferredVisibleArea(double newVisiblePos, double newVisibleExtent) {
		 // set the visible data position
         if(newVisiblePos+newVisibleExtent > 1)
        	 newVisiblePos = 1 - newVisibleExtent;
         if(newVisiblePos<0) newVisiblePos = 0; // snap to zero

         // update the visible area
         setVisibleArea(newVisiblePos, newVisibleExtent);
	}
	
	
	private void setVisibleArea(double newVisiblePos, double newVisibleExtent) {


		curVisiblePos = newVisiblePos;
		curVisibleExtent = newVisibleExtent;
		
		notifyListeners();
	}

	/**
	 * Finds the segment's index by identity and scrolls only when the segment is not wholly inside
	 * the window, keeping the extent. It places the start a configured margin fraction of the
	 * extent before the segment; for example, margin 0.1, extent 0.5 and segment start 0.6 give
	 * position 0.55. A segment not in the list changes nothing.
	 */
	public void makeSegmentVisible(Segment segment) {


		for(int i = 0; i < segmentListModel.getSize(); i++) {
			if(segmentListModel.getElementAt(i) == segment) {
		
				
				if(segmentPositionModel.getPositionOfSegment(i) < curVisiblePos || segmentPositionModel.getPositionOfSegment(i) + segmentPositionModel.getExtentOfSegment(i) > curVisiblePos + curVisibleExtent)  {
					double newSegmentPos = segmentPositionModel.getPositionOfSegment(i) - ((Double) Defaults.instance.getProperty(GUILogicProperties.PREFERRED_MARGIN_BEFORE_CURRENT_SEGMENT, 0.0)) * curVisibleExtent;
					
					setPreferredVisibleArea(newSegmentPos, curVisibleExtent);
				}
				
				return;
			}
		}
		
	}
	
	/**
	 * Re-sends the current area to listeners without changing it.
	 */
	public void visibleAreaChanged() {
		notifyListeners();
	}

	@Override
	public void setSegmentPositionModel(SegmentPositionModel segmentPositionModel) {
		this.segmentPositionModel = segmentPositionModel;
	}

	
	@Override
	public double viewPositionForSegmentStart(Segment segment) {

		// The segment number serves as the index into the position model; for example, window 0.3
		// to 0.5 and segment start 0.35 give 0.25, while results below 0 or above 1 lie outside
		// the view.
		double result = (segmentPositionModel.getPositionOfSegment(segment.getSegmentNumber()) - curVisiblePos) / curVisibleExtent;
		return result;
	}

	@Override
	public double viewPositionForSegmentEnd(Segment segment) {

		double result = (segmentPositionModel.getPositionOfSegment(segment.getSegmentNumber()) + segmentPositionModel.getExtentOfSegment(segment.getSegmentNumber()) - curVisiblePos) / curVisibleExtent;
		return result;
		
	}
	
	/**
	 * Only selection changes move the view; the other list events are ignored here.
	 */
	private class MySegmentListDataListener implements SegmentListModel.SegmentListDataListener {

		@Override
		public void contentsChanged() {
			
		}

		@Override
		public void selectionChanged(Selection selection) {
			if(selection.hasAssociatedSegment()) {
				makeSegmentVisible(selection.getAssociatedSegmentOrNull());
			}
		}

		@Override
		public void selectionChangeFinished(Selection newSelection) {
			
		}

		@Override
		public void segmentationChanged(List<Segment> newSegments) {
			
		}
		
	}



	@Override
	public void makeSelectionVisible(Selection selection) {
		// A selection with no segment leaves the view as it is.
		if(selection.hasAssociatedSegment()) {
			makeSegmentVisible(selection.getAssociatedSegmentOrNull());
		}
	}
}
