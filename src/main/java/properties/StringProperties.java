/*
 * Default user-visible texts, one per constant, where the constant serves as the property key.
 * Because the enum implements Property<String>, getDefaultPropertyValue returns a String with no
 * cast needed. Defaults copies these texts into its shared collection, where other code can
 * replace them per key.
 */
package properties;

public enum StringProperties implements Property<String>{

	
	APPLICATION_NAME("Transcription Tool"), 
	DISTRIBUTION_NAME("unspecified"),
	
	LECTURES_AVAILABLE("To be transcribed"), 
	LECTURES_FINISHED("Transcription completed"), 
	START_TRANSCRIPTION("Start transcription"),
	TRANSCRIPTION_MENU("Transcription"),
	OPEN_TRANSCRIPTION("Open transcription"),
	PROJECT_INFO_LABEL("Lecture info"),
	
	/**
	 * Two constants on one line; lookups use the constants as keys, so their order has no effect.
	 */
	SUPPLEMENTARY_TEXT_LABEL("Supplementary Text"), USERNAME_LABEL("User Name"), 
	
	/**
	 * A headline for parts of the GUI that should be extended by information about how many segments were already edited
	 */ 
	EDITED_SEGS("transcribed"), 
	
	/**
	 * The help message explaining how to transcribe
	 */
	HELP_MESSAGE("To transcribe, click in a segment box to play the corresponding audio part, and type what you hear.\n" +
			"Use the audio controls Play/Replay/Stop if you need to listen again.\n\n" +
			"If a box is to small to show all the text, you can click Zoom In.\n\n" +
			"You may enable or disable the waveform on the left via \"Show Wave\".\n" +
			"If the waveform is shown, you can click on it to start audio playback from that position.\n\n" +
			"Advanced users may want to try the keyboard shortcuts.\n" +
			"Just drag the panel on the right via the arrows to display the information,\nand use Application -> Configure Keyboard Shortcuts for Customization");
	;

	/**
	 * Set once by the constructor, and the code here never changes it afterwards.
	 */
	private String value;

	@Override
	public String getDefaultPropertyValue() {
		return value;
	}

	StringProperties(String value) {
		this.value = value;
	}
}
