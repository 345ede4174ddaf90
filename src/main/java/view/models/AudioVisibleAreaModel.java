package view.models;

import audio.AudioPlayer;
import audio.MonitorUpdateListener;

import datamodels.segment.Segment;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JScrollBar;

import properties.Defaults;
import properties.GUILogicProperties;

import selection.SegmentAudioSelection;
import selection.Selection;

/**
 * Engine to control the visible area in the timeline and
 * segment view.
 * 
 *
 */
public class AudioVisibleAreaModel extends VisibleAreaModel implements AdjustmentListener {
	
	// ++++ model ++++ //
	
	private SegmentPositionModel segmentPositionModel;
	
	/** Stores the proportion of the total audio files audio signal
	 *  currently displayed.
	 */
	private double curVisibleExtent;
	/** Stores the proportion of the total audio files audio signal
	 *  where the visible excerpt starts.
	 */
	private double curVisiblePos;
	
	/**
	 * Its state and position decide whether the view must follow playback.
	 */
	private AudioPlayer player;
	
	/** Stores the time in the audio file, where the visible excerpt starts (in seconds). */
	private double curVisibleFromSec;
	/** Stores the time in the audio file, where the visible excerpt ends (in seconds). */
	private double curVisibleToSec;
	
	
	/**
	 * Scrolling by hand holds off automatic following of playback for delay milliseconds, so the
	 * view does not jump back while the user scrolls.
	 */
	private Timer                 delayTimer   = new Timer();
	private boolean               timerStarted = false;
	private boolean               updateDelayed = false;
	
	/**
	 * Milliseconds.
	 */
	private final int             delay                 = 1000;
	
	
	// ++++ Constructor ++++ //
	
	public AudioVisibleAreaModel(AudioPlayer player, SegmentListModel segmentListModel,
			SegmentPositionModel segmentPositionModel, double initialVisibleExtent) {
		this.segmentPositionModel = segmentPositionModel;
		curVisiblePos = 0;
		curVisibleExtent = initialVisibleExtent;
		updateCurVisibleFromToSec();
		this.player = player;
		player.addMonitorListener(new MyPlaybackMonitorListener());
		segmentListModel.addListDataListener(new MySegmentListDataListener());
	}
	
	// ++++ Setting / de-registering ++++ //

	public void setSegmentPositionModel(SegmentPositionModel newSegmentPositionModel) {
		segmentPositionModel = newSegmentPositionModel;
	}
	
	public void registerDelayingScrollBar(JScrollBar scrollBar) {
		scrollBar.addAdjustmentListener(this);
	}
	public void unregisterDelayingScrollBar(JScrollBar scrollBar) {
		scrollBar.removeAdjustmentListener(this);
	}
	
	private void notifyListeners() {
		for (VisibleAreaListener listener : listeners) {
			listener.visibleAreaChanged(this);
		}
	}
	private void notifyListenersExcept(VisibleAreaListener listenerToIgnore) {
		for (VisibleAreaListener listener : listeners) {
			if (listener!=listenerToIgnore) {
				listener.visibleAreaChanged(this);
			}
		}
	}
	
	// ++++++++ Methods Implementing VisibleAreaModel ++++++++ //

	public double getVisibleExtent() {
		return curVisibleExtent;
	}

	public double getVisiblePos() {
		return curVisiblePos;
	}

	@Override
	public void scrollTo(double newVisiblePos) {
		setPreferredVisibleArea(newVisiblePos, this.curVisibleExtent);
	}

	@Override
	public double elementaryScrollingUnit() {
		// One scroll step is a tenth of the visible extent, e.g. extent 0.2 gives steps of 0.02.
		return this.curVisibleExtent / 10;
	}

	@Override
	public void zoomByFactor(double factor) {
		// A factor above 1 shrinks the extent and zooms in, e.g. factor 2 turns extent 0.4 into
		// 0.2, keeping the start position.
		setPreferredVisibleArea(this.curVisiblePos, this.curVisibleExtent/factor);
	}

	@Override
	public double elementaryZoomingFactor() {
		return (Double)Defaults.instance.getProperty(GUILogicProperties.ZOOM_FACTOR);
	}
	
	/** @return the start position from 0 to 1 normalized to the visible area or a smaller number than 0 or a larger number than 1 
	 * if the start of the segment is outside the visible area. */
	@Override
	public double viewPositionForSegmentStart(Segment segment) {
		double viewPos = viewPositionForSec(segment.getTimeFrom());
		return viewPos;
	}
	
	/** @return the end position from 0 to 1 normalized to the visible area or a smaller number than 0 or a larger number than 1 
	 * if the end of the segment is outside the visible area. */
	@Override
	public double viewPositionForSegmentEnd(Segment segment) {
		double viewPos = viewPositionForSec(segment.getTimeTo());
		return viewPos;
	}
	
	@Override
	public void makeSelectionVisible(Selection selection) {
		this.makeSelectedSegmentVisible((SegmentAudioSelection)selection);
	}
	
	private double viewPositionForSec(double seconds) {
		// Maps seconds to 0..1 inside the view, e.g. absolute position 0.35 with view start 0.3
		// and extent 0.1 gives 0.5.
		return (segmentPositionModel.convertSecondsToPosition(seconds) - this.curVisiblePos) / this.curVisibleExtent;
	}
	
	// ++++ Methods ++++ //
	
	private void updateCurVisibleFromToSec() {
		curVisibleFromSec = segmentPositionModel.convertPositionToSeconds(curVisiblePos);
		curVisibleToSec = segmentPositionModel.convertPositionToSeconds(curVisiblePos + curVisibleExtent);
	}
	
	private void updateVisibleAreaIfNecessary() {
		// Skipped while a scroll delay runs; the timer calls this again when the delay ends.
		if (!updateDelayed && !visibleAreaIsValid(curVisiblePos, curVisibleExtent)) {
			setPreferredVisibleArea(curVisiblePos, curVisibleExtent);
		}
	}
	
	/**
	 * Positions are fractions of the whole audio, 0 to 1.
	 */
	private void setPreferredVisibleArea(double newVisiblePos, double newVisibleExtent) {
		// while playing outside the visible part, move the view to the playback
		if (!updateDelayed && player.getState()==AudioPlayer.PlayerState.PLAYING 
				&& (player.getCurPositionSeconds() > curVisibleToSec
						|| player.getCurPositionSeconds() < curVisibleFromSec)) {
			// if possible: whole playback range visible; otherwise, show current playback position
			if(player.getToSec() - player.getFromSec() < curVisibleToSec - curVisibleFromSec) {
				newVisiblePos = segmentPositionModel.convertSecondsToPosition(player.getFromSec());
			} else {
				newVisiblePos = segmentPositionModel.convertSecondsToPosition(player.getCurPositionSeconds());
			}
		}

		// Clamps the end to 1 first, then the start to 0, so an extent above 1 ends with start 0,
		// e.g. extent 1.2 gives start 0, not -0.2.
		if (newVisiblePos + newVisibleExtent > 1) {
			newVisiblePos = 1 - newVisibleExtent;
		}
		if (newVisiblePos < 0) {
			newVisiblePos = 0;
		}
		
		setVisibleArea(newVisiblePos, newVisibleExtent);
	}
	
	private void makeSelectedSegmentVisible(SegmentAudioSelection newSelection) {
		// The selection's duration is turned into a position span; this assumes the
		// seconds-to-position conversion is proportional from 0.
		if (segmentPositionModel.convertSecondsToPosition(newSelection.getTimeTo()
				- newSelection.getTimeFrom()) > curVisibleExtent) {
			// selection too long to be shown wholly
			return;
		}
		if (newSelection.getTimeFrom() < curVisibleFromSec 
				|| newSelection.getTimeTo() > curVisibleToSec) {
			// if current part of audio does not completely show selected segment
			double newVisibleFrom = segmentPositionModel.convertSecondsToPosition(newSelection.getTimeFrom())
					- curVisibleExtent *
					((Double)Defaults.instance.getProperty(GUILogicProperties.PREFERRED_MARGIN_BEFORE_CURRENT_SEGMENT));
			// If the margin would push the end of the selection out of view, start exactly at the
			// selection's start.
			if (newVisibleFrom + curVisibleExtent < segmentPositionModel.convertSecondsToPosition(newSelection.getTimeTo())) {
				newVisibleFrom = segmentPositionModel.convertSecondsToPosition(newSelection.getTimeFrom());
			}
			setPreferredVisibleArea(newVisibleFrom, curVisibleExtent);
		}
	}
	
	private boolean visibleAreaIsValid(double visiblePos, double visibleExtent) {
		// the part visible MUST contain current segment if playing
		if (player.getState()==AudioPlayer.PlayerState.PLAYING 
					&& (player.getCurPositionSeconds() < curVisibleFromSec 
							|| player.getCurPositionSeconds() > curVisibleToSec)) {
			return false;
		}
		// MUST be contained within [0.0 1.0]
		if (visiblePos < 0 || (visiblePos > 0 && visiblePos + visibleExtent > 1)) {
			return false;
		}
		return true;
	}
	
	private void setVisibleArea(double newVisiblePos, double newVisibleExtent) {
		curVisiblePos = newVisiblePos;
		curVisibleExtent = newVisibleExtent;
		// Must run before notifying, because listeners and the playback checks read the cached
		// seconds.
		updateCurVisibleFromToSec();
		notifyListeners();
	}

	public void visibleAreaChanged() {
		notifyListeners();
	}

	/**
	 * Lets the component that caused the change skip its own notification and avoid a feedback
	 * loop.
	 */
	public void visibleAreaChangedWithoutBackNotice(VisibleAreaListener listenerToIgnore) {
		notifyListenersExcept(listenerToIgnore);
	}
	
	// ++++ Inner classes ++++ //
	
	private class MyPlaybackMonitorListener implements MonitorUpdateListener {
		public void positionUpdated(AudioPlayer player, double seconds) {
			updateVisibleAreaIfNecessary();
		}
	}
	
	private class MySegmentListDataListener implements SegmentListModel.SegmentListDataListener {
		public void contentsChanged() {
			// nothing
		}
		public void selectionChanged(Selection selection) {
			if(selection instanceof SegmentAudioSelection) {
				makeSelectedSegmentVisible((SegmentAudioSelection)selection);
			}			
		}
		public void segmentationChanged(List<Segment> newSegments) {
			// nothing
		}
		
		@Override
		public void selectionChangeFinished(Selection newSelection) {
			// nothing yet
			
		}
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		this.startAudioMonitorDelay();
	}
	
	/**
	 * Sets both flags before scheduling; the task runs on the Timer thread, not the Swing event
	 * thread.
	 */
	private void setUpdateDelay(long delay) {
		this.timerStarted = true;
		this.updateDelayed = true;
		this.delayTimer.schedule(
		    new TimerTask() {
				@Override
				public void run() {
		    		// keep visible synch with audio anyway
		    		AudioVisibleAreaModel.this.timerStarted = false;
		    		AudioVisibleAreaModel.this.updateDelayed = false;
		    		AudioVisibleAreaModel.this.updateVisibleAreaIfNecessary();
				}
		    }, delay);
	}
	
	/**
	 * A cancelled Timer can't schedule anything more, so a new one replaces it; every scroll event
	 * restarts the full delay.
	 */
	public void startAudioMonitorDelay(){
	    if(this.timerStarted){
    		// cancel
    		this.delayTimer.cancel();
    		this.delayTimer = new Timer();
    	}
	    setUpdateDelay(this.delay);
	}
	
}
