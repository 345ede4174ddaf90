/*
 * Holds one word of a transcript: its text, position, optional timing, confidence, word class and
 * the annotation it belongs to. Times are kept internally as whole milliseconds and exposed as
 * seconds, with null meaning unknown. Words come either from a position alone or from a YAML map,
 * and pack writes them back with the same keys the YAML constructor reads. getNormalizedText gives
 * a display form that can hide notation tokens and bracketed variants for imported or hypothesis
 * words.
 */
package datamodels.segment;

import io.yaml.DataPacker;
import io.yaml.YamlUtils;

import java.util.Map;

import org.json.simple.JSONObject;

import properties.Defaults;
import properties.IOProperties;

public class Word implements DataPacker {

	public static enum WordClassEnum {
		LEX, FP // lexical or filled pause;
	}

	/**
	 * Back-reference that starts as null and is set only through setSegmentAnnotation.
	 */
	private SegmentAnnotation segmentAnnotation;

	private String text;
	/**
	 * Millisecond values; null means the time is unknown, and the duration is only meaningful
	 * together with a start time.
	 */
	private Integer timeFromMs = null;
	private Integer durationMs = null;
	private Double confidence = null;

    private boolean importedWord = false;   // true: word belongs to the current(!) asr hypothesis

	private int position; // position of word in the transcript
	/**
	 * Boxed and null until setScoreTablePosition is called.
	 */
	private Integer scoreTablePosition; // position of word in the result table
	private WordClassEnum wordClass;

	public Word(int position) {
		this.position = position;
	}

	/**
	 * Rebuilds a word from the map written by pack; "position" is read through
	 * getMapValueOrException, while every other key has a default.
	 */
	public Word(Map<String, Object> wordYaml) {
		this.position = Integer.valueOf(YamlUtils.getMapValueOrException(wordYaml, "position").toString());
		this.text = YamlUtils.getMapValueOrDefault(wordYaml, "value", "").toString();

		// The "isFiller" value is cast directly, so it must be a Boolean if present; absent means
		// a lexical word.
		if ((Boolean)YamlUtils.getMapValueOrDefault(wordYaml, "isFiller", false)) {
			wordClass = WordClassEnum.FP;
		} else {
			wordClass = WordClassEnum.LEX;
		}

		// -1 means the time is absent, so a negative start leaves both times null. For example,
		// start 1200 and stop 1750 give a duration of 550 ms.
		timeFromMs = Integer.valueOf(YamlUtils.getMapValueOrDefault(wordYaml, "startOffsetMs", -1).toString());
		if (timeFromMs >= 0) {
			int timeTo = Integer.valueOf(YamlUtils.getMapValueOrDefault(wordYaml, "stopOffsetMs", -1).toString());
			if (timeTo >= 0) durationMs = timeTo - timeFromMs;
		} else timeFromMs = null;

		try {
			// A missing confidence defaults to an empty string, which fails parsing and leaves
			// confidence null.
			confidence = Double.valueOf(YamlUtils.getMapValueOrDefault(wordYaml, "confidence", "").toString());
		} catch (NumberFormatException e) {
			confidence = null;
		}
	}

	public SegmentAnnotation getSegmentAnnotation() {
		return segmentAnnotation;
	}

	public void setSegmentAnnotation(SegmentAnnotation segmentAnnotation) {
		this.segmentAnnotation = segmentAnnotation;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Unboxes the Integer field, so calling this before setScoreTablePosition throws
	 * NullPointerException.
	 */
	public int getScoreTablePosition() {
		return scoreTablePosition;
	}

	public void setScoreTablePosition(int scoreTablePosition) {
		this.scoreTablePosition = scoreTablePosition;
	}

	public Double getTimeFrom() {
        if (timeFromMs == null) return null;
		return ((double)timeFromMs) / 1000;
	}

	public void setTimeFrom(Double timeFrom) {
        if (timeFrom == null) {
            timeFromMs = null;
        } else {
            // The cast truncates toward zero, so 0.0015 seconds is stored as 1 ms.
            this.timeFromMs = (int)(timeFrom * 1000);
        }
	}

	public Double getDuration() {
        if (durationMs == null) return null;
		return ((double)durationMs) / 1000;
	}

	public void setDuration(Double duration) {
        if (duration == null) {
            durationMs = null;
        } else {
            this.durationMs = (int)(duration * 1000);
        }
	}

	public Double getConfidence() {
		return confidence;
	}

	public void setConfidence(Double confidence) {
		this.confidence = confidence;
	}

	public WordClassEnum getWordClass() {
		return wordClass;
	}

	public void setWordClass(WordClassEnum wordClass) {
		this.wordClass = wordClass;
	}

    public boolean isImportedWord() {
        return importedWord;
    }

    public void setImportedWord(boolean val) {
        this.importedWord = val;
    }

	/**
	 * End time in seconds, e.g. a start of 1000 ms and duration of 500 ms give 1.5; null if either
	 * part is unknown.
	 */
	public Double getTimeTo() {
		if (getTimeFrom() != null && getDuration() != null) {
			return getTimeFrom() + getDuration();
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		// Debug form joined by underscores; text "hello", start 1000 ms, duration 500 ms and
		// confidence 0.9 give "word_hello_1.0_1.5_c0.9".
		StringBuilder sbRet = new StringBuilder("word");
		if (text != null) sbRet.append("_" + text);
		if (timeFromMs != null) sbRet.append("_" + getTimeFrom());
		if (timeFromMs != null && durationMs != null) sbRet.append("_" + (getTimeFrom() + getDuration()));
		if (confidence != null) sbRet.append("_c" + confidence);
		return sbRet.toString();
	}

    /**
     *  get the word text representation
     *
     * @param isHypo true = text is from initial hypothesis
     * @return the text, or an empty string for notation tokens
     */
    public String getNormalizedText(boolean isHypo) {
        // The isHypo flag and importedWord both switch on the same filtering below.
        if (text == null) return "";

        // no text notation
        if (( importedWord || isHypo) && (text.startsWith("$") || text.startsWith("<")))
            return "";
        else {
            try {
                // The property defaults to true; when on, only text before the first "(" is kept,
                // so "read(2)" becomes "read", and a NullPointerException from the lookup falls
                // through to returning the full text.
                if ((Boolean) Defaults.instance.getProperty(IOProperties.HIDE_JANUS_PRONUNCIATION_VARIANTS, true) &&
                        (importedWord || isHypo) ) {
                    return text.split("\\(")[0];
                } else {
                    return text;
                }
            } catch (NullPointerException npe) {
                // nop
            }
        }
        return text;
    }

    @Override
    public Object pack() {
        JSONObject map = new JSONObject();
        map.put("value", YamlUtils.stringOrEmpty(text));
        map.put("position", position);
        if (wordClass == WordClassEnum.FP) {
            map.put("isFiller", true);
        }

        // Times are written only when both start and duration exist, so a word with only a start
        // time loses it on a pack and reload.
        if ((timeFromMs != null) && (durationMs != null)) {
            map.put("startOffsetMs", timeFromMs);
            map.put("stopOffsetMs", (timeFromMs + durationMs));
        }

        if (confidence != null) {
            // Stored as a string; the constructor parses it back with Double.valueOf, so numbers
            // in either form are accepted.
            map.put("confidence", confidence.toString());
        }
        return map;
    }
}
