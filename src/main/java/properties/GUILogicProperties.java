package properties;

/**
 * Window sizes here are in pixels; VISIBLE_DURATION is a Float, while most other values are
 * Integers and ZOOM_FACTOR is a Double. A type restriction compares exact classes, so an override
 * must keep the same boxed type.
 */
public enum GUILogicProperties implements Property<Object>{

	/**
	 * How long to display speech segments at once, in seconds
	 */
	VISIBLE_DURATION(18f),

	/**
	 * Horizontal resolution in waveform and accompanying text panels
	 */
	X_RESOLUTION(600),

	/**
	 * Determines how many pixels to use per second of audio data
	 */
	WAVEFORM_PIXELS_PER_SEC(50),

	/**
	 * The resolution of the scroll slider between segments
	 */
	SCROLL_SLIDER_RESOLUTION(10000),

	SEGMENT_PANEL_BORDER_WIDTH(2),

	/**
	 * The factor by which to boost all horizontal dimensions of the main
	 * window's text panel when Zoom In is pushed.
	 */
	ZOOM_FACTOR(2.5),
	
	/**
	 * What width of the viewport should remain between the left border of the
	 * viewport and the left border of the current segment box.
	 */
	PREFERRED_MARGIN_BEFORE_CURRENT_SEGMENT(0.2),
	
	
	
	TYPING_INITIALLY_SELECTS_ALL_WORDS(false),
	
	DISPLAY_SEGMENT_USER_HINTS(false),
	
	FONT_SIZE(12),
	
	LOGIN_WINDOW_HEIGHT(250),
	LOGIN_WINDOW_WIDTH(500),

	BUDGET_CHOOSER_PREP_WIDTH(400),
	BUDGET_CHOOSER_PREP_HEIGHT(200),
	
	BUDGET_CHOOSER_WITH_GRAPH_WIDTH(500),
	BUDGET_CHOOSER_WITH_GRAPH_HEIGHT(400),

	MAIN_WINDOW_WIDTH(1000),
	MAIN_WINDOW_HEIGHT(750)

	;

	private Object value;

	@Override
	public Object getDefaultPropertyValue() {
		return value;
	}

	GUILogicProperties(Object value) {
		this.value = value;
	}

}
