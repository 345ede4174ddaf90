/*
 * Key names, plus a few values, for the YAML maps that projects, resources, segments, tasks and
 * logs are packed into. Apart from dbId, supervisionMode and the four resourceType value
 * constants, every constant's string equals its own name.
 */
package io.yaml;

/**
 * YAML field constants
 *
 */
public class YamlConstants {

	/**
	 * These are public static final Strings, so they are compile-time constants copied into each
	 * using class; changing a value means recompiling those classes.
	 */
	public final static String dateTimeCreated = "dateTimeCreated";
	public final static String dateTimeHappened = "dateTimeHappened";
	public final static String dateTimeLastEdited = "dateTimeLastEdited";
	public final static String dateTimeLastUpload = "dateTimeLastUpload";
	public final static String localId = "localId";
	public final static String title = "title";
	public final static String description = "description";
	public final static String presenter = "presenter";
	public final static String waveFileName = "waveFileName";
	public final static String timestampLastEdited = "timestampLastEdited";
	/**
	 * dbId and id (further down) both hold "id", so removing dbId from a packed map, as UploadTask
	 * does, removes the same entry that id names.
	 */
	public final static String dbId = "id";
	public final static String transcribeFromScratch = "transcribeFromScratch";
	public final static String projectType = "projectType";
	public final static String numWordsEdited = "numWordsEdited";
	public final static String numWordsTranscribed = "numWordsTranscribed";
	public final static String numSegmentsEnabled = "numSegmentsEnabled";
	public final static String numSegmentsTranscribed = "numSegmentsTranscribed";
	public final static String resources = "resources";
	public final static String fingerprint = "fingerprint";
	/**
	 * UploadTask puts "text" under this key when a packed resource lacks it.
	 */
	public final static String stream = "stream";
	public final static String resourceType = "resourceType";
	public final static String segments = "segments";
	public final static String segmentDataJson = "segmentDataJson";
	public final static String file = "file";
	public final static String readOnly = "readOnly";
	public final static String transcribePostEdit = "transcribePostEdit";
	public final static String startOffsetMs = "startOffsetMs";
	public final static String stopOffsetMs = "stopOffsetMs";
	public final static String segmentNumber = "segmentNumber";
	public final static String visible = "visible";
	public final static String editable = "editable";
	public final static String userHint = "userHint";
	public final static String tag = "tag";
	public final static String startTokenIncl = "startTokenIncl";
	public final static String stopTokenExcl = "stopTokenExcl";
	public final static String annotations = "annotations";
	/**
	 * The key string is "mode", not the constant's name.
	 */
	public final static String supervisionMode = "mode";
	public final static String creator = "creator";
	public final static String type = "type";
	public final static String readableString = "readableString";
	public final static String confidence = "confidence";
	public final static String value = "value";
	public final static String position = "position";
	public final static String tokens = "tokens";
	public final static String isFiller = "isFiller";
	public final static String active = "active";
	/**
	 * These four hold values rather than keys; "initial-summary" contains a hyphen.
	 */
	public final static String resourceTypeMedia = "media";
	public final static String resourceTypeAnnotation = "annotation";
	public final static String resourceTypeSupplementary = "supplementary";
	public final static String resourceTypeInitialSummary = "initial-summary";
	public final static String numSegmentsAnnotated = "numSegmentsAnnotated";
	public final static String numSegmentsEditable = "numSegmentsEditable";
	public final static String numWordsAnnotated = "numWordsAnnotated";
	public final static String results = "results";
	/**
	 * This key and the four after it, plus taskId, share their names with fields of Task.
	 */
	public final static String collection = "collection";
	public final static String internalDescription = "internalDescription";
	public final static String userDescription = "userDescription";
	public final static String minRequiredTToolVersion = "minRequiredTToolVersion";
	public final static String requiredResources = "requiredResources";
	public final static String id = "id";
	public final static String taskId = "taskId";
	/**
	 * These two prefix the Task description names with "task", so they are distinct keys from the
	 * plain internalDescription and userDescription.
	 */
	public final static String taskInternalDescription = "taskInternalDescription";
	public final static String taskUserDescription = "taskUserDescription";
	public final static String owner = "owner";
	public final static String event = "event";
	public final static String dateTime = "dateTime";
	public final static String collectionInvolved = "collectionInvolved";
	public final static String params = "params";
	public final static String text = "text";
	public final static String resourceInvolved = "resourceInvolved";
	public final static String task = "task";
	public final static String batchJsonLogs = "batchJsonLogs";
	public final static String providedUserFullName = "providedUserFullName";
	public final static String finishDateTime = "finishDateTime";
	public final static String taskExecution = "taskExecution";
	public final static String remainingAnnotationTimeSec = "remainingAnnotationTimeSec";
	public final static String initialBudgetSec = "initialBudgetSec";
	public final static String inputMethod = "inputMethod";
	public final static String inputConstraint = "inputConstraint";
	public final static String instructions = "instructions";
	public final static String sessionId = "sessionId";
	public final static String status = "status";
	public final static String audioOffset = "audioOffset";
}
