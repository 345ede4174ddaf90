/*
 * Runs one open transcription project in the Swing editor. It loads the segments and, when
 * playback is enabled, the audio, then builds the models, panels, keyboard shortcuts and timers,
 * and routes mouse, scroll and action input to a shared current selection. startup does data,
 * reviewer, audio and budget setup on the calling thread, then queues GUI construction on the
 * event dispatch thread. Fields filled there (segmentListModel, visibleAreaModel,
 * pnlTranscription, keyboardShortcutController) are used by almost every other method, so those
 * methods assume startup has completed. Saves and backups run one at a time on a single shared
 * executor. close and cleanupAfterFailedOpen tear the session down and replace the static instance
 * with a fresh controller.
 */
package controller;

import actions.ActionResource;
import actions.ActiveActionMap;
import actions.CustomAction;
import actions.CustomActionController;

import audio.AudioPlayer;
import audio.AudioRecorder;

import datamodels.ContentTypes;
import datamodels.InputMethod;
import datamodels.MetaProject;
import datamodels.Project;
import datamodels.UserProfile;
import datamodels.segment.ConfidenceLevel;
import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.ProbabilisticConfidenceLevel;
import datamodels.segment.Segment;
import datamodels.segment.SegmentAnnotation;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import exception.AbortedException;

import io.GeneralShortcutGroup;
import io.KeyStrokeLogger;
import io.KeyboardShortcutController;
import io.KeyboardShortcutGroup;
import io.KeystrokeMethodLog;
import io.NontypingShortcutGroup;
import io.TypingShortcutGroup;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.mahout.math.Arrays;

import properties.Defaults;
import properties.FeatureProperties;
import properties.GUILogicProperties;
import properties.IOProperties;

import review.SegmentReviewListener;
import review.SegmentReviewer;
import review.SpellingCorrector;
import review.SpellingSegmentReviewer;
import review.WordSegmentationSegmentReviewer;

import segmentation.FeatureExtractionError;

import selection.AudioSelection;
import selection.NoSelection;
import selection.SegmentAudioSelection;
import selection.SegmentSelection;
import selection.Selection;
import selection.SpeechAudioSelection;
import selection.WordSegmentAudioSelection;
import selection.WordSegmentSelection;

import view.GUILabels;
import view.KeyboardPreferencePanel;
import view.KeyboardShortcutSummarizer;
import view.MainWindow;
import view.ProjectInfoSummarizer;
import view.generalpurpose.DialogWindow;
import view.generalpurpose.StatusBar;
import view.generalpurpose.WaitDialog;
import view.models.AudioVisibleAreaModel;
import view.models.DefaultEditingModel;
import view.models.DefaultNavigationModel;
import view.models.DefaultSegmentSelectionModel;
import view.models.EditingModel;
import view.models.FixedSizeSegmentPositionModel;
import view.models.MinHeightTimeAlignedSegmentPositionModel;
import view.models.NavigationController;
import view.models.NavigationModel;
import view.models.SegmentListModel;
import view.models.SegmentPositionModel;
import view.models.SegmentSelectionModel;
import view.models.SimpleSegmentContextSelectionModel;
import view.models.SwitchSegmentContextSelectionModel;
import view.models.TimeAlignedSegmentPositionModel;
import view.models.TimelessFixedSizeSegmentPositionModel;
import view.models.TimelessVisibleAreaModel;
import view.models.VisibleAreaModel;
import view.transcription.SegmentListPanel;
import view.transcription.SegmentPanel;
import view.transcription.TranscriptionInfoPanel;
import view.transcription.TranscriptionPanel;
import view.transcription.TranscriptionStatusBarFactory;
import view.transcription.TranscriptionToolBar;
import view.transcription.WaveForm;

/**
 * Registered as a mouse listener, but only mousePressed and mouseWheelMoved do any work.
 * mousePressed is also fed by the application-wide GlobalMouseListener. The inherited
 * CustomActionController contract is met by getSupportedActions.
 */
public class TranscriptionController extends CustomActionController implements MouseListener,  MouseWheelListener{
	
	/**
	 * close() and cleanupAfterFailedOpen() reassign this field. A reference taken from instance()
	 * before either call still points to the torn-down controller, so callers should fetch
	 * instance() again after a project is reopened.
	 */
	private static TranscriptionController inst = new TranscriptionController();  // singleton
	
    /**
     * All four audio fields stay null when AUDIO_PLAYBACK_ENABLED is false. startupAudio creates
     * them and points activePlayer at mainPlayer. recPlayer reaches the toolbar only as a
     * secondary player.
     */
    private AudioPlayer mainPlayer = null; // used to play back the audio. 
    private AudioPlayer recPlayer = null; // used to play back the audio. 
    private AudioPlayer activePlayer = null; // used to play back the audio. 
    private AudioRecorder recorder = null; // used to record the audio. 
    private ChangeListener volumeListener;
    private ScrollChangeListener scrollListener;
    /**
     * Starts as NoSelection rather than null, so hasAssociatedSegment() and the instanceof checks
     * can run before the user selects anything.
     */
    private Selection curSelection = NoSelection.instance;
    private VisibleAreaModel visibleAreaModel;
    private SegmentListModel segmentListModel;
    private Project project;
    private TranscriptionPanel pnlTranscription; 
    private TranscriptionToolBar pnlTranscriptionToolBar; 
    private TranscriptionInfoPanel pnlTranscriptionInfo; 
    private ScrollAdjustmentListener scrollAdjustmentListener;
    /**
     * Delay in milliseconds for the single-click timer in mousePressed. It is read from the
     * toolkit so that it matches the platform's double-click speed.
     */
    Integer multiClickInterval;
    private Timer doubleClickTimer;
    private Timer autosaveTimer;
    /**
     * Read and cleared by the single-click timer in mousePressed. When the timer fires with this
     * flag set, it drops its pending selection instead of applying it.
     */
    protected boolean wasDoubleClick = false;
    /**
     * Set by loadSegmentData when the project has initial-summary segments. startupGUI then opens
     * with the whole list visible (extent 1.0) instead of the position model's default extent.
     */
    private boolean initialSummaryModeActive = false;
    
    /**
     * A single worker thread runs saves and backups strictly in submission order. A blocking save
     * therefore waits behind any queued autosave backup, and the two never write at the same time.
     */
    private static final Executor SAVE_EXECUTOR = Executors.newSingleThreadExecutor();
    

    /**
     * Returns the only instance of this class
     * @return The singleton instance of this class
     */
    public static TranscriptionController instance(){
        return inst;
    }
     
    /**
     * Instantiates a new TranscriptionController object. 
     */
    private TranscriptionController() {
    	
    	// Stays false until the event-thread half of startup finishes without an exception.
    	isLoaded = false;
    	
    	// The desktop property can be missing on some toolkits, so the lookup may return null; 500
    	// ms is used in that case.
    	multiClickInterval = (Integer)Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
    	if (multiClickInterval == null) {
    		multiClickInterval = 500;
    	}
	}
    
    
    /**
     * Loads the project's segments and audio and generates the transcription panel.
     * @param userProfile Profile of the current user
     * @param project The project to open
     * @param activeActions Map the supported actions are added to
     * @param wd Wait dialog shown while opening
     * @throws IOException error reading audio data 
     * @throws BudgetChoiceController.DialogCanceledException the budget dialog was canceled
     */
    public void startup(final UserProfile userProfile, final Project project, ActiveActionMap activeActions, WaitDialog wd) throws IOException, BudgetChoiceController.DialogCanceledException {
    	System.out.println("opening project " + project.getName() + ", " + "taskid:" + project.getAttribute(MetaProject.ProjectAttributes.TASK_ID , null) + ", resid: " + project.getAttribute(MetaProject.ProjectAttributes.DB_ID, null) + "(collection)");
    	
    	// A new group list is built on every startup from the user's profile. The same list object
    	// is later handed to KeyboardShortcutController and to the preference panel, and confirm
    	// in that panel saves each group back to the profile.
    	shortcutGroups = new LinkedList<>();
    	shortcutGroups.add(new GeneralShortcutGroup(userProfile));
    	shortcutGroups.add(new TypingShortcutGroup(userProfile));
    	shortcutGroups.add(new NontypingShortcutGroup(userProfile));

    	this.project = project;
    	// This must run before getSupportedActions. NEXT_SEGMENT and PREVIOUS_SEGMENT are created
    	// as inner objects of navigationController, which would throw a NullPointerException if it
    	// were still null.
    	startupNavigation();
    	activeActions.putAll(getSupportedActions());
    	this.activeActions = activeActions;
    	
    	// The flag is reset here so that a poll during the synchronous phase does not see a stale
    	// true from an earlier session of this instance.
    	startupFinished = false;
    	
    	// The profile holds at most one properties child. Any leftover child is removed before
    	// this project is attached.
    	if (userProfile.hasPropertiesChild()){
    		userProfile.unsetPropertiesChild();
    	}
    	userProfile.setPropertiesChild(project); //before startupGUI()!
    	this.userProfile = userProfile;
    	try{
    		
	    	// The order matters. The segment list model must exist before startupAudio adds
	    	// audioController as a listener. Both the model and mainPlayer must exist before
	    	// startupSegmentationUpdates builds the PersonalizedUpdateController from them.
	    	startupLoadSegmentData();
	    	startupReviewer();
	    	// The property defaults to false, so playback is off unless the project enables it.
	    	// The flag also decides which edit-on-selection listener the list model gets.
	    	if ((boolean)project.getProperty(FeatureProperties.AUDIO_PLAYBACK_ENABLED,false)){
	    		startupAudio();
	    		segmentListModel.addListDataListener(new SwitchableEditOnSelectionController());
	    	} else {
	    		segmentListModel.addListDataListener(new EditOnSelectionController());
	    	}
	    	startupSegmentationUpdates(wd); // ask for user input after audio is loaded, but before GUI elements
	    	
	    	// Everything that creates Swing components runs later on the event thread, so startup
	    	// returns before the GUI exists. Callers can learn completion only from
	    	// startupFinished() and isLoaded().
	    	SwingUtilities.invokeLater(new Runnable(){
	
				@Override
				public void run() {
		     		try{
				    	startupGUI();
				    	startupKeyboardControl();
				    	startupView();
				    	startupKeystrokeLogger(); 
				    	startupAutobackup();
				    	// startupFinished is also set in the finally block, so it becomes true
				    	// even after a failure. Only isLoaded tells a successful load from a
				    	// failed one.
				    	startupFinished = true;
				    	
				    	showStartupMessage();
				    	isLoaded = true;
		     		} catch (RuntimeException e){
		     			e.printStackTrace();
		     			if (userProfile.hasPropertiesChild()){
		    	    		userProfile.unsetPropertiesChild();
		    	    	}
		     			return;
		     		} finally {
			     		startupFinished = true;
		     		}
				}
	    	});

    	} catch (RuntimeException e){
    	    // Failures in the synchronous phase detach the project from the profile, then rethrow
    	    // so the caller can abort the open. The budget dialog's cancel exception is handled
    	    // the same way below.
    	    e.printStackTrace();
    		if (userProfile.hasPropertiesChild()){
	    		userProfile.unsetPropertiesChild();
    		}
    		throw e;
    	} catch (BudgetChoiceController.DialogCanceledException e){
    		if (userProfile.hasPropertiesChild()){
	    		userProfile.unsetPropertiesChild();
    		}
    		throw e;
    	}
    	    	
    }
    
    /**
     * Runs the save on SAVE_EXECUTOR, so it is ordered after any queued background save or backup,
     * then busy-waits until it completes. A failed save is shown in a dialog and ends in an
     * AbortedException.
     */
    public void saveTranscriptionBlocking() throws AbortedException{
    	// One-element arrays let the anonymous task, which can only capture effectively final
    	// locals, pass its result back to the waiting thread.
    	final boolean[] finished = new boolean[1];
    	final Exception[] failure = new Exception[1];
    	SAVE_EXECUTOR.execute(new Runnable(){
			@Override
			public void run() {
		    	try {
		    		TranscriptionController.this.project.saveChangesBlocking();
		    	} catch (IOException e1) {
		    		e1.printStackTrace();
		    		failure[0] = e1;
		    	} catch (ParserConfigurationException e1) {
		    		e1.printStackTrace();
		    		failure[0] = e1;
		    	} catch (TransformerException e1) {
		    		e1.printStackTrace();
		    		failure[0] = e1;
		    	} finally {
		    		finished[0] = true;
		    	}  
			}
    	});
    	// The loop checks every 10 ms until the task sets finished, which it always does in its
    	// finally block. An interrupt is printed and does not end the wait.
    	while (!finished[0]){
    		try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	// Only the first failure type is recorded. Its message is shown on the calling thread
    	// before AbortedException tells the caller that the save did not happen.
    	if (failure[0] != null){
    		JOptionPane.showMessageDialog(MainWindow.instance(), "Error saving file: "+failure[0].getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    		throw new AbortedException();
    	}
    }
    
    /**
     * Queues a full save behind any pending save or backup and returns at once. Status-bar updates
     * are posted back to the event thread because this code runs on the save thread. The "saved"
     * text stays for 1000 ms. The null check covers saves started before startupGUI has set
     * statusBar. Failures are only printed.
     */
    public void saveTranscriptionInBackground(){
    	SAVE_EXECUTOR.execute(new Runnable(){
			@Override
			public void run() {
		    	try {
		    		if (statusBar != null){
		    	    			SwingUtilities.invokeLater(new Runnable(){
		    						public void run() {
		    							statusBar.setTextForZone(GUILabels.instance().label(GUILabels.Constants.SAVING_DATA), TranscriptionStatusBarFactory.ZoneNames.SAVING_STATE.toString());
		    						}
		    	    			});
		    		}
		    		TranscriptionController.this.project.saveChangesBlocking();
		    		if (statusBar != null){
	    					SwingUtilities.invokeLater(new Runnable(){
	    						@Override
	    						public void run() {
	    							statusBar.setTextForZoneTemporary(GUILabels.instance().label(GUILabels.Constants.SAVED), TranscriptionStatusBarFactory.ZoneNames.SAVING_STATE.toString(), 1000);
	    						}
	    					});
		    		}
		    	} catch (IOException e1) {
		    		e1.printStackTrace();
		    	} catch (ParserConfigurationException e1) {
		    		e1.printStackTrace();
		    	} catch (TransformerException e1) {
		    		e1.printStackTrace();
		    	}  
			}
    	});
    }
    
    /**
     * Queued every 30 seconds by the autosave timer and ordered with saves on the same executor.
     * It calls backupChangesBlocking, not saveChangesBlocking, and failures are only printed.
     */
    public void backupTranscriptionInBackground(){
    	SAVE_EXECUTOR.execute(new Runnable(){
			@Override
			public void run() {
		    	try {
		    		TranscriptionController.this.project.backupChangesBlocking();
		    	} catch (IOException e1) {
		    		e1.printStackTrace();
		    	} catch (ParserConfigurationException e1) {
		    		e1.printStackTrace();
		    	} catch (TransformerException e1) {
		    		e1.printStackTrace();
		    	}  
			}
    	});
    }

	/**
	 * Returns null when startupSegmentationUpdates has not run yet or no time limit was set.
	 * Callers must treat null as "no budget".
	 */
	public Double getRemainingTimeOrNull() {
		if (personalizedUpdateController != null){
			if (personalizedUpdateController.hasTimeLimit()){
				return personalizedUpdateController.getRemainingTimeSec();
			}
		}
		return null;
	}


	/**
	 * The project type is compared by identity with the enum constant. A missing attribute (null)
	 * or any other value gets the spelling reviewer.
	 */
	private void startupReviewer() {
		
				
		if (project.getAttribute(MetaProject.ProjectAttributes.PROJECT_TYPE, null) == ContentTypes.WORD_SEGMENTATION){
			segmentReviewer = new WordSegmentationSegmentReviewer();
		} else {
			segmentReviewer = new SpellingSegmentReviewer();
		}
	}


	/**
	 * The transcript file is built from the project folder and the PROJECT_FILENAME property.
	 * navigationModel must already exist, which startupNavigation ensures. The listener refreshes
	 * the project's transcription status on every selection or segmentation change.
	 */
	private void startupLoadSegmentData() {
    	segmentListModel = loadSegmentData(new File(project.getProjectFolder(), (String)(project.getProperty(IOProperties.PROJECT_FILENAME))));
    	navigationModel.setSegmentListModel(segmentListModel);
    	segmentListModel.addListDataListener(new SegmentListModel.SegmentListDataListener(){
			@Override
			public void selectionChanged(Selection newSelection) {
				project.updateTranscriptionStatus();
			}

			@Override
			public void selectionChangeFinished(Selection newSelection) {
				// do nothing	
			}

			@Override
			public void segmentationChanged(List<Segment> newSegments) {
				project.updateTranscriptionStatus();
			}

			@Override
			public void contentsChanged() {
				// do nothing	
			}
    	});
    	// Every word in a segment's word-list hypothesis that the spelling corrector does not know
    	// is added to its dictionary, so recognizer output is not flagged as misspelled. Null or
    	// empty normalized text is skipped. Segments without a hypothesis, or with a non-word-list
    	// hypothesis, add nothing.
    	Iterator<Segment> segmentIterator = segmentListModel.getIterator();
    	while (segmentIterator.hasNext()){
    		Segment segment = segmentIterator.next();
    		if (segment.getAvailableSupervisionModes().contains(SupervisionMode.HYPOTHESIS)){
	    		SegmentAnnotation annotation = segment.getAnnotation(SupervisionMode.HYPOTHESIS);
	    		if (annotation instanceof WordListAnnotation){
	    			WordListAnnotation wordListAnnotation = (WordListAnnotation) annotation;
	    			for (Word word : wordListAnnotation.getWordsList()){
	    				String text = word.getNormalizedText(true);
	    				if (text != null && !text.equals("") && !SpellingCorrector.instance.isWordCorrectlySpelled(text)){
	    					SpellingCorrector.instance.addWord(text);
	    				}
	    			}
	    		}
    		}
    	}
	}


	/**
	 * Called only when playback is enabled. Any IOException other than a missing file propagates
	 * to startup, which detaches the project and rethrows.
	 */
	private void startupAudio() throws IOException {

    	mainPlayer = new AudioPlayer();
    	recPlayer = new AudioPlayer();
    	recorder = new AudioRecorder();
    	activePlayer = mainPlayer;
    	
    	mainPlayer.setMainPlayer(true);
    	// The audio is converted before it is loaded, because the player opens the project's
    	// speech audio file as it stands after conversion.
    	try {
			project.convertAudioIfSupported();
			activePlayerLoadAudioIfNecessary(new SpeechAudioSelection(project.getAudioResource().getSpeechAudio()));
		} catch (FileNotFoundException e) {
			throw new MainController.AudioFileNotFound(project.getAudioResource().getSpeechAudio().getAudioFile().getAbsolutePath());
		}
    	
    	audioController = new AudioController(recorder, mainPlayer, recPlayer);
    	// The stored offset is parsed from its string form, so both numeric and text attribute
    	// values work. A project without the attribute plays with offset 0.0. promptShiftAudio
    	// writes this attribute back.
    	mainPlayer.setOffset(Double.valueOf(project.getAttribute(MetaProject.ProjectAttributes.AUDIO_OFFSET,  0.0d).toString()));
    	segmentListModel.addListDataListener(audioController);
	}
    
    
	/**
	 * The same instance is added in startupGUI and removed in close and cleanupAfterFailedOpen.
	 * The removal works only because the reference is identical.
	 */
	final private GlobalMouseListener globalMouseListener = new GlobalMouseListener();
	
    private void startupGUI() {
    	
    	
    	// With this mask, the AWT listener receives mouse events from every component in the
    	// application. GlobalMouseListener narrows them to presses.
    	long eventMask = AWTEvent.MOUSE_EVENT_MASK;
    	Toolkit.getDefaultToolkit().addAWTEventListener(globalMouseListener, eventMask);
    
    	// generate TimeAlignedSegmentPositionModel: 
    	MinHeightTimeAlignedSegmentPositionModel minHeightTimeAlignedSegmentPositionModel = null;
    	// With time information there are two position models: the time-aligned one at index 0 and
    	// a fixed-size one at index 1. Without it there is only the timeless fixed-size model.
    	// toggleWaveFormView cycles through this list.
    	if ((boolean)project.getProperty(FeatureProperties.USE_TIME_INFORMATION, (boolean) false)){	
    		
    		// Playback projects take their length from the audio. Otherwise the latest segment end
    		// time stands in as the timeline length.
    		double durationSeconds;
    		if ((boolean)project.getProperty(FeatureProperties.AUDIO_PLAYBACK_ENABLED,false))
    			durationSeconds = mainPlayer.getDurationSeconds();
    		else
    			durationSeconds = project.getMaxSegmentTimeTo();
    		
    		// The input method is compared by its string form, so it may be stored as the enum or
    		// as text. With the default font size "12", aided, aided post-edit and labeling give
    		// 3*12+5 = 41; every other method gives 12+5 = 17.
    		int minSegmentHeight;
    		Object inputMethod = project.getAttribute(MetaProject.ProjectAttributes.INPUT_METHOD, InputMethod.POST_EDIT);
    		if (inputMethod.toString().equals(InputMethod.AIDED.toString()) || inputMethod.toString().equals(InputMethod.AIDED_POST_EDIT.toString()) || inputMethod.toString().equals(InputMethod.LABELING.toString())){
    			minSegmentHeight = 3*Integer.valueOf( (Defaults.instance.getProperty(GUILogicProperties.FONT_SIZE, "12")).toString()) + 5;
    		} else {
    			minSegmentHeight = Integer.valueOf( (Defaults.instance.getProperty(GUILogicProperties.FONT_SIZE, "12")).toString()) + 5;
    		}
    		// The third argument is VISIBLE_DURATION divided by the timeline length. A property
    		// value of 60 on a 600-second timeline gives 0.1, so one tenth of the timeline is
    		// visible. The same ratio is stored in initialExtentMap below.
    		minHeightTimeAlignedSegmentPositionModel = new MinHeightTimeAlignedSegmentPositionModel(segmentListModel, 
    										durationSeconds, 
			    		(float)Defaults.instance.getProperty(GUILogicProperties.VISIBLE_DURATION) / durationSeconds,
			    		500,
			    		minSegmentHeight
			    		);
    		segmentListModel.addListDataListener(minHeightTimeAlignedSegmentPositionModel);
    		segmentPositionModels.add(minHeightTimeAlignedSegmentPositionModel);
    		initialExtentMap.put(MinHeightTimeAlignedSegmentPositionModel.class, ((float)Defaults.instance.getProperty(GUILogicProperties.VISIBLE_DURATION) / durationSeconds));
        	segmentPositionModels.add(new FixedSizeSegmentPositionModel(segmentListModel));
        	// The fixed-size extent is 8 divided by the segment count. For 40 segments this gives
        	// 0.2, so about eight segments fit in view. An empty list gives positive infinity,
        	// because this is double division.
        	initialExtentMap.put(FixedSizeSegmentPositionModel.class, 1.0d / (double) segmentListModel.getSize() * 8D);
    	} else {
    		segmentPositionModels.add(new TimelessFixedSizeSegmentPositionModel(segmentListModel));
        	initialExtentMap.put(TimelessFixedSizeSegmentPositionModel.class, 1.0d / (double) segmentListModel.getSize() * 8D);
    	}
    	// The preferred model is matched by exact class. The default Object.class matches nothing,
    	// which leaves index 0. Each class appears once in the list, so at most one index matches.
    	for (int i = 0 ; i < segmentPositionModels.size() ; ++i){
    		SegmentPositionModel spm = segmentPositionModels.get(i);
    		if (spm.getClass() == (Class) project.getProperty(FeatureProperties.PREFERRED_SEGMENT_POSITION_MODEL_TYPE, Object.class)){
    			activeSegmentPositionModelIndex = i;
    		}
    	}
    	// initialExtentMap has an entry for every class added above, so the unboxing here always
    	// finds a value.
    	double initialVisibleExtent = (double) initialExtentMap.get(segmentPositionModels.get(activeSegmentPositionModelIndex).getClass());
    	
    	// In summary mode the whole list is shown at once, whatever the model's default extent.
    	if (initialSummaryModeActive) {
    		initialVisibleExtent = 1.0d;
    	}
    	
		// With audio, the visible area follows mainPlayer. Without audio, it is driven only by the
		// segment list and the position model.
		if ((boolean)project.getProperty(FeatureProperties.AUDIO_PLAYBACK_ENABLED,false)){
			visibleAreaModel = new AudioVisibleAreaModel(mainPlayer, segmentListModel, segmentPositionModels.get(activeSegmentPositionModelIndex), initialVisibleExtent);
		} else {
			visibleAreaModel = new TimelessVisibleAreaModel(segmentListModel, segmentPositionModels.get(activeSegmentPositionModelIndex), initialVisibleExtent);
		}

    	// The waveform setting stays on only when there is more than one position model, which
    	// happens only when time information is used.
    	project.setPropertyIfPossible(ActionResource.SHOW_WAVEFORM, ((boolean)project.getProperty(ActionResource.SHOW_WAVEFORM,false)) && segmentPositionModels.size() > 1);
    	
    	// activeActions and shortcutGroups were filled in startup before this runs on the event
    	// thread. The controller is given both, with the main window as its owner.
    	keyboardShortcutController = new KeyboardShortcutController(activeActions, shortcutGroups, MainWindow.instance());
    	
    	
    	// Generate transcription control panel: 
		TranscriptionToolBar.Factory toolBarFactory = new TranscriptionToolBar.Factory();
		toolBarFactory.mainPlayer = mainPlayer;
		
		// recPlayer is non-null only after startupAudio, so audioless projects get a toolbar with
		// no secondary players.
		if (recPlayer != null){
			toolBarFactory.secondaryPlayers = new AudioPlayer[1];
			toolBarFactory.secondaryPlayers[0] = recPlayer;
		}
		
		toolBarFactory.respeakingRecorder = recorder;
		toolBarFactory.displayConfidenceFilter = (boolean)Defaults.instance.getProperty(FeatureProperties.CONFIDENCE_FILTER_ENABLED);
		toolBarFactory.displayNavigationOrderSelection = (boolean)Defaults.instance.getProperty(FeatureProperties.NAVIGATION_ORDER_CHANGEABLE);
		toolBarFactory.segmentsListModel = segmentListModel;
		toolBarFactory.navigationModel = navigationModel;
		pnlTranscriptionToolBar = toolBarFactory.createTranscriptionControlPanel(keyboardShortcutController);
		// The initial visibility comes from the "Checked" value of the toolbar-toggle action.
		// ToggleShowToolBarAction's constructor sets that value to true.
		pnlTranscriptionToolBar.setVisible((boolean) activeActions.get(ActionResource.TOGGLE_TRANSCRIPTION_TOOLBAR).getValue("Checked"));

		pnlTranscriptionInfo = (new TranscriptionInfoPanel.Factory()).createTranscriptionInfoPanel();
		pnlTranscriptionInfo.setProjectInfo(ProjectInfoSummarizer.comprehensiveAsHtml(project));
		if (project.getSupplementaryTextResource().hasText()){
			pnlTranscriptionInfo.setSupplementaryText(project.getSupplementaryTextResource().getText());
		}
		// This listener rebuilds the project summary HTML after content edits, finished selection
		// changes and segmentation changes. It skips the intermediate selectionChanged events.
		segmentListModel.addListDataListener(new SegmentListModel.SegmentListDataListener(){
			@Override
			public void selectionChanged(Selection newSelection) {
				// ignore a change in selection
			}

			@Override
			public void contentsChanged() {
				pnlTranscriptionInfo.setProjectInfo(ProjectInfoSummarizer.comprehensiveAsHtml(project));
			}

			@Override
			public void selectionChangeFinished(Selection newSelection) {
				pnlTranscriptionInfo.setProjectInfo(ProjectInfoSummarizer.comprehensiveAsHtml(project));
			}

			@Override
			public void segmentationChanged(List<Segment> newSegments) {
				pnlTranscriptionInfo.setProjectInfo(ProjectInfoSummarizer.comprehensiveAsHtml(project));
			}
		});
		
		TranscriptionPanel.Factory transcriptionPanelFactory = new TranscriptionPanel.Factory();
		Object instruction = project.getAttribute(MetaProject.ProjectAttributes.INSTRUCTIONS, null);
		// A project without instructions gets an empty string, so the factory never receives null.
		transcriptionPanelFactory.instruction = instruction == null ? "" : instruction.toString();
		
		transcriptionPanelFactory.visibleAreaModel = visibleAreaModel;
		transcriptionPanelFactory.toolBar = pnlTranscriptionToolBar;
		transcriptionPanelFactory.infoPanel = pnlTranscriptionInfo;
		// The info panel opens expanded when EXPAND_INFO_PANEL is true, which is the default, or
		// whenever supplementary text exists.
		transcriptionPanelFactory.expandInfoPanel = (boolean)project.getProperty(FeatureProperties.EXPAND_INFO_PANEL, (boolean) true) || project.getSupplementaryTextResource().hasText();
		if ((boolean)project.getProperty(FeatureProperties.AUDIO_PLAYBACK_ENABLED,false)){
			WaveForm.Factory waveFormFactory = new WaveForm.Factory();
			waveFormFactory.mainPlayer = mainPlayer;
			
			waveFormFactory.segmentsListModel = segmentListModel;
			waveFormFactory.visibleAreaModel = visibleAreaModel;
			// Only projects with time information have the min-height model. Without it, the
			// waveform factory keeps its own default position model.
			if (minHeightTimeAlignedSegmentPositionModel != null) {
				waveFormFactory.segmentPositionModell = minHeightTimeAlignedSegmentPositionModel;
			}
			transcriptionPanelFactory.waveForm = waveFormFactory.createWaveForm();
		}
		
		
		if ((boolean)project.getProperty(FeatureProperties.AUDIO_PLAYBACK_ENABLED,false)){
			segmentsListPanel = new SegmentListPanel(segmentListModel, activeActions, visibleAreaModel, mainPlayer, keyboardShortcutController, project, segmentReviewer);
		} else {
			segmentsListPanel = new SegmentListPanel(segmentListModel, activeActions, visibleAreaModel, keyboardShortcutController, project, segmentReviewer);
		}
		transcriptionPanelFactory.segmentsListPanel = segmentsListPanel;
		// The min-height model needs the list panel's window to measure against. When audio drives
		// the view, it also needs the audio visible-area model.
		if (minHeightTimeAlignedSegmentPositionModel != null) {
			minHeightTimeAlignedSegmentPositionModel.setWindowToListenTo(segmentsListPanel);
			if (visibleAreaModel instanceof AudioVisibleAreaModel){
				minHeightTimeAlignedSegmentPositionModel.setVisibleAreaModel((AudioVisibleAreaModel)visibleAreaModel);
			}
		}
		TranscriptionStatusBarFactory factory = new TranscriptionStatusBarFactory();
		if ((boolean) project.getProperty(FeatureProperties.AUDIO_PLAYBACK_ENABLED,false)){
			transcriptionPanelFactory.statusBar = factory.createStatusBar(project, segmentListModel, mainPlayer);
		} else {
			transcriptionPanelFactory.statusBar = factory.createAudiolessStatusBar(project, segmentListModel);
		}
		// The status bar is kept in a field so that saveTranscriptionInBackground can report
		// progress on it.
		statusBar = transcriptionPanelFactory.statusBar;
		// With supplementary text, the expanded info panel starts at 55% of the width instead of
		// the factory default.
		if (project.getSupplementaryTextResource().hasText()) {
			transcriptionPanelFactory.defaultExpandedInfoWidthProportion = 0.55D;
		}
		pnlTranscription = transcriptionPanelFactory.createTranscriptionPanel();
		
		pnlTranscription.setActionsFromMap(activeActions);
		keyboardShortcutController.setDefaultComponent(pnlTranscription);
		
		// Waveform visibility follows the active position model, which may be the preferred one
		// chosen above rather than index 0.
		enableWaveformIfApplicable();

		MainWindow.instance().menuBarController.rebuildMenu();
	
		// Upload is enabled only for projects linked to a database, and close() disables it again.
		activeActions.get(ActionResource.UPLOAD).setEnabled(project.isLinkedToDb());
	}



	/**
	 * The panel is registered first. The listener then refreshes the info panel's shortcut table
	 * whenever the user rebinds shortcuts.
	 */
	private void startupKeyboardControl() {
		keyboardShortcutController.registerComponent(pnlTranscription);
		keyboardShortcutController.addShortcutsChangedListener(new KeyboardShortcutChangedListener());
	}
    
    private class KeyboardShortcutChangedListener implements KeyboardShortcutController.KeyboardShortcutChangedListener {

		@Override
		public void shortcutsChanged(KeyboardShortcutController source) {
			// The table is rebuilt from the controller's current list. The second argument is true
			// only when the project has no supplementary text.
			pnlTranscriptionInfo.setKeyboardShortcutInfo(KeyboardShortcutSummarizer.asHtmlTable(keyboardShortcutController.getShortcutsList()), !project.getSupplementaryTextResource().hasText());
			
		}
    	
    }

	/**
	 * The selection model switches between a plain selection model and a context selection model.
	 * It is shared by navigation and by mousePressed and the edit-mode methods, which call
	 * selectionForSegment on it.
	 */
	private void startupNavigation() {
		navigationModel = new DefaultNavigationModel();
		segmentSelectionModel = new SwitchSegmentContextSelectionModel(
											new DefaultSegmentSelectionModel(),
											new SimpleSegmentContextSelectionModel());
		navigationModel.setSegmentSelectionModel(segmentSelectionModel);		
		navigationController = new NavigationController(navigationModel);
		editingModel = new DefaultEditingModel();
	}


	/**
	 * A remaining time already stored on the project wins over the task description's budget, so a
	 * reopened project resumes where it stopped. The task description picks one of four modes:
	 * user model with a fixed time, fixed time without user model, interactive choice, or no
	 * updates.
	 */
	private void startupSegmentationUpdates(WaitDialog wd) throws BudgetChoiceController.DialogCanceledException {
		boolean activateAllAtBudgetSurplus = project.taskInternalDescSpecifiesStrictBudget();
    	// The update controller gets mainPlayer, which is null for audioless projects. It also
    	// gets the keystroke logger and the project's full segment resource.
    	personalizedUpdateController = new PersonalizedUpdateController(userProfile, KeyStrokeLogger.instance, project.getSegmentsResource(), segmentListModel, mainPlayer, project.taskInternalDescSpecifiesIgnoreExistingUMFiles(), activateAllAtBudgetSurplus);
    	Double timeBudgetSec = null;
    	boolean extendBudgetWhenInactive;
    	
    	// The attribute is read once to test for a non-empty value, then read again and parsed,
    	// with 0.0 as the fallback.
    	Object projectAttRemainingTime = project.getAttribute(MetaProject.ProjectAttributes.REMAINING_ANNOTATION_TIME_SEC, null);
    	if (projectAttRemainingTime != null && projectAttRemainingTime.toString().length() > 0 ) {
    		timeBudgetSec = Double.valueOf(project.getAttribute(MetaProject.ProjectAttributes.REMAINING_ANNOTATION_TIME_SEC, 0.0d).toString());
    	}
    	
    	// Segmentation updates are scheduled every 60 seconds unless the task description gives
    	// another frequency.
    	double umUpdateFrequencySec = 60;
    	if (project.taskInternalDescUmUpdateFrequencySec() != null) umUpdateFrequencySec = project.taskInternalDescUmUpdateFrequencySec();
    	
    	if (project.taskInternalDescSpecifiesMaxTimeSec() != null){
    		System.out.println("update frequency: " + umUpdateFrequencySec);
    		personalizedUpdateController.setUserModelActive(true);
    		personalizedUpdateController.setSegmentationUpdatesActive(true, umUpdateFrequencySec);
    		if (timeBudgetSec == null) timeBudgetSec = project.taskInternalDescSpecifiesMaxTimeSec();
    	} else if (project.taskInternalDescSpecifiesMaxTimeSecNoUM() != null){
    		System.out.println("update frequency: " + umUpdateFrequencySec);
    		personalizedUpdateController.setUserModelActive(false);
    		personalizedUpdateController.setSegmentationUpdatesActive(true, umUpdateFrequencySec);
    		if (timeBudgetSec == null){
    			timeBudgetSec = project.taskInternalDescSpecifiesMaxTimeSecNoUM();
    			project.setAttribute(MetaProject.ProjectAttributes.INITIAL_BUDGET_TIME_SEC, timeBudgetSec);
    		}
    	} else if (project.taskInternalDescSpecifiesMaxTimeChoose()){
    		// In choice mode the previous remaining time (or null) is passed to the budget dialog.
    		// A cancel there raises DialogCanceledException, which startup passes on after
    		// detaching the project.
    		Object projectAttPrevRemainingTime = project.getAttribute(MetaProject.ProjectAttributes.REMAINING_ANNOTATION_TIME_SEC, null);
        	Double prevTimeBudgetSec = null;
        	if (projectAttPrevRemainingTime != null && projectAttPrevRemainingTime.toString().length() > 0){
        		prevTimeBudgetSec = Double.valueOf(project.getAttribute(MetaProject.ProjectAttributes.REMAINING_ANNOTATION_TIME_SEC, 0.0d).toString());
        	}
    		personalizedUpdateController.setUserModelActive(true);
    		System.out.println("update frequency: " + umUpdateFrequencySec);
    		personalizedUpdateController.setSegmentationUpdatesActive(true, umUpdateFrequencySec);
    		try{
    			timeBudgetSec = new BudgetChoiceController().promptForBudget(personalizedUpdateController, wd, prevTimeBudgetSec);
    			project.setAttribute(MetaProject.ProjectAttributes.INITIAL_BUDGET_TIME_SEC, timeBudgetSec);
    		} catch (BudgetChoiceController.ParetoFailedException e){
    			// If the budget choice cannot be computed, budgeted transcription is switched off
    			// entirely and the budget is cleared. The method then continues in the no-budget
    			// branch below.
    			e.printStackTrace();
    			JOptionPane.showMessageDialog(MainWindow.instance(), "Error: Segment length, duration, or confidence features could not be extracted.\nDisabling budgeted transcription.", 
    					"Error", JOptionPane.ERROR_MESSAGE);
    			personalizedUpdateController.setUserModelActive(false);
    			personalizedUpdateController.setSegmentationUpdatesActive(false, null);
    			timeBudgetSec = null;
    		}
    	} else {
    		System.out.println("no updates scheduled");
	    	personalizedUpdateController.setUserModelActive(false);
	    	personalizedUpdateController.setSegmentationUpdatesActive(false, null);
    	}
    	// INITIAL_BUDGET_TIME_SEC is written only when it is absent, null or empty, so later opens
    	// keep the first budget. The remaining time, which changes on each open, is applied
    	// separately.
    	if (timeBudgetSec != null){
    		System.out.println("time budget: " + timeBudgetSec + " seconds");
    		if (!project.hasAttribute(MetaProject.ProjectAttributes.INITIAL_BUDGET_TIME_SEC) || project.getAttribute(MetaProject.ProjectAttributes.INITIAL_BUDGET_TIME_SEC , null) == null ||
    				project.getAttribute(MetaProject.ProjectAttributes.INITIAL_BUDGET_TIME_SEC , "").equals("")){
    			project.setAttribute(MetaProject.ProjectAttributes.INITIAL_BUDGET_TIME_SEC, timeBudgetSec);
    		}
    		// A strict budget is never extended. Every other budgeted task extends the budget
    		// while the user is inactive.
    		extendBudgetWhenInactive = !project.taskInternalDescSpecifiesStrictBudget();
    		System.out.println("extendBudgetWhenInactive: " + extendBudgetWhenInactive);
    		personalizedUpdateController.setRemainingTime(timeBudgetSec, extendBudgetWhenInactive);
    		// The remaining time is applied again after the initial segmentation is built. If
    		// feature extraction fails, the user model and the updates are switched off.
    		try{
	    		personalizedUpdateController.createInitialSegmentation();
	    		personalizedUpdateController.setRemainingTime(timeBudgetSec, extendBudgetWhenInactive);
    		} catch (FeatureExtractionError e){
    			e.printStackTrace();
    			JOptionPane.showMessageDialog(MainWindow.instance(), "Error: Segment length, duration, or confidence features could not be extracted.\nDisabling budgeted transcription.", 
    					"Error", JOptionPane.ERROR_MESSAGE);
    			personalizedUpdateController.setUserModelActive(false);
    			personalizedUpdateController.setSegmentationUpdatesActive(false, null);
    		}
    	} else {
    		// Without a budget, the user may be offered finer segmentation through the energy
    		// segmenter, if the project property enables it.
    		if ((boolean) project.getProperty(FeatureProperties.USE_ENERGY_SEGMENTER_WHEN_LONG_SEGMENTS_FOUND, false)){
    			try{
	    			// The test reads the first word of the first segment's hypothesis. If there
	    			// are no segments, no hypothesis, a non-word-list hypothesis or no words, an
	    			// exception is thrown and caught below, and the offer is skipped silently.
	    			if (((WordListAnnotation) project.getSegmentsResource().getCompleteSegmentsList().get(0).getAnnotation(SupervisionMode.HYPOTHESIS)).getWordsList().get(0).getTimeFrom() != null){ // can't segment if times not available
	    				// The offer is made only when some segment exceeds 40 or the average
	    				// length exceeds 30, and only when the transcript has no tags and no edits
	    				// yet.
	    				if ((segmentListModel.containsSegmentsLongerThan(40) || segmentListModel.avgSegmentsLength() > 30) && !segmentListModel.containsTags() && !segmentListModel.containsEdits()){
	    					if (JOptionPane.showConfirmDialog(MainWindow.instance(), 
	    							"Some segments of the initial transcript are very long and might be hard to correct.\nWould you like to create smaller segments?", 
	    							"Segmentation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION){
	    						// A null remaining time means the segmentation runs without a
	    						// budget. If feature extraction fails, the error is printed and
	    						// the original segments are kept.
	    						personalizedUpdateController.setRemainingTime(null,false);
	    						try{
	    							personalizedUpdateController.createInitialSegmentation();
	    						} catch (FeatureExtractionError e){
	    							e.printStackTrace();
	    						}
	    					}
	    				}
	    			}
    			} catch (NullPointerException | IndexOutOfBoundsException | ClassCastException e){
    				
    			}
    		}
    	}
	}

	
	/**
	 * The initial selection is the whole speech audio, or nothing for audioless projects. The view
	 * then scrolls to the first unconfirmed segment, if there is one, before the scrollbar is
	 * synced.
	 */
	private void startupView() {

    	if ((boolean) project.getProperty(FeatureProperties.AUDIO_PLAYBACK_ENABLED,false)){
    		curSelection = new SpeechAudioSelection(project.getAudioResource().getSpeechAudio());
    	} else {
    		curSelection = NoSelection.instance;
    	}
    	
		if (this.navigationModel.hasUnconfirmed()){
			this.visibleAreaModel.makeSelectionVisible(this.navigationModel.getFirstUnconfirmed());
		}
		// Relative position and extent are scaled to slider units and truncated. With a resolution
		// of 1000, position 0.25 and extent 0.1 become 250 and 100.
		this.pnlTranscription.updateScrollbar(
							(int) (visibleAreaModel.getVisiblePos() * (int) Defaults.instance.getProperty(GUILogicProperties.SCROLL_SLIDER_RESOLUTION)), 
							(int) (visibleAreaModel.getVisibleExtent() * (int) Defaults.instance.getProperty(GUILogicProperties.SCROLL_SLIDER_RESOLUTION)));
		// Only the audio-driven model receives the scrollbar. Timeless projects skip this step.
		if (visibleAreaModel instanceof AudioVisibleAreaModel) ((AudioVisibleAreaModel)visibleAreaModel).registerDelayingScrollBar(pnlTranscription.getScrollbar());
		
		keyboardShortcutController.activateShortcutsForFocusedComponent(pnlTranscription);
		
		this.pnlTranscriptionInfo.setKeyboardShortcutInfo(KeyboardShortcutSummarizer.asHtmlTable(keyboardShortcutController.getShortcutsList()), !project.getSupplementaryTextResource().hasText());
	}
	
	/**
	 * The log file sits in the project folder under the logger's default name. close() and
	 * cleanupAfterFailedOpen() end it with finishLogging.
	 */
	private void startupKeystrokeLogger(){
    	KeyStrokeLogger.instance.startLogging(new File(project.getProjectFolder().getAbsolutePath(), KeyStrokeLogger.getDefaultFileName()));
	}
	
	private void startupAutobackup(){
		// The timer fires every 30000 ms on the event thread. It only queues a backup, so the
		// event thread is not blocked by disk writes.
		autosaveTimer = new Timer(30000, new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				backupTranscriptionInBackground();
			}
		});
		autosaveTimer.setRepeats(true);
		autosaveTimer.start();
	}
	
	private void showStartupMessage(){
		// The property is read through its string form, so both a Boolean and the text "true" turn
		// the message on. It is off by default.
		if (!Boolean.valueOf(project.getProperty(FeatureProperties.SHOW_STARTUP_MESSAGE, Boolean.FALSE).toString())){
			return;
		}
		InputMethod inputMethod = InputMethod.valueOfOrDefault(project.getAttribute(MetaProject.ProjectAttributes.INPUT_METHOD, "").toString());
		Boolean hasInactive = false;
		// The search stops at the first non-editable segment, because one is enough to add the
		// note about gray segments.
		Iterator<Segment> sIterator = segmentListModel.getIterator();
		while (sIterator.hasNext()){
			Segment segment = sIterator.next();
			if (segment.isEditable() == false){
				hasInactive = true;
				break;
			}
		}
		String taskUserDesc = project.getAttribute(MetaProject.ProjectAttributes.TASK_USER_DESCRIPTION, "").toString();
		StringBuilder sb = new StringBuilder();
		sb.append(taskUserDesc + "\n\n");
		if (inputMethod == InputMethod.POST_EDIT){
			sb.append("Click the white boxes and correct the transcription to match what you hear.\n");
		} else {
			sb.append("Click the empty white boxes and transcribe what you hear.\n");
		}
		if (hasInactive){
			sb.append("Only transcribe segments with white background, not the segments with gray background.\n"
					+ "Note that some audio belonging to the gray segments will be played to make understanding easier,\n"
					+ "but the white boxes should only contain transcription corresponding to the white parts.");
		}
		JOptionPane.showMessageDialog(MainWindow.instance(), sb.toString());
	}
    
	/**
	 * This flag is written on the event thread and may be polled from other threads.
	 */
	private boolean startupFinished = false;
	
    public boolean startupFinished(){
    	return startupFinished;
    }
    
    private boolean isLoaded;
    
    public boolean isLoaded(){
    	return isLoaded;
    }
    
    public TranscriptionPanel getTranscriptionPanel(){
    	return pnlTranscription;
    }
    
    public void focusTranscriptionPanel(){
    	pnlTranscription.requestFocus();
    }


	/**
	 * curSelection is updated before the segment list model is told. Code that calls
	 * getCurrentSelection while handling the model's selection event therefore already sees the
	 * new value.
	 */
	@KeystrokeMethodLog
	public void select(Selection newSelection) {
		KeyStrokeLogger.instance.logMethodEntered("select", newSelection);
		this.curSelection = newSelection;
		segmentListModel.select(newSelection);
		KeyStrokeLogger.instance.logMethodExited("select");
	}

	/**
	 * Loads the project's segments; an initial summary, if present, is shown instead of the regular segments.
	 */
	public SegmentListModel loadSegmentData(File transcriptFile) {
		// ArrayList's copy constructor gives the model its own list. Adding or removing entries in
		// the model does not change the resource's list, though the Segment objects are shared.
		project.loadSegmentData();
		if (project.getInitialSummaryResource().getCompleteSegmentsList().size() > 0) {
			ArrayList<Segment> segments = new ArrayList<>(project.getInitialSummaryResource().getDisplayedSegmentsList());
			initialSummaryModeActive = true;
			return new SegmentListModel(segments);
		}
		ArrayList<Segment> segments = new ArrayList<>(project.getSegmentsResource().getDisplayedSegmentsList());
		return new SegmentListModel(segments);
	}
	
	/**
	 * A class used to listen to changes in the volume slider and therefore in which the volume will be adjusted accordingly.  
	 */
	public class VolumeChangeListener implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent event) {
			try{
				// A slider value of 75 becomes a base volume of 0.75. Focus then goes back to the
				// transcription panel, where the keyboard shortcuts are registered.
				mainPlayer.setBasicVolume(((float) ((JSlider)event.getSource()).getValue())/100);
			} catch (UnsupportedOperationException e){
				JOptionPane.showMessageDialog(MainWindow.instance(), "Error: Volume control not supported.", "Error", JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
			
			//Return focus to the main panel.
			pnlTranscription.requestFocus();
		}
	}
	

    private ActiveActionMap activeActions;
    private List<KeyboardShortcutGroup> shortcutGroups;
    private UserProfile userProfile;
    private PersonalizedUpdateController personalizedUpdateController;
    private NavigationModel navigationModel;
    private NavigationController navigationController;
    private EditingModel editingModel;
    private SegmentSelectionModel segmentSelectionModel;
    private StatusBar statusBar;
    
    /**
     * The list, the active index and initialExtentMap work together. The index always points into
     * the list, and the map holds the default visible extent for each class in the list.
     */
    private List<SegmentPositionModel> segmentPositionModels = new LinkedList<>();
    private int activeSegmentPositionModelIndex = 0;
    /**
     * toggleWaveFormView uses these values to keep the zoom level when it switches models.
     */
    private Map<Class<? extends SegmentPositionModel>, Double> initialExtentMap = new HashMap<>();
    private SegmentListPanel segmentsListPanel;
    private AudioController audioController;
    
    /**
     * Chosen by project type in startupReviewer and shared with SegmentListPanel and
     * spellCheckAllSegments.
     */
    SegmentReviewer segmentReviewer = null;
	
	/**
	 * Created when the field is initialized, so the TranscriptionActionController exists before
	 * getSupportedActions creates its inner action objects.
	 */
	private TranscriptionActionController actionController = new TranscriptionActionController(this);
	
	
	
    private KeyboardShortcutController keyboardShortcutController;
	
	/**
	 * Created lazily and reused, so repeated calls hand the same listener to the slider.
	 */
	public ChangeListener volumeListener(){
		if (volumeListener == null) volumeListener = new VolumeChangeListener();
    	return volumeListener;
    }
	
	
    /**
     * The slider scrolls the view only while the user drags it. A drag to 300 with a resolution of
     * 1000 scrolls to relative position 0.3.
     */
    public class ScrollChangeListener implements ChangeListener{

		@Override
		public void stateChanged(ChangeEvent event) {
			if ( ((JSlider)event.getSource()).getValueIsAdjusting() ){
				double relPos = (double)((JSlider)event.getSource()).getValue() / ((int)Defaults.instance.getProperty(GUILogicProperties.SCROLL_SLIDER_RESOLUTION));
				visibleAreaModel.scrollTo(relPos);
			}
		}
    	
    }
    
    public ChangeListener scrollListener(){
		if (scrollListener == null) scrollListener = new ScrollChangeListener();
    	return scrollListener;
    }
    
    /**
     * Teardown order: the autosave timer is stopped so no backup is queued mid-close, pending
     * edits are committed and logged, and the blocking save runs. If the save fails, autosave
     * restarts and AbortedException leaves the project open. Only after a successful save are
     * export, audio stop and action teardown done.
     */
    public void close() throws AbortedException{
    	if (autosaveTimer != null){
    		autosaveTimer.stop();
    		autosaveTimer = null;
    	}
    	this.segmentsListPanel.exitEditingModeAndCommitResults();
    	logEditsFinished("closeTranscription");
    	try {
    		saveTranscriptionBlocking();
    	} catch (AbortedException e) {
    		// The transcription stays open, so its backups go on.
    		startupAutobackup();
    		throw e;
    	}
    	// Edits are committed a second time after the save, before the export reads the
    	// annotations.
    	this.segmentsListPanel.exitEditingModeAndCommitResults();
    	
    	autoExport();
    	
    	stopAll();
    	activeActions.get(ActionResource.UPLOAD).setEnabled(false);
    	activeActions.removeAll(getSupportedActions());
    	KeyStrokeLogger.instance.finishLogging();
    	userProfile.unsetPropertiesChild();
    	// Clearing every resource's associated action makes the next getSupportedActions call
    	// create new actions. Otherwise the next controller would reuse actions bound to this
    	// torn-down instance.
    	for (ActionResource actionRes : ActionResource.values()) actionRes.setAssociatedAction(null);
    	keyboardShortcutController.deactivateShortcuts();
    	// Removing the listener and closing the shortcut controller are deferred to the event
    	// thread, behind any pending events that may still use them.
    	SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
		    	Toolkit.getDefaultToolkit().removeAWTEventListener(globalMouseListener);
		    	keyboardShortcutController.close();
			}
    	});
    	// The next instance() call returns a clean controller for the next project.
    	inst = new TranscriptionController();
    }
    
    /**
     * This teardown is for a session whose startup may have stopped partway.
     * keyboardShortcutController may be null, and a NullPointerException from a missing profile is
     * ignored. No save or export is attempted.
     */
    public void cleanupAfterFailedOpen() throws AbortedException{
    	if (autosaveTimer != null){
    		autosaveTimer.stop();
    		autosaveTimer = null;
    	}
    	activeActions.removeAll(getSupportedActions());
    	KeyStrokeLogger.instance.finishLogging();
    	try{
    		userProfile.unsetPropertiesChild();
    	} catch (NullPointerException e){}
    	for (ActionResource actionRes : ActionResource.values()) actionRes.setAssociatedAction(null);
    	if (keyboardShortcutController != null){
    		keyboardShortcutController.deactivateShortcuts();
    	}
    	SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
		    	Toolkit.getDefaultToolkit().removeAWTEventListener(globalMouseListener);
		    	if (keyboardShortcutController != null){
		    		keyboardShortcutController.close();
		    	}
			}
    	});
    	inst = new TranscriptionController();
    }
    
    

	/**
	 * Each displayed segment's active annotation is written as one line of readable text to
	 * exported.txt in the project folder, in UTF-8, replacing any earlier file. Encoding or
	 * file-open errors end the export quietly.
	 */
	private void autoExport() {
		File exportFile = new File(project.getProjectFolder(), "exported.txt");
        PrintWriter out;
		try {
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(exportFile, false), "UTF8"));
			for (Segment segment : project.getSegmentsResource().getDisplayedSegmentsList()){
				out.println(segment.getActiveAnnotation().getReadableStringRepresentation());
			}
			out.close();
		} catch (UnsupportedEncodingException | FileNotFoundException e) {
		}
	}

	public void stopAll(){
		// This read has no default value. Only mainPlayer is stopped, and a stop failure is shown
		// in a dialog.
		if ((boolean)project.getProperty(FeatureProperties.AUDIO_PLAYBACK_ENABLED)){
        	try {
				if (mainPlayer != null) mainPlayer.stop();
			} catch (IOException e1) {
			    JOptionPane.showMessageDialog(MainWindow.instance(), "Error loading file: " + e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			    e1.printStackTrace();
			}
		}

	}
	
    public class ScrollAdjustmentListener implements AdjustmentListener{
    	
    	/**
    	 * Because this starts at 0, the first event that reports value 0 does not scroll.
    	 */
    	private int oldScrollbarVal = 0; 
    	
		public void adjustmentValueChanged(AdjustmentEvent event) {
			// Events that repeat the last value seen are ignored. The new value is divided by the
			// slider resolution into a relative start position, as in ScrollChangeListener.
			if ( ((JScrollBar)event.getSource()).getValue() != oldScrollbarVal) {
				oldScrollbarVal = ((JScrollBar)event.getSource()).getValue();
				double startPos = (double) ((JScrollBar)event.getSource()).getValue() / (int)Defaults.instance.getProperty(GUILogicProperties.SCROLL_SLIDER_RESOLUTION);
				visibleAreaModel.scrollTo(startPos);
			}
		}
    	
    }
    public AdjustmentListener adjustmentListener(){
    	if (scrollAdjustmentListener == null) scrollAdjustmentListener = new ScrollAdjustmentListener();
    	return scrollAdjustmentListener;
    }
	
    @Override
	public void mouseWheelMoved(MouseWheelEvent e) {
    	int notches = e.getWheelRotation();
		if (visibleAreaModel instanceof AudioVisibleAreaModel) ((AudioVisibleAreaModel)visibleAreaModel).startAudioMonitorDelay();
		// A negative rotation scrolls up. Three notches down with a unit of 0.01 move the view
		// start forward by 0.03. With audio, the model's monitor delay is started before the
		// scroll.
		this.visibleAreaModel.scrollTo(this.visibleAreaModel.getVisiblePos() + ((double) notches) * visibleAreaModel.elementaryScrollingUnit());
	}
    

    public Selection getCurrentSelection(){
    	return this.curSelection;
    }
    
    public AudioRecorder getRecorder(){
    	return recorder;
    }
    
	/**
	 * Non-audio selections do nothing. The exit log entry is in finally, so it is written even
	 * when loading throws IOException.
	 */
	@KeystrokeMethodLog
    public void activePlayerPlay() throws IOException{
		KeyStrokeLogger.instance.logMethodEntered("activePlayerPlay");
		try {
			if (curSelection instanceof AudioSelection){
				activePlayerLoadAudioIfNecessary((AudioSelection)curSelection);
				activePlayer.play();
			}
		} finally {
			KeyStrokeLogger.instance.logMethodExited("activePlayerPlay");
		}
    }
    
	@KeystrokeMethodLog
    public void activePlayerReplay() throws IOException{
		KeyStrokeLogger.instance.logMethodEntered("activePlayerReplay");
		try {
			if (curSelection instanceof AudioSelection){
				try {
					// Replay always reopens the current selection, then stops and plays. A paused
					// player therefore does not resume from where it paused, as activePlayerPlay
					// would let it.
					activePlayer.open((AudioSelection) curSelection);
					activePlayer.stop();
					activePlayer.play();
				} catch (UnsupportedAudioFileException e) {
					e.printStackTrace();
				}
			}
		} finally {
			KeyStrokeLogger.instance.logMethodExited("activePlayerReplay");
		}
    }

	private void activePlayerLoadAudioIfNecessary(AudioSelection newSelection) throws IOException {
		// The player is reopened unless it is paused on the same file. The file test uses
		// reference identity, so an equal but distinct File object also causes a reopen. An
		// unsupported format shows a dialog instead of throwing.
		if (activePlayer.getState() != AudioPlayer.PlayerState.PAUSED || activePlayer.getFile() != newSelection.getSpeechAudio().getAudioFile()) {
			try {
				activePlayer.open(newSelection);
			} catch (UnsupportedAudioFileException e) {
				JOptionPane.showMessageDialog(MainWindow.instance(), "Unsupported audio file.", "Error", JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
		}
	}
    
	@KeystrokeMethodLog
    public void activePlayerPause(){
		KeyStrokeLogger.instance.logMethodEntered("activePlayerPause");
		activePlayer.pause();
		KeyStrokeLogger.instance.logMethodExited("activePlayerPause");
    }
    
    public void activePlayerTogglePlayPause(){
    	// The state test reads mainPlayer, which startupAudio also sets as activePlayer. Any state
    	// other than PLAYING, paused or stopped, starts playback.
    	if (mainPlayer.getState() != AudioPlayer.PlayerState.PLAYING){
        	try {
				activePlayerPlay();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	} else {
    		activePlayerPause();
    	}
    }
	    
    @KeystrokeMethodLog
    public void activePlayerStopAudio(){
    	KeyStrokeLogger.instance.logMethodEntered("activePlayerStopAudio");
    	try {
			activePlayer.stop();
		} catch (IOException e1) {
		    JOptionPane.showMessageDialog(MainWindow.instance(), "Error loading file: " + e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		    e1.printStackTrace();
		}
    	KeyStrokeLogger.instance.logMethodExited("activePlayerStopAudio");
    }
    
    public SegmentListModel getSegmentListModel(){
    	return segmentListModel;
    }
    
    public VisibleAreaModel getVisibleAreaModel(){
    	return visibleAreaModel;
    }
    
    /**
     * A selection that belongs to a segment is edited in that segment's active supervision mode,
     * with the editing model's target for that mode and input method. Without one, and with audio,
     * the segment under the playback position is selected and edited. Otherwise nothing happens.
     */
    public void enterEditModeIfApplicable(){
    	Iterator<Segment> sIterator;
    	if ( curSelection.hasAssociatedSegment()){
    		segmentsListPanel.enterEditingMode(curSelection, curSelection.getAssociatedSegmentOrNull().getActiveSupervisionMode(), 
    							editingModel.getTargetForBaseSupervisionMode(
    										curSelection.getAssociatedSegmentOrNull().getActiveSupervisionMode(), 
    										curSelection.getAssociatedSegmentOrNull().getSegmentOrProjectInputMethod(project)));
    	} else if ((boolean)project.getProperty(FeatureProperties.AUDIO_PLAYBACK_ENABLED)){
    		double curSeconds = mainPlayer.getCurPositionSeconds();
    		sIterator = segmentListModel.getIterator();
    		while (sIterator.hasNext()){
    			Segment segment = sIterator.next();
    			// Both bounds are inclusive, and the first segment in list order wins. At 15.0 s
    			// with segments [10,15] and [15,20], the earlier one is edited.
    			if ((segment.getTimeFrom() <= curSeconds) && segment.getTimeTo() >= curSeconds){
    				Selection segmentSelection = segmentSelectionModel.selectionForSegment(segmentListModel, segment);
    	    		select(segmentSelection);
    	    		segmentsListPanel.enterEditingMode(segmentSelection, segment.getActiveSupervisionMode(), 
									editingModel.getTargetForBaseSupervisionMode(
										segment.getActiveSupervisionMode(), 
										segment.getSegmentOrProjectInputMethod(project)));
    				break;
    			}
    		}	    	
    	}
    }
    
    public void enterEditModeAndSelectFirstTokenIfApplicable(){
    	Selection enterSelection = curSelection;
    	Iterator<Segment> sIterator;
    	if ( curSelection.hasAssociatedSegment()){
			// Editing starts on the first word when the active annotation is a non-empty word
			// list. An audio selection stays an audio selection. Otherwise the original selection
			// is used.
			if (curSelection.getAssociatedSegmentOrNull().getActiveAnnotation() instanceof WordListAnnotation && ((WordListAnnotation)curSelection.getAssociatedSegmentOrNull().getActiveAnnotation()).getWordsList().size() > 0){
				Word word = ((WordListAnnotation)curSelection.getAssociatedSegmentOrNull().getActiveAnnotation()).getWordsList().get(0);
				if (curSelection instanceof AudioSelection){
					enterSelection = new WordSegmentAudioSelection(word);
				} else {
					enterSelection = new WordSegmentSelection(word);
				}
			}
    		segmentsListPanel.enterEditingMode(enterSelection, enterSelection.getAssociatedSegmentOrNull().getActiveSupervisionMode(), 
					editingModel.getTargetForBaseSupervisionMode(
							enterSelection.getAssociatedSegmentOrNull().getActiveSupervisionMode(), 
							curSelection.getAssociatedSegmentOrNull().getSegmentOrProjectInputMethod(project)));
    	} else if ((boolean)project.getProperty(FeatureProperties.AUDIO_PLAYBACK_ENABLED)){
    		double curSeconds = mainPlayer.getCurPositionSeconds();
    		sIterator = segmentListModel.getIterator();
    		while (sIterator.hasNext()){
    			Segment segment = sIterator.next();
    			if ((segment.getTimeFrom() <= curSeconds) && segment.getTimeTo() >= curSeconds){
    				SegmentAudioSelection segmentSelection;
    				if (segment.getActiveAnnotation() instanceof WordListAnnotation && ((WordListAnnotation)segment.getActiveAnnotation()).getWordsList().size() > 0){
    					// The same first-word narrowing is applied to a segment found by playback
    					// position. A segment without words gets a plain segment audio selection.
    					segmentSelection = new WordSegmentAudioSelection((Word) ((WordListAnnotation)segment.getActiveAnnotation()).getWordsList().get(0));
    				} else {
    					segmentSelection = new SegmentAudioSelection(segment);
    				}
    	    		select(segmentSelection);
    	    		segmentsListPanel.enterEditingMode(segmentSelection, segment.getActiveSupervisionMode(), 
							editingModel.getTargetForBaseSupervisionMode(
								segment.getActiveSupervisionMode(), 
								segment.getSegmentOrProjectInputMethod(project)));
    				break;
    			}
    		}	    	
    	}
    }


	/**
	 * Deferred to the event thread so it runs after the events already queued. The null check
	 * allows calls before startupGUI has created the panel.
	 */
	public void updateFocusIfInconsistent() {
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				if (segmentsListPanel != null) segmentsListPanel.updateFocusIfInconsistent();
			}});
	}
	
	/**
	 * The default of 1.0 keeps every probability from 0 to 1 at or below the threshold.
	 */
	private Double confidenceThreshold = 1.0;
	
	public void updateConfidenceThreshold() {
		Iterator<Segment> sIterator = segmentListModel.getIterator();
		while (sIterator.hasNext()){
			Segment seg = sIterator.next();
			// Segments without a probabilistic confidence are always editable. With threshold 0.8,
			// a segment at 0.75 stays editable and one at 0.9 is locked. The model is notified
			// once, after all segments are updated.
			if (!(seg.getActiveAnnotation().getConfidence() instanceof ProbabilisticConfidenceLevel) || ((ProbabilisticConfidenceLevel)seg.getActiveAnnotation().getConfidence()).getProbability() <= confidenceThreshold){
				seg.setEditable(true);
			} else {
				seg.setEditable(false);
			}
		}
		segmentListModel.contentsChanged();
	}

	/**
	 * The dialog is prefilled with the current threshold. Confirming applies the new value to all
	 * segments immediately.
	 */
	public void showConfidenceThresholdWindow() {
		DialogWindow.Factory dialogFactory = new DialogWindow.Factory();
		DialogWindow.DialogString s = new DialogWindow.DialogString("Confidence threshold", "threshold");
		s.setValue(String.valueOf(confidenceThreshold));
		dialogFactory.dialogItems.add(s);
		dialogFactory.parentFrame = MainWindow.instance();
		dialogFactory.title = GUILabels.instance().asWindowTitle(GUILabels.Constants.SET_CONF_WINDOW_TITLE);
		dialogFactory.listener = new DialogWindow.DialogListener(){

			@Override
			public void dialogConfirmed(DialogWindow source) {
				// Double.valueOf throws on non-numeric input, which leaves the threshold and the
				// segments unchanged.
				TranscriptionController.this.confidenceThreshold = Double.valueOf(((DialogWindow.DialogString)source.getItem("threshold")).getValue());
				TranscriptionController.this.updateConfidenceThreshold();
			}

			@Override
			public void dialogCanceled(DialogWindow source) {
				
			}};
		dialogFactory.create();
	}
	
	/**
	 * Segments whose tag rules out review are confirmed and the view moves on. All others,
	 * including the case with no segment, take the confirm-and-replay path, which returns at once
	 * when there is no segment.
	 */
	public void confirmSegmentAndDoublecheckOrNext() {
		Segment segment = getCurrentSelection().getAssociatedSegmentOrNull();
		if (segment != null && segment.tagSpecifiesNoSegmentReview()){
			confirmSegmentNext();
		} else {
			confirmSegmentAndDoublecheck();
		}
	}

	
	public void confirmSegmentAndDoublecheck() {
		if (!curSelection.hasAssociatedSegment()) return;
		// Pending text is committed first, so the confirmation and the log entry cover the final
		// text.
		this.segmentsListPanel.exitEditingModeAndCommitResults();
		Segment seg = curSelection.getAssociatedSegmentOrNull();
		// The edit time changes only when the confidence actually changes, so confirming twice
		// does not refresh it.
		if (seg.getActiveAnnotation().getConfidence() != DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT) seg.updateDateTimeLastEdited();
		seg.getActiveAnnotation().setConfidence(DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT);
		segmentListModel.contentsChanged();
		logEditsFinished("confirmSegmentAndDoublecheck");
		try {
			activePlayerReplay();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	public void confirmSegmentNext() {
		if (!curSelection.hasAssociatedSegment()) return;
		this.segmentsListPanel.exitEditingModeAndCommitResults();
		Segment seg = curSelection.getAssociatedSegmentOrNull();
		if (seg.getActiveAnnotation().getConfidence() != DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT) seg.updateDateTimeLastEdited();
		seg.getActiveAnnotation().setConfidence(DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT);
		logEditsFinished("confirmSegmentNext");
		
		// The current selection is re-selected before the jump. Without a successor, the selection
		// stays on the confirmed segment.
		if (navigationModel.hasSuccessor(curSelection)) {
			select(curSelection);
			navigationController.jumpNextSegment();
		} else {
			select(curSelection);
		}
		segmentListModel.contentsChanged();
		updateFocusIfInconsistent();
	}
	
	/**
	 * Same flow as confirmSegmentNext, but the segment is marked unsure instead of confirmed.
	 */
	public void segmentUnsureNext() {
		if (!curSelection.hasAssociatedSegment()) return;
		this.segmentsListPanel.exitEditingModeAndCommitResults();
		Segment seg = curSelection.getAssociatedSegmentOrNull();
		if (seg.getActiveAnnotation().getConfidence() != DiscreteConfidenceLevel.MARKED_AS_UNSURE) seg.updateDateTimeLastEdited();
		seg.getActiveAnnotation().setConfidence(DiscreteConfidenceLevel.MARKED_AS_UNSURE);
		logEditsFinished("segmentUnsureNext");
		if (navigationModel.hasSuccessor(curSelection)) {
			select(curSelection);
			navigationController.jumpNextSegment();
		} else {
			select(curSelection);
		}
		segmentListModel.contentsChanged();
		updateFocusIfInconsistent();
	}
	
	public void logEditsFinished(String review){
		Segment segment = curSelection.getAssociatedSegmentOrNull();
		if (segment != null){
			String correction = segment.getActiveAnnotation().getReadableStringRepresentation();
			// This needs personalizedUpdateController, which startupSegmentationUpdates always
			// creates. Segment features and the time spent on the previous segment come from it,
			// and it decides whether the segment is an outlier.
			Double annotationTime = personalizedUpdateController.determinePreviousSegmentAnnotationTime();
			boolean isActive = segment.isEditable();
			double[] features = personalizedUpdateController.determineSelectedSegmentFeatures();
			outputLogEditsFinished(review, segment.getSegmentNumber(), correction, annotationTime, 
	    							personalizedUpdateController.isOutlier(segment, annotationTime, features), isActive, Arrays.toString(features));
		}
	}

	@KeystrokeMethodLog
	private void outputLogEditsFinished(String review, int segNo, String correction, double annotationTime, boolean isOutlier, boolean isActive, String features) {
		KeyStrokeLogger.instance.logMethodEntered("outputLogEditsFinished", review, segNo, correction, annotationTime, isOutlier, isActive, features);
		String outlierStr = "";
		if (isOutlier){
			outlierStr = " (outlier)";
		}
		String inactiveStr = "";
		if (!isActive){
			inactiveStr = " (inactive)";
		}
		// The output looks like: Segment 7 (inactive) review confirmSegmentNext, seconds so far:
		// 12.3 (outlier) [0.5, 2.1] -> corrected text.
		System.out.println("Segment "+segNo + inactiveStr + " review " + review + ", seconds so far: " + annotationTime + outlierStr + " " + features + " -> " + correction);
		KeyStrokeLogger.instance.logMethodExited("outputLogEditsFinished");
	}

	/**
	 * Unlike the confirm methods, this updates the edit time on every call, even when the level
	 * does not change.
	 */
	public void setSegmentConfidence(ConfidenceLevel confidence) {
		if (curSelection.hasAssociatedSegment()){
			Segment seg = curSelection.getAssociatedSegmentOrNull();
			seg.getAnnotation(seg.getActiveSupervisionMode()).setConfidence(confidence);
			seg.updateDateTimeLastEdited();
			segmentListModel.contentsChanged();
		}
	}
	
	public Project getProject(){
		return this.project;
	}

	/**
	 * Opens the preference dialog on the shared group list. Confirming reloads the shortcut
	 * controller, refreshes the info table and saves each group. An IOException stops the saving
	 * of the remaining groups, because the loop is inside the try.
	 */
	public class ShowShortcutConfigAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public ShowShortcutConfigAction(){
			super();
			setResources(ActionResource.SHOW_SHORTCUT_CONFIG);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			final KeyboardPreferencePanel panel = new KeyboardPreferencePanel(MainWindow.instance(), shortcutGroups);
			panel.setSize(new Dimension(500, 300));
			panel.addKeyboardPreferencesClosedListener(new KeyboardPreferencePanel.KeyboardPreferencesClosedListener(){

				@Override
				public void confirmed() {
					keyboardShortcutController.update();
					pnlTranscriptionInfo.setKeyboardShortcutInfo(KeyboardShortcutSummarizer.asHtmlTable(keyboardShortcutController.getShortcutsList()), !project.getSupplementaryTextResource().hasText());
					try {
						for (KeyboardShortcutGroup group : shortcutGroups){
							group.saveToProfile();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void canceled() {				
				}
			});
			
			// The panel is shown on a later event-thread turn, after this action handler has
			// returned.
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					panel.setVisible(true);
				}
			});
		}
		
	}
	/**
	 * "Checked" starts as true. After each toggle it is set from the panel's actual toolbar state,
	 * not just flipped.
	 */
	public class ToggleShowToolBarAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public ToggleShowToolBarAction(){
			super();
			this.putValue("Checked", true);
			this.putValue("Is Checkbox", true);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			pnlTranscription.setToolBarVisible(!pnlTranscription.toolBarIsVisible());
			putValue("Checked", pnlTranscription.toolBarIsVisible());
		}
		
	}

	public void toggleWaveFormView() {		
		// The index wraps around: with two models, 0 becomes 1 and 1 becomes 0. With only the
		// timeless model, it stays at 0.
		activeSegmentPositionModelIndex = (activeSegmentPositionModelIndex + 1) % segmentPositionModels.size();
		SegmentPositionModel newSegmentPositionModel = segmentPositionModels.get(activeSegmentPositionModelIndex);
		visibleAreaModel.setSegmentPositionModel(newSegmentPositionModel);
		double initialExtent = initialExtentMap.get(newSegmentPositionModel.getClass());
		// The zoom factor is the current extent divided by the new model's default extent. Going
		// from 0.2 to a model whose default is 0.1 gives a factor of 2.
		visibleAreaModel.zoomByFactor(visibleAreaModel.getVisibleExtent() / initialExtent);

		enableWaveformIfApplicable();
	}
	private boolean waveFormActive;
	/**
	 * Also refreshes waveFormActive. Only the two time-aligned classes count, compared by exact
	 * class.
	 */
	public boolean isWaveformShown() {
		waveFormActive =  (segmentPositionModels.get(activeSegmentPositionModelIndex).getClass() == TimeAlignedSegmentPositionModel.class) || (segmentPositionModels.get(activeSegmentPositionModelIndex).getClass() == MinHeightTimeAlignedSegmentPositionModel.class);
		return waveFormActive;
	}
	
	private void enableWaveformIfApplicable() {
		waveFormActive = isWaveformShown();
		this.pnlTranscription.setWaveFormVisible(waveFormActive);
	}

	public void toggleInfoPanel() {
		pnlTranscription.expandInfoPanel(!isInfoPanelShown());
	}
	
	public boolean isInfoPanelShown() {
		return pnlTranscription.isInfoPanelExpanded();
	}

	/**
	 * The segment is found from the clicked component: a segment panel, a segment button, or the
	 * nearest ancestor that is a segment center panel. Clicks on check boxes, radio buttons,
	 * review buttons or anything outside a segment are left to other handlers and are not
	 * consumed.
	 */
	@Override
	public void mousePressed(MouseEvent event) {
		if (event.isConsumed()) return;
		if (event.getComponent() instanceof JCheckBox || event.getComponent() instanceof JRadioButton) return;
	    final Segment newSegment;
		if (event.getComponent() instanceof SegmentPanel) {
	    	newSegment = ((SegmentPanel)event.getComponent()).getSegment();
	    } else if (event.getComponent() instanceof SegmentPanel.SegmentButton){
	    	newSegment = ((SegmentPanel.SegmentButton)event.getComponent()).getSegment();
	    } else {
	    	Component component = event.getComponent();
	    	while (!(component instanceof SegmentPanel.SegmentCenterPanel) && !(component instanceof SegmentPanel.SegmentReviewButton) &&  component.getParent() != null){
	    		component = component.getParent();
	    	}
	    	if (component instanceof SegmentPanel.SegmentCenterPanel){
	    		newSegment = ((SegmentPanel.SegmentCenterPanel)component).getSegment();
	    	} else if (component instanceof SegmentPanel.SegmentReviewButton){
	    		return;
	    	} else {
	    		return;
	    	}
	    }
		// The event is consumed on the event thread. The selection work then runs on
		// MainController's executor.
		event.consume();
		
		MainController.MAIN_EXECUTOR.execute(new Runnable(){
	    	
	    	@Override
	    	public void run(){
			    boolean selectionHasChanged = false;
			    // The selection has changed when exactly one of the two sides lacks a segment, or
			    // when the segments differ by identity. Only then are pending edits committed.
			    if ((newSegment == null && curSelection.hasAssociatedSegment()) || (!curSelection.hasAssociatedSegment() && newSegment != null) || (curSelection.hasAssociatedSegment() && curSelection.getAssociatedSegmentOrNull() != newSegment) ){
			    	selectionHasChanged = true;
			    }
			    if (selectionHasChanged) segmentsListPanel.exitEditingModeAndCommitResults();
				
				// A single click on another segment selects it at once. A single click on the
				// already selected segment waits for the double-click interval. A click without a
				// segment that moves the selection selects the whole speech audio. Every remaining
				// case, mainly repeated clicks, selects the entire segment.
				if (newSegment != null && event.getClickCount() == 1){
					if (!selectionHasChanged){
						// single click on the selected segment: wait whether a double click follows
						Segment finalNewSegment = newSegment;
					    // The timer fires once, on the event thread. If a double click set
					    // wasDoubleClick in the meantime, the flag is cleared and the single-click
					    // selection is skipped.
					    doubleClickTimer = new Timer(multiClickInterval, new ActionListener(){
					    	  public void actionPerformed(ActionEvent evt) {
			 			    	if (wasDoubleClick){
			 			    		wasDoubleClick = false;
			 			    	} else {
					  				Selection newSelection = segmentSelectionModel.selectionForSegment(segmentListModel, finalNewSegment);
					  				select(newSelection);
			 			    	}
					    }});
					    doubleClickTimer.setRepeats(false);
					    doubleClickTimer.start();
					} else {
						// The finished edits are logged under the segment being left, before
						// select() replaces curSelection.
						logEditsFinished("jumpingToNewSegment");
						Selection newSelection = segmentSelectionModel.selectionForSegment(segmentListModel, newSegment);
						select(newSelection);
					}
				} else if (newSegment == null && selectionHasChanged){
					// Without audio, getAudioResource would still be called here.
					logEditsFinished("jumpingToWaveForm");
					Selection newSelection = new SpeechAudioSelection(project.getAudioResource().getSpeechAudio());
					select(newSelection);
				} else {
					// With audio, this selects the segment together with its audio; otherwise only
					// the segment is selected.
					logEditsFinished("jumpingToNewSegmentDoubleClick");
					Selection newSelection;
					if ((boolean)project.getProperty(FeatureProperties.AUDIO_PLAYBACK_ENABLED, false)){
						newSelection = new SegmentAudioSelection(newSegment);
					} else {
						newSelection = new SegmentSelection(newSegment);
					}
					select(newSelection);
				}
				
				updateFocusIfInconsistent();
			}
	    });
	}

	@Override
	public void mouseEntered(MouseEvent event) {
		
	}

	@Override
	public void mouseExited(MouseEvent event) {
		
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		
	}
	
	/**
	 * Receives every mouse event in the application and passes presses on to mousePressed. In word
	 * segmentation projects, presses on text components are passed on too.
	 */
	private class GlobalMouseListener implements AWTEventListener{
		@Override
		public void eventDispatched(AWTEvent event) {
			if ( (event instanceof MouseEvent) && (((MouseEvent)event).getID() == MouseEvent.MOUSE_PRESSED) ){
				if (!((event.getSource()) instanceof JTextComponent) || // if it is a text component, it should handle the mouse click on its own
					project.getAttribute(MetaProject.ProjectAttributes.PROJECT_TYPE, null) == ContentTypes.WORD_SEGMENTATION){
					mousePressed((MouseEvent) event);
				}
			}
		}}
	
	
	
	/**
	 * The dialog is prefilled with the player's current offset. Confirming applies the parsed
	 * value on MainController's executor, both to the player and to the AUDIO_OFFSET attribute
	 * that startupAudio reads on the next open.
	 */
	public void promptShiftAudio(){
    	List<DialogWindow.DialogItem<?>> items = new LinkedList<DialogWindow.DialogItem<?>>();
    	DialogWindow.DialogString ml = new DialogWindow.DialogString(GUILabels.instance().label(GUILabels.Constants.SHIFT), "offset");
    	ml.setValue(String.valueOf(mainPlayer.getOffset()));
    	items.add(ml);
    	DialogWindow.Factory dwf = new DialogWindow.Factory();
    	dwf.parentFrame = MainWindow.instance();
    	dwf.title = GUILabels.instance().label(GUILabels.Constants.OFFSET);
    	dwf.dialogItems = items;
    	dwf.listener = new DialogWindow.DialogListener(){
			@Override
			public void dialogConfirmed(final DialogWindow source) {
				// A non-numeric entry throws in Double.valueOf on the executor thread, which
				// changes neither the player nor the attribute.
				MainController.MAIN_EXECUTOR.execute(new Runnable(){
					@Override
					public void run(){
						mainPlayer.setOffset(Double.valueOf(source.getItem("offset").getValue().toString()));
						project.setAttribute(MetaProject.ProjectAttributes.AUDIO_OFFSET, Double.valueOf(source.getItem("offset").getValue().toString()));
					}
				});
			}
			@Override
			public void dialogCanceled(DialogWindow source) {
			}
		};
		dwf.create();
    }
	
	
	/**
	 * The queued task only throws, so nothing is uploaded. The exception appears on the executor
	 * thread, not to the caller.
	 */
	public void uploadSegments(){
		MainController.MAIN_EXECUTOR.execute(new Runnable(){
			@Override
			public void run() {
				throw new RuntimeException("uploading individual talks no longer supported");
			}
		});
	}

	/**
	 * Returns the actions to expose, keyed by resource, for every resource whose project property
	 * is not false (the default is TRUE).
	 */
	@Override
	public Map<ActionResource, CustomAction> getSupportedActions() {
		
		EnumMap<ActionResource, CustomAction> map = new EnumMap<>(ActionResource.class);
		for (ActionResource actionResource : ActionResource.values()){
			CustomAction action = null;
			// An action is created only when the resource has no associated action yet, so a
			// second call within one session reuses the existing actions. Resources outside the
			// switch that have no action are skipped by the default case.
			if (actionResource.getAssociatedAction() == null){
				switch(actionResource){
					case ZOOM_IN: action = actionController.new ZoomInAction(); break;
					case ZOOM_OUT: action = actionController.new ZoomOutAction(); break;
					case SHIFT_AUDIO: action = actionController.new ShiftAudioAction(); break;
					case PLAYPAUSE: action = actionController.new PlayPauseAction(); break;
					case REPLAY_SEGMENT: action = actionController.new ReplayAction(); break;
					case STOP_AUDIO: action = actionController.new StopAction(); break;
					case TOGGLE_AUTOREPEAT_PLAYBACK: action = actionController.new ToggleAutorepeatPlaybackAction(); break;
					case SHOW_WAVEFORM: action =  actionController.new ToggleShowWaveFormAction(); break;
					case CONFIRM_SEGMENT_NEXT: action =  actionController.new ConfirmSegmentNextAction(); break;
					case SEGMENT_UNSURE_NEXT: action =  actionController.new SegmentUnsureNextAction(); break;
					case CONFIRM_SEGMENT: action =  actionController.new ConfirmSegmentDoubleCheckAction(); break;
					// This resource and CONFIRM_SEGMENT each get their own
					// ConfirmSegmentDoubleCheckAction instance.
					case CONFIRM_SEGMENT_DOUBLE_CHECK: action =  actionController.new ConfirmSegmentDoubleCheckAction(); break;
					case CONFIRM_SEGMENT_CHECK_OR_NEXT: action =  actionController.new ConfirmSegmentDoubleCheckOrNextAction(); break;
					case MARK_AS_CORRECT: action =  actionController.new ConfirmSegmentAction(); break;
					case UNCONFIRM_SEGMENT: action =  actionController.new UnconfirmSegmentAction(); break;
					case MARK_SEGMENT_UNSURE: action =  actionController.new MarkSegmentUnsureAction(); break;
					case SHOW_CONFIDENCE_THRESHOLD_WINDOW: action =  actionController.new ShowConfidenceThresholdWindowAction(); break;
					case UPLOAD: action =  actionController.new UploadSegmentsAction(); break;
					case NEXT_SEGMENT: action = this.navigationController.new NextSegmentAction(); break;
					case PREVIOUS_SEGMENT: action = this.navigationController.new PreviousSegmentAction(); break;
					case PLAY: action =  actionController.new PlayAction(); break;
					case PAUSE: action =  actionController.new PauseAction(); break;
					case SCROLL_DOWN: action =  actionController.new ScrollDownAction(); break;
					case SCROLL_UP: action =  actionController.new ScrollUpAction(); break;
					case PAGE_DOWN: action =  actionController.new PageDownAction(); break;
					case PAGE_UP: action =  actionController.new PageUpAction(); break;
					case ENTER_EDIT: action =  actionController.new EnterEditAction(); break;
					case ENTER_EDIT_FIRST_TOKEN: action =  actionController.new EnterEditFirstTokenAction(); break;
					case SET_CONFIDENCE_THRESHOLD: action =  actionController.new SetConfidenceThresholdAction(); break;
					case SELECT_AUDIO_UNTIL_END: action =  actionController.new SelectAudioUntilEndAction(); break;
					// The close action is MainController's shared instance, not a new action.
					case CLOSE_TRANSCRIPTION: action = MainController.instance().closeTranscriptionAction; break;
					case SAVE_TRANSCRIPTION: action =  actionController.new SaveTranscriptionAction(); break;
					case TOGGLE_TRANSCRIPTION_TOOLBAR: action = new ToggleShowToolBarAction(); break;
					case TOGGLE_TRANSCRIPTION_INFOPANEL: action =  actionController.new ToggleShowInfoPanelAction(); break;
					case TOGGLE_SPELLCHECK_SEGMENTS: action =  actionController.new ToggleSpellCheckSegmentsAction(); break;
					case TOGGLE_SEGMENT_TUTORIAL: action =  actionController.new ToggleSegmentsTutorialAction(); break;
					case SPELLCHECK_ALL_SEGMENTS: action =  actionController.new SpellCheckAllSegmentsAction(); break;
					case TOGGLE_SPELLCHECK_BACKGROUND: action =  actionController.new ToggleSpellCheckInBackgroundAction(); break;
					case SHOW_SHORTCUT_CONFIG: action =  new ShowShortcutConfigAction(); break;
					default: continue;
				}
				// An action for a disabled resource is built but never associated, so it is built
				// again on the next call and never enters the map.
				if (project.getProperty(actionResource, Boolean.TRUE).equals(Boolean.TRUE)){
					action.setResources(actionResource);
					actionResource.setAssociatedAction(action);
				}
			}
			// An action already associated from before is added here even if its resource falls to
			// the default case.
			if (project.getProperty(actionResource, Boolean.TRUE).equals(Boolean.TRUE)){
				map.put(actionResource, actionResource.getAssociatedAction());
			}
		}
		return map;
	}

	public void spellCheckAllSegments() {
		final AtomicBoolean spellCheckCanceled = new AtomicBoolean(false);
		Iterator<Segment> sIterator = segmentListModel.getIterator();
		while (sIterator.hasNext()){
			final Segment segment = sIterator.next();
			final AtomicBoolean finished = new AtomicBoolean(false);
			// The property is checked per segment. When it is not exactly Boolean.TRUE, the loop
			// passes over every segment without reviewing any.
			if (project.getProperty(FeatureProperties.SPELL_CORRECT_SEGMENTS, Boolean.FALSE).equals(Boolean.TRUE)){
				segmentReviewer.reviewSegmentIfNecessary(MainWindow.instance(), segment.getActiveAnnotation(), new SegmentReviewListener(){
					@Override
					public void reviewFinished(SegmentAnnotation result, boolean canceled) {
						System.out.println("spell checking segment:" + segment);
						// an unchanged segment keeps its annotation, with its word times and status
						if (!canceled && !result.getReadableStringRepresentation().equals(segment.getActiveAnnotation().getReadableStringRepresentation())){
							segment.putAnnotationForMode(result);
						}
						if (canceled){
							spellCheckCanceled.set(true);
						}
						finished.set(true);
						System.out.println("finished = true");
					}
				});
				System.out.println("waiting..");
				// The calling thread waits, checking every 10 ms, until reviewFinished has run for
				// this segment. Segments are therefore reviewed one at a time, in list order.
				while (!finished.get()){
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {}
				}
				// A cancel in any single review stops the pass; segments after it are not
				// reviewed.
				if (spellCheckCanceled.get()){
					break;
				}
			}
		}
	}
	
	/**
	 * Forwards to mainPlayer, which is null when audio playback is disabled.
	 */
	public void setAutorepeat(boolean checked){
		this.getMainPlayer().setAutoRepeat(checked);
	}
	
	public AudioPlayer getMainPlayer(){
		return mainPlayer;
	}

	
	public AudioPlayer getActivePlayerOrNull(){
		return activePlayer;
	}

}
