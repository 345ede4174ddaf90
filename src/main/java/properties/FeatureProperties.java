package properties;

import view.models.TimeAlignedSegmentPositionModel;

/**
 * Contains a key for every flag or setting that enables or disables a feature
 * of the software.
 */
public enum FeatureProperties implements Property<Object>{

	ANONYMOUS_LOGIN(false), LOGIN_WITH_FULL_NAME(true),
	
	XML_IMPORT_ENABLED(false), AUTOLOGIN_IF_UNAMBIGUOUS(false),
	
	/**
	 * Should allow modifying a reference terminology if it is unknown or insufficient.
	 */
	ADD_TERMINOLOGY_ENABLED(false),
	
	NAVIGATION_ORDER_CHANGEABLE(false), 
	
	CONFIDENCE_FILTER_ENABLED(true),
	
	SPELL_CHECKER_TOGGLE_ENABLED(true),
	
	/**
	 * Holds a Class object, not an instance; the reader decides which segment position model to
	 * create.
	 */
	PREFERRED_SEGMENT_POSITION_MODEL_TYPE(TimeAlignedSegmentPositionModel.class),
	
	EXPAND_INFO_PANEL(true),
	
	TOGGLE_WAVEFORM_VIEW_ENABLED(true),
	AUDIO_PLAYBACK_ENABLED(true),

	USE_TIME_INFORMATION(true),

	SPELL_CORRECT_SEGMENTS(false),
	SPELL_CORRECT_POSTPROCESS(false),
	SPELL_CORRECT_IN_BACKGROUND(true),
	SEGMENTS_TUTORIAL(false),
	AUTO_REPEAT_PLAYBACK(false),
	
	SHOW_PROGRESS_STATISTICS(false),

	SHOW_STARTUP_MESSAGE(false),
	USE_ENERGY_SEGMENTER_WHEN_LONG_SEGMENTS_FOUND(false),

	REQUIRE_EMAIL_AS_LOGIN(false),

	SHOW_GREETING(false),
	
	/**
	 * One array instance is shared by every reader of this default, so changing its elements
	 * changes the default everywhere.
	 */
	COST_MODEL_PRIOR(new double[]{2,1,0,0}),

	/**
	 * Enable real-time transcription? (Show transcript generated along with recognition results,prompt
	 * user to correct a word or two, and repeat correction process.)
	 */
	RT_TRANSCRIPTION(false),
	
	/**
	 * The edit rate for a segment, which is an estimate for how many edits were
	 * needed for the transcript as computed by a speech recognition engine to
	 * move to a reference transcript.
	 * <p>
	 * Only relevant if RT_TRANSCRIPTION = true.
	 */
	SHOW_EDIT_RATE_WHILE_TRANSCRIBING(true),

	
	/**
	 * Whether to display the number of "simple" edits (substitutions and
	 * deletions) instead of the full edit rate.
	 * <p>
	 * Only relevant if RT_TRANSCRIPTION and SHOW_EDIT_RATE_WHILE_TRANSCRIBING =
	 * true.
	 */
	SHOW_SIMPLE_NUM_EDITS_WHILE_TRANSCRIBING(false),
	
	/**
	 * Display button for unclear words while editing?
	 */
	UNSURE_BUTTON_WHILE_EDITING(false),
	
	
	/**
	 * Display button for unclear words while reviewing? 
	 */
	UNSURE_BUTTON_WHILE_REVIEWING(true);

	
	;
	private Object value;
	
	@Override
	public Object getDefaultPropertyValue() {
		return value;
	}

	FeatureProperties(Object value) {
		this.value = value;
	}
}
