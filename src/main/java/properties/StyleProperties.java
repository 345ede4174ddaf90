/*
 * Default colours and the HTML font face for the segment and waveform views, with the constants
 * serving as property keys. The type parameter is Object because one entry is a String while the
 * rest are colours.
 */
package properties;

import java.awt.Color;
import java.awt.SystemColor;

public enum StyleProperties implements Property<Object> {

	HIGHLIGHT_SEGMENT_BACKGROUND_COLOR(new Color(147, 205, 255)),
	SEGMENT_BACKGROUND_COLOR(Color.white),
	SEGMENT_DISABLED_BACKGROUND_COLOR(Color.lightGray),
	SEGMENT_TEXT_COLOR(Color.black),
	SEGMENT_LABELING_COLOR(Color.blue),
	
	BORDER_CORRECT_COLOR(new Color(154, 154, 154)),
	BORDER_HIGHLIGHT_COLOR(new Color(0xff, 0xaf, 24)),
	BORDER_ERROR_COLOR(new Color(255, 108, 22)),
	
	// TODO Merge with BORDER_ERROR_COLOR?
	WAVE_CURSOR_COLOR(new Color(255, 108, 22)),
	
	WAVE_FORM_SPEECH_COLOR(new Color(0xff, 0xaf, 24)),
	WAVE_FORM_COLOR(new Color(0xff, 0xe4, 0xa8)),
	WAVE_HIGHLIGHT_COLOR(new Color(147, 205, 255)),
	WAVE_NONEMPHASIS_HIGHLIGHT_COLOR(new Color(0xd3, 0xe4, 0xf2)),
	/**
	 * SystemColor.window follows the platform's window background instead of a fixed value.
	 */
	WAVE_BACKGROUND_COLOR(SystemColor.window),
	SEGMENT_LIST_COLOR(SystemColor.window),
	
	HTML_FONT_FACE("helvetica"),

	;
	
	private Object value;

	@Override
	public Object getDefaultPropertyValue() {
		return value;
	}

	StyleProperties(Object value) {
		this.value = value;
	}
}
