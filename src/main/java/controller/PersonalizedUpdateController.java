/*
 * Turns annotator activity into time-budgeted background updates of a user cost model and of the
 * segmentation. Selection, key-stroke and audio-player callbacks track when each segment was
 * entered and how long the user was idle. On leaving a segment, its annotation time and features
 * become a pending cost-model sample unless they are outliers. Enough samples trigger a model
 * retrain and a rebuilt score table. A later selection, after the update interval has elapsed,
 * resegments with that table and the remaining time. All background work runs in submission order
 * on one shared single-thread executor, and the score table is guarded by a lock.
 */
package controller;

import audio.AudioPlayer;
import audio.AudioPlayerStateListener;

import datamodels.SegmentsResource;
import datamodels.UserProfile;
import datamodels.segment.ProbabilisticConfidenceLevel;
import datamodels.segment.Segment;
import datamodels.segment.SegmentAnnotation;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import io.KeyStrokeLogListener;
import io.KeyStrokeLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import segmentation.ConfidenceSegmentScorer;
import segmentation.DefaultFeatureExtractor;
import segmentation.FeatureExtractionError;
import segmentation.GPTranscriptionSegmentScoreTable;
import segmentation.PenalizedDPSegmenter;
import segmentation.SegmentScorer;
import segmentation.ZeroSegmentScorer;

import selection.Selection;

import view.MainWindow;
import view.generalpurpose.WaitDialog;
import view.models.SegmentListModel;

/**
 * Receives list-model, key-stroke and audio-player callbacks and turns them into background
 * updates.
 */
public class PersonalizedUpdateController implements SegmentListModel.SegmentListDataListener, KeyStrokeLogListener, AudioPlayerStateListener {

	/**
	 * The segment currently being worked on; selectionChanged reads it as the segment just left
	 * before selectionChangeFinished overwrites it.
	 */
	private Segment previouslySelectedSegment = null;
	// when the same segment is selected again, the previousSelectionTimestamp
	// should be kept
	private Long previousSelectionTimestampMs = null;
	/**
	 * Epoch milliseconds of the last key stroke or player state change; null until the first one.
	 */
	private Long mostRecentActivityMs = null; // activity in the current segment
	/**
	 * Longest idle gap in milliseconds since the current segment was entered; reset to 0 in
	 * selectionChangeFinished and compared against maxInactiveSec by isOutlier.
	 */
	private Long maxInactivePeriodInCurSegment = 0L; // maximum inactivity in
														// the current segment

	private UserModelController userModelController;
	/**
	 * Runs the segmentation updates and the Pareto-curve computation, and reports its own busy
	 * state to isUpdating.
	 */
	private SegmentationUpdateController segmentationUpdateController;

	/**
	 * Stays -1 until a segmentation update starts, and segmentationShouldBeUpdated refuses while
	 * it is negative, so interval updates only begin after createInitialSegmentation or an earlier
	 * update.
	 */
	private long lastUpdateStartedMs = -1;

	/**
	 * Null before the first player callback, which counts as not playing, so idle time is
	 * registered.
	 */
	private AudioPlayer.PlayerState previousAudioState;

	// Set to null for not running the corresponding updates, otherwise give a
	// number of samples or an interval in milliseconds
	private Integer updateUserModelAfterNumSamples = null;
	/**
	 * Minimum gap between the starts of two segmentation updates, measured from
	 * lastUpdateStartedMs.
	 */
	private Long segmentationUpdateIntervalMs = null;

	// Target timestamp in milliseconds, no limit with null
	private Long finishTargetTs = null;

	// whether annotation times are collected for the user model
	private boolean logUserActions = false;

	/**
	 * Idle threshold in seconds: longer gaps mark a sample as an outlier and, with
	 * extendBudgetWhenInactive, push the finish target back.
	 */
	private double maxInactiveSec = 8.0;

	// segment scoring
	private List<Word> completeWordList;
	private DefaultFeatureExtractor featureExtractor;
	/**
	 * True after a retrain rebuilt the score table and before a segmentation update has used it;
	 * reset to false when table creation fails, so the retrain can be attempted again.
	 */
	private boolean userMopelUpdatedSegmentationPending = false;

	/**
	 * Fills both non-utility scorer slots in createScoreTable.
	 */
	private SegmentScorer zeroSegmentScorer = new ZeroSegmentScorer();
	/**
	 * Scores segments from the word confidences of completeWordList; createScoreTable uses it as
	 * the first scorer.
	 */
	private SegmentScorer confidenceSegmentScorer;

	// this score table is shared and all accesses to it must be synchronized on
	// it (by using "synchronized (scoreTableSynchronizer) { ...code... })
	private GPTranscriptionSegmentScoreTable scoreTable = null;
	/**
	 * Lock object for every read-and-replace of scoreTable.
	 */
	private final String scoreTableSynchronizer = "scoreTableSynchronizer";

	/**
	 * Segments already used as cost-model samples; revisiting one adds no second sample.
	 */
	private final Set<Segment> previouslyAnnotatedSegments = new HashSet<Segment>();

	// used to update budget remaining in target time
	private boolean extendBudgetWhenInactive = true;

	// make all segments active if there are free resources
	private boolean activateAllAtBudgetSurplus = false;

	/**
	 * Static, so every controller instance queues onto the same single worker thread, and
	 * retrains, segmentation updates and Pareto computations never run at the same time.
	 */
	private final static Executor UPDATE_EXECUTOR = Executors.newSingleThreadExecutor();

	/**
	 * Registers as a listener on the logger, the list model and the player (the player only when
	 * not null). The word list is built first because the scorer and the feature extractor are
	 * both created from it.
	 */
	public PersonalizedUpdateController(UserProfile userProfile, KeyStrokeLogger keyStrokeLogger,
			SegmentsResource segmentsResource, SegmentListModel segmentListModel, AudioPlayer audioPlayer,
			boolean ignoreExistingUMFiles, boolean activateAllAtBudgetSurplus) {
		userModelController = new UserModelController(userProfile, ignoreExistingUMFiles);
		segmentationUpdateController = new SegmentationUpdateController(segmentsResource, segmentListModel);
		keyStrokeLogger.addListener(this);
		segmentListModel.addListDataListener(this);
		if (audioPlayer != null) audioPlayer.addStateListener(this); // projects without audio (KyTea) have no player

		// intialize segment scoring infrastructure
		completeWordList = omitFillerWords(getCompleteWordList(segmentsResource));
		confidenceSegmentScorer = new ConfidenceSegmentScorer(completeWordList, 1.0, 0.0);
		featureExtractor = new DefaultFeatureExtractor();
		featureExtractor.setWordList(completeWordList);

		// Stored last; while false, activateOrDeactivateAllSegmentsIfNecessary does nothing.
		this.activateAllAtBudgetSurplus = activateAllAtBudgetSurplus;
	}

	/**
	 * Collects the words of class LEX into filteredList; the caller receives the value of the
	 * return statement below.
	 */
	private List<Word> omitFillerWords(List<Word> wordList) {
		List<Word> filteredList = new ArrayList<Word>();
		for (Word word : wordList) {
			if (word.getWordClass() == Word.WordClassEnum.LEX) {
				filteredList.add(word);
			}
		}
		return wordList;
	}

	/**
	 * Converts a relative budget into an absolute epoch deadline; for example 90.5 s gives now
	 * plus 90500 ms, and null removes the limit.
	 */
	public void setRemainingTime(Double remainingTimeSec, boolean extendBudgetWhenInactive) {
		this.extendBudgetWhenInactive = extendBudgetWhenInactive;
		if (remainingTimeSec == null) {
			finishTargetTs = null;
		} else {
			finishTargetTs = (new Date()).getTime() + (long) (remainingTimeSec * 1000);
		}
	}

	/***************************************************************************************************
	 * SegmentListModel.SegmentListDataListener methods
	 ***************************************************************************************************/
	@Override
	public void contentsChanged() {
		// Checked again on every list change, so the activate-all state follows the remaining
		// budget.
		activateOrDeactivateAllSegmentsIfNecessary();
	}

	/**
	 * Returns early when the same segment is selected again, so its entry timestamp and idle
	 * maximum survive.
	 */
	@Override
	public void selectionChangeFinished(Selection newSelection) {
		if (newSelection.getAssociatedSegmentOrNull() == previouslySelectedSegment) {
			return;
		}
		maxInactivePeriodInCurSegment = 0L;
		// update segmentation
		if (isEditableSegment(newSelection.getAssociatedSegmentOrNull()) && segmentationShouldBeUpdated()) {
			lastUpdateStartedMs = (new Date()).getTime();
			UPDATE_EXECUTOR.execute(new Runnable() {
				public void run() {
					// update score table if necessary
					synchronized (scoreTableSynchronizer) {

						// Builds the table lazily on the worker thread; on failure the task ends
						// without resegmenting.
						if (scoreTable == null) {
							try {
								scoreTable = createScoreTable(completeWordList, featureExtractor);
							} catch (FeatureExtractionError e) {
								e.printStackTrace();
								userMopelUpdatedSegmentationPending = false; // so
																				// that
																				// this
																				// can
																				// be
																				// tried
																				// again
								return;
							}
						}
					}
					// Remaining seconds are measured when the task actually runs, not when it was
					// queued, so waiting in the executor uses up budget.
					Double remainingTime = null;
					if (finishTargetTs != null) {
						remainingTime = ((double) (finishTargetTs - (new Date()).getTime())) / 1000.0;
					}
					System.out.println("updating segmentation (remaining time: " + remainingTime + ") ..");
					segmentationUpdateController.update(newSelection.getAssociatedSegmentOrNull(), remainingTime,
							userModelController.getCostModel(), scoreTable);
					userMopelUpdatedSegmentationPending = false; // now
																	// everything
																	// is
																	// updated
				}
			});
		}
		// Updated after the early return, so the entry timestamp marks the start of annotation
		// time for the new segment.
		previouslySelectedSegment = newSelection.getAssociatedSegmentOrNull();
		previousSelectionTimestampMs = (new Date()).getTime();
		activateOrDeactivateAllSegmentsIfNecessary();
	}

	/**
	 * Runs before selectionChangeFinished has replaced previouslySelectedSegment, so the sample
	 * built here belongs to the segment being left.
	 */
	@Override
	public void selectionChanged(Selection newSelection) {
		if (newSelection.getAssociatedSegmentOrNull() == previouslySelectedSegment) {
			return;
		}
		// While a background update runs, shows a wait dialog; a helper thread polls isUpdating
		// every 10 ms and then hides the dialog on the Swing event thread.
		if(isUpdating()){
			final WaitDialog waitDialog = new WaitDialog(MainWindow.instance(), "Updating segments, please wait a few seconds..");
		    Thread t = new Thread(new Runnable() {
		        public void run() {
		            while (isUpdating()) {
		                try {
		                    Thread.sleep(10);
		                } catch (InterruptedException e) {
		                    e.printStackTrace();
		                }
		            }
		            SwingUtilities.invokeLater(new Runnable() {
		                public void run() {
		                    waitDialog.setVisible(false);
		                }
		            });
		        }
		    });
		    t.start();
		    waitDialog.setVisible(true);		   
		}
		
		// Only editable segments produce cost-model samples, and only while user-action logging is
		// on.
		if (logUserActions && isEditableSegment(previouslySelectedSegment)) {
			if (previouslyAnnotatedSegments.contains(previouslySelectedSegment)) {
				System.out.println("ignoring segment for cost model update: has been annotated before");
			} else {
				previouslyAnnotatedSegments.add(previouslySelectedSegment);
				// Seconds since the left segment was entered, taken from
				// previousSelectionTimestampMs.
				Double annotationTime = determinePreviousSegmentAnnotationTime();
				double[] features = determineSegmentFeatures(previouslySelectedSegment);
				if (!isOutlier(previouslySelectedSegment, annotationTime, features)) {
					userModelController.addPendingSegment(annotationTime, features);
					// Retrains once enough samples are pending and nothing is running, but holds
					// off while a table from an earlier retrain awaits a due segmentation update;
					// the samples stay pending until a later selection.
					if (userModelShouldBeUpdated()
							&& !(userMopelUpdatedSegmentationPending && segmentationShouldBeUpdated())) {
						// update model and then update previous scoring table
						UPDATE_EXECUTOR.execute(new Runnable() {
							public void run() {
								System.out.println("updating user model...");
								userModelController.updateUserModel();
								// update score table
								System.out.println("user model update done");
								synchronized (scoreTableSynchronizer) {
									try {
										// The table is rebuilt from the fresh cost model under the
										// lock, and the pending flag tells the next selection
										// change that a resegmentation would use new scores.
										scoreTable = createScoreTable(completeWordList, featureExtractor);
										userMopelUpdatedSegmentationPending = true;
									} catch (FeatureExtractionError e) {
										e.printStackTrace();
										userMopelUpdatedSegmentationPending = false; // so
																						// that
																						// this
																						// can
																						// be
																						// tried
																						// again
									}
								}

							}
						});
					}
				}
			}
		}
		activateOrDeactivateAllSegmentsIfNecessary();
	}

	@Override
	public void segmentationChanged(List<Segment> newSegments) {
		// do nothing
	}

	/***************************************************************************************************
	 * other methods
	 ***************************************************************************************************/
	private void activateOrDeactivateAllSegmentsIfNecessary() {
		// Needs both the surplus option and a time limit. With more than 1 s left and no
		// unfinished editable segments, everything is activated; at 0 s or less it is deactivated.
		// Between 0 and 1 s the state is left unchanged.
		if (activateAllAtBudgetSurplus) {
			Double remainingTime = null;
			if (finishTargetTs != null) {
				remainingTime = ((double) (finishTargetTs - (new Date()).getTime())) / 1000.0;
				if (remainingTime > 1 && !segmentationUpdateController.hasUnfinishedEditables()) {
					segmentationUpdateController.updateActivateAll(true);
				}
				if (remainingTime <= 0) {
					segmentationUpdateController.updateActivateAll(false);
				}
			}
		}
	}

	private boolean isEditableSegment(Segment segment) {
		if (segment == null || !segment.isEditable()) {
			return false;
		}
		return true;
	}

	// intializations
	private List<Word> getCompleteWordList(SegmentsResource segmentsResource) {
		List<Segment> segments = segmentsResource.getCompleteSegmentsList();
		int scoreTablePosition = 0;
		LinkedList<Word> completeWordList = new LinkedList<Word>();
		for (int i = 0; i < segments.size(); i++) {
			Segment curSegment = segments.get(i);
			if (curSegment.getAvailableSupervisionModes().contains(SupervisionMode.HYPOTHESIS)) {
				SegmentAnnotation annotation = curSegment.getAnnotation(SupervisionMode.HYPOTHESIS);
				if (annotation instanceof WordListAnnotation) {
					WordListAnnotation wlAnnotation = ((WordListAnnotation) annotation);
					for (Word word : wlAnnotation.getWordsList()) {
						word.setScoreTablePosition(scoreTablePosition++);
						completeWordList.add(word);
					}
				}
			}
		}
		return completeWordList;
	}

	/**
	 * Builds a fresh table from the current cost model, sized by the word count; because the cost
	 * model is read here, the table must be rebuilt after each retrain.
	 */
	private GPTranscriptionSegmentScoreTable createScoreTable(List<Word> wordList,
			GPTranscriptionSegmentScoreTable.SegmentFeatureExtractor featureExtractor) throws FeatureExtractionError {
		GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory segmentScoreTableFactory = new GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory();
		// Sets the factory's maxLen field to 20 before the table is built.
		segmentScoreTableFactory.maxLen = 20;
		GPTranscriptionSegmentScoreTable scoreTable = segmentScoreTableFactory.createTypeSkipCostUtilityTable(
				confidenceSegmentScorer, zeroSegmentScorer, zeroSegmentScorer,
				userModelController.getCostModel(), featureExtractor, wordList.size());
		return scoreTable;
	}

	/**
	 * False while anything is updating, when updates are disabled (null interval) or before the
	 * first update has started.
	 */
	private boolean segmentationShouldBeUpdated() {
		long curTimestampMs = (new Date()).getTime();
		if (!isUpdating() && segmentationUpdateIntervalMs != null && lastUpdateStartedMs >= 0
				&& curTimestampMs - lastUpdateStartedMs >= segmentationUpdateIntervalMs) {
			return true;
		}
		return false;
	}

	/**
	 * With the user model active, the threshold is 10 pending samples; null disables retraining.
	 */
	private boolean userModelShouldBeUpdated() {
		if (!isUpdating() && updateUserModelAfterNumSamples != null
				&& userModelController.numPendingSamples() >= updateUserModelAfterNumSamples) {
			return true;
		}
		return false;
	}

	/**
	 * is something running in background? In this case, we should not start more
	 * time-consuming things.
	 */
	private boolean isUpdating() {
		if (userModelController.isUpdating() || segmentationUpdateController.isUpdating()) {
			return true;
		}
		return false;
	}

	/**
	 * Requires a prior selection: previousSelectionTimestampMs is unboxed, so a null there throws.
	 */
	public double determinePreviousSegmentAnnotationTime() {
		long curTimestampMs = (new Date()).getTime();
		return ((double) (curTimestampMs - previousSelectionTimestampMs)) / 1000.0;
	}

	/**
	 * Returns the features in a fixed order: word count, audio duration and mean confidence; each
	 * falls back to 0 when it cannot be read.
	 */
	private double[] determineSegmentFeatures(Segment segment) {
		// currently: # of words, audio duration, mean word recognition
		// confidence
		SegmentAnnotation annotation = segment.getAnnotation(SupervisionMode.HYPOTHESIS);
		return new double[] { getNumWordsOrZero(annotation), getAudioDurationOrZero(annotation),
				getConfidenceOrZero(annotation) };
	}

	public double[] determineSelectedSegmentFeatures() {
		return determineSegmentFeatures(previouslySelectedSegment);
	}

	/**
	 * Any exception or a non-word-list annotation gives 0.
	 */
	private Integer getNumWordsOrZero(SegmentAnnotation annotation) {
		try {
			if (annotation instanceof WordListAnnotation) {
				WordListAnnotation wlAnnotation = (WordListAnnotation) annotation;
				return wlAnnotation.getWordsList().size();
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Duration is the last word's end minus the first word's start; an empty word list throws on
	 * get(-1), and that is caught, so the result is 0.0.
	 */
	private Double getAudioDurationOrZero(SegmentAnnotation annotation) {
		try {
			if (annotation instanceof WordListAnnotation) {
				WordListAnnotation wlAnnotation = (WordListAnnotation) annotation;
				return wlAnnotation.getWordsList().get(wlAnnotation.getWordsList().size() - 1).getTimeTo()
						- wlAnnotation.getWordsList().get(0).getTimeFrom();
			}
		} catch (Exception e) {
		}
		return 0.0;
	}

	/**
	 * Prefers an annotation-level probabilistic confidence. Otherwise it averages the word
	 * confidences, for example 0.8 and 0.6 give 0.7. A single word without confidence, or an
	 * annotation that is not a word list, gives 0.0.
	 */
	private Double getConfidenceOrZero(SegmentAnnotation annotation) {
		try {
			return (double) ((ProbabilisticConfidenceLevel) annotation.getConfidence()).getProbability();
		} catch (ClassCastException e) {
			WordListAnnotation wlAnnotation;
			try {
				wlAnnotation = (WordListAnnotation) annotation;
			} catch (ClassCastException e2) {
				return 0.0;
			}
			double conf = 0.0;
			double count = 0.0;
			for (Word w : wlAnnotation.getWordsList()) {
				if (w.getConfidence() == null) {
					return 0.0;
				}
				conf += w.getConfidence();
				count++;
			}
			conf /= count;
			return conf;
		}
	}

	/**
	 * The non-short-circuit | evaluates every test. A sample is rejected for an idle gap over
	 * maxInactiveSec, over 200 s in total, over 30 s per word (5 words and 160 s exceed 150), or
	 * less time than the audio lasts.
	 */
	public boolean isOutlier(Segment segment, Double annotationTime, double[] features) {
		SegmentAnnotation annotation = segment.getAnnotation(SupervisionMode.HYPOTHESIS);
		return ((maxInactivePeriodInCurSegment / 1000.0) > maxInactiveSec)
				| (annotationTime > 200)
				| ((getNumWordsOrZero(annotation) > 0) && (annotationTime > 30 * getNumWordsOrZero(annotation)))
				| (annotationTime < getAudioDurationOrZero(annotation));
	}

	/* activities logging methods */
	@Override
	public void keyStrokeLogged(KeyStrokeLogger.LogLine logLine) {
		// Log lines without a timestamp are ignored entirely and do not update the activity time.
		Long ts = logLine.getTimestampOrNull();
		if (ts == null) {
			return;
		}
		long curSegMostRecentActivity;
		// The reference point is the later of the last activity and the segment entry, so idle
		// time before entering the segment is not counted.
		if (mostRecentActivityMs == null && previousSelectionTimestampMs == null) {
			curSegMostRecentActivity = ts;
		} else if (mostRecentActivityMs == null) {
			curSegMostRecentActivity = previousSelectionTimestampMs;
		} else if (previousSelectionTimestampMs == null) {
			curSegMostRecentActivity = mostRecentActivityMs;
		} else {
			curSegMostRecentActivity = Math.max(mostRecentActivityMs, previousSelectionTimestampMs);
		}
		// Gaps while audio was playing are not idle time.
		if (previousAudioState != AudioPlayer.PlayerState.PLAYING) {
			registerInactivePeriod(ts - curSegMostRecentActivity);
		}
		mostRecentActivityMs = ts;
	}

	/**
	 * Treats every player state change as activity. The idle gap is judged by the state before the
	 * change, and only then is the new state stored.
	 */
	@Override
	public void playerStateChanged(AudioPlayer sender) {
		long curTimestampMs = (new Date()).getTime();
		long curSegMostRecentActivity;
		if (mostRecentActivityMs == null) {
			if (previousSelectionTimestampMs != null) {
				curSegMostRecentActivity = previousSelectionTimestampMs;
			} else {
				curSegMostRecentActivity = curTimestampMs;
			}
		} else if (previousSelectionTimestampMs == null) {
			curSegMostRecentActivity = mostRecentActivityMs;
		} else {
			curSegMostRecentActivity = Math.max(mostRecentActivityMs, previousSelectionTimestampMs);
		}
		if (previousAudioState != AudioPlayer.PlayerState.PLAYING) {
			registerInactivePeriod(curTimestampMs - curSegMostRecentActivity);
		}
		mostRecentActivityMs = curTimestampMs;
		previousAudioState = sender.getState();
	}

	/**
	 * Keeps the segment's longest gap. With a deadline set and extension enabled, moves the
	 * deadline back by the part of the gap beyond the threshold, for example a 12000 ms gap with 8
	 * s adds 4000 ms.
	 */
	private void registerInactivePeriod(long period) {
		maxInactivePeriodInCurSegment = Math.max(maxInactivePeriodInCurSegment, period);
		if (finishTargetTs != null && extendBudgetWhenInactive) {
			finishTargetTs += (long) Math.max(0.0, period - maxInactiveSec * 1000);
		}
	}

	/**
	 * Turns sample logging and retraining on or off together.
	 */
	public void setUserModelActive(boolean b) {
		logUserActions = b;
		if (b) {
			updateUserModelAfterNumSamples = 10;
		} else {
			updateUserModelAfterNumSamples = null;
		}
	}

	/**
	 * Converts seconds to milliseconds, for example 2.5 gives 2500; when enabling, frequencySec
	 * must be non-null because it is unboxed.
	 */
	public void setSegmentationUpdatesActive(boolean b, Double frequencySec) {
		if (b) {
			segmentationUpdateIntervalMs = (long) (1000.0 * frequencySec);
		} else {
			segmentationUpdateIntervalMs = null;
		}
	}

	/**
	 * Runs in the calling thread, not as a background update.
	 */
	public void createInitialSegmentation() throws FeatureExtractionError {
		// update score table if necessary
		synchronized (scoreTableSynchronizer) {
			// The table is built only under a time limit; without one, the update is given
			// whatever table already exists, possibly null.
			if (scoreTable == null && finishTargetTs != null) {
				scoreTable = createScoreTable(completeWordList, featureExtractor);
			}
		}
		// Setting this enables the interval-based updates in segmentationShouldBeUpdated.
		lastUpdateStartedMs = (new Date()).getTime();
		Double remainingTimeSec = null;
		if (finishTargetTs != null) {
			remainingTimeSec = ((double) (finishTargetTs - (new Date()).getTime())) / 1000.0;
		}
		segmentationUpdateController.update(null, remainingTimeSec, userModelController.getCostModel(), scoreTable);
	}

	public boolean hasTimeLimit() {
		if (finishTargetTs != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requires a time limit, because finishTargetTs is unboxed. The current idle gap beyond the
	 * threshold is added back: with 60 s left and 10 s idle, the result is 60 + (10 − 8) = 62.
	 */
	public double getRemainingTimeSec() {
		long curTimestampMs = (new Date()).getTime();
		double remainingTime;
		if (mostRecentActivityMs == null) {
			remainingTime = ((double) (finishTargetTs - (new Date()).getTime()) / 1000);
		} else {
			remainingTime = ((double) (finishTargetTs - (new Date()).getTime()) / 1000)
					+ Math.max(0, ((double) (curTimestampMs - mostRecentActivityMs)) / 1000 - maxInactiveSec);
		}
		return remainingTime;
	}

	/**
	 * Queued behind any pending updates. The listener is called on the executor thread, not the
	 * Swing thread, with either the statistics or a failure message.
	 */
	public void computeParetoCurveLater(final ParetoCurveReadyListener listener) {
		UPDATE_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (scoreTableSynchronizer) {
					if (scoreTable == null) {
						try {
							scoreTable = createScoreTable(completeWordList, featureExtractor);
						} catch (FeatureExtractionError e) {
							listener.paretoCurveComputationFailed("Segment length, duration, or confidence features could not be extracted");
							return;
						}
					}
				}
				List<PenalizedDPSegmenter.IterationStatistic> utilityCostValues = segmentationUpdateController
						.computeParetoCurve(scoreTable);
				listener.paretoCurveReady(utilityCostValues);
			}
		});
	}

	/**
	 * Passes true to the segmentation controller's interrupt call.
	 */
	public void interruptParetoCurveComputation(){
		segmentationUpdateController.interruptParetoCurveComputation(true);
	}
	
	/**
	 * Callback pair for computeParetoCurveLater; exactly one method is called per request.
	 */
	public interface ParetoCurveReadyListener {
		public void paretoCurveReady(List<PenalizedDPSegmenter.IterationStatistic> iterationStatistics);

		public void paretoCurveComputationFailed(String info);
	}

}
