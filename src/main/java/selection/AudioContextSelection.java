package selection;

import datamodels.SpeechAudio;

/**
 * For showing the context with highlighting of the inner segment, this represents context and emphasized time of an
 * audio file.
 *
 *
 */
public class AudioContextSelection extends AudioSelection {

	/**
	 * The emphasized range lies inside the context range held by the superclass; the constructor
	 * does not check that it does.
	 */
	protected final Double emphasisTimeFrom;
	protected final Double emphasisTimeTo;

	public AudioContextSelection(SpeechAudio speechAudio, Double emphasisTimeFrom, Double emphasisTimeTo, Double contextFromSec, Double contextToSec) {
		super(speechAudio, contextFromSec, contextToSec);
		this.emphasisTimeFrom = emphasisTimeFrom;
		this.emphasisTimeTo = emphasisTimeTo;
	}

	public Double getEmphasisTimeFrom() {
		return emphasisTimeFrom;
	}

	public Double getEmphasisTimeTo() {
		return emphasisTimeTo;
	}

}
