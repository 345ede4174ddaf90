/*
 * Builds the status bar for the transcription view and attaches listeners that keep its zones up
 * to date. createStatusBar picks the zone names, creates the bar through StatusBar.Factory, then
 * registers a segment-list listener that rewrites the progress, edit-rate and selection zones on
 * each list event. When an audio player is given, it also registers a monitor listener that writes
 * the playback position. respeakingEnabled is read once per call and copied into the listener, so
 * it must be set before createStatusBar. Displaying progress also writes the remaining annotation
 * time into the project's attributes.
 */
package view.transcription;

import audio.AudioPlayer;
import audio.MonitorUpdateListener;

import controller.TranscriptionController;

import datamodels.MetaProject;
import datamodels.Project;
import datamodels.TranscriptionProgressModel;
import datamodels.segment.Recording;
import datamodels.segment.Segment;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import properties.FeatureProperties;

import selection.AudioSelection;
import selection.RecordingSegmentAudioSelection;
import selection.SegmentAudioSelection;
import selection.Selection;

import view.GUILabels;
import view.generalpurpose.StatusBar;
import view.models.SegmentListModel;

public class TranscriptionStatusBarFactory {

	public enum ZoneNames
	{
		PLAYBACK_POS,
		PLAYBACK_SEG,
		RECORDING_POS,
		RECORDING_SEG,
		PROGRESS,
		SAVING_STATE,
		WER
	}
	
	/**
	 * Changing this after a bar has been created has no effect on that bar, because each listener
	 * keeps its own copy of the value taken at creation.
	 */
	public boolean respeakingEnabled =false;

	//--------------------METHODS---------------
	public StatusBar createAudiolessStatusBar(Project project, SegmentListModel segmentsListModel) {
		// With a null player no monitor listener is added, so nothing from this factory ever
		// writes the PLAYBACK_POS zone.
		return createStatusBar(project,segmentsListModel,null);
	}

	public StatusBar createStatusBar(Project project, SegmentListModel segmentsListModel, AudioPlayer audioPlayer)
    {
	    StatusBar.Factory statusBarFactory=new StatusBar.Factory();
	    // These zones are always created; RECORDING_SEG is added below when respeaking is enabled,
	    // since the respeaking branches write to it.
	    statusBarFactory.zoneNames= new String[]{
	    		ZoneNames.PLAYBACK_SEG.toString(), //displays the selected selection segment index
	    		ZoneNames.PLAYBACK_POS.toString(), //displays the playback position
	    		ZoneNames.PROGRESS.toString(), //displays the transcription progression
	    		ZoneNames.WER.toString(), // displays confirmed transcription word error rate

	    		ZoneNames.SAVING_STATE.toString() //displays the saving status
	    	};
	    if(respeakingEnabled)
	    {
	    	// Grows the array by one slot; for example, the five base names become six, with
	    	// RECORDING_SEG at index 5.
	    	String[] zones = Arrays.copyOf(statusBarFactory.zoneNames, statusBarFactory.zoneNames.length+1);
	    	zones[zones.length-1] = ZoneNames.RECORDING_SEG.toString(); //displays the recording selection
	    	statusBarFactory.zoneNames = zones;
	    }
		
		StatusBar statusBar = statusBarFactory.createStatusBar();
		// The listener is created only after the bar exists, because its constructor may write the
		// progress zone at once; project must be non-null here, since that constructor calls
		// hasAttribute on it.
		segmentsListModel.addListDataListener(new SegmentsListListener(project,statusBar, respeakingEnabled));
		if(audioPlayer!=null)
		{
			//observes the playback position
			audioPlayer.addMonitorListener(new MyMonitorListener(statusBar));
		}
		
	    return statusBar;
    }
	
	//------------------MODEL LISTENERS----------------
	//SegmentList listener
	private static class SegmentsListListener implements SegmentListModel.SegmentListDataListener
	{
		private final StatusBar statusBar;
		private final boolean respeakingEnabled;
        private Project project;

		
		private SegmentsListListener(Project project, StatusBar statusBar, boolean respeakingEnabled)
        {
			this.statusBar=statusBar;
			this.respeakingEnabled=respeakingEnabled;
			this.project=project;
			// Progress is shown at construction only when both counters are present; otherwise the
			// PROGRESS zone stays empty until the first list event.
			if (this.project.hasAttribute(MetaProject.ProjectAttributes.NUM_SEGMENTS_ENABLED)
					&&this.project.hasAttribute(MetaProject.ProjectAttributes.NUM_SEGMENTS_TRANSCRIBED))
			{
				displayTranscriptionProgress();
			}
        }

		@Override
        public void contentsChanged()
        {
			//displays the progress information from the project attributes
			displayTranscriptionProgress();
        }

		@Override
        public void segmentationChanged(List<Segment> newSegments)
        {
			//displays the progress information from the project attributes
			displayTranscriptionProgress();
        }

        /**
         * Shared by all listener instances; "#.##" prints at most two decimals, so 3.14159 shows
         * as "3.14" and 5.0 as "5".
         */
        private static DecimalFormat decimalFormat = new DecimalFormat("#.##");

		private void displayTranscriptionProgress()
		{
			// The remaining time is stored in the project before the progress string is built from
			// it; when the controller returns null, the attribute keeps its previous value.
			Double remainingTime = TranscriptionController.instance().getRemainingTimeOrNull();
			if (remainingTime != null)
			{
				project.setAttribute(MetaProject.ProjectAttributes.REMAINING_ANNOTATION_TIME_SEC, remainingTime);
			}
			statusBar.setTextForZone(TranscriptionProgressModel.getLongStatusString(project),ZoneNames.PROGRESS.toString());
			// The edit-rate display takes precedence when both feature properties are TRUE; if
			// neither is TRUE, the WER zone is left unchanged.
			if(project!=null  && Boolean.TRUE.equals(project.getProperty(FeatureProperties.SHOW_EDIT_RATE_WHILE_TRANSCRIBING)))
			{
                Double editRate = TranscriptionProgressModel.getEditRateOrNull(project.getSegmentsResource().getCompleteSegmentsList());
                double[] editRateConfInterval = TranscriptionProgressModel.getEditRateConfIntervalOrNull(project.getSegmentsResource().getCompleteSegmentsList());
                if (editRate != null && editRateConfInterval != null)

                {
                    // The interval bounds are multiplied by 100 for display, while editRate is
                    // printed as returned.
                    statusBar.setTextForZone(
                    		"edit rate: "+decimalFormat.format(editRate)+
                            "% (90%conf: " + decimalFormat.format(editRateConfInterval[0]*100) +"~"+ decimalFormat.format(editRateConfInterval[1]*100) +"%)",
							ZoneNames.WER.toString());
                }
                else if (editRate != null)
                {
                    // When only the interval is null, the rate is shown without it; when editRate
                    // itself is null, the zone keeps its old text.
                    statusBar.setTextForZone("edit rate: "+decimalFormat.format(editRate)+"%",ZoneNames.WER.toString());
                }
            }
            else if(project!=null  && Boolean.TRUE.equals(project.getProperty(FeatureProperties.SHOW_SIMPLE_NUM_EDITS_WHILE_TRANSCRIBING)))
            {
            	// do a simple number of differences
            	int numEdits = TranscriptionProgressModel.getNumSignificantEdits(project.getSegmentsResource().getCompleteSegmentsList());
				int numTokens = TranscriptionProgressModel.getNumConfirmedTokens(project.getSegmentsResource().getCompleteSegmentsList());
				// With no confirmed tokens the ratio would divide by zero, so only the edit count
				// is shown.
				if(numTokens == 0){
					statusBar.setTextForZone("Number of edits: "+ decimalFormat.format(numEdits) ,ZoneNames.WER.toString());

					}
				else {
					// The percentage is truncated to an int; for example, 7 edits over 40 tokens
					// gives 17.5, stored as 17, which selects the "More than 15 %" message.
					int significantEditRate = (int) (((float) numEdits / (float) numTokens)*100);
					// IF EDIT RATE LESS THAN  15,
					if (significantEditRate < 15)
						statusBar.setTextForZone("Number of corrections: " + decimalFormat.format(numEdits) + " (" + significantEditRate + " % edit rate)", ZoneNames.WER.toString());
					// IF EDIT RATE MORE THAN 15%
					else if (significantEditRate < 20)
						statusBar.setTextForZone("Number of corrections: " + decimalFormat.format(numEdits) + ". More than 15 % corrected, good job!)", ZoneNames.WER.toString());
					else if (significantEditRate < 30)
						statusBar.setTextForZone("Number of corrections: " + decimalFormat.format(numEdits) + ". More than 20 % corrected, GREAT job!)", ZoneNames.WER.toString());
					else
						statusBar.setTextForZone("Number of corrections: " + decimalFormat.format(numEdits) + ". More than 30 % corrected, EXCELLENT JOB!)", ZoneNames.WER.toString());
				}
			}
		}
		
		@Override
        public void selectionChanged(Selection newSelection)
        {
			//displays information of the new selection in the status bar
			displayTranscriptionProgress(); //in case the current segment status has changed
			// The types are tested in this order, so a selection matching several of them takes
			// the first branch; any other Selection type updates only the progress.
			if(newSelection instanceof RecordingSegmentAudioSelection)
			{
				displayRecordingSelectionInfo(((RecordingSegmentAudioSelection)newSelection).getRecording());
			}
			else if(newSelection instanceof SegmentAudioSelection)
			{
				displaySegmentSelectionInfo(((SegmentAudioSelection) newSelection).getSegment());
			}
			else if(newSelection instanceof AudioSelection)
			{
				displayInfoAllIsSelected();
			}
        }

		/**
		 * Nothing is displayed when a selection change finishes; all selection text is written in
		 * selectionChanged.
		 */
		@Override
        public void selectionChangeFinished(Selection newSelection)
        {
        }

		private void displayInfoAllIsSelected()
		{
			// The RECORDING_SEG zone is written only with respeaking on, matching the zones that
			// createStatusBar creates.
			statusBar.setTextForZone(GUILabels.instance().label(GUILabels.Constants.PLAYBACK_TRACK_TITLE),ZoneNames.PLAYBACK_SEG.toString());
			if(respeakingEnabled)
				statusBar.setTextForZone(GUILabels.instance().label(GUILabels.Constants.NO_REC_SELECTED_TITLE),ZoneNames.RECORDING_SEG.toString());
		}

		private void displaySegmentSelectionInfo(Segment segment)
		{
			if(segment!=null)
			{
				int segmentNumber=segment.getSegmentNumber();
				statusBar.setTextForZone(GUILabels.instance().labelWithReplacement(GUILabels.Constants.PLAY_SEGMENT_TITLE, String.valueOf(segmentNumber)), ZoneNames.PLAYBACK_SEG.toString());
				if(respeakingEnabled)
					statusBar.setTextForZone(GUILabels.instance().labelWithReplacement(GUILabels.Constants.REC_FOR_SEGMENT_TITLE, String.valueOf(segmentNumber)), ZoneNames.RECORDING_SEG.toString());
			}
			else
			{
				// Callers must route a selection of the whole track to displayInfoAllIsSelected
				// rather than pass a null segment here.
				throw new UnsupportedOperationException("null segment: use displayInfoAllIsSelected() instead");
			}
		}
		
		private void displayRecordingSelectionInfo(Recording rec)
		{
			//extracts the recording number;
			String[] split = rec.getFile().getName().split("\\.");
			// The recording number is the second-to-last dot-separated part of the file name, so
			// "rec.12.wav" yields "12"; the name must contain at least one dot, or the index falls
			// outside the array.
			statusBar.setTextForZone(GUILabels.instance().labelWithReplacement(GUILabels.Constants.PLAY_REC_TITLE, split[split.length-2]),ZoneNames.PLAYBACK_SEG.toString());
			if(respeakingEnabled)
				statusBar.setTextForZone(GUILabels.instance().labelWithReplacement(GUILabels.Constants.REC_FOR_SEGMENT_TITLE, String.valueOf(rec.getSegment().getSegmentNumber())),ZoneNames.RECORDING_SEG.toString());
		}
	};

	private static class MyMonitorListener implements MonitorUpdateListener
	{
		private StatusBar statusBar;
		
		public MyMonitorListener(StatusBar statusBar)
		{
			this.statusBar=statusBar;
		}

		@Override
		public void positionUpdated(AudioPlayer audioPlayer, double currentSeconds)
		{
			// Positions are shown as total minutes and seconds, so 75 seconds shows as "01:15".
			String currentPos = formatTime(currentSeconds);
			// The duration is read from the player on every update, so it follows the player that
			// sent the event.
			String duration = formatTime(audioPlayer.getDurationSeconds());
			statusBar.setTextForZone(currentPos+" / "+duration, TranscriptionStatusBarFactory.ZoneNames.PLAYBACK_POS.toString());
		}

		private static String formatTime(double seconds)
		{
			// Fractional seconds are truncated and minutes are never wrapped into hours, so 3725.9
			// seconds becomes 3725 and shows as "62:05".
			long total = (long) seconds;
			return String.format("%02d:%02d", total / 60, total % 60);
		}
	};
}
