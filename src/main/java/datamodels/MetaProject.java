/*
 * A project description held as an EnumMap of ProjectAttributes on top of a PropertiesCollection.
 * Attributes can be copied from a base project and are read with a default that covers absent or
 * empty values. They are compared by DB_ID to tell whether an event belongs to this project.
 * setProjectTypeAndProperties records the content type and switches navigation actions and time
 * information on or off to suit transcription or word segmentation.
 */
package datamodels;

import actions.ActionResource;

import java.util.EnumMap;

import properties.FeatureProperties;
import properties.PropertiesCollection;

/**
 * Basic project information held as attributes, without any structural annotations.
 *
 */
public abstract class MetaProject extends PropertiesCollection {
	public static enum ProjectAttributes { 
		LOCAL_ID,
		TITLE,
		DESCRIPTION,
		PRESENTER,
		WAVE_FILE_NAME,
		HAS_AUDIO,
		DATETIME_LAST_EDITED,
		DATETIME_CREATED,
		DB_ID,
		NUM_SEGMENTS_TRANSCRIBED,
		NUM_SEGMENTS_ENABLED,
		NUM_WORDS_TRANSCRIBED, 
		NUM_WORDS_EDITED,
		PROJECT_TYPE,
		INPUT_METHOD,
		INPUT_CONSTRAINT,
		INSTRUCTIONS,
		DATETIME_HAPPENED,
		DATETIME_LAST_UPLOAD,
		TASK_ID,
		TASK_EXECUTION_ID,
		TASK_INTERNAL_DESCRIPTION,
		TASK_USER_DESCRIPTION,
		// Annotation time remaining, in seconds.
		REMAINING_ANNOTATION_TIME_SEC,
		// Annotation time initially available, in seconds.
		INITIAL_BUDGET_TIME_SEC,
		AUDIO_OFFSET };
		
	private EnumMap<ProjectAttributes, Object> attributes = new EnumMap<>(ProjectAttributes.class);

	public MetaProject() { }
	
	/**
	 * Copies the attributes from base.
	 */
	public MetaProject(MetaProject baseProject) {
		// EnumMap.clone is shallow: the map is new, but the attribute values are the same objects
		// as in baseProject.
		attributes = baseProject.attributes.clone();
	}

	public final Object getAttribute(ProjectAttributes attribute, Object defaultValue) {
		// Returns defaultValue when the key is missing, maps to null, or holds an empty string;
		// for example, an attribute set to "" reads as the default.
		if (attributes.containsKey(attribute) && attributes.get(attribute) != null && !attributes.get(attribute).equals("")) {
			return attributes.get(attribute);
		}
		return defaultValue;
	}

	public final void setAttribute(ProjectAttributes attribute, Object value) {
		// Null is rejected, so to make an attribute read as its default, store an empty string
		// instead.
		if (value == null) {
			throw new NullPointerException();
		}
		attributes.put(attribute, value);
	}

	public final boolean hasAttribute(ProjectAttributes attribute) {
		// Checks presence only: an attribute holding an empty string counts here, unlike in
		// getAttribute.
		return attributes.containsKey(attribute);
	}

	public boolean matchesResourceDescription(MetaProject resourceDescription) {
		return matchesAttribute(resourceDescription, ProjectAttributes.DB_ID);
	}

	/**
	 * Both sides must hold the attribute, and values are compared as strings, so a numeric 42 and
	 * the string "42" match, and so do two empty values.
	 */
	private boolean matchesAttribute(MetaProject resourceDescription, ProjectAttributes attribute) {
		if (resourceDescription.hasAttribute(attribute) && hasAttribute(attribute)) {
			return getAttribute(attribute, "").toString().equals(resourceDescription.getAttribute(attribute, "").toString());
		}
		return false;
	}

	// Define defaults changed for this project type.
	public void setProjectTypeAndProperties(ContentTypes type) {
		// Only TRANSCRIPTION and WORD_SEGMENTATION change properties; TRANSLATION and LABELING
		// just record the type. The two branches set the same eight keys to opposite values: token
		// navigation and time information for transcription, query and annotation-marker
		// navigation for word segmentation.
		setAttribute(ProjectAttributes.PROJECT_TYPE, type);
		if (type == ContentTypes.TRANSCRIPTION) {
			setPropertyIfPossible(FeatureProperties.USE_TIME_INFORMATION, true);
			setPropertyIfPossible(ActionResource.NEXT_TOKEN, true);
			setPropertyIfPossible(ActionResource.PREVIOUS_TOKEN, true);
			setPropertyIfPossible(ActionResource.ENTER_EDIT_FIRST_TOKEN, true);
			setPropertyIfPossible(ActionResource.NEXT_QUERY, false);
			setPropertyIfPossible(ActionResource.PREVIOUS_QUERY, false);
			setPropertyIfPossible(ActionResource.NEXT_ANNOTATION_MARKER, false);
			setPropertyIfPossible(ActionResource.PREVIOUS_ANNOTATION_MARKER, false);
		}
		else if (type == ContentTypes.WORD_SEGMENTATION) {
			setPropertyIfPossible(FeatureProperties.USE_TIME_INFORMATION, false);
			setPropertyIfPossible(ActionResource.NEXT_TOKEN, false);
			setPropertyIfPossible(ActionResource.PREVIOUS_TOKEN, false);
			setPropertyIfPossible(ActionResource.ENTER_EDIT_FIRST_TOKEN, false);
			setPropertyIfPossible(ActionResource.NEXT_QUERY, true);
			setPropertyIfPossible(ActionResource.PREVIOUS_QUERY, true);
			setPropertyIfPossible(ActionResource.NEXT_ANNOTATION_MARKER, true);
			setPropertyIfPossible(ActionResource.PREVIOUS_ANNOTATION_MARKER, true);
		}
	}
}
