/*
 * A word-list annotation that holds its whole text as one word and shows input-constraint values
 * in readable form.
 */
package datamodels.segment;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import view.models.InputConstraint;

public class LabelingTextAnnotation extends WordListAnnotation {

	public LabelingTextAnnotation(Segment segment, Map<String, Object> yamlObject) {
		super(segment, yamlObject);
	}

	/**
	 * This constructor passes straight to the superclass and does not build the one-word list the
	 * four-argument constructor creates.
	 */
	public LabelingTextAnnotation(Segment segment, SupervisionMode supervisionMode) {
		super("", segment, supervisionMode);
	}
	
	public LabelingTextAnnotation(String text, Segment segment, SupervisionMode supervisionMode) {
		this(text, segment, supervisionMode, DiscreteConfidenceLevel.UNKNOWN);
	}
	
	public LabelingTextAnnotation(String text, Segment segment, SupervisionMode supervisionMode, ConfidenceLevel confidence) {
		super(text, segment, supervisionMode, confidence);
		// The whole text becomes a single Word at position 0, even if it contains spaces.
		List<Word> wordList = new LinkedList<Word>();
		int wordPos = 0;
		Word newWord = new Word(wordPos++);
		newWord.setSegmentAnnotation(this);
		newWord.setText(text);
		wordList.add(newWord);
		wordsList = wordList;
	}

	@Override
	public String getReadableStringRepresentation() {
		String persistentRepresentation = super.getPersistentStringRepresentation();
		// Values not starting with "%" are returned as they are; others are parsed as
		// input-constraint strings.
		if (!persistentRepresentation.startsWith("%")) return persistentRepresentation;
		Object val = null;
		try {
			val = InputConstraint.getValueFromIC(persistentRepresentation);
			InputConstraint.Type type = InputConstraint.getTypeFromIC(persistentRepresentation);
			if (type == InputConstraint.Type.CHECK) {
				StringBuilder sb = new StringBuilder();
				boolean firstItem = true;
				// For CHECK constraints the value is a list, which is joined with ", ", so items a
				// and b read "a, b".
				for (Object item : (List) val) {
					if (firstItem) {
						firstItem = false;
					} else {
						sb.append(", ");
					}
					sb.append(item.toString());
				}
				val = sb.toString();
			}
		} catch (InputConstraint.BadInputConstraintFormat e) {
			e.printStackTrace();
		}
		// If parsing fails before a value is read, the result is an empty string.
		return val == null ? "" : val.toString();
	}
	
	@Override
	public String getPersistentStringRepresentation() {
		return super.getPersistentStringRepresentation();
	}

	@Override
	protected boolean tokensRedundant() {
		return false;
	}

	
}
