/*
 * Supplies the fixed English text for user-interface labels through one lazily created shared
 * instance. The private constructor walks every value of the nested key enum and stores one string
 * per key in an EnumMap, which no method of the class alters afterwards. Callers read the text in
 * four forms: the raw string, the string with newline characters turned into HTML line breaks, the
 * string with numbered "$0", "$1" placeholders filled in, or a window title made by prefixing the
 * application name, which is read from Defaults on each call. Because the constructor is private,
 * callers reach the labels only through instance().
 */
package view;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;

import properties.Defaults;
import properties.StringProperties;

/**
 * This class provides a centralized location for all GUI label definitions.
 * Using the <code>Constants</code> enum as map keys, each label contained 
 * in the map is a "Level of Indirection" allowing it to be easily changed,
 * without requiring to modify the underlying code. 
 * 
 */
public class GUILabels {

    /**
     * Shared instance, left null until the first call to instance() builds it; after that every
     * call returns this same object, so the label map is filled only once.
     */
    private static GUILabels instance = null;
    /**
     * Holds one text per key. An EnumMap stores entries by the enum's declaration order, so
     * lookups are by ordinal and no hashing is involved; keys never put by the constructor simply
     * have no entry.
     */
    private Map<Constants, String> labelMap = new EnumMap<Constants, String>(Constants.class);

    /**
     * Enumeration of all available keys of the <code>GUILabels</code> label map.
     */
    public enum Constants {
        /**
         * Keys of the label map. A new key only gets text if a matching case is added to the
         * constructor's switch; without one it stays unmapped and label() returns null for it.
         */
        NEW_USER,
        LOGIN_SELECTED_USER,
        LOGIN_WINDOW_TITLE,
        NEW_USER_DIALOG_TITLE,
        USER_NAME,
        PASSWORD,
        OKAY,
        CANCEL,
        APPLICATION_MENU,
        ADAPTATION_MENU,
        HELP_MENU,
        ENROLLMENT,
        NEW_TRANSCRIPTION_PROJECT,
        NEW_TRANSCRIPTION_PROJECT_WITHOUT_INITIAL_TRANSCRIPT,
        IMPORT_TRANSCRIPTION_PROJECT,
        NEW_SEGMENTATION_PROJECT,
        DELETE_LECTURE,
        DELETE_LOCAL_COPY,
        RECORD_ENROLLMENT_DATA,
        DOWNLOAD_LECTURE,
        REFRESH_DB,
        LECTURES_LOCAL,
        LECTURES_LOCAL_EMPTY,
        DOWNLOADABLE_LECTURES,
        DOWNLOADABLE_LECTURES_EMPTY,
        DOWNLOADABLE_LECTURES_RETRIEVING,
        /**
         * Its text holds two placeholders, "$0" and "$1", so it is meant to be read with
         * labelWithReplacement and two values.
         */
        DOWNLOADABLE_LECTURES_RETRIEVAL_STATUS,
        OPEN_ENROLLMENT,
        CLOSE_ENROLLMENT,
        CLOSE_TRANSCRIPTION,
        CLOSE,
        SWITCH_USER,
        QUIT_APPLICATION,
        DOWNLOADING,
        LOCAL_LECTURE_NAME,
        AUDIO_FILE,
        DETAILS_FOR_DOWNLOAD,
        DOWNLOAD_LECTURE_WINDOW_TITLE,
        HELP,
        SPECIFY_TERMS_AND_NAMES,
        SPECIFY_TERMS_AND_NAMES_WINDOW_TITLE,
        /**
         * Its text holds a "$0" placeholder for a project name, filled in by labelWithReplacement.
         */
        ASSURE_DELETE_LECTURE,
        /**
         * Its text holds a "$0" placeholder and embedded newline characters, so it suits
         * labelWithReplacement for plain-text output or labelHtml where line breaks must survive
         * HTML rendering.
         */
        ASSURE_DELETE_LECTURE_WITH_LOCAL_CHANGES,
        WARNING,
        DOWNLOAD_SUCCESSFUL,
        ZOOM,
        NAVIGATE,
        BY_CONFIDENCE,
        CONF_THRESHOLD,
        SET,
        SET_CONFIDENCE,
        ALREADY_CORRECT_NEXT,
        IN_ORDER,
        PLAY,
        REPLAY,
        PLAY_PAUSE,
        STOP,
        REWIND,
        VOLUME,
        PLAYBACK_SPEED_PERC,
        RECORD,
        FINISH_RECORDING,
        CANCEL_RECORDING,
        DELETE_RECORDING,
        NAVIGATION_TITLE,
        PAUSE,
        PLAYBACK_TRACK_TITLE,
        NO_REC_SELECTED_TITLE,
        /**
         * This key and the next two carry a "$0" placeholder in their text and need
         * labelWithReplacement to fill it.
         */
        PLAY_SEGMENT_TITLE,
        REC_FOR_SEGMENT_TITLE,
        PLAY_REC_TITLE,
        UNCONFIRM,
        CONFIRM_TRANSCRIPT_NEXT,
        ALREADY_CORRECT,
        CONFIRM_TRANSCRIPT,
        SET_CONF_WINDOW_TITLE,
        UPLOAD,
        UPLOAD_SHORT,
        EXPORT_CHANGES,
        EXPORT_CHANGES_SHORT,
        UPLOADING,
        /**
         * Its text holds a "$0" placeholder for the transcription being uploaded.
         */
        UPLOADING_PROJECT,
        NEXT_SEGMENT,
        PREVIOUS_SEGMENT,
        ZOOM_OUT,
        ZOOM_IN,
        ENABLE_SPELL_CHECK,
        WORD_NOT_IN_VOCAB,
        CHANGE,
        IGNORE,
        SPELL_CHECKER_WINDOW_TITLE,
        REC_ABBREVIATION,
        INITIAL_HYPOTHESIS,
        TYPED_CORRECTION,
        LABELING,
        REFERENCE,
        TOGGLE_WAVEFORM,
        PROMPT_USER_PASSWORD,
        PROMPT_PASSWORD,
        SHOW_DOWNLOADABLE,
        DOWNLOADING_INITIAL,
        /**
         * Its text holds a "$0" placeholder immediately followed by a percent sign, so the caller
         * passes only the number.
         */
        DOWNLOADING_PROGRESS,
        CANCEL_IMPORT,
        CANCELING_IMPORT,
        ORIGINAL,
        EDITED,
        /**
         * Its text contains a newline, which labelHtml converts to "<br>".
         */
        CHANGES_NOT_UPLOADED,
        LOGOUT,
        PLAY_TITLE,
        TOGGLE_TOOLBAR,
        TOGGLE_INFOPANEL,
        VIEW_MENU,
        TOGGLE_VIEW,
        SHOW_WAVEFORM_SHORT,
        SHOW_WAVEFORM_LONG,
        CONFIRM,
        CONFIRM_SEGMENT_PROCEED_TOOLTIP,
        CREATE_PROJECT_TITLE,
        CREATE_SEGMENTATION_PROJECT_TITLE,
        DOWNLOAD,
        DOWNLOAD_TOOLTIP,
        OPEN_TRANSCRIPTION,
        DOWNLOAD_AND_TRANSCRIBE,
        SHOW_SHORTCUT_CONFIG,
        CONFIGURE_SHORTCUTS,
        ENTER_EDIT_MODE,
        ENTER_EDIT_MODE_FIRST_TOKEN,
        SCROLL_DOWN,
        SCROLL_UP,
        PAGE_DOWN,
        PAGE_UP,
        CANCEL_EDITING_SEGMENT,
        NEXT_TOKEN,
        PREVIOUS_TOKEN,
        UNDO,
        REDO,
        STATISTICS_PANEL,
        UNSEGMENTED_WORDS,
        SEGMENTED_WORDS,
        SEGMENTED_WORDS_REF,
        LOADING_DATA,
        RESPEAKING,
        NEXT_QUERY,
        PREVIOUS_QUERY,
        NEXT_ANNOTATION_MARKER,
        PREVIOUS_ANNOTATION_MARKER,
        RESTORE_DEFAULTS,
        EXPORT_KYTEA_FILE,
        EXPORT_TEXT_FILE,
        EXPORT_HYPO_TEXT_FILE,
        EXPORT_SRT_FILE,
        CONFIRM_SEGMENT_TOOLTIP,
        UNCONFIRM_SEGMENT_TOOLTIP,
        MARK_SEGMENT_UNSURE_TOOLTIP,
        DIRECT_LINK,
        ADD_TO_DICTIONARY,
        NEXT_SPELLING_MISTAKE,
        FINISH_SEGMENT,
        SUGGESTIONS,
        SPELLCHECK_SEGMENTS,
        SPELLCHECK_ALL_SEGMENTS,
        SPELLCHECK_BACKGROUND,
        REVIEW,
        GOT_IT,
        SEGMENT_TUTORIAL,
        NO_SUGGESTIONS,
        AUTOREPEAT_PLAYBACK,
        SELECT_AUDIO_UNTIL_END,
        OPEN_WHEN_FINISHED,
        WAIT_FOR_DIRECT_LINK_INFORMATION,
        SEGMENTS_TRANSCRIBED,
        EMAIL,
        NAME,
        LOGIN_INTRODUCTION,
        AUTO_SAVING,
        SHOW_DOWNLOAD_QUEUE,
        DOWNLOAD_TASK_BY_ID_QUIETLY,
        CONNECTING,
        NEW_TASKS,
        NEW_TASKS_DESCRIPTION,
        CANCELING,
        UNSURE,
        DOUBLE_CHECK,
        TASK_ID,
        SAVE,
        SAVING_DATA,
        SAVED,
        CREATE_PROJECT_WITHOUT_INITIAL_TRANSCRIPT_TITLE,
        SUBMIT,
        CORRECT,
        SKIP,
        TYPED_LABELING,
        ACCESS_LT_ARCHIVE,
        SESSION_ID,
        /**
         * Its text contains a newline, which labelHtml converts to "<br>".
         */
        LT_IMPORT_WAITING_MESSAGE,
        SHIFT,
        OFFSET
    }

    /**
     * Private so that the only way to get labels is the shared instance from instance(). The
     * constructor does all the work of filling labelMap before the object is handed out.
     */
    private GUILabels() {
        // Fills the label map with all GUI labels.
    	for (Constants c : Constants.values()) {
            // One case per key, each putting exactly one string. The switch has no default branch,
            // so a key without a case is passed over silently and remains absent from the map
            // rather than causing an error here.
            switch (c) {

                // NEW_USER and NEW_USER_DIALOG_TITLE hold the same text but are separate entries;
                // changing one leaves the other as it is.
                case NEW_USER: { labelMap.put(c, "New user");  break; }
                case LOGIN_SELECTED_USER: { labelMap.put(c, "Continue");  break; }
                case LOGIN_WINDOW_TITLE: { labelMap.put(c, "Login");  break; }
                case NEW_USER_DIALOG_TITLE: { labelMap.put(c, "New user");  break; }
                case USER_NAME: { labelMap.put(c, "User Name");  break; }
                case PASSWORD: { labelMap.put(c, "Password");  break; }
                case OKAY: { labelMap.put(c, "Okay");  break; }
                case CANCEL: { labelMap.put(c, "Cancel");  break; }
                case APPLICATION_MENU: { labelMap.put(c, "Application");  break; }
                case ADAPTATION_MENU: { labelMap.put(c, "Adaptation");  break; }
                case HELP_MENU: { labelMap.put(c, "Help");  break; }
                case ENROLLMENT: { labelMap.put(c, "Respeaker Enrollment"); break; }
                case NEW_TRANSCRIPTION_PROJECT: { labelMap.put(c, "Transcribe with initial transcript"); break; }
                case NEW_TRANSCRIPTION_PROJECT_WITHOUT_INITIAL_TRANSCRIPT: { labelMap.put(c, "Transcribe without initial transcript");  break; }
                case IMPORT_TRANSCRIPTION_PROJECT: { labelMap.put(c, "Add");  break; }
                case NEW_SEGMENTATION_PROJECT: { labelMap.put(c, "New project"); break; }
                case DELETE_LECTURE: { labelMap.put(c, "Delete lecture");  break; }
                case DELETE_LOCAL_COPY: { labelMap.put(c, "Remove local copy");  break; }
                case RECORD_ENROLLMENT_DATA: { labelMap.put(c, "Record enrollment data"); break; }
                case DOWNLOAD_LECTURE: { labelMap.put(c, "Download lecture"); break; }
                case REFRESH_DB: { labelMap.put(c, "Refresh");  break; }
                case LECTURES_LOCAL: { labelMap.put(c, "Lectures saved on local disk");  break; }
                // This text is already full HTML markup. It contains no newline, so labelHtml
                // returns it unchanged, and label returns the markup as it stands.
                case LECTURES_LOCAL_EMPTY: { labelMap.put(c, "<html><i><font color=\"gray\">No transcriptions available.</i></font></html>");  break; }
                case DOWNLOADABLE_LECTURES: { labelMap.put(c, "Downloadable lectures");  break; }
                // The message tells the user to click "Login", which is also the text stored for
                // SHOW_DOWNLOADABLE; if that label changes, this message no longer matches it.
                case DOWNLOADABLE_LECTURES_EMPTY: { labelMap.put(c, "Click \"Login\" to show available lectures in database.");  break; }
                case DOWNLOADABLE_LECTURES_RETRIEVING: { labelMap.put(c, "Retrieving list of available lectures.."); break; }
                // Filled by labelWithReplacement: with replacements "3" and "10" the result is
                // "Retrieving list of available lectures (3 / 10)"; with only "3" the "$1" stays
                // in the text.
                case DOWNLOADABLE_LECTURES_RETRIEVAL_STATUS: { labelMap.put(c, "Retrieving list of available lectures ($0 / $1)"); break; }
                case OPEN_ENROLLMENT: { labelMap.put(c, "Open respeaker enrollment"); break; }
                case CLOSE_ENROLLMENT: { labelMap.put(c, "Close respeaker enrollment"); break; }
                // CLOSE_TRANSCRIPTION and CLOSE both map to "Save & Close" as independent entries.
                case CLOSE_TRANSCRIPTION: { labelMap.put(c, "Save & Close"); break; }
                case CLOSE: { labelMap.put(c, "Save & Close"); break; }

                case SWITCH_USER: { labelMap.put(c, "Switch user");  break; }
                case QUIT_APPLICATION: { labelMap.put(c, "Quit application");  break; }
                case DOWNLOADING: { labelMap.put(c, "Downloading (this may take several minutes)..."); break; }
                case LOCAL_LECTURE_NAME: { labelMap.put(c, "Local lecture-name");  break; }
                case AUDIO_FILE: { labelMap.put(c, "Audio file");  break; }
                case DETAILS_FOR_DOWNLOAD: { labelMap.put(c, "Details for lecture download");  break; }
                case DOWNLOAD_LECTURE_WINDOW_TITLE: { labelMap.put(c, "Download lecture");  break; }
                case HELP: { labelMap.put(c, "Help");  break; }

                case SPECIFY_TERMS_AND_NAMES: { labelMap.put(c, "Specify terms and names"); break; }
                case SPECIFY_TERMS_AND_NAMES_WINDOW_TITLE: { labelMap.put(c, "Specify terms & names"); break; }
                // The "$0" sits inside escaped quotes; a replacement of "Intro" gives: Are you
                // sure you want to delete project "Intro"?
                case ASSURE_DELETE_LECTURE: { labelMap.put(c, "Are you sure you want to delete project \"$0\"?"); break; }
                // The two newline characters split the message into three lines; labelHtml turns
                // them into "<br>" tags.
                case ASSURE_DELETE_LECTURE_WITH_LOCAL_CHANGES: { labelMap.put(c, "Are you sure you want to delete project \"$0\"?\nYou have made changes that will be lost when deleting \nthe project without first uploading it."); break; }
                case WARNING: { labelMap.put(c, "Warning"); break; }
                case DOWNLOAD_SUCCESSFUL: { labelMap.put(c, "Download successful"); break; }

                case ZOOM: { labelMap.put(c, "Zoom"); break; }
                case NAVIGATE: { labelMap.put(c, "Navigate"); break; }
                case BY_CONFIDENCE: { labelMap.put(c, "by confidence"); break; }
                case CONF_THRESHOLD: { labelMap.put(c, "Set confidence threshold"); break; }
                case SET: { labelMap.put(c, "Set"); break; }
                case SET_CONFIDENCE: { labelMap.put(c, "Set confidence"); break; }
                case ALREADY_CORRECT_NEXT: { labelMap.put(c, "Already correct, next"); break; }
                case IN_ORDER: { labelMap.put(c, "in order"); break; }

                case PLAY: { labelMap.put(c, "Play"); break; }
                case REPLAY: { labelMap.put(c, "Replay"); break; }
                case PLAY_PAUSE: { labelMap.put(c, "Play / Pause"); break; }
                case STOP: { labelMap.put(c, "Stop"); break; }
                case REWIND: { labelMap.put(c, "Rewind"); break; }
                case VOLUME: { labelMap.put(c, "Volume"); break; }
                case PLAYBACK_SPEED_PERC: { labelMap.put(c, "Playback speed (%)"); break; }
                case RECORD: { labelMap.put(c, "Record"); break; }
                case FINISH_RECORDING: { labelMap.put(c, "Finish"); break; }
                case CANCEL_RECORDING: { labelMap.put(c, "Cancel"); break; }
                case DELETE_RECORDING: { labelMap.put(c, "Delete"); break; }
                case NAVIGATION_TITLE: { labelMap.put(c, "Navigation"); break; }
                case PAUSE: { labelMap.put(c, "Pause"); break; }
                case PLAYBACK_TRACK_TITLE: { labelMap.put(c, "Playing complete track"); break; }
                case NO_REC_SELECTED_TITLE: { labelMap.put(c, "Recording: no segment selected"); break; }
                // This case and the next two each contain one "$0"; for example a replacement of
                // "4" turns "Segment $0" into "Segment 4".
                case PLAY_SEGMENT_TITLE: { labelMap.put(c, "Segment $0"); break; }
                case REC_FOR_SEGMENT_TITLE: { labelMap.put(c, "Recording for Segment $0"); break; }
                case PLAY_REC_TITLE: { labelMap.put(c, "Playback: Recording '$0'"); break; }

                case UNCONFIRM: { labelMap.put(c, "Seg. incorrect"); break; }
                case CONFIRM_TRANSCRIPT_NEXT: { labelMap.put(c, "Okay"); break; }
                case ALREADY_CORRECT: { labelMap.put(c, "Already correct"); break; }
                case CONFIRM_TRANSCRIPT: { labelMap.put(c, "Confirm segment"); break; }
                case SET_CONF_WINDOW_TITLE: { labelMap.put(c, "Set Confidence Threshold"); break; }

                case UPLOAD: { labelMap.put(c, "Upload transcript"); break; }
                case UPLOAD_SHORT: { labelMap.put(c, "Upload"); break; }
                case EXPORT_CHANGES: { labelMap.put(c, "Export transcriptions as file"); break; }
                case EXPORT_CHANGES_SHORT: { labelMap.put(c, "Export File"); break; }
                case UPLOADING: { labelMap.put(c, "Uploading transcription data..."); break; }
                case UPLOADING_PROJECT: { labelMap.put(c, "Uploading transcription $0..."); break; }
                case NEXT_SEGMENT: { labelMap.put(c, "Next"); break; }
                case PREVIOUS_SEGMENT: { labelMap.put(c, "Previous"); break; }
                case ZOOM_OUT: { labelMap.put(c, "Zoom out"); break; }
                case ZOOM_IN: { labelMap.put(c, "Zoom in"); break; }
                case ENABLE_SPELL_CHECK: { labelMap.put(c, "Enable spell check"); break; }
                case WORD_NOT_IN_VOCAB: { labelMap.put(c, "Detected spelling mistake:"); break; }
                case CHANGE: { labelMap.put(c, "Accept suggestion"); break; }
                case IGNORE: { labelMap.put(c, "Ignore"); break; }
                case SPELL_CHECKER_WINDOW_TITLE: { labelMap.put(c, "Spell Checker"); break; }
                case REC_ABBREVIATION: { labelMap.put(c, "rec"); break; }
                case INITIAL_HYPOTHESIS: { labelMap.put(c, "Automatic transcript"); break; }
                case TYPED_CORRECTION: { labelMap.put(c, "Correction"); break; }
                case LABELING: { labelMap.put(c, "Annotation"); break; }
                case REFERENCE: { labelMap.put(c, "Reference"); break; }
                case TOGGLE_WAVEFORM: { labelMap.put(c, "Toggle waveform view"); break; }

                case PROMPT_USER_PASSWORD: { labelMap.put(c, "Enter username and password"); break; }
                case PROMPT_PASSWORD: { labelMap.put(c, "Enter password"); break; }
                // Same text as LOGIN_WINDOW_TITLE but stored under its own key.
                case SHOW_DOWNLOADABLE: { labelMap.put(c, "Login"); break; }
                case DOWNLOADING_INITIAL: { labelMap.put(c, "Downloading..."); break; }
                // With a replacement of "45" labelWithReplacement produces "Downloading (45%)";
                // the percent sign is part of the stored text.
                case DOWNLOADING_PROGRESS: { labelMap.put(c, "Downloading ($0%)"); break; }
                case CANCEL_IMPORT: { labelMap.put(c, "Cancel import"); break; }
                case CANCELING_IMPORT: { labelMap.put(c, "Canceling import..."); break; }
                case ORIGINAL: { labelMap.put(c, "Original transcript"); break; }
                case EDITED: { labelMap.put(c, "Edited transcript"); break; }
                // The newline splits the message over two lines; through labelHtml it becomes
                // "Changes not yet<br>submitted".
                case CHANGES_NOT_UPLOADED: { labelMap.put(c, "Changes not yet\nsubmitted"); break; }

                case LOGOUT: { labelMap.put(c, "Logout"); break; }

                case PLAY_TITLE: { labelMap.put(c, "Playback"); break; }

                case TOGGLE_TOOLBAR: { labelMap.put(c, "Show toolbar"); break; }
                case TOGGLE_INFOPANEL: { labelMap.put(c, "Toggle shortcuts"); break; }
                case VIEW_MENU: { labelMap.put(c, "View"); break; }
                case TOGGLE_VIEW: { labelMap.put(c, "Toggle View"); break; }
                case SHOW_WAVEFORM_SHORT: { labelMap.put(c, "Show Wave"); break; }
                case SHOW_WAVEFORM_LONG: { labelMap.put(c, "Show Waveform"); break; }
                case CONFIRM: { labelMap.put(c, "Seg. correct"); break; }
                case CONFIRM_SEGMENT_PROCEED_TOOLTIP: { labelMap.put(c, "Confirm segment as correct"); break; }
                case CREATE_PROJECT_TITLE: { labelMap.put(c, "Create Lecture"); break; }
                case CREATE_SEGMENTATION_PROJECT_TITLE: { labelMap.put(c, "Create Annotation Project"); break; }
                case DOWNLOAD: { labelMap.put(c, "Download"); break; }
                case DOWNLOAD_TOOLTIP: { labelMap.put(c, "Download lecture for transcription on local computer"); break; }
                case OPEN_TRANSCRIPTION: { labelMap.put(c, "Open"); break; }
                case DOWNLOAD_AND_TRANSCRIBE: { labelMap.put(c, "Download & transcribe lecture"); break; }
                case SHOW_SHORTCUT_CONFIG: { labelMap.put(c, "Configure Keyboard Shortcuts"); break; }
                case CONFIGURE_SHORTCUTS: { labelMap.put(c, "Configure Keyboard Shortcuts"); break; }

                case ENTER_EDIT_MODE: { labelMap.put(c, "Edit segment"); break; }
                case ENTER_EDIT_MODE_FIRST_TOKEN: { labelMap.put(c, "Edit first word"); break; }
                case SCROLL_DOWN: { labelMap.put(c, "Scroll down"); break; }
                case SCROLL_UP: { labelMap.put(c, "Scroll up"); break; }
                case PAGE_DOWN: { labelMap.put(c, "Scroll down one page"); break; }
                case PAGE_UP: { labelMap.put(c, "Scroll up one page"); break; }
                case CANCEL_EDITING_SEGMENT: { labelMap.put(c, "Cancel segment edit"); break; }
                case NEXT_TOKEN: { labelMap.put(c, "Jump to next word"); break; }
                case PREVIOUS_TOKEN: { labelMap.put(c, "Jump to previous word"); break; }

                case UNDO: { labelMap.put(c, "Undo"); break; }
                case REDO: { labelMap.put(c, "Redo"); break; }
                case STATISTICS_PANEL: { labelMap.put(c, "Editing statistics"); break; }
                case UNSEGMENTED_WORDS: { labelMap.put(c, "Unsegmented text"); break; }
                case SEGMENTED_WORDS: { labelMap.put(c, "Segmented text"); break; }
                case SEGMENTED_WORDS_REF: { labelMap.put(c, "Reference segmentation"); break; }
                case LOADING_DATA: { labelMap.put(c, "Loading data..."); break; }
                case RESPEAKING: { labelMap.put(c, "Respeaking"); break; }
                case NEXT_QUERY: { labelMap.put(c, "Next query"); break; }
                case PREVIOUS_QUERY: { labelMap.put(c, "Previous query"); break; }
                case NEXT_ANNOTATION_MARKER: { labelMap.put(c, "Next marker"); break; }
                case PREVIOUS_ANNOTATION_MARKER: { labelMap.put(c, "Previous marker"); break; }
                case RESTORE_DEFAULTS: { labelMap.put(c, "Restore defaults"); break; }

                case EXPORT_KYTEA_FILE: { labelMap.put(c, "Export KyTea file"); break; }
                case EXPORT_TEXT_FILE: { labelMap.put(c, "Export as text"); break; }
                // The "||" is plain text here; it is never used as a pattern, so it needs no
                // escaping even in labelWithReplacement, where only the "$i" placeholders are
                // patterns.
                case EXPORT_HYPO_TEXT_FILE: { labelMap.put(c, "Export transcription || hypo as text"); break; }
                case EXPORT_SRT_FILE: { labelMap.put(c, "Export as SRT subtitles"); break; }
                case CONFIRM_SEGMENT_TOOLTIP: { labelMap.put(c, "Confirm segment as correct"); break; }
                case UNCONFIRM_SEGMENT_TOOLTIP: { labelMap.put(c, "Mark segment as incorrect"); break; }
                case MARK_SEGMENT_UNSURE_TOOLTIP: { labelMap.put(c, "Mark segment as unsure"); break; }
                case DIRECT_LINK: { labelMap.put(c, "Direct link"); break; }
                case ADD_TO_DICTIONARY: { labelMap.put(c, "Add spelling to dictionary"); break; }
                case NEXT_SPELLING_MISTAKE: { labelMap.put(c, "Next error"); break; }
                case FINISH_SEGMENT: { labelMap.put(c, "Finish segment"); break; }
                case SUGGESTIONS: { labelMap.put(c, "Suggestions"); break; }
                case SPELLCHECK_SEGMENTS: { labelMap.put(c, "Check spelling after each segment"); break; }
                case SPELLCHECK_ALL_SEGMENTS: { labelMap.put(c, "Check spelling of all segments..."); break; }
                case SPELLCHECK_BACKGROUND: { labelMap.put(c, "Check spelling while typing"); break; }
                case REVIEW: { labelMap.put(c, "Segment review:"); break; }
                case GOT_IT: { labelMap.put(c, "Got it!"); break; }
                case SEGMENT_TUTORIAL: { labelMap.put(c, "Enable tutorial mode"); break; }
                case NO_SUGGESTIONS: { labelMap.put(c, "No suggestions available"); break; }
                case AUTOREPEAT_PLAYBACK: { labelMap.put(c, "Auto-repeat audio"); break; }
                case SELECT_AUDIO_UNTIL_END: { labelMap.put(c, "Play until end"); break; }
                case OPEN_WHEN_FINISHED: { labelMap.put(c, "Open when downloaded"); break; }
                case WAIT_FOR_DIRECT_LINK_INFORMATION: { labelMap.put(c, "Looking up direct link to be downloaded.."); break; }
                case SEGMENTS_TRANSCRIBED: { labelMap.put(c, "segments transcribed"); break; }
                case EMAIL: { labelMap.put(c, "Email-Address"); break; }
                case NAME: { labelMap.put(c, "Full Name"); break; }
                case LOGIN_INTRODUCTION: { labelMap.put(c, "Hello, please enter your personal information:"); break; }
                case AUTO_SAVING: { labelMap.put(c, "Changes saved automatically."); break; }

                case SHOW_DOWNLOAD_QUEUE: { labelMap.put(c, "Download tasks..."); break; }
                case DOWNLOAD_TASK_BY_ID_QUIETLY: { labelMap.put(c, "Quietly download task id..."); break; }
                case CONNECTING: { labelMap.put(c, "Connecting..."); break; }
                case NEW_TASKS: { labelMap.put(c, "Available New Tasks"); break; }
                case NEW_TASKS_DESCRIPTION: { labelMap.put(c, "Select tasks to download for transcription, then press 'Okay'."); break; }
                case CANCELING: { labelMap.put(c, "Canceling..."); break; }
                case UNSURE: { labelMap.put(c, "Unsure"); break; }
                case DOUBLE_CHECK: { labelMap.put(c, "Finish & Check Again"); break; }
                case TASK_ID: { labelMap.put(c, "Task ID"); break; }
                case SAVE: { labelMap.put(c, "Save"); break; }
                case SAVING_DATA: { labelMap.put(c, "Saving data..."); break; }
                case SAVED: { labelMap.put(c, "Data saved."); break; }

                case CREATE_PROJECT_WITHOUT_INITIAL_TRANSCRIPT_TITLE: { labelMap.put(c, "Create project without initial transcript"); break; }
                case SUBMIT: { labelMap.put(c, "Submit"); break; }
                case TYPED_LABELING: { labelMap.put(c, "Label"); break; }
                case CORRECT: { labelMap.put(c, "Correction"); break; }
                case SKIP: { labelMap.put(c, "Skip"); break; }
                case ACCESS_LT_ARCHIVE: { labelMap.put(c, "LT Archive"); break; }
                case SESSION_ID: { labelMap.put(c, "LT Session ID or link"); break; }
                // The newline splits the waiting message over two lines; labelHtml converts it to
                // "<br>".
                case LT_IMPORT_WAITING_MESSAGE: { labelMap.put(c, "Extracting session \n(takes a few minutes).."); break; }
                case SHIFT: { labelMap.put(c, "Shift Audio"); break; }
                // The stored text ends with a colon and a trailing space, which is kept as part of
                // the label.
                case OFFSET: { labelMap.put(c, "Shift audio by seconds: "); break; }
            }
        }
    }

    /***
     * Returns the unique instance of <code>GUILabels</code>.
     * If it does not exist yet, it is created.
     *  
     * @return the unique instance of <code>GUILabels</code>
     */
    public static GUILabels instance() {
        // Lazy creation: the first call builds the object and fills the full map, and later calls
        // skip this branch and reuse it.
        if (instance == null) {
            instance = new GUILabels();
        }

        return instance;
    }

    /**
     * Returns the <code>String</code> label for the 
     * specified <code>Constants</code> value.
     * 
     * @param c value of <code>Constants</code>
     * @return label of <code>String</code> type
     */
    public String label(Constants c) {
        // Plain map lookup with no fallback: a key with no entry yields null rather than an empty
        // string or the key's name.
        return labelMap.get(c);
    }

    /**
     * Returns the HTML-coded <code>String</code> label for 
     * the specified <code>Constants</code> value.
     * 
     * @param c value of <code>Constants</code>
     * @return label of <code>String</code> type
     */
    public String labelHtml(Constants c) {
        // Reads the raw text first, so any key label() has no entry for gives null here and the
        // following replaceAll call throws a NullPointerException.
        String label = label(c);
        // The pattern is a literal newline character, and every occurrence becomes "<br>". No
        // "<html>" wrapper is added here; for example "Changes not yet\nsubmitted" becomes
        // "Changes not yet<br>submitted", and text without newlines is returned unchanged.
        return label.replaceAll("\n", "<br>");
    }

    /**
     * Returns the <code>Strings</code> label for the specified 
     * <code>Constants</code> value, with replaced placeholder patterns 
     * in the format "$x", with x being the index of the replacement.
     * 
     * @param c value of <code>Constants</code>
     * @param replacements replacement <code>Strings</code>
     * @return label of <code>String</code> type
     */
    public String labelWithReplacement(Constants c, String... replacements) {
        // Starts from the stored text. With zero replacements the loop does not run and the text,
        // or null for a key with no entry, is returned as it is.
        String ret = labelMap.get(c);

        // Replacement i fills placeholder "$i", in index order. Extra replacements with no
        // matching placeholder change nothing, and placeholders beyond the number of replacements
        // stay in the text as written.
        for (int i = 0; i < replacements.length; ++i) {
            // Replacements are inserted literally, so "$" and "\" in them are kept
            String replacement = replacements[i] == null ? null : Matcher.quoteReplacement(replacements[i]);
            // Passing "$" plus the index through Matcher.quoteReplacement yields a backslash
            // before the dollar sign, which as a regular expression matches a literal "$0", "$1"
            // and so on instead of an end-of-input anchor. Each occurrence of that placeholder is
            // replaced, so a label may repeat it; for example "Playback: Recording '$0'" with
            // "take 2" becomes "Playback: Recording 'take 2'".
            ret = ret.replaceAll(Matcher.quoteReplacement("$" + i), replacement);
        }

        // The result is built from the stored text; the map entry itself is not changed, since
        // Java strings are immutable and replaceAll returns a new string.
        return ret;
    }

    /**
     * Returns the main window title without any further suffix.
     * 
     * @return window title of <code>String</code> type
     */
    public String mainWindowTitle() {
        // The application name is read from Defaults on every call rather than stored in this
        // class, so a later change to that property shows up in the next title built. The property
        // value is cast to String.
        return (String) Defaults.instance.getProperty(StringProperties.APPLICATION_NAME);
    }

    /**
     * Returns the window title for the specified <code>Constants</code> 
     * value, which is the main window title with appended <code>String</code> 
     * of the <code>Constants</code> value.
     * 
     * @param c value of <code>Constants</code>
     * @return window title of <code>String</code> type
     */
    public String asWindowTitle(Constants c) {
        // Joins the application name and the key's label with " - "; with an application name of
        // "App" and LOGIN_WINDOW_TITLE the result is "App - Login". A key with no entry gives
        // null, which string concatenation turns into the text "null".
        return mainWindowTitle() + " - " + label(c);
    }

    /**
     * Returns the window title for the specified <code>String</code> 
     * literal, which is the main window title with appended <code>String</code>
     * literal.
     * 
     * @param labels literal <code>Strings</code>
     * @return window title of <code>String</code> type
     */
    public String asWindowTitle(String... labels) {
        // Starts from the bare application name, so calling this overload with no arguments
        // returns the same value as mainWindowTitle().
        String title = mainWindowTitle();
        // Appends each given string in argument order, each preceded by " - "; with "App" as the
        // name, the arguments "Editor" and "Lecture 1" produce "App - Editor - Lecture 1".
        for (String s : labels) {
            title += " - " + s;
        }
        // The built title is returned as is; a null element among the arguments appears in it as
        // the text "null" through string concatenation.
        return title;
    }
}
