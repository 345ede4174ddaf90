/*
 * Singleton controller that opens a project for real-time transcript correction and later tears it
 * down. startup attaches the project to the user profile and loads segments and audio on the
 * calling thread. It then posts GUI construction, keyboard shortcuts, key-stroke logging and the
 * panel start to the Swing event thread, and sets startupFinished once that runnable ends. GUI
 * construction trains a cost model and confidence predictors from files in the user's profile
 * folder, and it picks a segmentation controller from the project's task description. close saves
 * and stops everything, then runs the same cleanup as a failed open, which also replaces the
 * singleton.
 */
package selrovel;

import actions.ActionResource;
import actions.ActiveActionMap;
import actions.CustomAction;
import actions.CustomActionController;

import audio.AudioPlayer;

import controller.BudgetChoiceController;
import controller.MainController;

import datamodels.MetaProject;
import datamodels.Project;
import datamodels.UserProfile;
import datamodels.segment.Segment;

import exception.AbortedException;

import io.KeyStrokeLogger;
import io.KeyboardShortcutController;
import io.KeyboardShortcutGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import properties.FeatureProperties;
import properties.IOProperties;

import regression.CostModel;
import regression.GPCostModel;
import regression.GPLinearPrior;
import regression.LogGPCostModel;
import regression.SquaredExponentialKernel;

import selection.AudioSelection;
import selection.SpeechAudioSelection;

import view.MainWindow;
import view.generalpurpose.WaitDialog;
import view.transcription.GenericTranscriptionPanel;

public class RTTranscriptionController extends CustomActionController
{
	/**
	 * Created by startupGUI on the Swing event thread, so it is null until the runnable posted by
	 * startup has run.
	 */
	private RTTranscriptionPanel pnlTranscription;

	private Project project;

	private UserProfile userProfile;

	/**
	 * Map shared with the main window; startup fills it and cleanupAfterFailedOpen removes the
	 * same entries again.
	 */
	private ActiveActionMap activeActions;
	private List<KeyboardShortcutGroup>	shortcutGroups; //GUI keyboard shortcuts that have to be synchronized with activeActions

	/** Is set to "true" when this class is fully loaded and ready to transcribe */
	private boolean startupFinished = false;


	private KeyboardShortcutController keyboardShortcutController;

	/**
	 * Created in startupAudio; play and close call it directly, so they depend on startup having
	 * got past the audio step.
	 */
	private AudioPlayer	audioPlayer = null;


	/**
	 * Not final: cleanupAfterFailedOpen assigns a fresh controller, so instance() must be called
	 * again after a close rather than cached.
	 */
	private static RTTranscriptionController inst = new RTTranscriptionController();

	public static RTTranscriptionController instance() {
		return inst;
	}

	public GenericTranscriptionPanel getTranscriptionPanel() {
		return pnlTranscription;
	}

	/**
	 * Loads the project's segments and audio, then builds the transcription GUI
	 * on the Swing event thread.
	 *
	 * @param userProfile the profile of the current user
	 * @param project the project to open
	 * @param activeActions the map that receives the supported actions
	 * @param wd progress reporter shown during loading
	 * @throws IOException
	 * @throws BudgetChoiceController.DialogCanceledException if the user pressed Cancel on the budget choice dialogue
	 */
	public void startup(UserProfile userProfile, Project project,
			ActiveActionMap activeActions, WaitDialog wd)
		throws IOException, BudgetChoiceController.DialogCanceledException
	{
		System.out.println("opening project " + project.getName() +
				", taskid:" + project.getAttribute(MetaProject.ProjectAttributes.TASK_ID, null) +
				", resid: " + project.getAttribute(MetaProject.ProjectAttributes.DB_ID, null) +
				"(collection)");

		// A new list on every startup, so shortcut groups from an earlier session are not handed
		// to the new KeyboardShortcutController.
		this.shortcutGroups = new LinkedList<KeyboardShortcutGroup>();

		this.project = project;

		startupNavigation();

		// tell the main window we're working with these actions
		activeActions.putAll(getSupportedActions());
		this.activeActions = activeActions;

		// Cleared before any loading, so pollers of startupFinished() wait until the event-thread
		// runnable below has run.
		startupFinished = false;

		// Any project still attached to the profile is detached first, so setPropertiesChild
		// always starts from an empty slot.
		if (userProfile.hasPropertiesChild()) {
			userProfile.unsetPropertiesChild();
		}

		userProfile.setPropertiesChild(project);
		this.userProfile = userProfile;

		try {
			startupLoadSegmentData();

			// Audio playback is required: when the property is missing or false, an
			// IllegalArgumentException is thrown, and the RuntimeException handler below detaches
			// the project and rethrows.
			if ((Boolean) project.getProperty(
					FeatureProperties.AUDIO_PLAYBACK_ENABLED, Boolean.FALSE)) {
				startupAudio();
			} else {
				throw new IllegalArgumentException();
			}

			startupSegmentationUpdates(wd);

			// Everything that touches Swing components runs later on the event thread, after the
			// segment and audio loading above has succeeded.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						startupGUI();
						startupKeyboardControl();
						startupLoggers();

						// Set before the startup message, whose modal dialog blocks this runnable
						// until it is dismissed.
						startupFinished = true;

						showStartupMessage();

						// The panel starts only after GUI, shortcuts and loggers are in place.
						pnlTranscription.start(3);

					} catch (RuntimeException e) {
						e.printStackTrace();

						// A GUI failure is only printed and not rethrown, because startup has
						// already returned by the time this runs; detaching the project is the
						// only undo done here.
						if (userProfile.hasPropertiesChild()) {
							userProfile.unsetPropertiesChild();
						}
					} finally {
						// Set even after a failure, so callers polling startupFinished() learn
						// that the attempt has ended.
						startupFinished = true;
					}
				}
			});

		} catch (RuntimeException e) {
			e.printStackTrace();

			if (userProfile.hasPropertiesChild()) {
				userProfile.unsetPropertiesChild();
			}

			throw e;
		} catch (BudgetChoiceController.DialogCanceledException e) {
			if (userProfile.hasPropertiesChild()) {
				userProfile.unsetPropertiesChild();
			}

			throw e;
		}
	}

	public boolean startupFinished() {
		return startupFinished;
	}

	private void startupNavigation() {
	}

	private void startupLoadSegmentData() {
		loadSegmentData(new File(project.getProjectFolder(),
				(String) project.getProperty(IOProperties.PROJECT_FILENAME)));
	}

	/**
	 * A missing speech audio file is reported as MainController.AudioFileNotFound carrying the
	 * file's absolute path.
	 */
	private void startupAudio() throws IOException {
		audioPlayer = new AudioPlayer();
		audioPlayer.setMainPlayer(true);

		try {
			// Conversion runs before the speech audio is fetched, so the player opens whatever
			// audio resource the project holds afterwards.
			project.convertAudioIfSupported();
			activePlayerLoadAudioIfNecessary(new SpeechAudioSelection(
						project.getAudioResource().getSpeechAudio()));
		} catch (FileNotFoundException e) {
			throw new MainController.AudioFileNotFound(project.getAudioResource()
					.getSpeechAudio().getAudioFile().getAbsolutePath());
		}
	}

	private void startupSegmentationUpdates(WaitDialog wd)
			throws BudgetChoiceController.DialogCanceledException {
	}

	/**
	 * Runs on the Swing event thread. The order is shortcut controller, models, submission
	 * manager, segmentation controller chosen by task, panel, then RT logging and a menu rebuild
	 * that sees the new actions.
	 */
	private void startupGUI()
	{
		keyboardShortcutController = new KeyboardShortcutController(activeActions, shortcutGroups,
				MainWindow.instance());


        boolean openEnd = false;

		double maxDelay = 15.0;

		System.out.println("max delay: " + maxDelay);

		RTTranscriptionPanel.Factory transcrPanelFactory = new RTTranscriptionPanel.Factory();
		transcrPanelFactory.audioPlayer = audioPlayer;
		transcrPanelFactory.segmentsResource = project.getSegmentsResource();
		transcrPanelFactory.project = project;

        // The task type selects both the training-file prefix in the profile folder and the first
        // kernel parameter; the checks run in a fixed order, so auto-selection wins when several
        // flags match.
        String trainPrefix;
        double kernelVarSec;
        if (project.taskInternalDescSpecifiesRTAutoSel()) {
            trainPrefix = "autoPE";
            kernelVarSec = 1.02;
        } else if (project.taskInternalDescSpecifiesRTManuSel2()) {
            trainPrefix = "manual2";
            kernelVarSec = 1.185;
        } else {
            trainPrefix = "manual";
            kernelVarSec = 1.248;
        }

        // The Gaussian-process model is wrapped with a linear prior; if no training data loads
        // below it is used untrained, as the log messages state.
        CostModel costModel = new LogGPCostModel(
                new GPCostModel(new SquaredExponentialKernel(kernelVarSec, 1.0), 1.5),
                new GPLinearPrior(new double[]{1.,0.,0.}, 2.));

        List<Double> integratedLabels = new LinkedList<Double>();
        List<double[]> integratedFeatures = new LinkedList<double[]>();

        File featFile = new File(userProfile.getProfileFolder(), trainPrefix + ".features.txt");
        File labelsFile = new File(userProfile.getProfileFolder(), trainPrefix + ".labels.txt");

        try {
            BufferedReader br = new BufferedReader(new FileReader(featFile));
            String line;
            // Feature lines split on single whitespace characters; a line with one token or fewer
            // is skipped, and any non-numeric token drops the whole line.
            while ((line = br.readLine()) != null) {
                String[] spl = line.split("\\s");
                try {
                    if (spl.length > 1) {
                        double[] feats = new double[spl.length];
                        for (int i = 0; i < spl.length; ++i) {
                            feats[i] = Double.valueOf(spl[i]);
                        }
                        integratedFeatures.add(feats);
                    }
                } catch (NumberFormatException e) {
                }
            }
            br.close();

            br = new BufferedReader(new FileReader(labelsFile));
            while ((line = br.readLine()) != null) {
                // As in the feature file, a non-numeric label line is skipped.
                try {
                    Double label = Double.valueOf(line);
                    integratedLabels.add(label);
                } catch (NumberFormatException e) {
                }
            }
            br.close();

            System.out.println("loaded UM training data: " + trainPrefix);

            // Labels and features are converted with GPCostModel's helpers into the array shape
            // that train expects.
            double[][] integratedLabels2DArr = GPCostModel.listToArrayTranspose(integratedLabels);
            double[][] integratedFeatures2DArr = GPCostModel.arrListToArrayTranspose(integratedFeatures);

            costModel.train(integratedFeatures2DArr, integratedLabels2DArr);
        } catch (FileNotFoundException e) {
            System.out.println("could not load UM training data: " + trainPrefix + ". proceeding with prior-only model");
        } catch (IOException e) {
            System.out.println("could not load UM training data: " + trainPrefix + ". proceeding with prior-only model");
        }

        trainPrefix = "confPred";
        // Ten predictors, one per look-ahead offset 0 to 9, are stored at the index of their
        // offset.
        CostModel[] confPredictionModels = new CostModel[10];

        File confPredTrainFile = new File(userProfile.getProfileFolder(), trainPrefix + ".confList.txt");
        try {
            BufferedReader br = new BufferedReader(new FileReader(confPredTrainFile));
            String line;
            ArrayList<Double> confidenceList = new ArrayList<Double>();
            while ((line = br.readLine()) != null) {
                String[] spl = line.split("\\s");
                // Every whitespace-separated number on every line is appended in file order, so
                // line breaks carry no meaning and bad tokens are dropped one by one.
                for (String confStr : spl) {
                    try {
                        confidenceList.add(Double.valueOf(confStr));
                    } catch (NumberFormatException e) {
                    }
                }
            }
            br.close();

            double avgConf = 0, avgConfCnt = 0;
            // The average covers indices 5 up to size minus 11, the same range the training loop
            // below uses, and it is only printed.
            for (int i = 5; i < confidenceList.size() - 10; ++i) {
                avgConf += confidenceList.get(i);
                ++avgConfCnt;
            }

            avgConf /= avgConfCnt;
            System.out.println("average training confidence: " + avgConf);

            for (int skipIntoFuture = 0; skipIntoFuture < 10; ++skipIntoFuture) {

                List<Double> confPredIntegratedLabels = new LinkedList<Double>();
                List<double[]> confPredIntegratedFeatures = new LinkedList<double[]>();

                CostModel confPredModel = new GPCostModel(new SquaredExponentialKernel(kernelVarSec, 0.1), 0.1);

                // The loop stops 10 before the end so that the label index i plus skipIntoFuture,
                // at most i plus 9, stays inside the list; starting at 5 gives every sample a full
                // window of five earlier values.
                for (int i = 5; i < confidenceList.size() - 10; ++i) {
                    // feature j: mean of the past confidences from position j to the end of the 5-value window
                    double[] feats = new double[5];
                    // With i equal to 5, feature 0 is the mean of values 0 to 4, feature 1 the
                    // mean of values 1 to 4, and feature 4 is value 4 alone.
                    for (int j = 0; j < 5; ++j) {
                        feats[j] = 0.;
                        int cnt = 0;
                        for (int k = j; k < 5; ++k) {
                            feats[j] += confidenceList.get(k+i-5);
                            ++cnt;
                        }
                        feats[j] /= cnt;
                    }
                    confPredIntegratedFeatures.add(feats);
                    // The target is the confidence skipIntoFuture steps after the window; for
                    // offset 0 that is the value right after it.
                    confPredIntegratedLabels.add(confidenceList.get(i+skipIntoFuture));
                }

                System.out.println("training confidence predictor..");

                double[][] integratedLabels2DArr = GPCostModel.listToArrayTranspose(confPredIntegratedLabels);
                double[][] integratedFeatures2DArr = GPCostModel.arrListToArrayTranspose(confPredIntegratedFeatures);

                confPredModel.train(integratedFeatures2DArr, integratedLabels2DArr);

                confPredictionModels[skipIntoFuture] = confPredModel;
            }
        } catch (FileNotFoundException e) {
            System.out.println("could not load confidence prediction training data: " + trainPrefix + ". Proceeding with confidence prediction");
            confPredictionModels = null;
        } catch (IOException e) {
            System.out.println("could not load confidence prediction training data: " + trainPrefix + ". Proceeding with confidence prediction");
            confPredictionModels = null;
        }

        RTSubmissionManager rtSubmissionManager = new RTSubmissionManager(maxDelay);

        boolean correctSubSegments;

        // Enrollment takes precedence over every other task flag; there, openEnd becomes true only
        // for the second manual-selection task and stays false in all other branches.
        if (project.taskInternalDescSpecifiesRTEnrollment()) {

            transcrPanelFactory.enrollmentMode = true;

            openEnd = false;

            if (project.taskInternalDescSpecifiesRTAutoSel()) {
                correctSubSegments = false;
            } else {
                correctSubSegments = true;
                if (project.taskInternalDescSpecifiesRTManuSel2()) {
                    openEnd = true;
                }
            }

            // The enrollment controller is built from the complete segment list rather than the
            // displayed one.
            transcrPanelFactory.cysaVexController = new EnrollmentCysaVexController(
                    project.getSegmentsResource().getCompleteSegmentsList(), openEnd);

		//proposed segmentation
		} else if (project.taskInternalDescSpecifiesRTAutoSel()) {

            // Auto-selection uses a maximum segment length of 10, while both manual-selection
            // branches use 15.
            int maxSegLen = 10;

            correctSubSegments = false;
            boolean useOpenEndSegmenter = false;

            transcrPanelFactory.cysaVexController =
					new ProposedRTSegController(maxSegLen, costModel, rtSubmissionManager, correctSubSegments, openEnd, useOpenEndSegmenter, confPredictionModels);

        } else if (project.taskInternalDescSpecifiesRTAutoAlign()) {

            correctSubSegments = false;

			transcrPanelFactory.cysaVexController =
					new BaselineCysaVexController();

			// Auto-align and baseline2 are the two branches that turn off post-editing of full
			// segments.
			transcrPanelFactory.postEditIfFullSegments = false;

			transcrPanelFactory.autoAlignMode = true;

        } else if (project.taskInternalDescSpecifiesRTManuSel()) {

            int maxSegLen = 15;

            correctSubSegments = true;
            boolean useOpenEndSegmenter = false;

            transcrPanelFactory.cysaVexController =
					new ProposedRTSegController(maxSegLen, costModel, rtSubmissionManager, correctSubSegments, openEnd, useOpenEndSegmenter, confPredictionModels);

		} else if (project.taskInternalDescSpecifiesRTManuSel2()) {

            int maxSegLen = 15;

            correctSubSegments = true;
            boolean useOpenEndSegmenter = true;

            transcrPanelFactory.cysaVexController =
					new ProposedRTSegController(maxSegLen, costModel, rtSubmissionManager, correctSubSegments, openEnd, useOpenEndSegmenter, confPredictionModels);

		} else if (project.taskInternalDescSpecifiesRTBaseline2()) {

            correctSubSegments = true;

			transcrPanelFactory.postEditIfFullSegments = false;

			transcrPanelFactory.baseline2 = true;

			transcrPanelFactory.cysaVexController =
					new BaselineCysaVexController();

		//baseline
		} else {

            correctSubSegments = true;

            transcrPanelFactory.cysaVexController =
					new BaselineCysaVexController();

		}

        // Every branch above assigns correctSubSegments, and the same value goes to the panel and
        // to RTLogger so both record the same mode.
        transcrPanelFactory.correctSubSegments = correctSubSegments;
        transcrPanelFactory.rtSubmissionManager = rtSubmissionManager;

		pnlTranscription = transcrPanelFactory.createRTTranscriptionPanel();

		// The RT log is written to the project folder and is finished again in close.
		RTLogger.instance.startLogging(new File(project.getProjectFolder()
				.getAbsolutePath(), RTLogger.getDefaultFileName()), correctSubSegments);

		// Rebuilt after the panel exists so the menu reflects the actions registered in startup.
		MainWindow.instance().menuBarController.rebuildMenu();
	}

	private void startupKeyboardControl() {
		keyboardShortcutController.registerComponent(pnlTranscription);
		// The panel also becomes the default component that receives shortcuts.
		keyboardShortcutController.setDefaultComponent(pnlTranscription);
	}

	private void startupLoggers() {
		KeyStrokeLogger.instance.startLogging(new File(project.getProjectFolder()
				.getAbsolutePath(), KeyStrokeLogger.getDefaultFileName()));
	}

	/**
	 * Loading goes through the project; the returned list is a new ArrayList copy of the displayed
	 * segments, so changes to it do not alter the resource's list.
	 */
	public List<Segment> loadSegmentData(File transcriptFile) {
		project.loadSegmentData();

		ArrayList<Segment> segments = new ArrayList<Segment>(
				project.getSegmentsResource().getDisplayedSegmentsList());

		return segments;
	}

	/**
	 * Opens the given selection in the audio player, unless the player is paused
	 * with the same audio file already loaded.
	 * @param newSelection the audio selection to open
	 */
	private void activePlayerLoadAudioIfNecessary(AudioSelection newSelection)
			throws IOException {

		// The File objects are compared by reference, so a paused player holding the same file
		// object keeps its position and every other case reopens the selection.
		if (audioPlayer.getState() != AudioPlayer.PlayerState.PAUSED
				|| audioPlayer.getFile() != newSelection
				.getSpeechAudio().getAudioFile()) {
			try {
				audioPlayer.open(newSelection);
			} catch (UnsupportedAudioFileException e1) {
				JOptionPane.showMessageDialog(MainWindow.instance(),
						"Unsupported audio file.", "Error",
						JOptionPane.ERROR_MESSAGE);
				e1.printStackTrace();
			}
		}
	}

	private void showStartupMessage() {
		// The property is turned into a string first, so either a Boolean true or the text "true"
		// in any letter case shows the message; the default is false.
		if (! Boolean.valueOf(project.getProperty(
				FeatureProperties.SHOW_STARTUP_MESSAGE, Boolean.FALSE).toString())) {
			return;
		}

		JOptionPane.showMessageDialog(MainWindow.instance(),
				"Correct transcript in real-time.");
	}

	/**
	 * Stops the running transcription, saves it and undoes startup.
	 */
	public void close() throws AbortedException {
		pnlTranscription.stop();
		pnlTranscription.saveTranscriptionBlocking();
		try {
			audioPlayer.stop();
		} catch (IOException e) {
			e.printStackTrace();
		}
		RTLogger.instance.finishLogging();
		cleanupAfterFailedOpen();
	}

	public void cleanupAfterFailedOpen() throws AbortedException {
		// Removes the keys from getSupportedActions, which currently builds an empty map and so
		// removes nothing, matching what startup added.
		activeActions.removeAll(getSupportedActions());

		KeyStrokeLogger.instance.finishLogging();

		try {
			userProfile.unsetPropertiesChild();
		} catch (NullPointerException e) { //only happens if failed during startup
		}

		// Every action resource loses its associated action, not only those this controller
		// registered.
		for (ActionResource actionRes : ActionResource.values()) {
			actionRes.setAssociatedAction(null);
		}

		if (keyboardShortcutController != null) {
			keyboardShortcutController.deactivateShortcuts();
		}

		// Shortcuts are switched off at once, but the controller itself is closed later on the
		// event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (keyboardShortcutController != null) {
					keyboardShortcutController.close();
				}
			}
		});

		// replace the singleton with a fresh controller
		inst = new RTTranscriptionController();
	}



	public Project getProject() {
		return project;
	}

	@Override
	public Map<ActionResource, CustomAction> getSupportedActions() {
		// Returns a new, empty EnumMap on each call, so startup registers no actions through it.
		EnumMap<ActionResource, CustomAction> map = new EnumMap<ActionResource, CustomAction>(
				ActionResource.class);

		return map;
	}

	public void play() {
		audioPlayer.play();

	}

}
