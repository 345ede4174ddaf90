/*
 * Drives the enrollment panel, where the user reads sentences aloud and records each one. startup
 * builds the panel with its actions, reads the sentence file and installs a table model. It must
 * run before any action, since every action uses the panel and the table model. Sentences sit in
 * enrollmentText, and their recordings sit in the index-aligned list recFiles. curSentenceId,
 * shared by all actions, picks the current entry. Moving to another sentence goes through
 * showSentence, which stops recording, rewrites the sentence file and may continue recording on
 * the new sentence.
 */
package controller;

import audio.AudioPlayer;
import audio.AudioPlayer.PlayerState;
import audio.AudioPlayerStateListener;
import audio.AudioRecorder;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

import properties.Defaults;
import properties.IOProperties;

import view.EnrollmentPanel;
import view.EnrollmentPanel.EnrollmentRecordingStatus;
import view.EnrollmentPanel.EnrollmentSelectionStatus;
import view.MainWindow;

/**
 * Controller that implements functionality for the {@link EnrollmentPanel} view.
 */
public class EnrollmentController {
	/** file chooser for text files */
	private final JFileChooser fcTxt;
	/**
	 * Set by startup; until then no action or status update can run.
	 */
	private EnrollmentPanel pnlEnrollment = null;
	/** list of sentences to be read */
	private List<String> enrollmentText;
	
	/**
	 * Index into enrollmentText of the displayed sentence; -1 means none has been chosen yet.
	 */
	private int curSentenceId = -1;
	/**
	 * Replaced when sentences are added; it reads both lists live rather than copying them.
	 */
	private EnrollmentTableModel tableModel;
	
	/**
	 * Recording per sentence, parallel to enrollmentText by index, with null where a sentence has
	 * no recording. It can be shorter than the sentence list, so reads check the size before the
	 * null.
	 */
	private List<File> recFiles = new ArrayList<File>();
	/**
	 * Recording mode: while true, showSentence carries recording on to the next sentence that has
	 * no recording yet.
	 */
	private boolean isRecordingEnrollment = false;
	private boolean enrollmentListening = false;
	/**
	 * Created by the start and re-record actions; startRecording and stopRecording do nothing
	 * while it is null.
	 */
	private AudioRecorder recorder = null;
	private File enrDir;
	/**
	 * Path is enrDir plus the configured name; loadSentences reads it and updateLog rewrites it.
	 */
	private File sentenceFile;
	
	private AudioPlayer player = new AudioPlayer();
	
	/**
	 * Instantiates the object and initializes the filechooser.
	 */
	public EnrollmentController(){
		enrollmentText = new ArrayList<String>();
		// initialize file chooser
        fcTxt = new JFileChooser();
        // Directories are accepted too, so the user can navigate folders in the chooser.
        fcTxt.addChoosableFileFilter(new FileFilter(){

			@Override
			public String getDescription() {
				return ".txt file";
			}

			@Override
			public boolean accept(File f) {
				if (f.getName().endsWith(".txt") || (f.isDirectory())){
					return true;
				} else {
					return false;
				}
			}});
	}

	/**
	 * Creates the enrollment panel and loads the existing sentences.
	 * @param enrDir Directory in which enrollment data is to be stored and loaded from
	 * @return the enrollment panel
	 */
	public EnrollmentPanel startup(File enrDir){
		this.enrDir = enrDir;
		
		pnlEnrollment = new EnrollmentPanel(
				new AddSentencesAction(),
				new StartEnrollmentAction(),
				new StopEnrollmentAction(),
				new RerecordEnrollmentAction(),
				new EnrollmentNextSentenceAction(),
				new EnrollmentListenAction(),
				new EnrollmentStopListeningAction(),
				new EnrollmentDeleteAction(),
				new SentenceListListener());
		// Must be set before loadSentences, which reads this file.
		this.sentenceFile = new File(enrDir, (String) Defaults.instance.getProperty(IOProperties.SENTENCES_FILENAME));
		loadSentences();
		// Built after loading, so its row count includes the sentences just read.
		tableModel = new EnrollmentTableModel();
		pnlEnrollment.setTableModel(tableModel);
		return pnlEnrollment;
	}
	
	/**
	 * Stops any recording and shows whether the current sentence has a recording. It then leaves
	 * recording mode and writes the sentence file, so the file names of recordings are saved.
	 */
	public void prepareClosing() {
		this.stopRecording();
		
		EnrollmentRecordingStatus stat = EnrollmentRecordingStatus.HAS_NO_RECORDING;
		if (curSentenceId >= 0 && recFiles.size() > curSentenceId && recFiles.get(curSentenceId) != null){
			stat = EnrollmentRecordingStatus.HAS_RECORDING;
		}
		pnlEnrollment.setStatus(stat, getCurSelStatus());
		
		this.isRecordingEnrollment = false;
		
		updateLog();
	}
	
	/** loads the sentence file, if it exists */
	private void loadSentences() {
		// If the file is missing, both lists stay as they are, empty on first use.
		if (sentenceFile.exists())
		{
			// load sentences from existing file
			try {
				FileReader fileReader = new FileReader(sentenceFile);
				BufferedReader bufferedReader = new BufferedReader(fileReader);
				String line = null;
				// Both lists are cleared together so they stay index-aligned.
				enrollmentText.clear();
				recFiles.clear();
				while ((line = bufferedReader.readLine()) != null) {
					// The file name runs from index 2 to the first '}'. For example, "{{3.wav}
					// {Hello there}}" gives "3.wav", while "{{} {Hi}}" gives an empty name and a
					// null entry.
					String fName = line.substring(2, line.indexOf("}")); // TODO check validity
					if (!fName.equals(""))
						recFiles.add(new File(enrDir, fName));
					else
						recFiles.add(null);
					// The text runs from the '{' after the first '}' up to the next '}'; for the
					// example above it is "Hello there".
					String text = line.substring(line.indexOf("{", line.indexOf("}"))+1, line.indexOf("}", line.indexOf("}")+1));
					enrollmentText.add(text);
				}
				bufferedReader.close();
			} catch (IOException e1) {
				JOptionPane.showMessageDialog(MainWindow.instance(),
						"Error loading file: "+e1.getMessage(),
						"Error",
						JOptionPane.ERROR_MESSAGE);
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Action for opening a dialog to choose a text-file which contains the sentences for enrollment 
	 */
	private class AddSentencesAction extends AbstractAction{
		private static final long serialVersionUID = 1L;

		public AddSentencesAction() {
			super("Add sentences..");
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			
			int returnVal = fcTxt.showOpenDialog(pnlEnrollment);
			
		 	if (returnVal == JFileChooser.APPROVE_OPTION) {
		       File enrFile = fcTxt.getSelectedFile();
		       
		        try {
					FileReader fileReader = new FileReader(enrFile);
					BufferedReader bufferedReader = new BufferedReader(fileReader);
					// Lines are appended without matching recFiles entries, so recFiles stays
					// shorter; later reads allow for this through their size checks.
					if (enrollmentText == null){
						enrollmentText = new ArrayList<String>();
					}
					String line = null;
					while ((line = bufferedReader.readLine()) != null) {
						enrollmentText.add(line);
					}
					bufferedReader.close();
				} catch (IOException e1) {
					JOptionPane.showMessageDialog(MainWindow.instance(),
							"Error loading file: "+e1.getMessage(),
							"Error",
							JOptionPane.ERROR_MESSAGE);
					e1.printStackTrace();
				}
		        
		        // If the list is still empty after reading, nothing is shown and the table is not
		        // rebuilt.
		        if (enrollmentText.size() == 0)
		        	return;
		       
		        // Only jumps to the first sentence when none is selected yet, so an ongoing
		        // position is kept.
		        if (curSentenceId < 0){
		        	showSentence(0);
		        }
		        // A fresh model makes the table pick up the added rows.
		        tableModel = new EnrollmentTableModel();
		        pnlEnrollment.setTableModel(tableModel);
			}
		}
	}

	/** Displays the sentence with the given id and starts recording */
	private void showSentence(int sentenceId) {

		// An in-range, different id switches sentences; the current id only refreshes the display;
		// any other id, such as -1 or one past the end, is ignored.
		if (sentenceId < enrollmentText.size() && sentenceId >= 0 && sentenceId != curSentenceId) {
			// stop current recording, since another sentence is chosen
			stopRecording();
			updateLog();

			curSentenceId = sentenceId;
			EnrollmentRecordingStatus recStatus = EnrollmentRecordingStatus.HAS_NO_RECORDING;
			if (recFiles.size() > sentenceId && recFiles.get(sentenceId) != null){
				recStatus = EnrollmentRecordingStatus.HAS_RECORDING;
			}
			pnlEnrollment.setCurSentence(enrollmentText.get(curSentenceId), curSentenceId, recStatus);
			pnlEnrollment.setCurIsLastSentence(curSentenceId == enrollmentText.size()-1);

			// An existing recording is never recorded over here. For example, if recording is on
			// at sentence 2 and sentence 3 already has a file, recording mode ends and sentence 3
			// shows HAS_RECORDING.
			if (isRecordingEnrollment){
				// continue recording if a recording does not already exist
				if (recFiles.size() <= sentenceId || recFiles.get(sentenceId) == null){
					startRecording();
				} else {
					isRecordingEnrollment = false;
				}
			}
			// Status priority: recording, then listening, then whether a recording exists.
			if (isRecordingEnrollment){
				recStatus = EnrollmentRecordingStatus.CURRENTLY_RECORDING;
			} else if (enrollmentListening){
				recStatus = EnrollmentRecordingStatus.LISTENING;
			}
			pnlEnrollment.setStatus(recStatus, getCurSelStatus());
		} else if (sentenceId == curSentenceId) {
			EnrollmentRecordingStatus recStatus = EnrollmentRecordingStatus.HAS_NO_RECORDING;
			if (recFiles.size() > sentenceId && recFiles.get(sentenceId) != null){
				recStatus = EnrollmentRecordingStatus.HAS_RECORDING;
			}

			if (isRecordingEnrollment){
				recStatus = EnrollmentRecordingStatus.CURRENTLY_RECORDING;
			} else if (enrollmentListening){
				recStatus = EnrollmentRecordingStatus.LISTENING;
			}
			pnlEnrollment.setCurSentence(enrollmentText.get(curSentenceId), curSentenceId, recStatus);
		}
	}
	
	/** Displays the next sentence in the list, if there is one */
	private void showNextSentence() {
		// On the last sentence this does nothing.
		if (curSentenceId < enrollmentText.size()-1){
			showSentence(curSentenceId+1);
		}
	}

	/** Starts recording for enrollment. */
	private void startRecording(){
		// No-op before the first Start, or while no sentence is chosen.
		if (recorder == null || curSentenceId < 0)
			return;

		// Pads with nulls so the set below is in range; for example, with size 2 and id 4, three
		// nulls are added.
		while (recFiles.size() <= curSentenceId){
			recFiles.add(null);
		}

		File curRecFile = recFiles.get(curSentenceId);
		if (curRecFile == null){
			// find unused file name
			curRecFile = new File(enrDir, "1.wav");
			for (int i = 1; curRecFile.exists(); i++){
				curRecFile = new File(enrDir, i+".wav");
			}
			// Stored before recording starts, so the next updateLog writes this name.
			recFiles.set(curSentenceId, curRecFile);
		}

		recorder.record(curRecFile);

	}

	/** 
	 * Stops recording and notify listeners. This also works if someone else has started it,
	 * so there is actually no need to check status first 
	 */
	private void stopRecording(){
		if (recorder != null){
			recorder.stop();
			// Refreshes the row so its check mark reappears now that recording has stopped.
			tableModel.fireTableRowsUpdated(curSentenceId, curSentenceId); 
		}
	}


	/** prints the current enrollment text to the log file */
	private void updateLog() {
		// Rewrites the whole file, one "{{file} {text}}" line per sentence, with an empty file
		// part when there is no recording; loadSentences parses this format.
		try {
			// try to create file
			FileWriter fstream = new FileWriter(sentenceFile);
			BufferedWriter out = new BufferedWriter(fstream);
			for (int i = 0; i < enrollmentText.size(); i++){
				String fileStr = "";
				if (recFiles.size() > i && recFiles.get(i) != null){
					fileStr = recFiles.get(i).getName();
				}
				out.write("{{"+fileStr+"} {"+enrollmentText.get(i)+"}}\n");
			}
			//Close the output stream
			out.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(MainWindow.instance(),
					"Error loading file: "+e.getMessage(),
					"Error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}
	
	/**
	 * With 3 sentences, id 2 gives LAST_SENTENCE, ids 0 and 1 give MIDDLE_SELECTION, and -1 or 3
	 * give NO_SELECTION.
	 */
	private EnrollmentSelectionStatus getCurSelStatus(){
		if(curSentenceId < 0 || curSentenceId >= enrollmentText.size()){
			return EnrollmentSelectionStatus.NO_SELECTION;
		} else if (curSentenceId == enrollmentText.size()-1){
			return EnrollmentSelectionStatus.LAST_SENTENCE;
		} else {
			return EnrollmentSelectionStatus.MIDDLE_SELECTION;
		}
	}


	private class StartEnrollmentAction extends AbstractAction{
		private static final long serialVersionUID = 1L;

		public StartEnrollmentAction() {
			super("Start Recording");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (recorder == null)
				recorder = new AudioRecorder();
			// mkdir creates only the last directory level; no sentence is recorded without a
			// directory.
			if (enrDir == null){
				System.err.println("ERROR: no enrollment dir specified");
				return;
			} else {
				if (!enrDir.exists()){
					enrDir.mkdir();
				}
			}
			// Recording mode turns on only when a sentence is selected; otherwise Start just
			// prepares the recorder and directory.
			if (curSentenceId >= 0){
				startRecording();
				pnlEnrollment.setStatus(EnrollmentRecordingStatus.CURRENTLY_RECORDING, getCurSelStatus());
				isRecordingEnrollment = true;
			}
		}
	}

	/** Action to stop sentence recording  */
	private class StopEnrollmentAction extends AbstractAction{
		private static final long serialVersionUID = 1L;

		public StopEnrollmentAction() {
			super("Stop");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Leaves recording mode and saves, so the new file name reaches the sentence file.
			stopRecording();
			pnlEnrollment.setStatus(EnrollmentRecordingStatus.HAS_RECORDING, getCurSelStatus());
			isRecordingEnrollment = false;
			updateLog();
		}
	}

	/** Action for re-recording the current sentence */
	private class RerecordEnrollmentAction extends AbstractAction{
		private static final long serialVersionUID = 1L;

		public RerecordEnrollmentAction() {
			super("Re-record");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// re-record enrollment
			stopRecording();
			pnlEnrollment.setStatus(EnrollmentRecordingStatus.CURRENTLY_RECORDING, getCurSelStatus());
			if (recorder == null)
				recorder = new AudioRecorder();
			// Records into the file the current sentence already has, instead of picking a new
			// name.
			recorder.record(recFiles.get(curSentenceId));
			isRecordingEnrollment = true;
		}

	}
	
	/** Action to go to the next sentence during enrollment */
	private class EnrollmentNextSentenceAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public EnrollmentNextSentenceAction() {
			super("Next sentence");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			showNextSentence();
		}
	}
	
	/** Action to listen to the recorded enrollment */
	private class EnrollmentListenAction extends AbstractAction{
		private static final long serialVersionUID = 1L;

		public EnrollmentListenAction() {
			super("Listen");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			
			// Only plays when the current sentence has a recording.
			if (recFiles.size() > curSentenceId && recFiles.get(curSentenceId) != null){
				try {
					player.open(recFiles.get(curSentenceId));
					player.play();
					// The listener resets the panel status once playback leaves the PLAYING state.
					player.addStateListener(new MyPlayerStateListener());
					pnlEnrollment.setStatus(EnrollmentRecordingStatus.LISTENING, getCurSelStatus());
					enrollmentListening = true;
				} catch (UnsupportedAudioFileException e2) {
					JOptionPane.showMessageDialog(MainWindow.instance(),
							"Unsupported audio file: "+e2.getMessage(),
							"Error",
							JOptionPane.ERROR_MESSAGE);
					e2.printStackTrace();
				} catch (IOException e2) {
					JOptionPane.showMessageDialog(MainWindow.instance(),
							"Error loading file: "+e2.getMessage(),
							"Error",
							JOptionPane.ERROR_MESSAGE);
					e2.printStackTrace();
				}
			}
		}
	}
	
	/** Action to stop listening to  a recording that has been made */
	private class EnrollmentStopListeningAction extends AbstractAction{
		private static final long serialVersionUID = 1L;

		public EnrollmentStopListeningAction() {
			super("Stop");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Ignored unless playback started from Listen; the status afterwards depends on
			// whether a recording exists.
			if (enrollmentListening){
				try {
					player.stop();
				} catch (IOException e1) {
					JOptionPane.showMessageDialog(MainWindow.instance(),
							"Error loading file: "+e1.getMessage(),
							"Error",
							JOptionPane.ERROR_MESSAGE);
					e1.printStackTrace();
				}
				EnrollmentRecordingStatus stat = EnrollmentRecordingStatus.HAS_NO_RECORDING;
				if (curSentenceId >= 0 && recFiles.size() > curSentenceId && recFiles.get(curSentenceId) != null){
					stat = EnrollmentRecordingStatus.HAS_RECORDING;
				}
				pnlEnrollment.setStatus(stat, getCurSelStatus());
				enrollmentListening = false;
			}
		}
	}
	
	/** Action to delete the recording of the current sentence */
	private class EnrollmentDeleteAction extends AbstractAction{
		private static final long serialVersionUID = 1L;

		public EnrollmentDeleteAction() {
			super("Delete Recording");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Deleting is blocked while in recording mode. Otherwise the file is removed, the
			// entry is set to null, the sentence file is saved and showSentence refreshes the
			// status.
			if (!isRecordingEnrollment){
				if (recFiles.size() > curSentenceId && recFiles.get(curSentenceId) != null){
					recFiles.get(curSentenceId).delete();
					recFiles.set(curSentenceId, null);
					updateLog();
					showSentence(curSentenceId);
				}
				
				// The row is refreshed even when there was nothing to delete.
				tableModel.fireTableRowsUpdated(curSentenceId, curSentenceId);
			}
		}
	}
	
	private class MyPlayerStateListener implements AudioPlayerStateListener {
		@Override
		public void playerStateChanged(AudioPlayer sender) {
			// Any state other than PLAYING, such as finished or stopped, ends listening.
			if (enrollmentListening && sender.getState() != PlayerState.PLAYING){
				enrollmentListening = false;

				EnrollmentRecordingStatus stat = EnrollmentRecordingStatus.HAS_NO_RECORDING;
				if (curSentenceId >= 0 && recFiles.size() > curSentenceId && recFiles.get(curSentenceId) != null){
					stat = EnrollmentRecordingStatus.HAS_RECORDING;
				}
				pnlEnrollment.setStatus(stat, getCurSelStatus());
			} 
		}
	}
	
	/** Listener that acts on a change of the currently selected sentence */
	class SentenceListListener implements ListSelectionListener{

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// The anchor index becomes the current sentence; showSentence ignores -1 and other
			// out-of-range values.
			showSentence(((ListSelectionModel)e.getSource()).getAnchorSelectionIndex());
		}
	}
	
	/** Table model for displaying enrollment information */
	class EnrollmentTableModel extends AbstractTableModel{

		private static final long serialVersionUID = 1L;
		
		@Override
		public int getColumnCount() {
			// Columns are the 1-based number, a recording check mark and the sentence text.
			return 3;
		}

		@Override
		public int getRowCount() {
			if (enrollmentText == null){
				return 0;
			} else {
				return enrollmentText.size();
			}
		}

		@Override
		public Object getValueAt(int row, int col) {
			if (col == 0){
				// Row 0 is shown as sentence 1.
				return row + 1;
			} else if (col == 1){
				// The check mark shows for rows with a recording, but not for the row currently
				// being recorded.
				if (recFiles != null && recFiles.size() > row 
						&& recFiles.get(row) != null 
						&& !(isRecordingEnrollment && curSentenceId == row)){
					return "\u2713";
				} else {
					return "";
				}
			} else {
				if (enrollmentText != null && enrollmentText.size() > row && enrollmentText.get(row) != null){
					return enrollmentText.get(row);
				} else {
					return "";
				}
			}
		}
		
	}

}
