/*
 * Base for a movable, zoomable window over data: subclasses supply position, extent, scrolling,
 * zooming, selection visibility and the mapping of segments into view coordinates, while this
 * class holds the listener list they notify.
 */
package view.models;

import datamodels.segment.Segment;

import java.util.LinkedList;
import java.util.List;

import selection.Selection;

public abstract class VisibleAreaModel {

	
	/**
	 * Kept in registration order; the same listener may be added twice, and removeListener drops
	 * only its first occurrence.
	 */
	protected List<VisibleAreaListener> listeners = new LinkedList<VisibleAreaListener>();
	
	public abstract double getVisibleExtent();
	public abstract double getVisiblePos();
	public abstract void scrollTo(double newVisiblePos);
	public abstract double elementaryScrollingUnit();
	public abstract void zoomByFactor(double factor);
	public abstract double elementaryZoomingFactor();
	
	public abstract void makeSelectionVisible(Selection selection);
	
	public abstract double viewPositionForSegmentStart(Segment segment);
	public abstract double viewPositionForSegmentEnd(Segment segment);
	
	public abstract void setSegmentPositionModel(SegmentPositionModel segmentPositionModel);
	

	
	public void addListener(VisibleAreaListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(VisibleAreaListener listener) {
		listeners.remove(listener);
	}
	
}
