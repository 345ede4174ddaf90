/*
 * Shows the segments of a list model that fall inside the visible area as a vertical stack of
 * segment panels, separated by filler boxes whose heights mirror the gaps between segments.
 * updateVisibleArea drives each rebuild: it picks the visible segments, swaps panels through the
 * factory, computes start and end view fractions, and lays out panels and fillers. It keeps those
 * fractions in activePosition so that resize and hierarchy events can reuse them. The model,
 * visible-area and player listeners queue most work on the Event Dispatch Thread, and
 * HighlightState limits highlight refreshes to times when playback leaves the last highlighted
 * range.
 */
package view.transcription;

import actions.ActionResource;
import actions.ActiveActionMap;
import actions.CustomAction;

import audio.AudioPlayer;
import audio.MonitorUpdateListener;

import controller.TranscriptionController;

import datamodels.Project;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;

import io.KeyboardShortcutController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import properties.Defaults;
import properties.StyleProperties;

import review.SegmentReviewer;

import selection.SegmentAudioSelection;
import selection.SegmentSelection;
import selection.Selection;

import view.MainWindow;
import view.models.SegmentListModel;
import view.models.VisibleAreaListener;
import view.models.VisibleAreaModel;

/**
* Displays a list of segments belonging to a transcript
*/
public class SegmentListPanel extends JPanel implements ComponentListener, HierarchyListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Source of all segments and selection events; only the part inside the view range becomes
	 * panels.
	 */
	protected final SegmentListModel listModel;
	
	private JPanel centerPanel; // holds everything in the center part
	private final List<SegmentPanel> segmentPanelList = new LinkedList<SegmentPanel>(); // actual list of segment panels
						// that are visible currently
	
	// contains start and end view positions for all segments in segmentPanelList (different to
	// the model because segmentPanelList holds only the visible part of the model data)
	private float[] activePosition;
	/**
	 * Has one more entry than there are panels: a box above the first panel, one between each
	 * pair, and one below the last. It stays null until the first layout with at least one
	 * segment, and keeps the previous boxes when a later layout has no segments.
	 */
	private HighlightablePanel[] fillerBoxes;
	
	/**
	 * Segment passed to enterEditingMode; exitEditingModeAndCommitResults commits the matching
	 * visible panel and resets this to null.
	 */
	private Segment editingSegment = null;
	
	/**
	 * Time range in seconds of the current highlight, used to skip highlight refreshes while
	 * playback stays inside it.
	 */
	private HighlightState currentHighlightState = new HighlightState();
	
	protected final SegmentPanel.Factory segmentPanelFactory;
	
	/**
	 * Stays null when the panel is built without a player; then layout never sets highlights and
	 * no monitor listener is registered.
	 */
	private AudioPlayer player; // the player to listen to
	
	/**
	 * Last selection given to select; rebuilds use it to mark the panel of a
	 * SegmentAudioSelection's segment as selected.
	 */
	private Selection curSelection; 
	
	private VisibleAreaModel visibleAreaModel;

	/**
	* Constructs a new panel without an audio player
	*/
	
	public SegmentListPanel(SegmentListModel listModel, ActiveActionMap actions, VisibleAreaModel visibleAreaModel,
							KeyboardShortcutController keyboardShortcutController, Project project, SegmentReviewer segmentReviewer) {
		// Delegates with a null player, so no playback highlighting is wired up.
		this(listModel, actions, visibleAreaModel, null, keyboardShortcutController, project, segmentReviewer);
	}
	public SegmentListPanel(SegmentListModel listModel, ActiveActionMap actions, VisibleAreaModel visibleAreaModel,
							AudioPlayer mainPlayer, KeyboardShortcutController keyboardShortcutController, Project project, SegmentReviewer segmentReviewer) {
		super();
		addComponentListener(this);
		addHierarchyListener(this);
		setLayout(new BorderLayout());
		centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.PAGE_AXIS));
		setBackground((Color)Defaults.instance.getProperty(StyleProperties.SEGMENT_LIST_COLOR));
		centerPanel.setBackground((Color)Defaults.instance.getProperty(StyleProperties.SEGMENT_LIST_COLOR));
		addMouseListener(TranscriptionController.instance());
		// The project is assigned directly and the action map is passed in next, so both are in
		// place before the first panel is acquired in updateVisibleArea below.
		segmentPanelFactory = new SegmentPanel.Factory(listModel, keyboardShortcutController, segmentReviewer);
		segmentPanelFactory.project = project;
		setActionFromMap(actions);
		
		// Must be assigned before updateVisibleArea runs below, because determineVisibleSegments
		// reads this field.
		this.listModel = listModel;
		listModel.addListDataListener(new ListListener());
		if (mainPlayer != null) {
			player = mainPlayer;
			player.addMonitorListener(new HighlightMonitorListener());
		}
		add(centerPanel, BorderLayout.CENTER);
		
		this.visibleAreaModel = visibleAreaModel;
		// Builds the initial panels from the current view range; later range changes arrive
		// through MyVisibleAreaListener.
		updateVisibleArea(visibleAreaModel.getVisiblePos(), visibleAreaModel.getVisibleExtent());
		if (visibleAreaModel != null) {
			visibleAreaModel.addListener(new MyVisibleAreaListener());
		}
	}
	
	//<editor-fold defaultstate="collapsed" desc="ComponentListener">
	
	/**
	* Called when the panel is resized. Updates the height of the segments in
	* the panel
	*/
	@Override
	public void componentResized(ComponentEvent event) {
		// Recomputes pixel sizes from the stored activePosition fractions and the new panel
		// height; the set of visible segments does not change.
		resetSegmentPanelSizes();
		repaintSegments();
	}
	
	/**
	* Called when the panel is made visible
	*/
	@Override
	public void componentShown(ComponentEvent e) {
		// nothing
	}
	
	/**
	* Called when the panel is hidden
	*/
	@Override
	public void componentHidden(ComponentEvent e) {
		// nothing
	}
	
	@Override
	public void componentMoved(ComponentEvent e) {
		// nothing
	}
	//</editor-fold>
	
	private void updateVisibleArea(double newVisiblePos, double newVisibleExtent) {
		
		// The focus owner is captured before the panels are removed and re-added, and it is asked
		// to take focus again afterwards.
		Component initialFocusOwner = MainWindow.instance().getFocusOwner();

		List<Segment> visibleSegments = determineVisibleSegments(newVisiblePos, newVisibleExtent);
		// create segment panels
		rebuildSegmentPanelsList(segmentPanelList, visibleSegments);
		
		float[] positions = computeViewPositionsForSegments(visibleSegments);
		
		
		// Adapt panel layout
		layOutSegmentPanels(segmentPanelList, positions);
				
		// Stored so that resetSegmentPanelSizes can resize later with these fractions without
		// recomputing them.
		activePosition = positions;
		if (initialFocusOwner != null) {
			initialFocusOwner.requestFocus();
		}
	}

	/**
	 * Scans the model in order and keeps each segment whose end fraction is not below 0 and whose
	 * start is not above 1. The first segment that starts past 1.0 stops the scan, so the result
	 * is correct only when segments come in order of position. Example: ranges (-0.3,-0.1),
	 * (-0.05,0.4), (0.5,1.2) and (1.1,1.5) keep the second and third.
	 */
	private List<Segment> determineVisibleSegments(double visiblePos, double visibleExtent) {
		List<Segment> list = new LinkedList<Segment>();
		for (int i = 0; i < listModel.getSize(); i++) {
			if (!(visibleAreaModel.viewPositionForSegmentEnd(listModel.getElementAt(i)) < 0)) {
				if (visibleAreaModel.viewPositionForSegmentStart(listModel.getElementAt(i)) > 1.0) {
					break;					
				} else {
					list.add(listModel.getElementAt(i));
				}
			}
		}
		return list;
	}

	
	public class InformationMissingException extends Exception {
	
		private static final long serialVersionUID = 1L;

		private InformationMissingException(Exception baseException) {
			super(baseException);
		}
	}
	
	/**
	 * Releases every current panel to the factory before acquiring one per segment, so the list
	 * matches the segments one to one and in order. Only a SegmentAudioSelection for that exact
	 * segment object marks a panel as selected here.
	 */
	private void rebuildSegmentPanelsList(List<SegmentPanel> segmentPanelsList, List<Segment> segments) {
		for  (SegmentPanel sPanel: segmentPanelList) {
			segmentPanelFactory.release(sPanel);
		}
		segmentPanelList.clear();
		for (Segment segment: segments) {
			SegmentPanel segmentPanel = segmentPanelFactory.acquire(segment);
			if (curSelection instanceof SegmentAudioSelection
				&& ((SegmentAudioSelection) curSelection).getSegment() == segment) {
				segmentPanel.setSelected(true);
			}
			segmentPanelList.add(segmentPanel);
		}
	}
	
	/**
	 * Packs two fractions per panel, the start at 2*i and the end at 2*i+1. The loop runs over the
	 * panel count, so segments must match segmentPanelList in size and order; segments at
	 * (0.1,0.3) and (0.5,0.9) give [0.1, 0.3, 0.5, 0.9].
	 */
	private float[] computeViewPositionsForSegments(List<Segment> segments) {
		float[] positions = new float[segmentPanelList.size() * 2];
			
			// pack into positions
			for (int i=0; i < segmentPanelList.size(); i++) {
				positions[2*i] = (float)visibleAreaModel.viewPositionForSegmentStart(segments.get(i));
				positions[2*i + 1]= (float)visibleAreaModel.viewPositionForSegmentEnd(segments.get(i));
			}
		return positions;
	}
	
	private void layOutSegmentPanels(List<SegmentPanel> panels, float[] positions) {
		// Everything is removed first, so the container holds only the new fillers and panels;
		// with no panels it stays empty and is just revalidated.
		centerPanel.removeAll();
		
		if (panels.size() > 0) {
			// add filler boxes, 1at top, 1 between each segmentPanel...
			fillerBoxes = new HighlightablePanel[panels.size() + 1];
			// Fillers may be 0 to 10000 pixels high; the preferred height of 1 is replaced by
			// setSegmentPanelSizes right after.
			Dimension min = new Dimension(100,0);
			Dimension max = new Dimension(100,10000);
			Dimension pref = new Dimension(getWidth(), 1);
			for (int i=0; i < fillerBoxes.length; i++) {
				fillerBoxes[i] = new HighlightablePanel(min, pref, max);
			}
			
			addPanels(panels, fillerBoxes);
			
			setSegmentPanelSizes(panels, fillerBoxes, positions);
			
			// set highlighting
			if (player != null) {
				setSegmentHighlights(panels, fillerBoxes, player);
			}
			
		}
		centerPanel.validate();
		centerPanel.repaint();
	}

	/**
	 * Adds the components in the order filler, panel, filler, ..., panel, filler, so along the
	 * page axis filler i sits above panel i and the last filler sits below the last panel; two
	 * panels give F0 P0 F1 P1 F2.
	 */
	private void addPanels(List<SegmentPanel> segmentPanels,
			HighlightablePanel[] fillerBoxes) {
		centerPanel.add(fillerBoxes[0]);
		
		for (int i=0; i < segmentPanels.size()-1; i++) {
			centerPanel.add(segmentPanels.get(i));
			centerPanel.add(fillerBoxes[i+1]);
		}
		if (segmentPanels.size() > 0) {
			centerPanel.add(segmentPanels.get(segmentPanels.size() - 1));
			centerPanel.add(fillerBoxes[fillerBoxes.length - 1]);
		}
	}

	// the segment panel sizes are adapted during
	// component resize events. The activePosition variable holds
	// amount of screen related to the segments
	private void resetSegmentPanelSizes() {
		setSegmentPanelSizes(segmentPanelList, fillerBoxes, activePosition);
	}
		
	private void setSegmentPanelSizes(List<SegmentPanel> panels, HighlightablePanel[] fillers, float[] positions) {
		// Returns early on an empty list, so fillers and positions are not touched when nothing
		// has been laid out.
		if (panels == null || panels.size() <= 0) {
			return;
		}
	
		for (int i=0; i < panels.size(); i++) {
			// The height is the visible part of the segment's range times the panel height, with
			// the start clipped at 0 and the end at 1. With height 500 and range (-0.2, 0.3) it
			// gives 500*0.3 = 150, minus 7 = 143.
			int height = (int)(getHeight() * (Math.min(positions[2*i+1], 1.0) 
                                - Math.max(0.0, positions[2*i])));
			
			height = Math.max(0, height - 7); // account for insets
			
			// A segment that runs past the top or the bottom of the view loses that border edge.
			panels.get(i).setTopBottomCutoff(positions[2*i]   < 0, positions[2*i+1] > 1.0f);
			Dimension d = new Dimension(getWidth() - 30, height);
			panels.get(i).setPreferredSize(d);				
		}
		
		// The top filler spans from the top of the view to the first segment's start; a first
		// segment that starts above the view gives a height of zero or less, and the filler is
		// hidden.
		Dimension pref = new Dimension(getWidth(), (int)(getHeight() * positions[0]));
		if (pref.height <= 0) {
			fillers[0].setVisible(false);
		} else {
			fillers[0].setVisible(true);
		}
		fillers[0].setPreferredSize(pref);
		
		for (int i=1; i < fillers.length - 1; i++) {
			// Filler i spans from the end of segment i-1 to the start of segment i; with height
			// 500, an end of 0.3 and a start of 0.5 give 100 pixels, and touching or overlapping
			// segments hide the filler.
			pref = new Dimension(100, (int)(getHeight() * (positions[2*i] - positions[2*i - 1])));
			fillers[i].setPreferredSize(pref);
			// Capping the maximum at the preferred size keeps BoxLayout from stretching a gap
			// filler past its share.
			fillers[i].setMaximumSize(pref);
			if (pref.height <= 0) {
				fillers[i].setVisible(false);
			} else {
				fillers[i].setVisible(true);
			}
		}
		
		// The bottom filler takes the rest of the height below the last segment's end, clamped to
		// zero; unlike the other fillers it is never hidden here.
		pref = new Dimension(100, (int)(getHeight() 
				* Math.max(0.0, 1.0f - positions[positions.length - 1])));
		fillers[fillers.length - 1].setPreferredSize(pref);
	}
		
	/**
	 * Set the highlighting for all segmentPanels and corresponding fillers using
	 * the given audioPlayer
	 */
	private void setSegmentHighlights(List<SegmentPanel> panels, HighlightablePanel[] fillers, AudioPlayer audioPlayer) {
		// While playing, walks the panels in order. The first segment that starts after the
		// playback position ends the search and records the gap from the previous segment's end to
		// that start. A segment that contains the position is highlighted and also ends the
		// search. Every other panel, and every panel when not playing, is unhighlighted.
		boolean highlightFound = false;
		if (panels != null) {
			for (int i=0; i < panels.size(); i++) {
				if ( ! highlightFound && audioPlayer.getState() == AudioPlayer.PlayerState.PLAYING) {
					Segment segment = panels.get(i).getSegment();
					if (audioPlayer.getCurPositionSeconds() < segment.getTimeFrom()) {
						panels.get(i).setHighlighted(false);
						highlightFound = true;
						// Before the first visible panel, the gap is taken to start at 0 seconds.
						double currentHighlightStartSec = 0.0;
						if (i > 0) {
							currentHighlightStartSec = panels.get(i-1).getSegment().getTimeTo();
						}
						
						currentHighlightState.setHighlighted( currentHighlightStartSec , segment.getTimeFrom());
					}
					else if (segment.getTimeFrom() <= audioPlayer.getCurPositionSeconds()
						&& segment.getTimeTo() >= audioPlayer.getCurPositionSeconds()) {
						
						panels.get(i).setHighlighted(true);
						highlightFound = true;
						//we don't use the information to its full...
						currentHighlightState.setHighlighted( segment.getTimeFrom() , segment.getTimeFrom());
					} else {
						panels.get(i).setHighlighted(false);
					} 
					
				} else {
					panels.get(i).setHighlighted(false);
				}
			}
			// The position lies after every visible segment, so the range runs from the last
			// visible segment's start to the end of the audio.
			if ( ! highlightFound
				 && audioPlayer.getState() == AudioPlayer.PlayerState.PLAYING
					&& panels.size() > 0
					) {
				currentHighlightState.setHighlighted(panels.get(panels.size()-1).getSegment().getTimeFrom(),
													 audioPlayer.getDurationSeconds());
			}
		}
		// When not playing, the flag is cleared, so needsUpdate reports a change as soon as
		// playback starts.
		if (audioPlayer.getState() != AudioPlayer.PlayerState.PLAYING) {
			currentHighlightState.setNothingHighlighted(); //does not matter what it is, it's not playing..
		}
	}
	
	/**
	 * Select the transcript (or other) segment belonging to this selection
	 */
	private void select(Selection newSelection) {
		// Panels in editing mode that show a different segment than the new selection commit and
		// leave editing, and the panel that shows the same segment takes focus; the factory's
		// selected panel gets the same check. Segment and segment-audio selections then select
		// exactly the panels that show that segment object, and other selection types deselect
		// every panel.
		curSelection = newSelection;
		
		for (SegmentPanel sp: segmentPanelList) {
			if (sp.editingModeActive()) {  //TODO wrong if second "split" has been pressed...
				if (newSelection.getAssociatedSegmentOrNull() != sp.getSegment()) {
					sp.exitEditingModeAndCommitChanges();
					
				} else {
					sp.acquireFocusForEditing();
				}
			}
		}
		if (segmentPanelFactory.getSelectedPanel() != null) {
			SegmentPanel sp = segmentPanelFactory.getSelectedPanel();
			if (sp.editingModeActive()) {  //TODO wrong if second "split" has been pressed...
				if (newSelection.getAssociatedSegmentOrNull() != sp.getSegment()) {
					sp.exitEditingModeAndCommitChanges();
				} else {
					sp.acquireFocusForEditing();
				}
			}
		}

		if (newSelection instanceof SegmentAudioSelection
			|| newSelection instanceof SegmentSelection) {
			
			Segment selectedSegment;
			if (newSelection instanceof SegmentAudioSelection) {
				selectedSegment = ((SegmentAudioSelection) newSelection).getSegment();
			} else {
			    selectedSegment = ((SegmentSelection) newSelection).getSegment();
			}
			
			for (SegmentPanel sp: segmentPanelList) {
				// A panel that is already selected for this segment is left alone instead of
				// having setSelected called again.
				if (selectedSegment == sp.getSegment() &&
					sp.isSelected()) {
					// already selected, nothing to do
				} else {
					sp.setSelected(selectedSegment == sp.getSegment());
				}
			}
		} else {
			for (SegmentPanel sp: segmentPanelList) {
				sp.setSelected(false);
			}
		}
	}
	
	private void reloadSegments() {
		// Only panels in the visible list reload their contents.
		for (SegmentPanel sp: segmentPanelList) {
			sp.reloadContents();
		}
	}
	
	private void repaintSegments() {
		for (SegmentPanel sp: segmentPanelList) {
			sp.repaintSegmentPanel();
		}
	}
	
	/**
	 * Every visible panel that shows the selection's segment enters editing. The segment is
	 * remembered even when no visible panel shows it or it is null.
	 */
	public void enterEditingMode(Selection selection, SupervisionMode baseSupervisionMode, SupervisionMode targetSupervisionMode) {
		Segment segment = selection.getAssociatedSegmentOrNull();
		
		segment = selection.getAssociatedSegmentOrNull();
		for (SegmentPanel sp: segmentPanelList) {
			if (sp.getSegment() == segment) {
				sp.enterEditingMode(selection, baseSupervisionMode, targetSupervisionMode);
			}
		}
		editingSegment = segment;
	}
	
	public void exitEditingModeAndCommitResults() {
		if (editingSegment != null) {
			for (SegmentPanel sp: segmentPanelList) {
				if (sp.getSegment() == editingSegment) {
					sp.exitEditingModeAndCommitChanges();
				}
			}
			editingSegment = null;
		}
		// Runs even when no segment was in editing, so focus always returns to the transcription
		// panel and the model always reports a change.
		TranscriptionController.instance().focusTranscriptionPanel();
		
		//change the model so that the reviewer may be updated
		listModel.contentsChanged();
	}
	
	
	/**
	 * contentsChanged and selectionChanged queue their work on the Event Dispatch Thread, while
	 * segmentationChanged rebuilds right away on the calling thread.
	 */
	private class ListListener implements SegmentListModel.SegmentListDataListener {
		
		@Override
		public void contentsChanged() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					reloadSegments();
				}
			});
		}
		
		@Override
		public void selectionChanged(final Selection newSelection) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					select(newSelection); //this does a coarse select
					reloadSegments();	//change in supervision mode...
				}
			});
		}
		
		@Override
		public void selectionChangeFinished(Selection newSelection) { }
		
		@Override
		public void segmentationChanged(List<Segment> newSegments) {
			// TODO: listen for events when segments are finished editing
			updateVisibleArea(visibleAreaModel.getVisiblePos(), visibleAreaModel.getVisibleExtent());
			validate();
			repaint();
		}
	};
	
	private class HighlightMonitorListener implements MonitorUpdateListener {
		
		@Override
		public void positionUpdated(final AudioPlayer player, double seconds) {
			
			// do not update if still the same highlighting
			final boolean doHighlight = (player.getState() == AudioPlayer.PlayerState.PLAYING);
			if (currentHighlightState.needsUpdate(doHighlight,seconds))	{ 
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Reads segmentPanelList and fillerBoxes when the task runs, so it works
						// on whatever layout exists at that time.
						setSegmentHighlights(segmentPanelList, fillerBoxes, player);
					}
				});
			}
		}
	}
	
	private class MyVisibleAreaListener implements VisibleAreaListener {
		@Override
		public void visibleAreaChanged(final VisibleAreaModel source) {
			// queue to Event Dispatch Thread
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Position and extent are read when the task runs, not when the change is
					// notified, so each queued update uses the latest range.
					updateVisibleArea(source.getVisiblePos(),  source.getVisibleExtent());
				}
			});	
		}
	}

	
	/**
	 * needsUpdate is true when the playing state differs from the flag, or when a highlight is
	 * active and the position lies outside from..to. With a range of 2.0..5.0 while playing, 4.0
	 * needs no update but 5.1 does.
	 */
	private static class HighlightState {
		private boolean highlighted = false;
		private double from;
		private double to;
		
		private void setHighlighted(double from, double to) {
			this.highlighted = true;
			this.from = from;
			this.to = to;
		}
		
		private void setNothingHighlighted() {
			this.highlighted = false; //do not clear from, to
			
		}
		
		private boolean needsUpdate(boolean doHighLight, double playbackSeconds) {
			if (doHighLight != highlighted) {
				return true;
			} else {
				if (highlighted) {
					if (playbackSeconds < from || playbackSeconds > to) {
						return true;
					}
				}
			}
			return false;
		}
		
		@Override
		public String toString() {
			if (highlighted) {
				return "[highlight "+ from + ".." + to + "]";
			}
			else {
				return "[highlight inactive]";
			}
		}
	}
	
	@Override
	public void hierarchyChanged(HierarchyEvent e) {
		// Queued to the Event Dispatch Thread, then resizes from activePosition and repaints, as
		// componentResized does.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				resetSegmentPanelSizes();
				repaintSegments();
			}
		});
	}

	
	private void setActionFromMap(Map<ActionResource, CustomAction> actionMap) {
		segmentPanelFactory.setActionMap(actionMap);
	}

	/**
	 * Asks each visible panel that is still in editing mode to take focus again.
	 */
	public void updateFocusIfInconsistent() {
		for (SegmentPanel sp: segmentPanelList) {
			if (sp.editingModeActive()) {
				sp.acquireFocusForEditing();
			}
		}
		
	}
}
