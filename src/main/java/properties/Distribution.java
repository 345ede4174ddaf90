/*
 * Applies one of several fixed configuration presets to a PropertiesCollection by writing feature
 * switches, action availability flags, interface strings, window sizes and a few model parameters
 * into it. Each public activate method first calls checkDistributionSet, which flips a single
 * static flag, and then issues a flat sequence of setProperty calls; no method reads any property
 * back. The flag lives in the class and nothing here clears it, so at most one preset can be
 * applied, and a second activate call of any kind fails before touching the collection. The
 * presets overlap heavily, but each one writes its own subset of keys.
 */
package properties;

import actions.ActionResource;

import properties.PropertiesCollection.IllegalModificationException;

import view.models.FixedSizeSegmentPositionModel;
import view.models.TimeAlignedSegmentPositionModel;
import view.models.TimelessFixedSizeSegmentPositionModel;

/**
 * Holds only static members. Callers use the class name and pass in the collection to configure,
 * so the shared flag is the only state.
 */
public class Distribution {
	
	/**
	 * Shared by all activate methods. It is false until the first preset begins and true from then
	 * on. Nothing in this class resets it, so it records that a preset was started, not that it
	 * finished.
	 */
	private static boolean distributionSet = false; 

	/**
	 * Runs as the first step of every preset. On the first call it sets the flag and returns; on
	 * any later call it throws IllegalModificationException. For example, activateDemoDistr
	 * followed by activateCrowdDistr leaves the Demo values untouched. The flag is set before any
	 * property is written, so if a later setProperty call throws, the flag still blocks every
	 * other preset.
	 */
	private static void checkDistributionSet() throws IllegalModificationException {
		if(distributionSet)throw new IllegalModificationException();
		distributionSet=true;
	}
	
	/**
	 * Switches off login, the download queue, quiet download by task id, upload-all, direct links,
	 * project import, and segmentation or realtime projects. New transcription projects stay
	 * available, both with and without an initial transcript.
	 */
	public static void activateFullOfflineDistr(PropertiesCollection properties) throws IllegalModificationException {
		// Must stay first: it rejects a second preset and also marks this one as applied before
		// any value is written.
		checkDistributionSet();
		
		properties.setProperty(StringProperties.DISTRIBUTION_NAME, "Full Offline Distribution");

		properties.setProperty(FeatureProperties.ADD_TERMINOLOGY_ENABLED, false);
		properties.setProperty(FeatureProperties.NAVIGATION_ORDER_CHANGEABLE, false);
		properties.setProperty(FeatureProperties.CONFIDENCE_FILTER_ENABLED, true);
		properties.setProperty(FeatureProperties.SPELL_CHECKER_TOGGLE_ENABLED, true);
		properties.setProperty(FeatureProperties.SPELL_CORRECT_IN_BACKGROUND, false);
		// The value is a Class object, not an instance, so readers of
		// PREFERRED_SEGMENT_POSITION_MODEL_TYPE receive a type. Full Offline, Demo, Admin, i13 and
		// Crowd all write TimeAlignedSegmentPositionModel.
		properties.setProperty(FeatureProperties.PREFERRED_SEGMENT_POSITION_MODEL_TYPE, TimeAlignedSegmentPositionModel.class);
		properties.setProperty(FeatureProperties.EXPAND_INFO_PANEL, true);
		properties.setProperty(FeatureProperties.TOGGLE_WAVEFORM_VIEW_ENABLED, true);

		properties.setProperty(ActionResource.NEW_SEGMENTATION_PROJECT, false);
		properties.setProperty(ActionResource.NEW_REALTIME_TRANSCRIPTION_PROJECT, false);
		properties.setProperty(ActionResource.TOGGLE_AUTOREPEAT_PLAYBACK, true);
		properties.setProperty(ActionResource.TOGGLE_SEGMENT_TUTORIAL, false);
		
		properties.setProperty(ActionResource.SHOW_DOWNLOAD_QUEUE, false);
		properties.setProperty(ActionResource.DOWNLOAD_TASK_BY_ID_QUIETLY, false);
		
		properties.setProperty(ActionResource.UPLOAD_ALL, false);
		
		properties.setProperty(ActionResource.DIRECT_LINK, false);
		
		properties.setProperty(ActionResource.LOGIN, false);
		properties.setProperty(FeatureProperties.LOGIN_WITH_FULL_NAME, false);

		properties.setProperty(ActionResource.IMPORT_TRANSCRIPTION_PROJECT, false);
		properties.setProperty(ActionResource.NEW_TRANSCRIPTION_PROJECT, true);
		properties.setProperty(ActionResource.NEW_TRANSCRIPTION_PROJECT_WITHOUT_INITIAL_TRANSCRIPT, true);
		
		// APPLICATION_NAME is separate from DISTRIBUTION_NAME. Full Offline, Admin and i13 share
		// the same application name, while Crowd and Eval share "Transcription Tool".
		properties.setProperty(StringProperties.APPLICATION_NAME, "SESLA Transcriber");
		
		properties.setProperty(FeatureProperties.USE_ENERGY_SEGMENTER_WHEN_LONG_SEGMENTS_FOUND, true);
		// A new four-element array is created on each call, so Full Offline, Demo, Crowd and Eval
		// write equal values without sharing one array instance. Realtime writes {4,2,0,0}, while
		// Admin, i13 and Word Segmentation do not write this key at all.
		properties.setProperty(FeatureProperties.COST_MODEL_PRIOR, new double[]{2,1,0,0});
		
	}

	/**
	 * Preset for the demo version.
	 */
	public static void activateDemoDistr(PropertiesCollection properties) throws IllegalModificationException {
		// Differs from Full Offline in these ways: transcription projects without an initial
		// transcript and SHIFT_AUDIO are disabled, and SPELL_CORRECT_IN_BACKGROUND and
		// LOGIN_WITH_FULL_NAME are not written. It also adds several GUI sizes at the end.
		checkDistributionSet();
		
		properties.setProperty(StringProperties.DISTRIBUTION_NAME, "Demo Distribution");
		
		properties.setProperty(FeatureProperties.ADD_TERMINOLOGY_ENABLED, false);
		properties.setProperty(FeatureProperties.NAVIGATION_ORDER_CHANGEABLE, false);
		properties.setProperty(FeatureProperties.CONFIDENCE_FILTER_ENABLED, true);
		properties.setProperty(FeatureProperties.SPELL_CHECKER_TOGGLE_ENABLED, true);
		properties.setProperty(FeatureProperties.PREFERRED_SEGMENT_POSITION_MODEL_TYPE, TimeAlignedSegmentPositionModel.class);
		properties.setProperty(FeatureProperties.EXPAND_INFO_PANEL, true);
		properties.setProperty(FeatureProperties.TOGGLE_WAVEFORM_VIEW_ENABLED, true);

		properties.setProperty(ActionResource.NEW_SEGMENTATION_PROJECT, false);
		properties.setProperty(ActionResource.NEW_REALTIME_TRANSCRIPTION_PROJECT, false);
		properties.setProperty(ActionResource.TOGGLE_AUTOREPEAT_PLAYBACK, true);
		properties.setProperty(ActionResource.TOGGLE_SEGMENT_TUTORIAL, false);
		
		properties.setProperty(ActionResource.SHOW_DOWNLOAD_QUEUE, false);
		properties.setProperty(ActionResource.DOWNLOAD_TASK_BY_ID_QUIETLY, false);
		
		properties.setProperty(ActionResource.UPLOAD_ALL, false);
		
		properties.setProperty(ActionResource.DIRECT_LINK, false);
		
		properties.setProperty(ActionResource.LOGIN, false);

		properties.setProperty(ActionResource.IMPORT_TRANSCRIPTION_PROJECT, false);
		properties.setProperty(ActionResource.NEW_TRANSCRIPTION_PROJECT, true);
		properties.setProperty(ActionResource.NEW_TRANSCRIPTION_PROJECT_WITHOUT_INITIAL_TRANSCRIPT, false);
		
		properties.setProperty(ActionResource.SHIFT_AUDIO, false);
		
		properties.setProperty(StringProperties.APPLICATION_NAME, "SESLA Transcriber Demo");
		
		properties.setProperty(FeatureProperties.USE_ENERGY_SEGMENTER_WHEN_LONG_SEGMENTS_FOUND, true);
		properties.setProperty(FeatureProperties.COST_MODEL_PRIOR, new double[]{2,1,0,0});
		
		// Only Demo and Realtime write these integer GUI sizes. Demo uses a font size of 20 and
		// also sets the login window, budget chooser and main window widths plus the budget
		// chooser height with graph; Realtime uses 16.
		properties.setProperty(GUILogicProperties.FONT_SIZE, 20);
		properties.setProperty(GUILogicProperties.LOGIN_WINDOW_WIDTH, 650);
		
		properties.setProperty(GUILogicProperties.BUDGET_CHOOSER_PREP_WIDTH, 450);
		properties.setProperty(GUILogicProperties.BUDGET_CHOOSER_WITH_GRAPH_WIDTH, 600);
		
		properties.setProperty(GUILogicProperties.BUDGET_CHOOSER_WITH_GRAPH_HEIGHT, 500);
		
		properties.setProperty(GUILogicProperties.MAIN_WINDOW_WIDTH, 1100);
		
	}

	
	/**
	 * Turns on actions that Full Offline and Demo disable: the download queue, quiet download by
	 * task id, ACCESS_LT_ARCHIVE and upload-all, plus XML import. It writes neither
	 * NEW_REALTIME_TRANSCRIPTION_PROJECT nor COST_MODEL_PRIOR.
	 */
	public static void activateAdminDistr(PropertiesCollection properties) throws IllegalModificationException {
		checkDistributionSet();
		
		properties.setProperty(StringProperties.DISTRIBUTION_NAME, "Admin Distribution");
		
		properties.setProperty(FeatureProperties.ADD_TERMINOLOGY_ENABLED, false);
		properties.setProperty(FeatureProperties.NAVIGATION_ORDER_CHANGEABLE, false);
		properties.setProperty(FeatureProperties.CONFIDENCE_FILTER_ENABLED, true);
		properties.setProperty(FeatureProperties.SPELL_CHECKER_TOGGLE_ENABLED, true);
		properties.setProperty(FeatureProperties.PREFERRED_SEGMENT_POSITION_MODEL_TYPE, TimeAlignedSegmentPositionModel.class);
		properties.setProperty(FeatureProperties.EXPAND_INFO_PANEL, true);
		properties.setProperty(FeatureProperties.TOGGLE_WAVEFORM_VIEW_ENABLED, true);

		properties.setProperty(ActionResource.NEW_SEGMENTATION_PROJECT, false);
		properties.setProperty(ActionResource.TOGGLE_AUTOREPEAT_PLAYBACK, true);
		properties.setProperty(ActionResource.TOGGLE_SEGMENT_TUTORIAL, false);
		
		properties.setProperty(ActionResource.SHOW_DOWNLOAD_QUEUE, true);
		properties.setProperty(ActionResource.DOWNLOAD_TASK_BY_ID_QUIETLY, true);
		properties.setProperty(ActionResource.ACCESS_LT_ARCHIVE, true);
	
		properties.setProperty(ActionResource.UPLOAD_ALL, true);

		properties.setProperty(ActionResource.DIRECT_LINK, false);

		properties.setProperty(ActionResource.LOGIN, false);

		properties.setProperty(ActionResource.IMPORT_TRANSCRIPTION_PROJECT, false);
		properties.setProperty(ActionResource.NEW_TRANSCRIPTION_PROJECT, true);
		properties.setProperty(ActionResource.NEW_TRANSCRIPTION_PROJECT_WITHOUT_INITIAL_TRANSCRIPT, true);
		
		properties.setProperty(StringProperties.APPLICATION_NAME, "SESLA Transcriber");
		
		properties.setProperty(FeatureProperties.USE_ENERGY_SEGMENTER_WHEN_LONG_SEGMENTS_FOUND, true);
		// XML_IMPORT_ENABLED is written only by Admin, as true, and by i13, as false.
		properties.setProperty(FeatureProperties.XML_IMPORT_ENABLED, true);
	}
	
	/**
	 * Follows the same layout as Admin but disables the confidence filter, quiet download by task
	 * id, UPLOAD, LOGOUT, realtime projects and XML import. Upload-all and ACCESS_LT_ARCHIVE stay
	 * enabled.
	 */
	public static void activateI13Distr(PropertiesCollection properties) throws IllegalModificationException {
		checkDistributionSet();
		
		properties.setProperty(StringProperties.DISTRIBUTION_NAME, "i13 Distribution");
		
		properties.setProperty(FeatureProperties.ADD_TERMINOLOGY_ENABLED, false);
		properties.setProperty(FeatureProperties.NAVIGATION_ORDER_CHANGEABLE, false);
		properties.setProperty(FeatureProperties.CONFIDENCE_FILTER_ENABLED, false);
		properties.setProperty(FeatureProperties.SPELL_CHECKER_TOGGLE_ENABLED, true);
		properties.setProperty(FeatureProperties.PREFERRED_SEGMENT_POSITION_MODEL_TYPE, TimeAlignedSegmentPositionModel.class);
		properties.setProperty(FeatureProperties.EXPAND_INFO_PANEL, true);
		properties.setProperty(FeatureProperties.TOGGLE_WAVEFORM_VIEW_ENABLED, true);

		properties.setProperty(ActionResource.NEW_SEGMENTATION_PROJECT, false);
		properties.setProperty(ActionResource.NEW_REALTIME_TRANSCRIPTION_PROJECT, false);
		properties.setProperty(ActionResource.TOGGLE_AUTOREPEAT_PLAYBACK, true);
		properties.setProperty(ActionResource.TOGGLE_SEGMENT_TUTORIAL, false);
		
		properties.setProperty(ActionResource.SHOW_DOWNLOAD_QUEUE, true);
		properties.setProperty(ActionResource.DOWNLOAD_TASK_BY_ID_QUIETLY, false);
		properties.setProperty(ActionResource.ACCESS_LT_ARCHIVE, true);
	
		// UPLOAD is off while UPLOAD_ALL stays on; Crowd writes the same pairing.
		properties.setProperty(ActionResource.UPLOAD, false);
		properties.setProperty(ActionResource.UPLOAD_ALL, true);

		properties.setProperty(ActionResource.DIRECT_LINK, false);

		properties.setProperty(ActionResource.LOGIN, false);
		
		properties.setProperty(ActionResource.LOGOUT, false);

		properties.setProperty(ActionResource.IMPORT_TRANSCRIPTION_PROJECT, false);
		properties.setProperty(ActionResource.NEW_TRANSCRIPTION_PROJECT, true);
		properties.setProperty(ActionResource.NEW_TRANSCRIPTION_PROJECT_WITHOUT_INITIAL_TRANSCRIPT, true);

		properties.setProperty(StringProperties.APPLICATION_NAME, "SESLA Transcriber");
		
		properties.setProperty(FeatureProperties.USE_ENERGY_SEGMENTER_WHEN_LONG_SEGMENTS_FOUND, true);
		properties.setProperty(FeatureProperties.XML_IMPORT_ENABLED, false);
	}
	
	/**
	 * Disables every project-creation and import action, progress statistics, the spell checker
	 * toggle and the expanded info panel. In their place it enables a greeting, a startup message,
	 * email as login and a simple edit counter.
	 */
	public static void activateCrowdDistr(PropertiesCollection properties) throws IllegalModificationException {
		checkDistributionSet();

		properties.setProperty(StringProperties.DISTRIBUTION_NAME, "Crowd Distribution");
		properties.setProperty(FeatureProperties.SHOW_PROGRESS_STATISTICS, false);
		
		properties.setProperty(FeatureProperties.ADD_TERMINOLOGY_ENABLED, false);
		properties.setProperty(FeatureProperties.NAVIGATION_ORDER_CHANGEABLE, false);
		properties.setProperty(FeatureProperties.CONFIDENCE_FILTER_ENABLED, false);
		properties.setProperty(FeatureProperties.SPELL_CHECKER_TOGGLE_ENABLED, false);
		properties.setProperty(FeatureProperties.PREFERRED_SEGMENT_POSITION_MODEL_TYPE, TimeAlignedSegmentPositionModel.class);
		// LOGIN and LOGOUT are written here among the feature flags. No key is written twice in
		// this method, so neither call is overridden by a later one.
		properties.setProperty(ActionResource.LOGIN, false);
		properties.setProperty(ActionResource.LOGOUT, false);
		properties.setProperty(FeatureProperties.EXPAND_INFO_PANEL, false);
		properties.setProperty(FeatureProperties.TOGGLE_WAVEFORM_VIEW_ENABLED, true);

		properties.setProperty(ActionResource.UPLOAD, false);
		properties.setProperty(ActionResource.UPLOAD_ALL, true);
		properties.setProperty(ActionResource.DIRECT_LINK, false);
		
		properties.setProperty(ActionResource.SHOW_DOWNLOAD_QUEUE, true);
		properties.setProperty(ActionResource.DOWNLOAD_TASK_BY_ID_QUIETLY, false);

		properties.setProperty(ActionResource.IMPORT_TRANSCRIPTION_PROJECT, false);
		// All five project-creation and import actions written in this block are false, so none of
		// them is offered under this preset.
		properties.setProperty(ActionResource.NEW_TRANSCRIPTION_PROJECT, false);
		properties.setProperty(ActionResource.NEW_TRANSCRIPTION_PROJECT_WITHOUT_INITIAL_TRANSCRIPT, false);
		properties.setProperty(ActionResource.NEW_SEGMENTATION_PROJECT, false);
		properties.setProperty(ActionResource.NEW_REALTIME_TRANSCRIPTION_PROJECT, false);
		properties.setProperty(ActionResource.TOGGLE_SEGMENT_TUTORIAL, false);
        properties.setProperty(ActionResource.TOGGLE_AUTOREPEAT_PLAYBACK, true);
        
        properties.setProperty(ActionResource.SHIFT_AUDIO, false);		
		properties.setProperty(StringProperties.APPLICATION_NAME, "Transcription Tool");
		
		properties.setProperty(FeatureProperties.SHOW_GREETING, true);
		properties.setProperty(FeatureProperties.SHOW_STARTUP_MESSAGE, true);
		
		// Paired with USERNAME_LABEL "Email Address", so the login field's label matches the email
		// requirement set here.
		properties.setProperty(FeatureProperties.REQUIRE_EMAIL_AS_LOGIN, true);
		properties.setProperty(StringProperties.USERNAME_LABEL, "Email Address");
		properties.setProperty(StringProperties.SUPPLEMENTARY_TEXT_LABEL, "Handout Text");
		properties.setProperty(FeatureProperties.COST_MODEL_PRIOR, new double[]{2,1,0,0});

		// The edit-rate display is off while the simpler count of edits is on.
		properties.setProperty(FeatureProperties.SHOW_EDIT_RATE_WHILE_TRANSCRIBING, false);

		
		properties.setProperty(FeatureProperties.SHOW_SIMPLE_NUM_EDITS_WHILE_TRANSCRIBING, true);

		properties.setProperty(FeatureProperties.UNSURE_BUTTON_WHILE_EDITING, true);
	}
	
	/**
	 * Turns off the spell checker toggle and all three spell-correction modes, as well as the
	 * waveform view and its action. Play/pause, ENTER_EDIT_FIRST_TOKEN, autorepeat, login, logout,
	 * upload and upload-all are also off. Of the project actions, only NEW_TRANSCRIPTION_PROJECT
	 * stays enabled.
	 */
	public static void activateEvalDistr(PropertiesCollection properties) throws IllegalModificationException {
		checkDistributionSet();
		
		properties.setProperty(StringProperties.DISTRIBUTION_NAME, "Eval Distribution");
		
		properties.setProperty(FeatureProperties.ADD_TERMINOLOGY_ENABLED, false);
		properties.setProperty(FeatureProperties.NAVIGATION_ORDER_CHANGEABLE, false);
		properties.setProperty(FeatureProperties.CONFIDENCE_FILTER_ENABLED, false);
		properties.setProperty(FeatureProperties.SPELL_CHECKER_TOGGLE_ENABLED, false);
		properties.setProperty(FeatureProperties.SPELL_CORRECT_IN_BACKGROUND, false);
		properties.setProperty(FeatureProperties.SPELL_CORRECT_POSTPROCESS, false);
		properties.setProperty(FeatureProperties.SPELL_CORRECT_SEGMENTS, false);
		
		// Eval is the only preset that writes FixedSizeSegmentPositionModel. Word Segmentation
		// writes TimelessFixedSizeSegmentPositionModel, and Realtime writes no model type.
		properties.setProperty(FeatureProperties.PREFERRED_SEGMENT_POSITION_MODEL_TYPE, FixedSizeSegmentPositionModel.class);
		properties.setProperty(FeatureProperties.EXPAND_INFO_PANEL, true);
		properties.setProperty(FeatureProperties.TOGGLE_WAVEFORM_VIEW_ENABLED, false);
		
		properties.setProperty(ActionResource.LOGIN, false);
		properties.setProperty(ActionResource.LOGOUT, false);
		properties.setProperty(ActionResource.PLAYPAUSE, false);
		properties.setProperty(ActionResource.ENTER_EDIT_FIRST_TOKEN, false);
		properties.setProperty(ActionResource.SHOW_WAVEFORM, false);
		
		properties.setProperty(ActionResource.DIRECT_LINK, false);

		properties.setProperty(ActionResource.SHOW_DOWNLOAD_QUEUE, false);
		properties.setProperty(ActionResource.DOWNLOAD_TASK_BY_ID_QUIETLY, false);
		
		properties.setProperty(ActionResource.TOGGLE_AUTOREPEAT_PLAYBACK, false);
		properties.setProperty(ActionResource.UPLOAD, false);

		properties.setProperty(ActionResource.NEW_TRANSCRIPTION_PROJECT, true);
		properties.setProperty(ActionResource.NEW_TRANSCRIPTION_PROJECT_WITHOUT_INITIAL_TRANSCRIPT, false);
		properties.setProperty(ActionResource.IMPORT_TRANSCRIPTION_PROJECT, false);
		properties.setProperty(ActionResource.NEW_SEGMENTATION_PROJECT, false);
		properties.setProperty(ActionResource.TOGGLE_SEGMENT_TUTORIAL, false);
		
		properties.setProperty(ActionResource.SHIFT_AUDIO, false);

		properties.setProperty(StringProperties.APPLICATION_NAME, "Transcription Tool");
		
		properties.setProperty(FeatureProperties.SHOW_EDIT_RATE_WHILE_TRANSCRIBING, false);
		
		properties.setProperty(ActionResource.NEW_REALTIME_TRANSCRIPTION_PROJECT, false);
		
		properties.setProperty(ActionResource.UPLOAD_ALL, false);
		
		properties.setProperty(FeatureProperties.LOGIN_WITH_FULL_NAME, false);
		
		properties.setProperty(FeatureProperties.USE_ENERGY_SEGMENTER_WHEN_LONG_SEGMENTS_FOUND, false);
		properties.setProperty(FeatureProperties.COST_MODEL_PRIOR, new double[]{2,1,0,0});

		// Only Eval writes UNSURE_BUTTON_WHILE_REVIEWING, setting it to false. Crowd instead sets
		// the related UNSURE_BUTTON_WHILE_EDITING to true.
		properties.setProperty(FeatureProperties.UNSURE_BUTTON_WHILE_REVIEWING, false);
	}
	
	/**
	 * Disables every project-creation and import action it writes, along with login, logout, the
	 * waveform, uploads and all three spell-check actions, and enables ANONYMOUS_LOGIN. It also
	 * replaces several interface strings with annotation wording and sets a help text.
	 */
	public static void activateWordSegmentDistr(PropertiesCollection properties) throws IllegalModificationException {
		checkDistributionSet();
		
		properties.setProperty(StringProperties.DISTRIBUTION_NAME, "Word Segmentation Distribution");
		
		properties.setProperty(FeatureProperties.ADD_TERMINOLOGY_ENABLED, false);
		properties.setProperty(FeatureProperties.NAVIGATION_ORDER_CHANGEABLE, false);
		properties.setProperty(FeatureProperties.CONFIDENCE_FILTER_ENABLED, false);
		properties.setProperty(FeatureProperties.SPELL_CHECKER_TOGGLE_ENABLED, false);
		properties.setProperty(FeatureProperties.SPELL_CORRECT_IN_BACKGROUND, false);
		properties.setProperty(FeatureProperties.SPELL_CORRECT_POSTPROCESS, false);
		properties.setProperty(FeatureProperties.SPELL_CORRECT_SEGMENTS, false);
		
		properties.setProperty(FeatureProperties.PREFERRED_SEGMENT_POSITION_MODEL_TYPE, TimelessFixedSizeSegmentPositionModel.class);
		properties.setProperty(FeatureProperties.TOGGLE_WAVEFORM_VIEW_ENABLED, false);

		properties.setProperty(ActionResource.NEW_TRANSCRIPTION_PROJECT, false);
		properties.setProperty(ActionResource.NEW_TRANSCRIPTION_PROJECT_WITHOUT_INITIAL_TRANSCRIPT, false);
		properties.setProperty(ActionResource.IMPORT_TRANSCRIPTION_PROJECT, false);
		properties.setProperty(ActionResource.DOWNLOAD_TASK_BY_ID_QUIETLY, false);
		properties.setProperty(ActionResource.LOGIN, false);
		properties.setProperty(ActionResource.LOGOUT, false);
		properties.setProperty(ActionResource.SHOW_WAVEFORM, false);

		properties.setProperty(ActionResource.UPLOAD, false);
		properties.setProperty(ActionResource.TOGGLE_AUTOREPEAT_PLAYBACK, false);
		
		// The only preset that writes TOGGLE_SEGMENT_TUTORIAL as true; every other preset writes
		// false.
		properties.setProperty(ActionResource.TOGGLE_SEGMENT_TUTORIAL, true);
		
		properties.setProperty(ActionResource.TOGGLE_SPELLCHECK_BACKGROUND, false);
		properties.setProperty(ActionResource.TOGGLE_SPELLCHECK_SEGMENTS, false);
		properties.setProperty(ActionResource.SPELLCHECK_ALL_SEGMENTS, false);

		properties.setProperty(StringProperties.APPLICATION_NAME, "Word Segmentation Tool");

		// These labels are overridden only by this preset; the others do not write
		// LECTURES_AVAILABLE, START_TRANSCRIPTION, TRANSCRIPTION_MENU, OPEN_TRANSCRIPTION,
		// PROJECT_INFO_LABEL or EDITED_SEGS.
		properties.setProperty(StringProperties.LECTURES_AVAILABLE, "Available projects");

		properties.setProperty(StringProperties.START_TRANSCRIPTION, "Start annotation");

		properties.setProperty(StringProperties.TRANSCRIPTION_MENU, "Annotation");

		properties.setProperty(StringProperties.OPEN_TRANSCRIPTION, "Open transcription");

		properties.setProperty(StringProperties.PROJECT_INFO_LABEL, "Project info");

		properties.setProperty(StringProperties.EDITED_SEGS, "annotated");
		
		properties.setProperty(ActionResource.SHOW_DOWNLOAD_QUEUE, false);
		
		properties.setProperty(FeatureProperties.ANONYMOUS_LOGIN, true);
		
		properties.setProperty(ActionResource.UPLOAD_ALL, false);
		
		properties.setProperty(ActionResource.SHIFT_AUDIO, false);
		
		properties.setProperty(ActionResource.DIRECT_LINK, false);
		
		// One string is built by concatenation. Each "\n\n" leaves a blank line between paragraphs
		// and each single "\n" is a plain line break, so the layout depends on the displaying
		// component honouring newlines.
		properties.setProperty(StringProperties.HELP_MESSAGE, "To annotate, click in a segment box to select and edit it.\n\n"
				+ "If a box is to small to show all the text, you can click Zoom In.\n\n"
				+ "Advanced users may want to try the keyboard shortcuts.\n"
				+ "Just drag the panel on the right via the arrows to display the information,\n"
				+ "and use Application -> Configure Keyboard Shortcuts for Customization");
	}
	
	
	/**
	 * The only preset that enables RT_TRANSCRIPTION and NEW_REALTIME_TRANSCRIPTION_PROJECT, while
	 * it disables NEW_TRANSCRIPTION_PROJECT and its variant without an initial transcript. It does
	 * not write a preferred segment position model.
	 */
	public static void activateRealtimeDistr(PropertiesCollection properties) throws IllegalModificationException {
		checkDistributionSet();

		properties.setProperty(StringProperties.DISTRIBUTION_NAME, "Realtime Distribution");
				
		properties.setProperty(FeatureProperties.RT_TRANSCRIPTION, true);
		// Uses the same four-slot layout as the other presets' prior, with the first two entries
		// doubled, from {2,1,0,0} to {4,2,0,0}.
		properties.setProperty(FeatureProperties.COST_MODEL_PRIOR, new double[]{4,2,0,0});
		properties.setProperty(FeatureProperties.ADD_TERMINOLOGY_ENABLED, false);
		properties.setProperty(FeatureProperties.NAVIGATION_ORDER_CHANGEABLE, false);
		properties.setProperty(FeatureProperties.CONFIDENCE_FILTER_ENABLED, false);
		properties.setProperty(FeatureProperties.SPELL_CHECKER_TOGGLE_ENABLED, false);
		properties.setProperty(FeatureProperties.EXPAND_INFO_PANEL, false);
		properties.setProperty(FeatureProperties.TOGGLE_WAVEFORM_VIEW_ENABLED, false);

		properties.setProperty(ActionResource.NEW_SEGMENTATION_PROJECT, false);
		properties.setProperty(ActionResource.TOGGLE_AUTOREPEAT_PLAYBACK, false);
		properties.setProperty(ActionResource.TOGGLE_SEGMENT_TUTORIAL, false);
		
		properties.setProperty(ActionResource.SHOW_DOWNLOAD_QUEUE, false);
		properties.setProperty(ActionResource.DOWNLOAD_TASK_BY_ID_QUIETLY, false);
		
		properties.setProperty(ActionResource.UPLOAD_ALL, false);
		
		properties.setProperty(ActionResource.DIRECT_LINK, false);
		
		properties.setProperty(ActionResource.LOGIN, false);
		
		properties.setProperty(FeatureProperties.LOGIN_WITH_FULL_NAME, false);
		
		properties.setProperty(ActionResource.IMPORT_TRANSCRIPTION_PROJECT, false);
		properties.setProperty(ActionResource.NEW_TRANSCRIPTION_PROJECT, false);
		properties.setProperty(ActionResource.NEW_REALTIME_TRANSCRIPTION_PROJECT, true);
		
		properties.setProperty(ActionResource.SHIFT_AUDIO, false);
		properties.setProperty(ActionResource.NEW_TRANSCRIPTION_PROJECT_WITHOUT_INITIAL_TRANSCRIPT, false);

		properties.setProperty(StringProperties.APPLICATION_NAME, "Realtime Transcript Correction Tool");
		
		properties.setProperty(FeatureProperties.USE_ENERGY_SEGMENTER_WHEN_LONG_SEGMENTS_FOUND, false);
		
		properties.setProperty(GUILogicProperties.FONT_SIZE, 16);
		
		// The only preset that writes MAIN_WINDOW_HEIGHT. Together with a width of 600, this gives
		// a narrower main window than Demo's width of 1100.
		properties.setProperty(GUILogicProperties.MAIN_WINDOW_WIDTH, 600);
		properties.setProperty(GUILogicProperties.MAIN_WINDOW_HEIGHT, 400);
	}
	
}
