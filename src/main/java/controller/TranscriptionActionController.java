/*
 * Wraps each user command of the transcription view as a Swing action: every inner class extends
 * CustomAction and forwards performCustomAction to a TranscriptionController method, to the
 * visible-area model that controller exposes, or to a stored Defaults property. The actions are
 * non-static inner classes, so they can only be created through an instance of this class, and
 * they share its controller reference and its single upload thread. Checkbox-style actions keep a
 * "Checked" value that they set from a stored property when built and refresh after every toggle.
 * Audio load failures in play and replay are shown in a dialog, while failed property writes are
 * only printed.
 */
package controller;

import actions.ActionResource;
import actions.CustomAction;

import datamodels.segment.DiscreteConfidenceLevel;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;

import properties.Defaults;
import properties.FeatureProperties;
import properties.PropertiesCollection;

import selection.AudioSelection;
import selection.Selection;

import view.MainWindow;
import view.models.TimeAlignedSegmentPositionModel;
import view.segment.SegmentTextEditor;

public class TranscriptionActionController {
	
	/**
	 * Target of most actions; ToggleAutorepeatPlaybackAction, SpellCheckAllSegmentsAction and
	 * SaveTranscriptionAction call TranscriptionController.instance() instead.
	 */
	private final TranscriptionController transcriptionController;
	
	/**
	 * One worker thread, so uploads run one at a time, in the order they were requested, and never
	 * on the thread that fired the action.
	 */
	private final ExecutorService uploadThreadPool = Executors.newSingleThreadExecutor(); 
	
	/**
	 * The controller must be supplied here because every inner action that uses the field reads it
	 * through this outer instance when it fires.
	 */
	public TranscriptionActionController(final TranscriptionController transcriptionController) {
		this.transcriptionController = transcriptionController;
	}
	
	/**
	 * Opens the confidence threshold window.
	 */	
	public class ShowConfidenceThresholdWindowAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent event) {
			transcriptionController.showConfidenceThresholdWindow();
		}
	}
	
	/**
	 * Uploads the segments on a separate upload thread.
	 */
	public class UploadSegmentsAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		UploadSegmentsAction() {
			// Starts disabled, so components bound to this action stay inactive until
			// setEnabled(true) is called on it.
			setEnabled(false);
		}
		@Override
		protected void performCustomAction(final ActionEvent event) {
			// Queues the upload and returns at once; with a single worker, a second request made
			// while an upload runs waits behind it rather than running in parallel.
			uploadThreadPool.execute(new Runnable() { public void run() {
				transcriptionController.uploadSegments();
			} });
		}
	}

	/**
	 * Plays the active selection.
	 */
	public class PlayAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent event) {
			try {
				transcriptionController.activePlayerPlay();
			} catch (final IOException e) {
				// The message is shown in a modal dialog over the main window and also printed,
				// and the play request then ends without further action.
				JOptionPane.showMessageDialog(MainWindow.instance(), "Error loading file: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Activates/deactivates audio autorepeat.
	 */
	public class ToggleAutorepeatPlaybackAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public ToggleAutorepeatPlaybackAction() {
			// Initial state comes from the stored property; with the fallback false, a missing
			// property shows unchecked, and equals(true) is false for any value that is not
			// Boolean true.
			putValue("Checked", Defaults.instance.getProperty(FeatureProperties.AUTO_REPEAT_PLAYBACK, false).equals(true));
			putValue("Is Checkbox", true);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			try {
				// Inverts the stored flag; the fallback here is true, so when the property is
				// missing the first toggle stores false.
				final boolean checked = !((Boolean) Defaults.instance.getProperty(FeatureProperties.AUTO_REPEAT_PLAYBACK, true));
				Defaults.instance.setProperty(FeatureProperties.AUTO_REPEAT_PLAYBACK, checked);
				// Reached only after the write succeeded, because an exception from setProperty
				// skips the rest of the try block.
				TranscriptionController.instance().setAutorepeat(checked);
			} catch (PropertiesCollection.IllegalModificationException e) {
				e.printStackTrace();
			}
			// Re-reads the property instead of reusing the computed value, so the checkbox matches
			// what was actually stored even when the write failed.
			putValue("Checked", Defaults.instance.getProperty(FeatureProperties.AUTO_REPEAT_PLAYBACK, false).equals(true));
		}
	}
	
	/**
	 * Replays the current selection.
	 */
	public class ReplayAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public ReplayAction() {
			setResources(ActionResource.REPLAY_SEGMENT);
		}
		@Override
		protected void performCustomAction(final ActionEvent event) {
			try {
				transcriptionController.activePlayerReplay();
			} catch (final IOException e) {
				JOptionPane.showMessageDialog(MainWindow.instance(), "Error loading file: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Pauses the currently running replay.
	 */
	public class PauseAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent event) {
			transcriptionController.activePlayerPause();
		}
	}
	
	/**
	 * Toggles between playing and pausing the active player.
	 */
	public class PlayPauseAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent event) {
			transcriptionController.activePlayerTogglePlayPause();
		}
	}	

	/**
	 * Stops the currently running replay.
	 */
	public class StopAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent event) {
			transcriptionController.activePlayerStopAudio();
		}
	}
	
	/**
	 * Extends the current audio selection to the end of the audio.
	 */
	public class SelectAudioUntilEndAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent e) {
			final Selection curSelection = transcriptionController.getCurrentSelection();
			// Any other kind of selection is ignored and the current selection stays as it is.
			if (curSelection instanceof AudioSelection) {
				final AudioSelection curAudioSelection = (AudioSelection) curSelection;
				// Keeps the start time and passes no end, which the player takes as the end of the
				// audio.
				final Selection newSelection = new AudioSelection(curAudioSelection.getSpeechAudio(), curAudioSelection.getTimeFrom(), null);
				// A new selection object is passed in, and the current one is not modified.
				transcriptionController.select(newSelection);
			}
		}
	}
	
	/**
	 * Scrolls down by one elementary scrolling unit.
	 */
	public class ScrollDownAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent event) {
			// The new position is the current one plus one unit, e.g. 100 + 10 = 110; no bounds
			// are applied here, so any limit on the range is left to scrollTo.
			transcriptionController.getVisibleAreaModel().scrollTo(
					transcriptionController.getVisibleAreaModel().getVisiblePos() +
					transcriptionController.getVisibleAreaModel().elementaryScrollingUnit());
		}
	}
	
	/**
	 * Scrolls up by one elementary scrolling unit.
	 */
	public class ScrollUpAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent event) {
			// This mirrors scrolling down: 100 - 10 = 90. Near the top, a negative value such as 5
			// - 10 = -5 is handed to scrollTo unchanged.
			transcriptionController.getVisibleAreaModel().scrollTo(
					transcriptionController.getVisibleAreaModel().getVisiblePos() -
					transcriptionController.getVisibleAreaModel().elementaryScrollingUnit());
		}
	}
	
	/**
	 * Scrolls down by the visible extent minus one elementary scrolling unit.
	 */
	public class PageDownAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent event) {
			// Advances by one view less one unit, so the last unit of the old view stays visible:
			// position 100, extent 500 and unit 10 give 100 + 500 - 10 = 590.
			transcriptionController.getVisibleAreaModel().scrollTo(
					transcriptionController.getVisibleAreaModel().getVisiblePos() +
					transcriptionController.getVisibleAreaModel().getVisibleExtent() -
					transcriptionController.getVisibleAreaModel().elementaryScrollingUnit());
		}
	}
	
	/**
	 * Scrolls up by the visible extent minus one elementary scrolling unit.
	 */
	public class PageUpAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent event) {
			// Applies the same overlap in the other direction: 600 - 500 + 10 = 110, so the old
			// top strip from 600 to 610 stays visible at the bottom of the new view.
			transcriptionController.getVisibleAreaModel().scrollTo(
					transcriptionController.getVisibleAreaModel().getVisiblePos() -
					transcriptionController.getVisibleAreaModel().getVisibleExtent() +
					transcriptionController.getVisibleAreaModel().elementaryScrollingUnit());
		}
	}
		
	/**
	 * Zooms by the elementary zooming factor.
	 */
	public class ZoomInAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent event) {
			// Uses the model's own step, so this action and ZoomOutAction always use the same
			// factor.
			transcriptionController.getVisibleAreaModel().zoomByFactor(transcriptionController.getVisibleAreaModel().elementaryZoomingFactor());
		}
	}
	
	/**
	 * Zooms by the inverse of the elementary zooming factor.
	 */
	public class ZoomOutAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent event) {
			// Inverse of the zoom-in step, e.g. a factor of 2 becomes 1. / 2 = 0.5; the 1. literal
			// keeps the division in floating point.
			transcriptionController.getVisibleAreaModel().zoomByFactor(1. / transcriptionController.getVisibleAreaModel().elementaryZoomingFactor());
		}
	}
	
	/**
	 * Prompts for shifting the audio.
	 */
	public class ShiftAudioAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent event) {
			transcriptionController.promptShiftAudio();
		}
	}
	
	/**
	 * Switches to <i>edit</i> mode, if applicable.
	 */
	public class EnterEditAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent event) {
			transcriptionController.enterEditModeIfApplicable();
		}
	}
	
	/**
	 * Switches to <i>edit</i> mode and selects the first token, if applicable.
	 */
	public class EnterEditFirstTokenAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent event) {
			transcriptionController.enterEditModeAndSelectFirstTokenIfApplicable();
		}
	}
	
	/**
	 * Updates the confidence threshold.
	 */
	public class SetConfidenceThresholdAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent event) {
			transcriptionController.updateConfidenceThreshold();
		}
	}
	
	/**
	 * Confirms the current segment with double-checking.
	 */
	public class ConfirmSegmentDoubleCheckAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public ConfirmSegmentDoubleCheckAction() {
			// Shares ActionResource.CONFIRM_SEGMENT with ConfirmSegmentDoubleCheckOrNextAction;
			// the two differ only in the controller method they call.
			setResources(ActionResource.CONFIRM_SEGMENT);
		}
		@Override
		protected void performCustomAction(final ActionEvent event) {
			transcriptionController.confirmSegmentAndDoublecheck();
		}
	}
	
	/**
	 * Confirms the current segment with double-checking, or moves on to the next one.
	 */
	public class ConfirmSegmentDoubleCheckOrNextAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public ConfirmSegmentDoubleCheckOrNextAction() {
			// Same resource as ConfirmSegmentDoubleCheckAction; the "or next" behaviour lies
			// entirely in confirmSegmentAndDoublecheckOrNext.
			setResources(ActionResource.CONFIRM_SEGMENT);
		}
		@Override
		protected void performCustomAction(final ActionEvent event) {
			transcriptionController.confirmSegmentAndDoublecheckOrNext();
		}
	}
	
	/**
	 * Confirms the current segment and moves on to the next one.
	 */
	public class ConfirmSegmentNextAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public ConfirmSegmentNextAction() {
			// Uses its own resource, unlike the two double-check variants, which share one.
			setResources(ActionResource.CONFIRM_SEGMENT_NEXT);
		}
		@Override
		protected void performCustomAction(final ActionEvent event) {
			transcriptionController.confirmSegmentNext();
		}
	}
	
	/**
	 * Marks the current segment as unsure and moves on to the next one.
	 */
	public class SegmentUnsureNextAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public SegmentUnsureNextAction() {
			setResources(ActionResource.SEGMENT_UNSURE_NEXT);
		}
		@Override
		protected void performCustomAction(final ActionEvent event) {
			transcriptionController.segmentUnsureNext();
		}
	}

	/**
	 * Sets the confidence level of the selected element to {@link DiscreteConfidenceLevel#CONFIRMED_AS_CORRECT}.
	 */
	public class ConfirmSegmentAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public ConfirmSegmentAction() {
			setResources(ActionResource.MARK_AS_CORRECT);
		}
		@Override
		protected void performCustomAction(final ActionEvent event) {
			// Confirm, mark-unsure and unconfirm all go through setSegmentConfidence and differ
			// only in the level passed.
			transcriptionController.setSegmentConfidence(DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT);
		}
	}
	
	/**
	 * Sets the confidence level of the selected element to {@link DiscreteConfidenceLevel#MARKED_AS_UNSURE}.
	 */
	public class MarkSegmentUnsureAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public MarkSegmentUnsureAction() {
			setResources(ActionResource.MARK_SEGMENT_UNSURE);
		}
		@Override
		protected void performCustomAction(final ActionEvent event) {
			transcriptionController.setSegmentConfidence(DiscreteConfidenceLevel.MARKED_AS_UNSURE);
		}
	}
	
	/**
	 * Sets the confidence level of the selected element to {@link DiscreteConfidenceLevel#MARKED_AS_INCORRECT}.
	 */
	public class UnconfirmSegmentAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public UnconfirmSegmentAction() {
			setResources(ActionResource.UNCONFIRM_SEGMENT);
		}
		@Override
		protected void performCustomAction(final ActionEvent event) {
			transcriptionController.setSegmentConfidence(DiscreteConfidenceLevel.MARKED_AS_INCORRECT);
		}
	}

	/**
	 * Toggles the waveform view.
	 */
	public class ToggleWaveFormAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(final ActionEvent event) {
			// Toggles without tracking any checkbox state; ToggleShowWaveFormAction calls the same
			// method and also updates "Checked".
			transcriptionController.toggleWaveFormView();
		}
	}
	
	/**
	 * Checkbox variant of toggling the waveform view; checked while the waveform is shown.
	 */
	public class ToggleShowWaveFormAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public ToggleShowWaveFormAction() {
			// Checked only when the preferred model type is exactly the
			// TimeAlignedSegmentPositionModel class; a missing property (null) or any other class,
			// subclasses included, leaves it unchecked.
			if (Defaults.instance.getProperty(FeatureProperties.PREFERRED_SEGMENT_POSITION_MODEL_TYPE, null) == TimeAlignedSegmentPositionModel.class)
				putValue("Checked", true);
			else
				putValue("Checked", false);
			putValue("Is Checkbox", true);
		}
		@Override
		protected void performCustomAction(final ActionEvent event) {
			transcriptionController.toggleWaveFormView();
			// State is read back from the controller rather than from a property, so the checkbox
			// follows whether the waveform is shown after the toggle.
			putValue("Checked", transcriptionController.isWaveformShown());
		}
	}
	
	/**
	 * Toggles the information panel.
	 */
	public class ToggleShowInfoPanelAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(ActionEvent event) {
			transcriptionController.toggleInfoPanel();
		}
	}
	
	/**
	 * Toggles spellchecking of segments.
	 */
	public class ToggleSpellCheckSegmentsAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public ToggleSpellCheckSegmentsAction() {
			putValue("Checked", Defaults.instance.getProperty(FeatureProperties.SPELL_CORRECT_SEGMENTS, false).equals(true));
			putValue("Is Checkbox", true);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			try {
				// Same invert-and-store pattern as the autorepeat toggle, with the fallback true
				// for a missing property, but no other component is told of the change here.
				Defaults.instance.setProperty(FeatureProperties.SPELL_CORRECT_SEGMENTS, !((Boolean) Defaults.instance.getProperty(FeatureProperties.SPELL_CORRECT_SEGMENTS, true)));
			} catch (PropertiesCollection.IllegalModificationException e) {
				e.printStackTrace();
			}
			putValue("Checked", Defaults.instance.getProperty(FeatureProperties.SPELL_CORRECT_SEGMENTS, false).equals(true));
		}
	}
	
	/**
	 * Toggles the segments tutorial setting.
	 */
	public class ToggleSegmentsTutorialAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public ToggleSegmentsTutorialAction() {
			putValue("Checked", Defaults.instance.getProperty(FeatureProperties.SEGMENTS_TUTORIAL, false).equals(true));
			putValue("Is Checkbox", true);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			try {
				// Only the stored setting changes; this action starts nothing itself.
				Defaults.instance.setProperty(FeatureProperties.SEGMENTS_TUTORIAL, !((Boolean) Defaults.instance.getProperty(FeatureProperties.SEGMENTS_TUTORIAL, true)));
			} catch (PropertiesCollection.IllegalModificationException e) {
				e.printStackTrace();
			}
			putValue("Checked", Defaults.instance.getProperty(FeatureProperties.SEGMENTS_TUTORIAL, false).equals(true));
		}
	}
	
	/**
	 * Spellchecks all segments on the main executor.
	 */
	public class SpellCheckAllSegmentsAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public SpellCheckAllSegmentsAction() {
			setResources(ActionResource.SPELLCHECK_ALL_SEGMENTS);
		}
		@Override
		protected void performCustomAction(ActionEvent e) {
			// Runs on MainController.MAIN_EXECUTOR, not on the upload thread, so a spellcheck does
			// not wait behind queued uploads, and the action returns before checking finishes.
			MainController.MAIN_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					TranscriptionController.instance().spellCheckAllSegments();
				} });
		}
	}
	
	/**
	 * Toggles spellchecking in the background.
	 */
	public class ToggleSpellCheckInBackgroundAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public ToggleSpellCheckInBackgroundAction() {
			putValue("Checked", Defaults.instance.getProperty(FeatureProperties.SPELL_CORRECT_IN_BACKGROUND, false).equals(true));
			putValue("Is Checkbox", true);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			try {
				Defaults.instance.setProperty(FeatureProperties.SPELL_CORRECT_IN_BACKGROUND, !((Boolean) Defaults.instance.getProperty(FeatureProperties.SPELL_CORRECT_IN_BACKGROUND, true)));
			} catch (PropertiesCollection.IllegalModificationException e) {
				e.printStackTrace();
			}
			putValue("Checked", Defaults.instance.getProperty(FeatureProperties.SPELL_CORRECT_IN_BACKGROUND, false).equals(true));
			// Runs after the property and "Checked" are refreshed, and also when the write failed,
			// because it sits outside the try block.
			SegmentTextEditor.backgroundSpellcheckChanged();
		}
	}
	
	/**
	 * Saves the transcription in the background.
	 */
	public class SaveTranscriptionAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(ActionEvent e) {
			// Goes through TranscriptionController.instance() rather than the stored controller.
			TranscriptionController.instance().saveTranscriptionInBackground();
		}
	}
}
