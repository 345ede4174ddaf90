/*
 * Enumerates every user-visible action with its 16- and 24-pixel icons, short name, full name and
 * tooltip, and doubles as a Boolean property whose default is true. Constant arguments are
 * evaluated once when the enum class initializes, so label lookups through GUILabels and icon
 * loads through IconUtils happen then, and the stored strings never change afterwards.
 * CustomAction.setResources reads these getters and copies each non-null value into its Swing
 * action keys, so a constant with null icons yields an action without icons. Each constant also
 * carries one mutable slot for the CustomAction bound to it, shared by all code that uses that
 * constant.
 */
package actions;

import javax.swing.ImageIcon;

import properties.Property;

import view.GUILabels;
import view.IconUtils;

/**
 * This class contains the icons and display strings of all actions in the app, and the action instances themselves, once these
 * are set.
 *
 */
public enum ActionResource implements Property<Boolean> {
	
	/**
	 * Uses the three-argument constructor, so the ZOOM_IN label becomes the short name, the full
	 * name and the tooltip alike; icons come from the general icon set by name at sizes 16 and 24.
	 */
	ZOOM_IN(IconUtils.getGeneralIcon("ZoomIn", 16), IconUtils.getGeneralIcon("ZoomIn", 24), GUILabels.instance().label(GUILabels.Constants.ZOOM_IN)),
	ZOOM_OUT(IconUtils.getGeneralIcon("ZoomOut", 16), IconUtils.getGeneralIcon("ZoomOut", 24), GUILabels.instance().label(GUILabels.Constants.ZOOM_OUT)),
	
	/**
	 * Icons here are loaded by file name, one file per size (shift16.png for the small slot,
	 * shift24.png for the large one), rather than from a named icon set.
	 */
	SHIFT_AUDIO(IconUtils.getIconFromResource("shift16.png"), IconUtils.getIconFromResource("shift24.png"), GUILabels.instance().label(GUILabels.Constants.SHIFT)),
	/**
	 * PLAYPAUSE starts with the Play media icon and the PLAY label; it carries the same resources
	 * as the PLAY constant further down, so the two differ only by identity.
	 */
	PLAYPAUSE(IconUtils.getMediaIcon("Play", 16), IconUtils.getMediaIcon("Play", 24), GUILabels.instance().label(GUILabels.Constants.PLAY)),
	REPLAY_SEGMENT(IconUtils.getGeneralIcon("Redo", 16), IconUtils.getGeneralIcon("Redo", 24), GUILabels.instance().label(GUILabels.Constants.REPLAY)),
	STOP_AUDIO(IconUtils.getMediaIcon("Stop", 16), IconUtils.getMediaIcon("Stop", 24), GUILabels.instance().label(GUILabels.Constants.STOP)),
	/**
	 * Null icons are allowed: setResources skips null values, so actions built from this constant
	 * show only text.
	 */
	TOGGLE_AUTOREPEAT_PLAYBACK(null,null, GUILabels.instance().label(GUILabels.Constants.AUTOREPEAT_PLAYBACK)),

	
	/**
	 * Five-argument form: SHOW_WAVEFORM_SHORT becomes the short name, while the name and the
	 * tooltip both use the SHOW_WAVEFORM_LONG label.
	 */
	SHOW_WAVEFORM(IconUtils.getIconFromResource("waveform16.png"), IconUtils.getIconFromResource("waveform24.png"), GUILabels.instance().label(GUILabels.Constants.SHOW_WAVEFORM_SHORT), GUILabels.instance().label(GUILabels.Constants.SHOW_WAVEFORM_LONG), GUILabels.instance().label(GUILabels.Constants.SHOW_WAVEFORM_LONG)),
	
	/**
	 * Both icon slots use the 16-pixel file, so the large icon key of a bound action also receives
	 * the 16-pixel image.
	 */
	CONFIRM_SEGMENT_NEXT(IconUtils.getIconFromResource("correct16.png"), IconUtils.getIconFromResource("correct16.png"), GUILabels.instance().label(GUILabels.Constants.CONFIRM), GUILabels.instance().label(GUILabels.Constants.CONFIRM_TRANSCRIPT_NEXT), GUILabels.instance().label(GUILabels.Constants.CONFIRM_SEGMENT_PROCEED_TOOLTIP)),
	SEGMENT_UNSURE_NEXT(IconUtils.getIconFromResource("question_16.png"), IconUtils.getIconFromResource("question_16.png"), GUILabels.instance().label(GUILabels.Constants.UNSURE), GUILabels.instance().label(GUILabels.Constants.UNSURE), GUILabels.instance().label(GUILabels.Constants.MARK_SEGMENT_UNSURE_TOOLTIP)),
	CONFIRM_SEGMENT(IconUtils.getIconFromResource("correct16.png"), IconUtils.getIconFromResource("correct24.png"), GUILabels.instance().label(GUILabels.Constants.CONFIRM), GUILabels.instance().label(GUILabels.Constants.CONFIRM_TRANSCRIPT), GUILabels.instance().label(GUILabels.Constants.CONFIRM_SEGMENT_PROCEED_TOOLTIP)),
	/**
	 * Three-argument form with the ear16.png file in both icon slots, so the DOUBLE_CHECK label is
	 * name, short name and tooltip.
	 */
	CONFIRM_SEGMENT_DOUBLE_CHECK(IconUtils.getIconFromResource("ear16.png"), IconUtils.getIconFromResource("ear16.png"), GUILabels.instance().label(GUILabels.Constants.DOUBLE_CHECK)),
	/**
	 * Shares its icons and all three labels with CONFIRM_SEGMENT above; only the constant, and so
	 * whichever action gets bound to it, tells them apart.
	 */
	CONFIRM_SEGMENT_CHECK_OR_NEXT(IconUtils.getIconFromResource("correct16.png"), IconUtils.getIconFromResource("correct24.png"), GUILabels.instance().label(GUILabels.Constants.CONFIRM), GUILabels.instance().label(GUILabels.Constants.CONFIRM_TRANSCRIPT), GUILabels.instance().label(GUILabels.Constants.CONFIRM_SEGMENT_PROCEED_TOOLTIP)),

	/**
	 * Name and tooltip both come from CONFIRM_SEGMENT_TOOLTIP here, while the short name is the
	 * CONFIRM label.
	 */
	MARK_AS_CORRECT(IconUtils.getIconFromResource("correct16.png"), IconUtils.getIconFromResource("correct24.png"), GUILabels.instance().label(GUILabels.Constants.CONFIRM), GUILabels.instance().label(GUILabels.Constants.CONFIRM_SEGMENT_TOOLTIP), GUILabels.instance().label(GUILabels.Constants.CONFIRM_SEGMENT_TOOLTIP)),
	UNCONFIRM_SEGMENT(IconUtils.getIconFromResource("incorrect16.png"), IconUtils.getIconFromResource("incorrect24.png"), GUILabels.instance().label(GUILabels.Constants.UNCONFIRM), GUILabels.instance().label(GUILabels.Constants.UNCONFIRM), GUILabels.instance().label(GUILabels.Constants.UNCONFIRM_SEGMENT_TOOLTIP)),	
	
	MARK_SEGMENT_UNSURE(IconUtils.getIconFromResource("question_16.png"), IconUtils.getIconFromResource("question_24.png"), GUILabels.instance().label(GUILabels.Constants.MARK_SEGMENT_UNSURE_TOOLTIP)),
	SHOW_CONFIDENCE_THRESHOLD_WINDOW(null, null, GUILabels.instance().label(GUILabels.Constants.CONF_THRESHOLD)),
	
	/**
	 * Four-argument form: the third argument is the name, not the short name, so UPLOAD_SHORT
	 * fills both name and short name and the UPLOAD label becomes the tooltip.
	 */
	UPLOAD_ALL(IconUtils.getGeneralIcon("Export", 16), IconUtils.getGeneralIcon("Export", 24), GUILabels.instance().label(GUILabels.Constants.UPLOAD_SHORT), GUILabels.instance().label(GUILabels.Constants.UPLOAD)),
	EXPORT_ALL(IconUtils.getGeneralIcon("Save", 16), IconUtils.getGeneralIcon("Save", 24), GUILabels.instance().label(GUILabels.Constants.EXPORT_CHANGES_SHORT), GUILabels.instance().label(GUILabels.Constants.EXPORT_CHANGES)),
	UPLOAD(IconUtils.getGeneralIcon("Export", 16), IconUtils.getGeneralIcon("Export", 24), GUILabels.instance().label(GUILabels.Constants.UPLOAD_SHORT), GUILabels.instance().label(GUILabels.Constants.UPLOAD)),
	
	/**
	 * Navigation icon set; Forward and Back supply the next and previous segment icons at both
	 * sizes.
	 */
	NEXT_SEGMENT(IconUtils.getNavigationIcon("Forward", 16), IconUtils.getNavigationIcon("Forward", 24), GUILabels.instance().label(GUILabels.Constants.NEXT_SEGMENT)),
	PREVIOUS_SEGMENT(IconUtils.getNavigationIcon("Back", 16), IconUtils.getNavigationIcon("Back", 24), GUILabels.instance().label(GUILabels.Constants.PREVIOUS_SEGMENT)),
	
	PLAY(IconUtils.getMediaIcon("Play", 16), IconUtils.getMediaIcon("Play", 24), GUILabels.instance().label(GUILabels.Constants.PLAY)),
	PAUSE(IconUtils.getMediaIcon("Pause", 16), IconUtils.getMediaIcon("Pause", 24), GUILabels.instance().label(GUILabels.Constants.PAUSE)),
	/**
	 * From SCROLL_DOWN through SELECT_AUDIO_UNTIL_END each constant has no icons and uses its
	 * single label as short name, name and tooltip.
	 */
	SCROLL_DOWN(null, null, GUILabels.instance().label(GUILabels.Constants.SCROLL_DOWN)),
	SCROLL_UP(null, null, GUILabels.instance().label(GUILabels.Constants.SCROLL_UP)),
	PAGE_DOWN(null, null, GUILabels.instance().label(GUILabels.Constants.PAGE_DOWN)),
	PAGE_UP(null, null, GUILabels.instance().label(GUILabels.Constants.PAGE_UP)),
	ENTER_EDIT(null, null, GUILabels.instance().label(GUILabels.Constants.ENTER_EDIT_MODE)),
	ENTER_EDIT_FIRST_TOKEN(null, null, GUILabels.instance().label(GUILabels.Constants.ENTER_EDIT_MODE_FIRST_TOKEN)),
	SET_CONFIDENCE_THRESHOLD(null, null, GUILabels.instance().label(GUILabels.Constants.SET)),
	SELECT_AUDIO_UNTIL_END(null, null, GUILabels.instance().label(GUILabels.Constants.SELECT_AUDIO_UNTIL_END)),

	/**
	 * Five-argument form: CLOSE is the short name and CLOSE_TRANSCRIPTION serves as both name and
	 * tooltip.
	 */
	CLOSE_TRANSCRIPTION(IconUtils.getNavigationIcon("Home", 16), IconUtils.getNavigationIcon("Home", 24), GUILabels.instance().label(GUILabels.Constants.CLOSE), GUILabels.instance().label(GUILabels.Constants.CLOSE_TRANSCRIPTION), GUILabels.instance().label(GUILabels.Constants.CLOSE_TRANSCRIPTION)),
	/**
	 * Passes the SAVE label three times, which gives the same result as the three-argument form.
	 */
	SAVE_TRANSCRIPTION(IconUtils.getGeneralIcon("Save", 16), IconUtils.getGeneralIcon("Save", 24), GUILabels.instance().label(GUILabels.Constants.SAVE), GUILabels.instance().label(GUILabels.Constants.SAVE), GUILabels.instance().label(GUILabels.Constants.SAVE)),
	OPEN_ENROLLMENT(null, null, GUILabels.instance().label(GUILabels.Constants.OPEN_ENROLLMENT)),
	CLOSE_ENROLLMENT(null, null, GUILabels.instance().label(GUILabels.Constants.CLOSE_ENROLLMENT)),
	QUIT_APPLICATION(null, null, GUILabels.instance().label(GUILabels.Constants.QUIT_APPLICATION)),	
	SHOW_HELP(IconUtils.getGeneralIcon("Help", 16), IconUtils.getGeneralIcon("Help", 24), GUILabels.instance().label(GUILabels.Constants.HELP)),
	
	OPEN_TERMS_LIST(null, null, GUILabels.instance().label(GUILabels.Constants.SPECIFY_TERMS_AND_NAMES)),

	TOGGLE_TRANSCRIPTION_TOOLBAR(null, null, GUILabels.instance().label(GUILabels.Constants.TOGGLE_TOOLBAR)),
	TOGGLE_TRANSCRIPTION_INFOPANEL(IconUtils.getGeneralIcon("Information", 16), IconUtils.getGeneralIcon("Information", 24), GUILabels.instance().label(GUILabels.Constants.TOGGLE_INFOPANEL)),
	TOGGLE_SPELLCHECK_SEGMENTS(null, null, GUILabels.instance().label(GUILabels.Constants.SPELLCHECK_SEGMENTS)),
	TOGGLE_SEGMENT_TUTORIAL(null, null, GUILabels.instance().label(GUILabels.Constants.SEGMENT_TUTORIAL)),
	SPELLCHECK_ALL_SEGMENTS(null, null, GUILabels.instance().label(GUILabels.Constants.SPELLCHECK_ALL_SEGMENTS)),
	TOGGLE_SPELLCHECK_BACKGROUND(null, null, GUILabels.instance().label(GUILabels.Constants.SPELLCHECK_BACKGROUND)),

	DOWNLOAD(IconUtils.getGeneralIcon("Import", 16), IconUtils.getGeneralIcon("Import", 24), GUILabels.instance().label(GUILabels.Constants.DOWNLOAD)),
	/**
	 * File-based icons distinguish this constant and OPEN_TRANSCRIPTION below from the general-set
	 * Import icon used by DOWNLOAD.
	 */
	DOWNLOAD_AND_TRANSCRIBE(IconUtils.getIconFromResource("go_16_purple.png"), IconUtils.getIconFromResource("go_24_purple.png"), GUILabels.instance().label(GUILabels.Constants.DOWNLOAD_AND_TRANSCRIBE)),
	OPEN_TRANSCRIPTION(IconUtils.getIconFromResource("go_16_green.png"), IconUtils.getIconFromResource("go_24_green.png"), GUILabels.instance().label(GUILabels.Constants.OPEN_TRANSCRIPTION)),
	CANCEL_DOWNLOAD(IconUtils.getGeneralIcon("Stop", 16), IconUtils.getGeneralIcon("Stop", 24), GUILabels.instance().label(GUILabels.Constants.CANCEL_IMPORT)),
	REMOVE_PROJECT(IconUtils.getGeneralIcon("Remove", 16), IconUtils.getGeneralIcon("Remove", 24), GUILabels.instance().label(GUILabels.Constants.DELETE_LECTURE)),
	NEW_TRANSCRIPTION_PROJECT(IconUtils.getGeneralIcon("New", 16), IconUtils.getGeneralIcon("New", 24), GUILabels.instance().label(GUILabels.Constants.NEW_TRANSCRIPTION_PROJECT)),
	NEW_REALTIME_TRANSCRIPTION_PROJECT(IconUtils.getGeneralIcon("New", 16), IconUtils.getGeneralIcon("New", 24), GUILabels.instance().label(GUILabels.Constants.NEW_TRANSCRIPTION_PROJECT)),
	NEW_TRANSCRIPTION_PROJECT_WITHOUT_INITIAL_TRANSCRIPT(IconUtils.getGeneralIcon("New", 16), IconUtils.getGeneralIcon("New", 24), GUILabels.instance().label(GUILabels.Constants.NEW_TRANSCRIPTION_PROJECT_WITHOUT_INITIAL_TRANSCRIPT)),
	IMPORT_TRANSCRIPTION_PROJECT(IconUtils.getGeneralIcon("Add", 16), IconUtils.getGeneralIcon("Add", 24), GUILabels.instance().label(GUILabels.Constants.IMPORT_TRANSCRIPTION_PROJECT)),
	NEW_SEGMENTATION_PROJECT(IconUtils.getGeneralIcon("New", 16), IconUtils.getGeneralIcon("New", 24), GUILabels.instance().label(GUILabels.Constants.NEW_SEGMENTATION_PROJECT)),
	LOGIN(IconUtils.getIconFromResource("login16.png"), IconUtils.getIconFromResource("login24.png"), GUILabels.instance().label(GUILabels.Constants.SHOW_DOWNLOADABLE)),	
	LOGOUT(IconUtils.getIconFromResource("logout16.png"), IconUtils.getIconFromResource("logout24.png"), GUILabels.instance().label(GUILabels.Constants.LOGOUT)),
	
	DIRECT_LINK(IconUtils.getIconFromResource("link16.png"), IconUtils.getIconFromResource("link24.png"), GUILabels.instance().label(GUILabels.Constants.DIRECT_LINK)),
	SHOW_DOWNLOAD_QUEUE(IconUtils.getGeneralIcon("Import", 16), IconUtils.getGeneralIcon("Import", 24), GUILabels.instance().label(GUILabels.Constants.SHOW_DOWNLOAD_QUEUE)),
	DOWNLOAD_TASK_BY_ID_QUIETLY(IconUtils.getGeneralIcon("Import", 16), IconUtils.getGeneralIcon("Import", 24), GUILabels.instance().label(GUILabels.Constants.SHOW_DOWNLOAD_QUEUE)), 
	/**
	 * The only constant with a body; it overrides the property default to false, while every other
	 * constant inherits true from the enum-level method.
	 */
	ACCESS_LT_ARCHIVE(IconUtils.getGeneralIcon("Import", 16), IconUtils.getGeneralIcon("Import", 24), GUILabels.instance().label(GUILabels.Constants.ACCESS_LT_ARCHIVE)){
		@Override
		public Boolean getDefaultPropertyValue() {
			return false;
		}
	},
	
	/**
	 * The shortcut configuration group: SHOW_SHORTCUT_CONFIG uses the general Preferences icon,
	 * and the confirm and cancel constants below reuse their 16-pixel correct and incorrect files
	 * in both slots.
	 */
	SHOW_SHORTCUT_CONFIG(IconUtils.getGeneralIcon("Preferences", 16), IconUtils.getGeneralIcon("Preferences", 24), GUILabels.instance().label(GUILabels.Constants.SHOW_SHORTCUT_CONFIG)),
	CONFIRM_SHORTCUT_CONFIG(IconUtils.getIconFromResource("correct16.png"), IconUtils.getIconFromResource("correct16.png"), GUILabels.instance().label(GUILabels.Constants.OKAY)),
	CANCEL_SHORTCUT_CONFIG(IconUtils.getIconFromResource("incorrect16.png"), IconUtils.getIconFromResource("incorrect16.png"), GUILabels.instance().label(GUILabels.Constants.CANCEL)),
	SHORTCUT_CONFIG_RESTORE_DEFAULTS(null, null, GUILabels.instance().label(GUILabels.Constants.RESTORE_DEFAULTS)),
	CANCEL_EDITING_SEGMENT(null, null, GUILabels.instance().label(GUILabels.Constants.CANCEL_EDITING_SEGMENT)),
	NEXT_TOKEN(null, null, GUILabels.instance().label(GUILabels.Constants.NEXT_TOKEN)),
	PREVIOUS_TOKEN(null, null, GUILabels.instance().label(GUILabels.Constants.PREVIOUS_TOKEN)),
	NEXT_QUERY(null, null, GUILabels.instance().label(GUILabels.Constants.NEXT_QUERY)),
	PREVIOUS_QUERY(null, null, GUILabels.instance().label(GUILabels.Constants.NEXT_QUERY)),
	NEXT_ANNOTATION_MARKER(null, null, GUILabels.instance().label(GUILabels.Constants.NEXT_ANNOTATION_MARKER)),
	PREVIOUS_ANNOTATION_MARKER(null, null, GUILabels.instance().label(GUILabels.Constants.PREVIOUS_ANNOTATION_MARKER)),
	UNDO(null, null, GUILabels.instance().label(GUILabels.Constants.UNDO)),
	REDO(null, null, GUILabels.instance().label(GUILabels.Constants.REDO)),
	SHOW_STATISTICS(null, null, GUILabels.instance().label(GUILabels.Constants.STATISTICS_PANEL)),
	EXPORT_KYTEA(null, null, GUILabels.instance().label(GUILabels.Constants.EXPORT_KYTEA_FILE)),
	EXPORT_TRANSCRIPTION_TEXT(null, null, GUILabels.instance().label(GUILabels.Constants.EXPORT_TEXT_FILE)),
	EXPORT_HYPO_TEXT(null, null, GUILabels.instance().label(GUILabels.Constants.EXPORT_HYPO_TEXT_FILE)),
	EXPORT_TRANSCRIPTION_SRT(null, null, GUILabels.instance().label(GUILabels.Constants.EXPORT_SRT_FILE)),
	CORRECT(IconUtils.getIconFromResource("incorrect16.png"), IconUtils.getIconFromResource("incorrect24.png"), GUILabels.instance().label(GUILabels.Constants.CORRECT)),
	/**
	 * SUBMIT_CORRECTION and SKIP_SEGMENT below use their 16-pixel file in both icon slots.
	 */
	SUBMIT_CORRECTION(IconUtils.getIconFromResource("correct16.png"), IconUtils.getIconFromResource("correct16.png"), GUILabels.instance().label(GUILabels.Constants.SUBMIT)),
	SKIP_SEGMENT(IconUtils.getIconFromResource("incorrect16.png"), IconUtils.getIconFromResource("incorrect16.png"), GUILabels.instance().label(GUILabels.Constants.SKIP))
	;
	
	/**
	 * Small icon, copied into SMALL_ICON by CustomAction.setResources; may be null.
	 */
	private final ImageIcon icon16;
	/**
	 * Large icon, copied into LARGE_ICON_KEY; may be null.
	 */
	private final ImageIcon icon24;
	/**
	 * Text copied into the CustomAction.SHORT_NAME key; equals name unless the five-argument
	 * constructor set it apart.
	 */
	private final String shortName;
	/**
	 * Full display name, copied into the Swing NAME key.
	 */
	private final String name;
	/**
	 * Tooltip, copied into SHORT_DESCRIPTION; equals name under the three-argument constructor.
	 */
	private final String toolTipText;
	
	/** The action associated with this resource, or null if none has been set. */
	private CustomAction associatedAction = null;
	
	/**
	 * Five-argument form for constants whose short name, name and tooltip may all differ; the
	 * parameter order puts shortName before name.
	 */
	ActionResource(ImageIcon icon16, ImageIcon icon24, String shortName, String name, String toolTipText){
		this.icon16 = icon16;
		this.icon24 = icon24;
		this.name = name;
		this.shortName = shortName;
		this.toolTipText = toolTipText;
	}
	
	/**
	 * Four-argument form: reuses name as the short name, so getShortName and getName return the
	 * same string.
	 */
	ActionResource(ImageIcon icon16, ImageIcon icon24, String name, String toolTipText){
		this.icon16 = icon16;
		this.icon24 = icon24;
		this.name = name;
		this.shortName = name;
		this.toolTipText = toolTipText;
	}
	
	/**
	 * Three-argument form used by most constants: one label serves as short name, name and
	 * tooltip.
	 */
	ActionResource(ImageIcon icon16, ImageIcon icon24, String name){
		this.icon16 = icon16;
		this.icon24 = icon24;
		this.name = name;
		this.shortName = name;
		this.toolTipText = name;
	}

	/**
	 * Returns null for constants built without icons, such as SCROLL_DOWN.
	 */
	public ImageIcon getIcon16() {
		return icon16;
	}

	public ImageIcon getIcon24() {
		return icon24;
	}
	
	public String getName(){
		return name;
	}
	
	public String getShortName(){
		return shortName;
	}
	
	public String getToolTipText(){
		return toolTipText;
	}

	/**
	 * Binds an action to this constant; because enum constants are single shared instances, a
	 * later call replaces the earlier binding for every caller, and passing null clears it.
	 */
	public void setAssociatedAction(CustomAction action){
		associatedAction = action;
	}
	
	/**
	 * Returns the last action passed to setAssociatedAction, or null if none was set yet.
	 */
	public CustomAction getAssociatedAction(){
		return associatedAction;
	}
	
	/**
	 * Default used when this constant is read as a Boolean property; ACCESS_LT_ARCHIVE overrides
	 * it to false.
	 */
	@Override
	public Boolean getDefaultPropertyValue() {
		return true;
	}
}
