/*
 * Builds a Swing tool bar for the transcription view that groups buttons for navigation, segment
 * confirmation, playback and volume. The nested Factory creates the bar through the private
 * constructor, builds and lays out the component groups, and only then attaches the segment list
 * model, the navigation model and the audio player listeners. Buttons and actions are matched by
 * ActionResource through two maps, so whichever of a component or its action is registered second
 * completes the wiring. Audio player state events enable or disable the playback buttons, segment
 * list events relabel and enable the confirm button, and keyboard shortcut changes rewrite the
 * tool tips of the registered components.
 */
package view.transcription;

import actions.ActionResource;
import actions.CustomAction;

import audio.AudioPlayer;
import audio.AudioPlayerStateListener;
import audio.AudioRecorder;

import controller.MainController;
import controller.TranscriptionController;

import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.Segment;

import io.KeyboardShortcutController;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import properties.ComponentBuilder;
import properties.Defaults;

import selection.SegmentAudioSelection;
import selection.SegmentSelection;
import selection.Selection;

import view.GUILabels;
import view.IconUtils;
import view.KeyboardShortcutSummarizer;
import view.generalpurpose.GroupedToolBar;
import view.generalpurpose.ShortnameToolBarButton;
import view.generalpurpose.ToolBarDropdownButton;
import view.models.NavigationModel;
import view.models.SegmentListModel;

/**
 * Tool bar whose buttons are wired to actions supplied later through setActionsFromMap; instances
 * come only from Factory, because the constructor is private.
 */
public class TranscriptionToolBar extends GroupedToolBar {
	private static final long serialVersionUID = 1L;

	
	// user interface components:
	// tool bar
	private JPanel pnlConfidenceNavigation = null;
	/**
	 * Offers two navigation orders; the combo box is shown only inside pnlConfidenceNavigation,
	 * which exists only when the factory asked for the navigation order selection.
	 */
	private final JComboBox jumpComboBox = new JComboBox(new String[] {
			GUILabels.instance().label(GUILabels.Constants.BY_CONFIDENCE),
			GUILabels.instance().label(GUILabels.Constants.IN_ORDER) });

	/** the 'confirm *and move to next* button' */
	private ShortnameToolBarButton confirmButton;

	/** the dropdown menu for the confirm button */
	private ToolBarDropdownButton confirmDropdownButton;
	
	/** the 'play / pause' button */
	private ShortnameToolBarButton btnPlayPauseSegment;
	/**
	 * Created only when a main player exists and the REPLAY_SEGMENT property is not switched off;
	 * otherwise it stays null.
	 */
	private ShortnameToolBarButton btnReplaySegment;
	
	/** the volume slider */
	private final JSlider volumeSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
	

	// action references:
	private CustomAction confirmSegmentNextAction;
	/**
	 * Used in two places: as an entry of the confirm popup, and as the confirm button's own action
	 * while the selected segment is already confirmed.
	 */
	private CustomAction unconfirmSegmentAction;
	
	/** action offered in the confirm popup menu */
	private CustomAction confirmSegmentAction;
	
	/** action offered in the confirm popup menu */
	private CustomAction markSegmentUnsureAction;

	
	// component/action resource association:
	/** map resources to actions (for future changes of actions) */
	private final Map<ActionResource, CustomAction>
		actionMap = new HashMap<ActionResource, CustomAction>();

	/** map resources to components  (for future changes of actions) */
	private final Map<ActionResource, JComponent>
		componentActionMap = new HashMap<ActionResource, JComponent>();

	/** limited set of actions supported  */
	private final Set<ActionResource> supportedActions = EnumSet.of(
			ActionResource.ZOOM_IN,
			ActionResource.ZOOM_OUT,
			ActionResource.SHIFT_AUDIO,
			ActionResource.PLAYPAUSE,
			ActionResource.STOP_AUDIO,
			ActionResource.SHOW_WAVEFORM,
			ActionResource.CLOSE_TRANSCRIPTION,
			ActionResource.UPLOAD,
			ActionResource.REPLAY_SEGMENT,
			ActionResource.TOGGLE_TRANSCRIPTION_INFOPANEL,
			ActionResource.SAVE_TRANSCRIPTION
	);
	
	

	// audio
	/** listener that gets state changes of the audio players */
	private AudioPlayerStateListener audioPlayerListener = null;
	/** the segment list model used */
	private SegmentListModel segmentsListModel;
	/** needed for the handling of audio play controls */
	private AudioPlayer mainPlayer;
	/** the navigation order model used */
	public NavigationModel navigationModel;
	
	/** popup menu for the confirm dropdown button */
	private JPopupMenu confirmPopup = new JPopupMenu();
	/**
	 * Kept so that shortcut changes can be turned into tool tips for the registered components.
	 */
	private final KeyboardShortcutController keyboardShortcutController;
	
	/**
	 * Create a control panel bar.
	 * @param keyboardShortcutController 
	 */
	private TranscriptionToolBar(KeyboardShortcutController keyboardShortcutController) {
		// The bar stays docked; it cannot be dragged out of its container.
		setFloatable(false);
		this.keyboardShortcutController = keyboardShortcutController;
		// Registered at construction, before any component exists, so a shortcut change arriving
		// later covers whatever components are registered by then.
		this.keyboardShortcutController.addShortcutsChangedListener(new KeyboardShortcutChangedListener());
	}
	
	
	/**
	 * Builds the first group; the confidence navigation panel is included only if
	 * prepareConfidenceNavigationPanel ran before this call, which is the order the factory uses.
	 */
	private ComponentGroup makeNavigationControls() {
		
		ComponentGroup componentGroup = new ComponentGroup(
				GUILabels.instance().label(GUILabels.Constants.NAVIGATION_TITLE));
		
		// navigation
		// exit
		JButton exitButton = makeToolbarButton(ActionResource.CLOSE_TRANSCRIPTION);
		componentGroup.add(exitButton);
		// Each button is entered into componentActionMap so the matching action, arriving now or
		// later, is attached to it.
		registerComponent(ActionResource.CLOSE_TRANSCRIPTION, exitButton);
		
		JButton saveButton = makeToolbarButton(ActionResource.SAVE_TRANSCRIPTION);
		componentGroup.add(saveButton);
		registerComponent(ActionResource.SAVE_TRANSCRIPTION, saveButton);
		
		// upload
		if (Defaults.instance.getProperty(ActionResource.UPLOAD, Boolean.TRUE).equals(Boolean.TRUE)) {
			// The property defaults to TRUE, so the upload button appears unless the property is
			// explicitly set to another value.
			JButton uploadButton = makeToolbarButton(ActionResource.UPLOAD);
			componentGroup.add(uploadButton);
			registerComponent(ActionResource.UPLOAD, uploadButton);
		}
		
		// waveform
		JButton showWaveformButton = makeToolbarButton(ActionResource.SHOW_WAVEFORM);
		// The group receives whatever getComponentOrDummy returns, while the map below still
		// records the original button, so enabling and tool tips always address showWaveformButton
		// itself.
		componentGroup.add(new ComponentBuilder(MainController.instance().getPropertiesCollectionChild())
			.getComponentOrDummy(showWaveformButton, ActionResource.SHOW_WAVEFORM));
		registerComponent(ActionResource.SHOW_WAVEFORM, showWaveformButton);		
		
		// toggle info panel
		JButton toggleInfoPanelButton = makeToolbarButton(ActionResource.TOGGLE_TRANSCRIPTION_INFOPANEL);
		componentGroup.add(new ComponentBuilder(MainController.instance().getPropertiesCollectionChild())
			.getComponentOrDummy(toggleInfoPanelButton, ActionResource.TOGGLE_TRANSCRIPTION_INFOPANEL));
		registerComponent(ActionResource.TOGGLE_TRANSCRIPTION_INFOPANEL, toggleInfoPanelButton);		
		
		// zoom
		JButton zoomOutButton = makeToolbarButton(ActionResource.ZOOM_OUT);
		componentGroup.add(zoomOutButton);
		registerComponent(ActionResource.ZOOM_OUT, zoomOutButton);
		
		JButton zoomInButton = makeToolbarButton(ActionResource.ZOOM_IN);
		componentGroup.add(zoomInButton);
		registerComponent(ActionResource.ZOOM_IN, zoomInButton);
		
		//shift audio
		if (Defaults.instance.getProperty(ActionResource.SHIFT_AUDIO, Boolean.TRUE).equals(Boolean.TRUE)) {
			// Shown under the same rule as upload: hidden only when the SHIFT_AUDIO property is
			// set to something other than TRUE.
			JButton shiftButton = makeToolbarButton(ActionResource.SHIFT_AUDIO);
			componentGroup.add(shiftButton);
			registerComponent(ActionResource.SHIFT_AUDIO, shiftButton);
		}
			
		// navigation order / confidence filter
		if (pnlConfidenceNavigation != null)
			componentGroup.add(pnlConfidenceNavigation);
		
		return componentGroup;
	}
	
	/**
	 * Lays out a label and the navigation order combo box side by side; must run before
	 * makeNavigationControls or the panel is not added to any group.
	 */
	private void prepareConfidenceNavigationPanel() {
		pnlConfidenceNavigation = new JPanel();
		pnlConfidenceNavigation.setLayout(
				new BoxLayout(pnlConfidenceNavigation, BoxLayout.X_AXIS));

		final JLabel confidenceNaviLabel = new JLabel(
			GUILabels.instance().label(GUILabels.Constants.NAVIGATE) + " "
		);
		// The label text gets a trailing space to separate it from the combo box.
		pnlConfidenceNavigation.add(confidenceNaviLabel);
		//set width by prototype string
		jumpComboBox.setPrototypeDisplayValue(
				GUILabels.instance().label(GUILabels.Constants.BY_CONFIDENCE));
		// make the whole combo box shrink:
		jumpComboBox.setMaximumSize(jumpComboBox.getPreferredSize());
		// The maximum size was pinned to the preferred size just before, so BoxLayout does not
		// stretch the combo box across the bar.
		pnlConfidenceNavigation.add(jumpComboBox);
	}
	
	
	/**
	 * Builds the playback group; it reads mainPlayer, so the factory assigns the player before
	 * calling this, and without a player only the confirm dropdown is added.
	 */
	private ComponentGroup makePlaybackControls() {
			ComponentGroup componentGroup = new ComponentGroup(
					GUILabels.instance().label(GUILabels.Constants.PLAY_TITLE));

			// confirm + next
			this.confirmButton = makeToolbarButton(ActionResource.CONFIRM_SEGMENT);
			// Starts disabled; updateConfirmSegmentButton enables it once a segment in the list
			// model is selected.
			this.confirmButton.setEnabled(false);
			// The confirm button is wrapped with confirmPopup, whose items are filled in later by
			// rebuildConfirmPopup; this button is not entered into componentActionMap, so shortcut
			// tool tips never overwrite it.
			confirmDropdownButton = makeToolbarDropdownButton(confirmButton, confirmPopup);
			confirmDropdownButton.setEnabled(false);
			componentGroup.add(confirmDropdownButton);

			if (mainPlayer != null) {
				// play / pause
				if (Defaults.instance.getProperty(ActionResource.PLAYPAUSE, Boolean.TRUE).equals(Boolean.TRUE)) {
					// Created from the PLAY resource but registered under PLAYPAUSE, which is the
					// key updatePlaybackControls enables and under which the play/pause action is
					// wired.
					this.btnPlayPauseSegment = makeToolbarButton(ActionResource.PLAY);
					componentGroup.add(btnPlayPauseSegment);
					registerComponent(ActionResource.PLAYPAUSE, btnPlayPauseSegment);
				}
				
				// replay
				if (Defaults.instance.getProperty(ActionResource.REPLAY_SEGMENT, Boolean.TRUE).equals(Boolean.TRUE)) {
					this.btnReplaySegment = makeToolbarButton(ActionResource.REPLAY_SEGMENT);
					componentGroup.add(btnReplaySegment);
					registerComponent(ActionResource.REPLAY_SEGMENT, btnReplaySegment);
				}
				
				//use stop icon
				ImageIcon stopIcon = IconUtils.getMediaIcon("Stop", 32);
				// stop
				ShortnameToolBarButton btnStopSegment = makeToolbarButton(ActionResource.STOP_AUDIO);
				// The stop button keeps its action from STOP_AUDIO but shows a 32 pixel media icon
				// instead of the resource's own.
				btnStopSegment.setIcon(stopIcon);
				componentGroup.add(btnStopSegment);
				registerComponent(ActionResource.STOP_AUDIO, btnStopSegment);
			}
			return componentGroup;
	}
	

	// fills the confirm popup with one menu item per available action
	private void rebuildConfirmPopup() {
		// Emptied first because setActionsFromMap calls this once per popup action it meets; items
		// are then added in the fixed order confirm, unconfirm, unsure, whatever order the map
		// yields them.
		confirmPopup.removeAll();
		
		if (confirmSegmentAction != null)
			confirmPopup.add(menuItemForCustomAction(confirmSegmentAction));
		
		if (unconfirmSegmentAction != null)
			confirmPopup.add(menuItemForCustomAction(unconfirmSegmentAction));
		
		if (markSegmentUnsureAction != null)
			confirmPopup.add(menuItemForCustomAction(markSegmentUnsureAction));	
	}
	
	/**
	 * The menu item shows the action's tool tip text as its label, adds the 16 pixel icon only
	 * when one exists, and forwards its click event to the action unchanged.
	 */
	private JMenuItem menuItemForCustomAction(final CustomAction action) {
		JMenuItem item = new JMenuItem();
		item.setText(action.getResources().getToolTipText());
		if (action.getResources().getIcon16() != null)
			item.setIcon(action.getResources().getIcon16());
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				action.actionPerformed(e);
			}
		});
		return item;
	}


	

	/**
	 * Built only when a main player exists; the slider runs from 0 to 100 and starts at 100.
	 */
	private ComponentGroup makeVolumeControl() {
		ComponentGroup componentGroup = new ComponentGroup();

		volumeSlider.addChangeListener(
				TranscriptionController.instance().volumeListener());
		// With a major spacing of 25 and minor spacing of 5 the slider shows major ticks at 0, 25,
		// 50, 75 and 100 with four minor ticks between each pair.
		volumeSlider.setMajorTickSpacing(25);
		volumeSlider.setMinorTickSpacing(5);
		volumeSlider.setPaintTicks(true);

		JPanel pnlVolumeSlider = new JPanel();
		pnlVolumeSlider.setLayout(new BoxLayout(pnlVolumeSlider, BoxLayout.X_AXIS));
		LineBorder tubiBorder = new LineBorder(Color.GRAY, 1, true);
		TitledBorder volumeBorder = new TitledBorder(tubiBorder,
			GUILabels.instance().label(GUILabels.Constants.VOLUME));
		pnlVolumeSlider.setBorder(volumeBorder);
		pnlVolumeSlider.add(volumeSlider);

		// The panel height is its preferred height less 15 pixels, for example 60 becomes 45; the
		// width may shrink to 100 but never grows past 150.
		int sliderHeight = pnlVolumeSlider.getPreferredSize().height - 15;
		pnlVolumeSlider.setMinimumSize(new Dimension(100, sliderHeight));
		pnlVolumeSlider.setPreferredSize(new Dimension(150, sliderHeight));
		pnlVolumeSlider.setMaximumSize(new Dimension(150, sliderHeight));

		componentGroup.add(pnlVolumeSlider);
		
		// Puts the playback buttons into the CLOSED state, all disabled; this reaches only
		// components and actions already present in the two maps.
		updatePlaybackControls(AudioPlayer.PlayerState.CLOSED);
		
		return componentGroup;
	}
	
	
	
	/***** CONTROL UPDATE AND STATE MANAGEMENT *****/
	
	// a component has been registered for an action resource
	private void registerComponent(ActionResource actionResource, JComponent component) {
		// If the action for this resource arrived earlier, it is attached now; otherwise
		// registerAction does the attaching later.
		componentActionMap.put(actionResource, component);
		if (actionMap.containsKey(actionResource))
			setComponentActionIfSupported(component, actionMap.get(actionResource));
	}
	
	// an action reference has been set directly
	private void registerAction(ActionResource actionResource, CustomAction action) {
		// Mirror of registerComponent, so the pairing works whichever of the two calls comes
		// first; a second call for the same key replaces the earlier entry.
		actionMap.put(actionResource, action);
		if (componentActionMap.containsKey(actionResource))
			setComponentActionIfSupported(componentActionMap.get(actionResource), action);
	}
	
	/**
	 * Sets the border from the action's "Checked" value, a lowered bevel when it is Boolean.TRUE
	 * and an empty titled border otherwise, then for buttons installs the action and its resource
	 * properties.
	 */
	private void setComponentActionIfSupported(final JComponent component, final CustomAction action) {
		// Toggle button additions
		if (action.getValue("Checked") == Boolean.TRUE) {
			// use the first that works:
			try {
				// The soft bevel factory method exists only from Java 7 on; on older runtimes the
				// NoSuchMethodError falls through to the plain lowered bevel.
				component.setBorder(BorderFactory.createLoweredSoftBevelBorder());
			} catch (NoSuchMethodError e) {
				try {
					component.setBorder(BorderFactory.createLoweredBevelBorder());
				} catch (NoSuchMethodError e2) {
					e2.printStackTrace();
				}
			}
		} else {
			component.setBorder(BorderFactory.createTitledBorder(""));
		}
		
		// Buttons get the action itself, so enabling and firing follow it, and then the label,
		// tool tip and icon from the action's resource.
		if (component instanceof JButton) {
			((ShortnameToolBarButton) component).setAction(action);
			((ShortnameToolBarButton) component).setPropertiesFromResource(action.getResources());
			
			// checkbox actions: show the checked state (pressed = checked) as border
			if (action.getValue("Is Checkbox") == Boolean.TRUE) {
				// For checkbox actions, the border keeps following later changes of the "Checked"
				// value: lowered bevel when checked, empty titled border when not.
				action.addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if (evt.getPropertyName() == "Checked") {
							if (action.getValue("Checked") == Boolean.TRUE) {
								component.setBorder(BorderFactory.createLoweredSoftBevelBorder());
							} else {
								component.setBorder(BorderFactory.createTitledBorder(""));
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Changes both the registered component and the registered action for the resource; a resource
	 * missing from either map is skipped for that map.
	 */
	private void setActionEnabled(ActionResource actionResource, boolean enabled) {
		if (componentActionMap.containsKey(actionResource))
			componentActionMap.get(actionResource).setEnabled(enabled);
		if (actionMap.containsKey(actionResource))
			actionMap.get(actionResource).setEnabled(enabled);
	}
	
	/**
	 * CLOSED disables all three controls, STOPPED allows only play, PAUSED and PLAYING allow
	 * play/pause, replay and stop; only PLAYING gives the play/pause button the pause look.
	 */
	private void updatePlaybackControls(AudioPlayer.PlayerState newState) {
		switch (newState) {
		case CLOSED:
			//disable
			setActionEnabled(ActionResource.PLAYPAUSE, false);
			if (btnPlayPauseSegment != null)
				btnPlayPauseSegment.setPropertiesFromResource(ActionResource.PLAY);
			setActionEnabled(ActionResource.REPLAY_SEGMENT, false);
			setActionEnabled(ActionResource.STOP_AUDIO, false);
			break;

		case STOPPED:
			//state before playing
			setActionEnabled(ActionResource.PLAYPAUSE, true);
			if (btnPlayPauseSegment != null)
				btnPlayPauseSegment.setPropertiesFromResource(ActionResource.PLAY);
			setActionEnabled(ActionResource.REPLAY_SEGMENT, false);
			setActionEnabled(ActionResource.STOP_AUDIO, false);
			break;
			
		case PAUSED:
			setActionEnabled(ActionResource.PLAYPAUSE, true);
			if (btnPlayPauseSegment != null)
				btnPlayPauseSegment.setPropertiesFromResource(ActionResource.PLAY);
			setActionEnabled(ActionResource.REPLAY_SEGMENT, true);
			setActionEnabled(ActionResource.STOP_AUDIO, true);
			break;

		case PLAYING:
			setActionEnabled(ActionResource.PLAYPAUSE, true);
			if (btnPlayPauseSegment != null)
				btnPlayPauseSegment.setPropertiesFromResource(ActionResource.PAUSE);
			setActionEnabled(ActionResource.REPLAY_SEGMENT, true);
			setActionEnabled(ActionResource.STOP_AUDIO, true);
			break;
			
		}
	}
	
	/**
	 * Entries in supportedActions are paired with their buttons; the confirm related actions are
	 * only stored in fields, since the confirm button gets its action from
	 * updateConfirmSegmentButton.
	 */
	public void setActionsFromMap(Map<ActionResource, CustomAction> actionMap) {
		for (Map.Entry<ActionResource, CustomAction> actionEntry : actionMap.entrySet()) {
			if (supportedActions.contains(actionEntry.getKey()))
				registerAction(actionEntry.getKey(), actionEntry.getValue());
			
			switch (actionEntry.getKey()) {
			// CONFIRM_SEGMENT is not in supportedActions, so this field is the only place that
			// action is kept until the confirm button is next updated.
			case CONFIRM_SEGMENT:
				this.confirmSegmentNextAction = actionEntry.getValue();
				break;
			case MARK_AS_CORRECT:
				this.confirmSegmentAction = actionEntry.getValue();
				// Each of the three popup actions triggers a full rebuild, so the popup always
				// lists exactly the popup actions set so far.
				rebuildConfirmPopup();
				break;
			case UNCONFIRM_SEGMENT:
				this.unconfirmSegmentAction = actionEntry.getValue();
				rebuildConfirmPopup();
				break;
			case MARK_SEGMENT_UNSURE:
				this.markSegmentUnsureAction = actionEntry.getValue();
				rebuildConfirmPopup();
				break;
			default:
				break;
			}
		}
	}
	
	// prepare the next selection
	private void updateConfirmSegmentButton(Selection selection) {
		// Decides enabled state, action, label and tool tip of the confirm button from the given
		// selection, the list model's current selection, the segment's confidence and the recorder
		// state.
		boolean isLastSegment = !navigationModel.hasSuccessor(selection);

		boolean segmentSelected = false;
		boolean isConfirmed = false;
		
		// Selections of any other kind leave both flags false, so the confirm button and its
		// dropdown end up disabled.
		if (selection instanceof SegmentAudioSelection || selection instanceof SegmentSelection) {
			// get the segment (to be specific about which object is selected)
			Segment curSegment = null;
			if (selection instanceof SegmentAudioSelection)
				curSegment = ((SegmentAudioSelection) selection).getSegment();
			else if (selection instanceof SegmentSelection)
				curSegment = ((SegmentSelection) selection).getSegment();
			
			// only enabled if the segment is the one currently selected in the list model
			if (segmentsListModel.getCurrentSelection() instanceof SegmentAudioSelection
				&& ((SegmentAudioSelection) segmentsListModel.getCurrentSelection()).getSegment() == curSegment) {
				// The segment is compared by identity with the one in the list model's current
				// selection, so a selection for another segment keeps the button disabled.
				segmentSelected = true;
			} else if (segmentsListModel.getCurrentSelection() instanceof SegmentSelection
				&& ((SegmentSelection) segmentsListModel.getCurrentSelection()).getSegment() == curSegment) {
				segmentSelected = true;
			}
			
			// check if confirmed:
			isConfirmed = (curSegment.getAnnotation(curSegment.getActiveSupervisionMode()).getConfidence() ==
					DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT);
		}
		
		// while recording, the confirm button is labeled 'already correct'
		boolean currentlyRecording = false;
		// Without a recorder the state counts as not recording.
		if (TranscriptionController.instance().getRecorder() != null)
			currentlyRecording = (TranscriptionController.instance().getRecorder().getState() ==
				AudioRecorder.AudioRecorderState.RECORDING);

		// The dropdown follows the confirm button, so the popup actions are only reachable for the
		// selected segment.
		this.confirmButton.setEnabled(segmentSelected);
		this.confirmDropdownButton.setEnabled(segmentSelected);
		
		// confirm button *toggles* confirmation state when the segment is already confirmed:
		if (isConfirmed && !currentlyRecording) {
			// A confirmed segment turns the button into unconfirm, unless recording is in
			// progress, where the confirm path is kept.
			this.confirmButton.setAction(unconfirmSegmentAction);
			this.confirmButton.setProperties(GUILabels.instance().label(
				GUILabels.Constants.UNCONFIRM), ActionResource.UNCONFIRM_SEGMENT.getToolTipText(),
				ActionResource.UNCONFIRM_SEGMENT.getIcon24());

		} else {
			this.confirmButton.setAction(confirmSegmentNextAction);
			String tooltip = null;
			// Tool tips by case: not last and recording gives ALREADY_CORRECT_NEXT, not last and
			// idle the CONFIRM_SEGMENT tool tip, last and recording ALREADY_CORRECT, last and idle
			// CONFIRM.
			if (!isLastSegment) {
				if (currentlyRecording) {
					tooltip = GUILabels.instance().label(GUILabels.Constants.ALREADY_CORRECT_NEXT);
				} else {
					tooltip = ActionResource.CONFIRM_SEGMENT.getToolTipText();
				}
			} else {
				if (currentlyRecording) {
					tooltip = GUILabels.instance().label(GUILabels.Constants.ALREADY_CORRECT);
				} else {
					tooltip = GUILabels.instance().label(GUILabels.Constants.CONFIRM);
				}
			}
			// The visible text depends only on recording; for example the last segment,
			// unconfirmed and while recording, shows ALREADY_CORRECT both as text and as tool tip.
			String text = (currentlyRecording ?
					GUILabels.instance().label(GUILabels.Constants.ALREADY_CORRECT) :
					GUILabels.instance().label(GUILabels.Constants.CONFIRM));
			this.confirmButton.setProperties(
				text, tooltip, ActionResource.CONFIRM_SEGMENT.getIcon24());
		}
		
		// set after setProperties
		this.confirmButton.getAction().setEnabled(segmentSelected);
	}
	
	
	/**
	 * Re-evaluates the confirm button when the selection changes or when the list contents change.
	 */
	private class SegmentsListListener implements SegmentListModel.SegmentListDataListener {
		public void selectionChanged(Selection newSelection) {
			updateConfirmSegmentButton(newSelection);
		}
		
		public void contentsChanged() {
			// Content changes, such as a changed confidence, are applied to the current selection
			// of the list model rather than to any event argument.
			updateConfirmSegmentButton(segmentsListModel.getCurrentSelection());
		}

		public void selectionChangeFinished(Selection newSelection) {
			// ignore for now
		}
		
		@Override
		public void segmentationChanged(List<Segment> newSegments) {
			// ignored
		}
	}

	
	
	
	/**
	 * Each button takes its appearance from the resource and has its orientation refreshed before
	 * it is placed in a group.
	 */
	private ShortnameToolBarButton makeToolbarButton(ActionResource actionResource) {
		// not a toggle button:
		ShortnameToolBarButton btn = new ShortnameToolBarButton(actionResource);
		btn.refreshOrientation();
		return btn;
	}
	
	// with dropdown button functionality
	private ToolBarDropdownButton makeToolbarDropdownButton(ShortnameToolBarButton dropdownButton, JPopupMenu popupMenu) {
		// The inner button's orientation is refreshed before it is wrapped together with the popup
		// menu.
		dropdownButton.refreshOrientation();
		return new ToolBarDropdownButton(dropdownButton, popupMenu);
	}
	
	
	
	/**
	 * Registers the toolbar's state listener on the given audio players.
	 */
	private void initializeAudioPlayers(
			final AudioPlayer mainPlayer,
			final AudioPlayer... secondaryPlayers) {
		// A second call is rejected, so the same listener is never added twice to a player.
		if (this.audioPlayerListener != null)
			throw new UnsupportedOperationException(
					"audio players may only be initialized once");

		this.audioPlayerListener = new AudioListener();
		
		// A null main player is skipped; the secondary players are not checked for null.
		if (mainPlayer != null)
			mainPlayer.addStateListener(this.audioPlayerListener);
		
		// With the factory's default empty array this loop adds nothing.
		for (AudioPlayer secondary : secondaryPlayers) {
			secondary.addStateListener(this.audioPlayerListener);
		}
	}

	/** Dynamically updates playback controls  */
	private class AudioListener implements AudioPlayerStateListener {
		/**
		 * All players share this listener, so the buttons reflect whichever player reported a
		 * state change last.
		 */
		public void playerStateChanged(AudioPlayer sender) {
			updatePlaybackControls(sender.getState());
		}
	}
	
	
	/**
	 * Callers set the public fields first and then call createTranscriptionControlPanel; each call
	 * creates a new tool bar from the current field values.
	 */
	public static class Factory {
		
		public boolean displayNavigationOrderSelection = false;
		public boolean displayConfidenceFilter = false; // not implemented yet
		public AudioPlayer mainPlayer = null;
		public AudioPlayer[] secondaryPlayers = new AudioPlayer[0];
		public AudioRecorder respeakingRecorder = null;
		
		public SegmentListModel segmentsListModel = null;
		public NavigationModel navigationModel = null;
		
		
		
		/**
		 * The order matters: mainPlayer is set before the playback group reads it, every group is
		 * added before layoutControls, and listeners are attached only after the bar is built.
		 */
		public TranscriptionToolBar createTranscriptionControlPanel(KeyboardShortcutController keyboardShortcutController) {
			final TranscriptionToolBar transcriptionToolBar = new TranscriptionToolBar(keyboardShortcutController);
			
			// audio:
			transcriptionToolBar.mainPlayer = mainPlayer;
			
			// Must precede makeNavigationControls, which adds the panel only when it already
			// exists.
			if (displayNavigationOrderSelection)
				transcriptionToolBar.prepareConfidenceNavigationPanel();
			
			transcriptionToolBar.addComponentGroup(transcriptionToolBar.makeNavigationControls());
			// The playback group is always added, even without a main player, because it carries
			// the confirm button.
			transcriptionToolBar.addComponentGroup(transcriptionToolBar.makePlaybackControls());
			
			//volume
			if (mainPlayer != null)
				transcriptionToolBar.addComponentGroup(transcriptionToolBar.makeVolumeControl());
			
			// Called once after every group has been added.
			transcriptionToolBar.layoutControls();
		
			
			// models
			transcriptionToolBar.segmentsListModel = segmentsListModel;
			// Assigned after the groups are built, so the list model and navigation model are in
			// place before list events can update the confirm button.
			transcriptionToolBar.navigationModel = navigationModel;
			
			if (segmentsListModel != null)
				segmentsListModel.addListDataListener(transcriptionToolBar.new SegmentsListListener());
			
			// Called last, after the volume control has already set the CLOSED state, so player
			// events arrive only once all controls exist.
			transcriptionToolBar.initializeAudioPlayers(mainPlayer, secondaryPlayers);
			
			return transcriptionToolBar;
		}
		
	}
	
	/**
	 * Keeps the tool tips of registered components in step with the current shortcut assignments.
	 */
	private class KeyboardShortcutChangedListener implements KeyboardShortcutController.KeyboardShortcutChangedListener {

		@Override
		public void shortcutsChanged(KeyboardShortcutController source) {
			// Replaces each registered component's tool tip with the shortcut summary for its
			// resource; components outside componentActionMap, such as the confirm button, keep
			// their tool tips.
			for (Map.Entry<ActionResource, JComponent> entry: componentActionMap.entrySet()) {
				entry.getValue().setToolTipText(
						KeyboardShortcutSummarizer.toolTipSummaryForActionIfDefined(source.getShortcutsList(), entry.getKey()));
			}
		}
		
	}
	

	
}
