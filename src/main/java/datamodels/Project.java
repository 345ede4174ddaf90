/*
 * Holds one transcription project for a user profile: its attributes (inherited from MetaProject),
 * four resources for segments, audio, supplementary text and an initial summary, and progress
 * counters derived from the segments. saveChangesBlocking and backupChangesBlocking refresh the
 * remaining time and status counters and assign a local ID on first save. They then hand the
 * project to ProjectFactory for writing, and pack supplies the map that is written.
 * fromYamlWithoutSegments reads the attributes back, while segment data arrives separately through
 * loadSegmentData, which must run before the status counts or getMaxSegmentTimeTo are usable. Task
 * options travel as dash-separated tokens in the task internal description, and the
 * taskInternalDesc methods pick them out with regular expressions.
 */
package datamodels;

import actions.ActionResource;

import algorithms.SequenceAligner;

import audio.AudioConverter;

import controller.TranscriptionController;

import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;

import io.yaml.DataPacker;
import io.yaml.YamlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import beldato.StringParser;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;

import properties.FeatureProperties;
import properties.IOProperties;

import view.models.InputConstraint;

public class Project extends MetaProject implements DataPacker {
	private final UserProfile profile;
	/**
	 * Counter behind getNewRecId and decreaseRecId; no other code here changes it and it is not
	 * among the packed attributes, so each new Project object starts it at zero.
	 */
	private int recIdCounter = 0;
	private final SegmentsResource segmentsResource = new SegmentsResource(
			this);
	private final AudioResource audioResource = new AudioResource(this);
	private final SupplementaryTextResource supplementaryTextResource = new SupplementaryTextResource(
			this);
	/**
	 * A second SegmentsResource bound to this project; it is configured alongside the main one in
	 * loadSegmentData and packed only when it holds segments.
	 */
	private final SegmentsResource initialSummaryResource = new SegmentsResource(
			this);
	/**
	 * Set only by loadSegmentData; it gates updateTranscriptionStatus and getMaxSegmentTimeTo.
	 */
	private boolean segmentDataLoaded = false;

	/**
	 * Largest segment end time over both segment resources, filled in by
	 * configureSegmentsResource; it stays null until a segment with an end time is seen.
	 */
	private Double maxSegmentTimeTo = null;

	/**
	 * One aligner instance is reused for every alignment in getNumWordsEditedInSegment.
	 */
	private SequenceAligner<String> stringAligner = new SequenceAligner<String>();

	/**
	 * Attributes start from whatever MetaProject takes from baseProject; the profile decides where
	 * the project folder lives.
	 */
	public Project(UserProfile profile, MetaProject baseProject) {
		super(baseProject);
		this.profile = profile;
	}

	public Project(UserProfile profile) {
		this.profile = profile;
	}

	private Object getAttributeOrNull(ProjectAttributes attribute) {
		return getAttribute(attribute, null);
	}

	/**
	 * Pre-increment, so the first id handed out is 1 and ids are consecutive; decreaseRecId steps
	 * back one, so the next call reissues the same number.
	 */
	public int getNewRecId() {
		return ++recIdCounter;
	}

	public void decreaseRecId() {
		--recIdCounter;
	}

	public void setCurrentTimestampAsLastEdited() {
		// This stamp is compared against DATETIME_LAST_UPLOAD in needsUpload.
		setAttribute(ProjectAttributes.DATETIME_LAST_EDITED,
				StringParser.getDateStringOrEmptyString(new Date()));
	}

	public void setCurrentTimestampAsLastUploaded() {
		setAttribute(ProjectAttributes.DATETIME_LAST_UPLOAD,
				StringParser.getDateStringOrEmptyString(new Date()));
	}

	/**
	 * Saves this project into the associated YAML file. This method also deals
	 * with naming the project and creating the project directory for the first
	 * save operation (when a new ID is enacted). A non-empty existing project
	 * file is copied to a backup file before being overwritten.
	 */
	public void saveChangesBlocking() throws IOException,
			ParserConfigurationException, TransformerException {
		// Save and backup both lock the same interned string literal, so a save and a backup never
		// write at the same time within the JVM.
		synchronized ("projectSaveActivitySynchronizer") {
			// Remaining time is recorded only when the controller reports one; otherwise the value
			// stored earlier is written again.
			Double remainingTime = TranscriptionController.instance()
					.getRemainingTimeOrNull();
			if (remainingTime != null) {
				setAttribute(ProjectAttributes.REMAINING_ANNOTATION_TIME_SEC,
						remainingTime);
			}
			// Recomputes the segment counters so the written file matches the current annotations;
			// this does nothing before segment data is loaded.
			updateTranscriptionStatus();
			// On first save a local ID must exist before getProjectFolder runs, because the folder
			// path is built from getId(), and a null child name makes the File constructor throw
			// NullPointerException.
			if (!hasAttribute(ProjectAttributes.LOCAL_ID)) {
				if (!hasAttribute(ProjectAttributes.DESCRIPTION)) {
					setAttribute(ProjectAttributes.DESCRIPTION,
							"New Transcription");
				}
				setAttribute(
						ProjectAttributes.LOCAL_ID,
						profile.generateProjectIdForDescription(getAttribute(
								ProjectAttributes.DESCRIPTION, "").toString()));
			}
			File yamlFile = new File(getProjectFolder(),
					(String) getProperty(IOProperties.PROJECT_FILENAME));
			File yamlFileBkp = new File(
					new File(
							getProjectFolder(),
							(String) getProperty(IOProperties.PROJECT_FILENAME))
							.getAbsolutePath() + ".bkp");
			// Reads one line to tell a non-empty file from an empty one: only a file with content
			// is copied to the .bkp path, so an empty file never replaces an earlier backup. A
			// missing file raises FileNotFoundException, which is swallowed because a first save
			// has nothing to back up.
			try {
				BufferedReader br = new BufferedReader(
						new FileReader(yamlFile));
				if (br.readLine() != null) {
					br.close();
					FileUtils.copyFile(yamlFile, yamlFileBkp);
				} else {
					br.close();
				}
			} catch (FileNotFoundException e) {
			}

			// The main file is overwritten only after any backup copy has been made.
			ProjectFactory.writeYamlBlocking(this, yamlFile);
		}
	}

	/**
	 * Same preparation as saveChangesBlocking, but it writes straight to the .bkp file and leaves
	 * the main project file untouched.
	 */
	public void backupChangesBlocking() throws IOException,
			ParserConfigurationException, TransformerException {
		synchronized ("projectSaveActivitySynchronizer") {
			Double remainingTime = TranscriptionController.instance()
					.getRemainingTimeOrNull();
			if (remainingTime != null) {
				setAttribute(ProjectAttributes.REMAINING_ANNOTATION_TIME_SEC,
						remainingTime);
			}
			updateTranscriptionStatus();
			if (!hasAttribute(ProjectAttributes.LOCAL_ID)) {
				if (!hasAttribute(ProjectAttributes.DESCRIPTION)) {
					setAttribute(ProjectAttributes.DESCRIPTION,
							"New Transcription");
				}
				setAttribute(
						ProjectAttributes.LOCAL_ID,
						profile.generateProjectIdForDescription(getAttribute(
								ProjectAttributes.DESCRIPTION, "").toString()));
			}
			File yamlFileBkp = new File(
					new File(
							getProjectFolder(),
							(String) getProperty(IOProperties.PROJECT_FILENAME))
							.getAbsolutePath() + ".bkp");

			ProjectFactory.writeYamlBlocking(this, yamlFileBkp);
		}
	}

	/**
	 * Only segments whose active annotation is TYPING or SEGMENTED count; other modes give 0. With
	 * a hypothesis available, the token alignment score is negated, so a score of -3 gives 3
	 * edited words; without one, the annotation's potential-edit count is used.
	 */
	private int getNumWordsEditedInSegment(Segment s) {
		if (s.getActiveAnnotation().getMode() == SupervisionMode.TYPING
				|| s.getActiveAnnotation().getMode() == SupervisionMode.SEGMENTED) {
			// the alignment score is the negated edit count
			if (s.getAvailableSupervisionModes().contains(
					SupervisionMode.HYPOTHESIS)) {
				String s1 = s.getActiveAnnotation()
						.getReadableStringRepresentation();
				String s2 = s.getAnnotation(SupervisionMode.HYPOTHESIS)
						.getReadableStringRepresentation();
				SequenceAligner<String>.SequenceAlignment alignment = stringAligner
						.alignStringTokens(s1, s2);
				return -(int) alignment.score;
			}

			if (s.getAvailableSupervisionModes().contains(
					SupervisionMode.HYPOTHESIS)) {
				String s1 = s.getActiveAnnotation()
						.getReadableStringRepresentation();
				String s2 = s.getAnnotation(SupervisionMode.HYPOTHESIS)
						.getReadableStringRepresentation();
				SequenceAligner<String>.SequenceAlignment alignment = stringAligner
						.alignStringCharacters(s1, s2);
				return -(int) alignment.score;
			}

			return s.getActiveAnnotation().getNumPotentialEdits();
		}
		return 0;
	}

	/**
	 * Counters cover the displayed segments only and replace the stored values on every call.
	 */
	public void updateTranscriptionStatus() {
		if (segmentDataLoaded) {
			int transcribed = 0;
			int enabled = 0;
			int wordsEdited = 0;
			for (Segment s : segmentsResource.getDisplayedSegmentsList()) {
				// Because && binds tighter than ||, this reads as (not HYPOTHESIS, not UNSEGMENTED
				// and confidence known) or (confidence known and confidence is a
				// DiscreteConfidenceLevel); each segment counted here also adds its edit count.
				if (s.getActiveSupervisionMode() != SupervisionMode.HYPOTHESIS
						&& s.getActiveSupervisionMode() != SupervisionMode.UNSEGMENTED
						&& s.getActiveAnnotation().getConfidence() != DiscreteConfidenceLevel.UNKNOWN
						|| s.getActiveAnnotation().getConfidence() != DiscreteConfidenceLevel.UNKNOWN
						&& s.getActiveAnnotation().getConfidence() instanceof DiscreteConfidenceLevel) {
					transcribed++;
					wordsEdited += getNumWordsEditedInSegment(s);
				}
				// Editable segments are counted whether or not they are transcribed.
				if (s.isEditable()) {
					enabled++;
				}
			}
			setAttribute(ProjectAttributes.NUM_SEGMENTS_ENABLED, enabled);
			setAttribute(ProjectAttributes.NUM_SEGMENTS_TRANSCRIBED,
					transcribed);
			setAttribute(ProjectAttributes.NUM_WORDS_EDITED, wordsEdited);
		}
	}

	/**
	 * TITLE, not DESCRIPTION, supplies the name; the result is null when no title is set.
	 */
	public String getName() {
		final Object obj = getAttributeOrNull(ProjectAttributes.TITLE);
		if (obj == null) {
			return null;
		} else {
			return obj.toString();
		}
	}

	public String getId() {
		final Object obj = getAttributeOrNull(ProjectAttributes.LOCAL_ID);
		if (obj == null) {
			return null;
		} else {
			return obj.toString();
		}
	}

	/**
	 * Creates the folder with mkdir if it is missing, so callers can write into it right away;
	 * LOCAL_ID must already be set.
	 */
	public File getProjectFolder() {
		File f = new File(profile.getProfileFolder().getPath(), getId());
		if (!f.exists()) {
			f.mkdir();
		}
		return f;
	}

	public Object getDbid() {
		return getAttributeOrNull(ProjectAttributes.DB_ID);
	}

	public AudioResource getAudioResource() {
		return audioResource;
	}

	public SegmentsResource getSegmentsResource() {
		return segmentsResource;
	}

	public SupplementaryTextResource getSupplementaryTextResource() {
		return supplementaryTextResource;
	}

	public SegmentsResource getInitialSummaryResource() {
		return initialSummaryResource;
	}

	/**
	 * Each pattern must match the whole description string, with its token either at the start or
	 * right after a dash, and followed by the end or a dash.
	 */
	private static final Pattern umUpdatePattern = Pattern
			.compile("(^|.*-)umUpdateFreq([0-9.]+)($|-.*)");

	/**
	 * For example, "a-umUpdateFreq2.5-b" gives 2.5. The leading .*- is greedy, so when the token
	 * appears twice the last one wins. The digit-and-dot group also admits values such as "1.2.3",
	 * for which Double.valueOf throws NumberFormatException.
	 */
	public Double taskInternalDescUmUpdateFrequencySec() {
		final Object taskInternalDescription = getAttributeOrNull(ProjectAttributes.TASK_INTERNAL_DESCRIPTION);
		if (taskInternalDescription == null)
			return null;
		Matcher umUpdateMatcher = umUpdatePattern.matcher(taskInternalDescription
				.toString());
		if (umUpdateMatcher.matches()) {
			return Double.valueOf(umUpdateMatcher.group(2));
		} else {
			return null;
		}
	}
	
	/**
	 * Only the whole token "strictBudget" counts; "strictBudgetX" does not match.
	 */
	private static final Pattern strictBudgetPattern = Pattern
			.compile("(^|.*-)strictBudget($|-.*)");

	public boolean taskInternalDescSpecifiesStrictBudget() {
		final Object taskInternalDescription = getAttributeOrNull(ProjectAttributes.TASK_INTERNAL_DESCRIPTION);
		if (taskInternalDescription == null)
			return false;
		Matcher strictBudgetMatcher = strictBudgetPattern.matcher(taskInternalDescription
				.toString());
		return strictBudgetMatcher.matches();
	}
	
	private static final Pattern ignoreExistingUMPattern = Pattern
			.compile("(^|.*-)ignoreExistingUM($|-.*)");

	public boolean taskInternalDescSpecifiesIgnoreExistingUMFiles() {
		final Object taskInternalDescription = getAttributeOrNull(ProjectAttributes.TASK_INTERNAL_DESCRIPTION);
		if (taskInternalDescription == null)
			return false;
		Matcher ignoreExistingUMMatcher = ignoreExistingUMPattern.matcher(taskInternalDescription
				.toString());
		return ignoreExistingUMMatcher.matches();
	}

	/**
	 * Digits only: "maxTimeSec600" gives 600.0, while "maxTimeSec1.5" does not match.
	 * "maxTimeSecNoUM600" is not matched here either, because a digit must directly follow
	 * "maxTimeSec".
	 */
	private static final Pattern maxTimeWithUMPattern = Pattern
			.compile("(^|.*-)maxTimeSec([0-9]+)($|-.*)");

	public Double taskInternalDescSpecifiesMaxTimeSec() {
		final Object taskInternalDescription = getAttributeOrNull(ProjectAttributes.TASK_INTERNAL_DESCRIPTION);
		if (taskInternalDescription == null)
			return null;
		Matcher maxTimeWithUMMatcher = maxTimeWithUMPattern
				.matcher(taskInternalDescription.toString());
		if (maxTimeWithUMMatcher.matches()) {
			return Double.valueOf(maxTimeWithUMMatcher.group(2));
		} else {
			return null;
		}
	}

	/**
	 * Read independently of maxTimeSec, so a description may carry both tokens and each method
	 * returns its own value.
	 */
	private static final Pattern maxTimeNOUMPattern = Pattern
			.compile("(^|.*-)maxTimeSecNoUM([0-9]+)($|-.*)");

	public Double taskInternalDescSpecifiesMaxTimeSecNoUM() {
		final Object taskInternalDescription = getAttributeOrNull(ProjectAttributes.TASK_INTERNAL_DESCRIPTION);
		if (taskInternalDescription == null)
			return null;
		Matcher maxTimeNOUMMatcher = maxTimeNOUMPattern
				.matcher(taskInternalDescription.toString());
		if (maxTimeNOUMMatcher.matches()) {
			return Double.valueOf(maxTimeNOUMMatcher.group(2));
		} else {
			return null;
		}
	}

	/**
	 * The value runs up to the next dash, so it cannot itself contain one: "inputMethod=abc-x"
	 * gives "abc".
	 */
	private static final Pattern inputMethodPattern = Pattern
			.compile("(^|.*-)inputMethod=([^-]+)($|-.*)");

	public String taskInternalDescSpecifiedInputMethodOrNull() {
		final Object taskInternalDescription = getAttributeOrNull(ProjectAttributes.TASK_INTERNAL_DESCRIPTION);
		if (taskInternalDescription == null)
			return null;
		Matcher inputMethodMatcher = inputMethodPattern
				.matcher(taskInternalDescription.toString());
		if (inputMethodMatcher.matches()) {
			return inputMethodMatcher.group(2);
		} else {
			return null;
		}
	}

	/**
	 * Works like inputMethod, but the value must sit between percent signs, as in
	 * "%inputConstraint=abc%", and still may not contain a dash.
	 */
	private static final Pattern inputConstraintPattern = Pattern
			.compile("(^|.*-)%inputConstraint=([^-]+)%($|-.*)");

	public String taskInternalDescSpecifiedInputConstraintOrNull() {
		final Object taskInternalDescription = getAttributeOrNull(ProjectAttributes.TASK_INTERNAL_DESCRIPTION);
		if (taskInternalDescription == null)
			return null;
		Matcher inputConstraintMatcher = inputConstraintPattern
				.matcher(taskInternalDescription.toString());
		if (inputConstraintMatcher.matches()) {
			return inputConstraintMatcher.group(2);
		} else {
			return null;
		}
	}

	/**
	 * The captured value goes through InputConstraint.unescapeCaption before it is returned.
	 */
	private static final Pattern instructionPattern = Pattern
			.compile("(^|.*-)instruction=([^-]+)($|-.*)");

	public String taskInternalDescSpecifiedInstructionOrNull() {
		final Object taskInternalDescription = getAttributeOrNull(ProjectAttributes.TASK_INTERNAL_DESCRIPTION);
		if (taskInternalDescription == null)
			return null;
		Matcher instructionMatcher = instructionPattern.matcher(taskInternalDescription.toString());
		if (instructionMatcher.matches()) {
			return InputConstraint.unescapeCaption(instructionMatcher.group(2));
		} else {
			return null;
		}
	}

	private static final Pattern maxTimeChoosePattern = Pattern
			.compile("(^|.*-)maxTimeChoose($|-.*)");

	public boolean taskInternalDescSpecifiesMaxTimeChoose() {
		final Object taskInternalDescription = getAttributeOrNull(ProjectAttributes.TASK_INTERNAL_DESCRIPTION);
		if (taskInternalDescription == null)
			return false;
		Matcher maxTimeChooseMatcher = maxTimeChoosePattern
				.matcher(taskInternalDescription.toString());
		return (maxTimeChooseMatcher.matches());
	}

	/**
	 * Each rt token below needs an exact whole-token match, so "rtMethodm" does not match
	 * "rtMethodm2" and "rtMethoda" does not match "rtMethodaa"; every check is independent of the
	 * others.
	 */
	private static final Pattern rtEnrollmentPattern = Pattern
			.compile("(^|.*-)rtEnrollment1($|-.*)");

	public boolean taskInternalDescSpecifiesRTEnrollment() {
		final Object taskInternalDescription = getAttributeOrNull(ProjectAttributes.TASK_INTERNAL_DESCRIPTION);
		if (taskInternalDescription == null)
			return false;
		Matcher rtEnrollmentMatcher = rtEnrollmentPattern.matcher(taskInternalDescription.toString());
		return (rtEnrollmentMatcher.matches());
	}

	private static final Pattern rtMethodBaselinePattern = Pattern
			.compile("(^|.*-)rtMethodb($|-.*)");

	public boolean taskInternalDescSpecifiesRTBaseline() {
		final Object taskInternalDescription = getAttributeOrNull(ProjectAttributes.TASK_INTERNAL_DESCRIPTION);
		if (taskInternalDescription == null)
			return false;
		Matcher rtMethodBaselineMatcher = rtMethodBaselinePattern.matcher(taskInternalDescription.toString());
		return (rtMethodBaselineMatcher.matches());
	}

	private static final Pattern rtMethodManuselPattern = Pattern
			.compile("(^|.*-)rtMethodm($|-.*)");

	public boolean taskInternalDescSpecifiesRTManuSel() {
		final Object taskInternalDescription = getAttributeOrNull(ProjectAttributes.TASK_INTERNAL_DESCRIPTION);
		if (taskInternalDescription == null)
			return false;
		Matcher rtMethodManuselMatcher = rtMethodManuselPattern.matcher(taskInternalDescription.toString());
		return (rtMethodManuselMatcher.matches());
	}

	private static final Pattern rtMethodAutoselPattern = Pattern
			.compile("(^|.*-)rtMethoda($|-.*)");

	public boolean taskInternalDescSpecifiesRTAutoSel() {
		final Object taskInternalDescription = getAttributeOrNull(ProjectAttributes.TASK_INTERNAL_DESCRIPTION);
		if (taskInternalDescription == null)
			return false;
		Matcher rtMethodAutoselMatcher = rtMethodAutoselPattern.matcher(taskInternalDescription.toString());
		return (rtMethodAutoselMatcher.matches());
	}

	private static final Pattern rtMethodAutoAlignPattern = Pattern
			.compile("(^|.*-)rtMethodaa($|-.*)");

	public boolean taskInternalDescSpecifiesRTAutoAlign() {
		final Object taskInternalDescription = getAttributeOrNull(ProjectAttributes.TASK_INTERNAL_DESCRIPTION);
		if (taskInternalDescription == null)
			return false;
		Matcher rtMethodAutoAlignMatcher = rtMethodAutoAlignPattern.matcher(taskInternalDescription.toString());
		return (rtMethodAutoAlignMatcher.matches());
	}

	private static final Pattern rtMethodManusel2Pattern = Pattern
			.compile("(^|.*-)rtMethodm2($|-.*)");

	public boolean taskInternalDescSpecifiesRTManuSel2() {
		final Object taskInternalDescription = getAttributeOrNull(ProjectAttributes.TASK_INTERNAL_DESCRIPTION);
		if (taskInternalDescription == null)
			return false;
		Matcher rtMethodManusel2Matcher = rtMethodManusel2Pattern.matcher(taskInternalDescription.toString());
		return (rtMethodManusel2Matcher.matches());
	}

	private static final Pattern rtMethodBaseline2Pattern = Pattern
			.compile("(^|.*-)rtMethodb2($|-.*)");

	public boolean taskInternalDescSpecifiesRTBaseline2() {
		final Object taskInternalDescription = getAttributeOrNull(ProjectAttributes.TASK_INTERNAL_DESCRIPTION);
		if (taskInternalDescription == null)
			return false;
		Matcher rtMethodBaseline2Matcher = rtMethodBaseline2Pattern.matcher(taskInternalDescription.toString());
		return (rtMethodBaseline2Matcher.matches());
	}
	
	/**
	 * Linked means the DB_ID attribute holds any non-null value.
	 */
	public boolean isLinkedToDb() {
		if (getDbid() != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Order matters: segments are first loaded into the resources, then each resource's segments
	 * are wired back to it and their end times folded into the maximum, and only then is the flag
	 * raised that enables status counts and getMaxSegmentTimeTo.
	 */
	public void loadSegmentData() {
		ProjectFactory.loadSegments(this);
		configureSegmentsResource(segmentsResource);
		configureSegmentsResource(initialSummaryResource);
		segmentDataLoaded = true;
	}
	
	/**
	 * The parameter shadows the field, so the main and the initial-summary resource are handled
	 * alike; maxSegmentTimeTo is shared and ends up as the maximum over both lists.
	 */
	private void configureSegmentsResource(SegmentsResource segmentsResource) {
		List<Segment> segments = segmentsResource.getCompleteSegmentsList();
		for (Segment segment : segments) {
			// A null running maximum is replaced by any end time, even a null one; after that only
			// a larger non-null end time wins. For end times 3.0, null, 5.0 the maximum goes 3.0,
			// 3.0, 5.0.
			if (maxSegmentTimeTo == null || segment.getTimeTo() != null && segment.getTimeTo() > maxSegmentTimeTo) {
				maxSegmentTimeTo = segment.getTimeTo();
			}
			segment.setSegmentsResource(segmentsResource);
		}
		segmentsResource.readAndConfigureSegmentList(segments);
	}

	public boolean segmentDataLoaded() {
		return segmentDataLoaded;
	}
	
	public static class NoSegmentDataLoadedException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Throws NoSegmentDataLoadedException before loadSegmentData; after it, the result can still
	 * be null when no segment has an end time.
	 */
	public Double getMaxSegmentTimeTo() {
		if (!segmentDataLoaded) {
			throw new NoSegmentDataLoadedException();
		}
		return maxSegmentTimeTo;
	}

	/**
	 * Sets the playback feature flag and the six playback-related actions to the same value.
	 */
	public void setAudioRelatedPropertiesEnabled(boolean enabled) {
		setPropertyIfPossible(FeatureProperties.AUDIO_PLAYBACK_ENABLED, enabled);
		setPropertyIfPossible(ActionResource.PAUSE, enabled);
		setPropertyIfPossible(ActionResource.PLAY, enabled);
		setPropertyIfPossible(ActionResource.PLAYPAUSE, enabled);
		setPropertyIfPossible(ActionResource.REPLAY_SEGMENT, enabled);
		setPropertyIfPossible(ActionResource.STOP_AUDIO, enabled);
		setPropertyIfPossible(ActionResource.SELECT_AUDIO_UNTIL_END, enabled);
	}
	
	/**
	 * Stamps the creation time only once; later calls keep the first value.
	 */
	public void initializeDateAddedIfNecessary() {
		if (!hasAttribute(ProjectAttributes.DATETIME_CREATED)) {
			String date = StringParser.getDateStringOrEmptyString(new Date());
			setAttribute(ProjectAttributes.DATETIME_CREATED, date);
		}
	}
	
	/**
	 * Maps each persisted attribute to its key in the serialized map. pack and
	 * fromYamlWithoutSegments both walk this map, so an attribute missing from it is neither
	 * written nor read; PROJECT_TYPE is handled separately. An EnumMap iterates in enum
	 * declaration order.
	 */
	private final static EnumMap<ProjectAttributes, String> attributeIdPairs = new EnumMap<ProjectAttributes, String>(
			ProjectAttributes.class); static {
		attributeIdPairs.put(ProjectAttributes.DB_ID, "id");
		attributeIdPairs.put(ProjectAttributes.LOCAL_ID, "localId");
		attributeIdPairs.put(ProjectAttributes.DESCRIPTION, "description");
		attributeIdPairs.put(ProjectAttributes.TITLE, "title");
		attributeIdPairs.put(ProjectAttributes.PRESENTER, "presenter");
		attributeIdPairs.put(ProjectAttributes.DATETIME_LAST_EDITED, "dateTimeLastEdited");
		attributeIdPairs.put(ProjectAttributes.DATETIME_CREATED, "dateTimeCreated");
		attributeIdPairs.put(ProjectAttributes.DATETIME_LAST_UPLOAD, "dateTimeLastUpload");
		attributeIdPairs.put(ProjectAttributes.NUM_SEGMENTS_TRANSCRIBED,
				"numSegmentsAnnotated");
		attributeIdPairs.put(ProjectAttributes.NUM_SEGMENTS_ENABLED,
				"numSegmentsEditable");
		attributeIdPairs.put(ProjectAttributes.NUM_WORDS_TRANSCRIBED,
				"numWordsAnnotated");
		attributeIdPairs.put(ProjectAttributes.NUM_WORDS_EDITED,
				"numWordsEdited");
		attributeIdPairs.put(ProjectAttributes.TASK_ID, "taskId");
		attributeIdPairs.put(ProjectAttributes.TASK_EXECUTION_ID,
				"taskExecution");
		attributeIdPairs.put(ProjectAttributes.INPUT_METHOD, "inputMethod");
		attributeIdPairs.put(ProjectAttributes.INPUT_CONSTRAINT,
				"inputConstraint");
		attributeIdPairs.put(ProjectAttributes.INSTRUCTIONS, "instructions");
		attributeIdPairs.put(ProjectAttributes.TASK_INTERNAL_DESCRIPTION,
				"taskInternalDescription");
		attributeIdPairs.put(ProjectAttributes.TASK_USER_DESCRIPTION,
				"taskUserDescription");
		attributeIdPairs.put(ProjectAttributes.REMAINING_ANNOTATION_TIME_SEC,
				"remainingAnnotationTimeSec");
		attributeIdPairs.put(ProjectAttributes.INITIAL_BUDGET_TIME_SEC,
				"initialBudgetSec");
		attributeIdPairs.put(ProjectAttributes.AUDIO_OFFSET, "audioOffset");
	}

	@Override
	public Object pack() {
		JSONObject map = new JSONObject();
		for (Map.Entry<ProjectAttributes, String> entry: attributeIdPairs.entrySet()) {
			// Unset attributes are still written, using the empty default, rather than being
			// skipped.
			map.put(entry.getValue(), YamlUtils.stringOrEmpty(getAttribute(entry.getKey(), "")));
		}
		// Segments always go in; audio, supplementary text and the initial summary are added only
		// when they hold content, so the list has one to four entries.
		List<AbstractResource> resourcesList = new LinkedList<AbstractResource>();
		resourcesList.add(segmentsResource);
		if (getAudioResource().hasAudio()) {
			resourcesList.add(audioResource);
		}
		if (getSupplementaryTextResource().hasText()) {
			resourcesList.add(supplementaryTextResource);
		}
		if (getInitialSummaryResource().getCompleteSegmentsList().size() > 0) {
			resourcesList.add(initialSummaryResource);
		}
		// PROJECT_TYPE must be set before packing, because a null value makes the idString access
		// throw NullPointerException.
		map.put("projectType", ((ContentTypes) getAttribute(ProjectAttributes.PROJECT_TYPE, null)).idString);
		map.put("resources", YamlUtils.serializeList(resourcesList));

		return map;
	}

	/**
	 * Only attributes whose key is present with a non-null value are overwritten, so existing
	 * values survive for absent keys; no resources or segments are read here.
	 */
	public void fromYamlWithoutSegments(Map<String, Object> yamlProject) {
		for (Map.Entry<ProjectAttributes, String> entry: attributeIdPairs.entrySet()) {
			if (yamlProject.containsKey(entry.getValue()) && yamlProject.get(entry.getValue()) != null) {
				setAttribute(entry.getKey(), yamlProject.get(entry.getValue()));
			}
		}
		if (yamlProject.containsKey("projectType")) {
			if (yamlProject.get("projectType") != null) {
				setAttribute(ProjectAttributes.PROJECT_TYPE, ContentTypes.getTypeByIdString(yamlProject.get("projectType").toString()));
			}
		}
	}
	
	/**
	 * True only for a project linked to the database whose last-edit stamp needs an update
	 * relative to the last upload according to StringParser.needsUpdate; a date that fails to
	 * parse counts as no upload needed.
	 */
	public boolean needsUpload() {
		try {
			if (isLinkedToDb()
					&& StringParser.needsUpdate(getAttribute(ProjectAttributes.DATETIME_LAST_EDITED, "").toString(),
							getAttribute(ProjectAttributes.DATETIME_LAST_UPLOAD, "").toString())) {
				return true;
			}
		} catch (ParseException e) {
		}
		return false;
	}

	/**
	 * Only .ogg audio is handled: the .wav path is the same name with the extension swapped, so
	 * "talk.ogg" becomes "talk.wav". An existing .wav is reused without conversion, and in either
	 * case the resource is switched to the .wav name.
	 */
	public void convertAudioIfSupported() throws IOException {
		String audioFileName = getAudioResource().getWaveFileName();
		if (!audioFileName.endsWith(".wav") && audioFileName.endsWith(".ogg")) {
			String wavFileName = audioFileName.replaceAll("\\.ogg$", ".wav");
			File wavFile = new File(wavFileName);
			if (!wavFile.exists()) {
				// The converter is given a scratch file named after the source plus ".tmp.bin".
				AudioConverter.convert(new File(audioFileName), new File(audioFileName + ".tmp.bin"), new File(wavFileName));
			}
			getAudioResource().setWaveFileName(wavFileName);
		}
	}
	
}
