package datamodels.segment;

import io.yaml.YamlFormatException;
import io.yaml.YamlUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;

/**
 * An word-segmentation annotation, represents how a given character 
 * in a fixed representation is segmented into words by different transcriber.
 * 
 * Is given as a [String] where each character represents one character of 
 * the utterance's fixed representation and is annotated with its segmentation.
 * Currently, '-' represent word-internal character, 
 *  '|' represent the segmentation between two words
 *  and '?' represents the situation where the transcribers are unsure about segmentation. 
 */
public class WordSegmentationAnnotation extends SerializingSegmentAnnotation {
	
	
	/**
	 * Enumeration of the determiners for word segmentation.
	 *
	 */
	public enum WordSegmentDeterminer {
		/**
		 * Lookups during parsing pass one character at a time, so only the one-character
		 * representations can match there.
		 */
		NO_QUERY(""),
		QUERY("!"),
		UNSURE("?"),
		SEGMENT_BREAK("|"), 
		NO_SEGMENT_BREAK("-");
		
		
		/** The string representation of the word segment determiner. */
		private final String stringRepr;
		
		private WordSegmentDeterminer(String repr) {
			this.stringRepr = repr;
		}
		
		/** Returns the string representation of the word segment determiner. */
		public String stringRepr() {
			return stringRepr;
		}
		
		/**
		 * Checks whether a given string is a valid determiner string 
		 * or not and returns the determiner or null respectively.
		 * 
		 * @param string The string to be tested/converted.
		 * @return The corresponding determiner or null.
		 */
		public static WordSegmentDeterminer getDeterminerForStringOrNull(String string) {

			// Sort the enum constants from longest to shortest sequence.
			List<WordSegmentDeterminer> list = Arrays.asList(WordSegmentDeterminer.values());
			// values() returns a new array on each call, so sorting this fixed-size view changes
			// no shared state. The sort is redone on every lookup.
			Collections.sort(list, new Comparator<WordSegmentDeterminer>() {
				@Override
				public int compare(WordSegmentDeterminer o1, WordSegmentDeterminer o2) {
					return new Integer(o2.stringRepr.length()).compareTo(o1.stringRepr.length());
				}	
			});
			
			// Matching uses exact equality, so the order decides nothing while all representations
			// differ.
			for (WordSegmentDeterminer determiner : list) {
				if (determiner.stringRepr.equals(string)) {
					return determiner;
				}
			}
			// Also reached for a null argument, because equals(null) is false.
			return null;
		}
	}
	
	/**
	 * Represents either a word segmentation character (represented 
	 * internally by a String) or a word segmentation determiner.
	 *
	 */
	public static class WordSegmentationCharacter {
	
		/** The determiner of the segmentation character or null. */
		private final WordSegmentDeterminer determiner;

		/** The raw string representation of the segmentation character. */
		private final String characterString;
		
		/**
		 * Constructor for a non-determiner character.
		 * @param characterString The string representation of the character.
		 */
		public WordSegmentationCharacter(String characterString) {
			// determiner stays null, which is what isDeterminer tests.
			this.determiner = null;
			this.characterString = characterString;
		}
		
		/**
		 * Constructor for a determiner character.
		 * @param determiner The determiner to be represented by the character.
		 */
		public WordSegmentationCharacter(WordSegmentDeterminer determiner) {
			this.determiner = determiner;
			this.characterString = null;
		}
		
		/**
		 * Returns whether the character is a determiner or not.
		 * 
		 * @return True if the character is a determiner, false otherwise.
		 */
		public boolean isDeterminer() {
			if (determiner != null) {
				return true;
			}
			return false;
		}
		
		/**
		 * Returns the determiner represented by the character.
		 * 
		 * @return The determiner represented by the character or null.
		 */
		public WordSegmentDeterminer getDeterminer() {
			return determiner;
		}
		
		/**
		 * Returns the string representation of the character.
		 * 
		 * @return The string representation of the character.
		 */
		public String getStringRepresentation() {
			if (isDeterminer())
				return determiner.stringRepr();
			else
				return characterString;
		}
		
		@Override
		public String toString() {
			if (isDeterminer()) {
				// Angle brackets tell a determiner such as "<|>" apart from a literal, escaped
				// "|".
				return new StringBuilder("<").append(getStringRepresentation()).append(">").toString();
			}
			else {
				return getStringRepresentation();
			}
		}
	}
	
	
	/** The confidence of the word-segmentation annotation. */
	private ConfidenceLevel confidence = DiscreteConfidenceLevel.UNKNOWN;
	
	/** Number of determiner positions (potential edit positions). */
	private int numEditPositions;
	
	/** The list of segmentation character representing this word segmentation annotation. */
	private List<WordSegmentationCharacter> charactersList;
	
	/** The readable string representation of the word segmentated transcription. */
	private String readibleString;
	
	

	
	/** 
	 * Constructor from an escaped segmentation string.
	 * Computes the segmentation character array.
	 * @param escapedQuery Segmentation string with backslash escapes.
	 * @param segment The segment that is annotated by this word segmentation.
	 * @param supervisionMode The supervision mode of this annotation.
	 */
	public WordSegmentationAnnotation(String escapedQuery, Segment segment, SupervisionMode supervisionMode) {
		// Sets the character list, the readable string and the edit count together. Confidence
		// stays UNKNOWN.
		computeSegmentationCharacters(escapedQuery);
		this.segment = segment;
		mode = supervisionMode;
	}
	
	
	/** 
	 * Constructor from an escaped segmentation string with confidence information.
	 * Computes the segmentation character array.
	 * @param escapedQuery Segmentation string with backslash escapes.
	 * @param segment The segment that is annotated by this word segmentation.
	 * @param supervisionMode The supervision mode of this annotation.
	 * @param confidence The confidence of this annotation.
	 */
	public WordSegmentationAnnotation(String escapedQuery, Segment segment, SupervisionMode supervisionMode, ConfidenceLevel confidence) {
		computeSegmentationCharacters(escapedQuery);
		this.segment = segment;
		this.mode = supervisionMode;
		// Assigned directly, so a null passed here is stored as null, unlike in setConfidence.
		this.confidence = confidence;
	}
	
	
	/**
	 * Constructor for annotations read from a YAML map object.
	 * 
	 * @param yamlObject The YAML map object.
	 * @param segment The segment whose transcription is to 
	 * be segmented with this word segmentation annotation.
	 */
	public WordSegmentationAnnotation(Map<String, Object> yamlObject, Segment segment) {
		
		readYamlMetainfo(segment, yamlObject);

		try {
			// Read words and compute the segmentation string...
			
			String wordText;
			
			// If there are no data, read the string representation.
			if (!yamlObject.containsKey("tokens")) {
				
				wordText = (String) yamlObject.get("readableString");
			}
			else {
				// Read data...
				List<Object> yamlWords = (List<Object>) YamlUtils.getMapValueOrDefault(yamlObject, "tokens", Collections.emptyList());

				// We can't handle anything more than one word...
				if (yamlWords.size() != 1) {
					throw new YamlFormatException();
				}
				else {
					// The single token's text is read as the escaped segmentation string, matching
					// what tokensToYaml writes.
					wordText = (new Word((Map<String, Object>)yamlWords.get(0))).getText();
				}
			}
			
			// ... compute segmentation
			computeSegmentationCharacters(wordText);
		}
		catch (ClassCastException e) {
			throw new YamlFormatException();
		}
	}
	
	
	/**
	 * Copy constructor that only changes the supervision mode of the old annotation to the new one.
	 * 
	 * @param annotationToCopy The annotation to be copied. 
	 * @param newSupervisionMode The new supervision mode.
	 */
	public WordSegmentationAnnotation(WordSegmentationAnnotation annotationToCopy, SupervisionMode newSupervisionMode) {
		this.mode = newSupervisionMode;
		this.confidence = annotationToCopy.confidence;
		this.segment = annotationToCopy.segment;
		// The character list is shared, not copied. This class replaces the list only in
		// computeSegmentationCharacters and hands it out only as an unmodifiable view.
		this.charactersList = annotationToCopy.charactersList;
		this.readibleString = annotationToCopy.readibleString;
		this.numEditPositions = annotationToCopy.numEditPositions;
	}
	
	
	
	@Override
	public boolean isActiveAnnotation() {
		if (segment.getActiveSupervisionMode() == this.mode) {
			return true;
		}
		return false;
	}
	
	/**
	 * Computes the segmentation character array from a given escaped string representation.
	 * 
	 * @param escaped_seg_query Segmentation string with backslash escapes.
	 */
	private void computeSegmentationCharacters(String escaped_seg_query) {
		
		// Each character is taken as one UTF-16 unit. Example: a|b\-c yields a, <|>, b, -, c,
		// readable string "ab-c", and one edit position.
		charactersList = new LinkedList<WordSegmentationCharacter>();
		
		StringBuilder sb = new StringBuilder();
		
		boolean escaping = false;
		// Reset because the loop only increments it.
		numEditPositions = 0;
		
		for (int i = 0; i < escaped_seg_query.length(); ++i) {
			
			String singleCharacter = escaped_seg_query.substring(i, i + 1);
			
			// Catch ESCAPED_CHARACTER sequences.
			if (escaping) {
				charactersList.add(new WordSegmentationCharacter(singleCharacter));
				sb.append(singleCharacter);
				escaping = false;
			}
			else if ("\\".equals(singleCharacter)) {
				// The backslash itself is dropped. A backslash at the very end escapes nothing and
				// leaves no trace.
				escaping = true;
			}
			else {
				WordSegmentDeterminer determiner = WordSegmentDeterminer.getDeterminerForStringOrNull(singleCharacter);
				if (determiner != null) {
					charactersList.add(new WordSegmentationCharacter(determiner));
					// Unescaped determiners are counted as edit positions and kept out of the
					// readable string.
					++numEditPositions;
				}
				else {
					charactersList.add(new WordSegmentationCharacter(singleCharacter));
					sb.append(singleCharacter);
				}
			}
		}
		readibleString = sb.toString();
	}
	
	
	@Override
	public String getReadableStringRepresentation() {
		return readibleString;
	}
	
	
	/**
	 * Returns an immutable List view of this word segmentation transcription.
	 * The list contains objects {@link WordSegmentationCharacter}.
	 * 
	 * @return A list representation of the escaped word segmentation query. 
	 */
	public List<WordSegmentationCharacter> getSegmentationCharacters() {
		return Collections.unmodifiableList(charactersList);
	}
	
	
	@Override
	public String getPersistentStringRepresentation() {
		StringBuilder sb = new StringBuilder();
		for (WordSegmentationCharacter c : charactersList) {
			if (c.isDeterminer()) {
				sb.append(c.getStringRepresentation());
			}
			else {
				// A literal character that equals a determiner or a backslash gets a backslash, so
				// parsing the result does not turn it into a determiner or an escape.
				if (WordSegmentDeterminer.getDeterminerForStringOrNull(c.getStringRepresentation()) != null
						|| "\\".equals(c.getStringRepresentation())) {
					sb.append("\\");
				}
				sb.append(c.getStringRepresentation());
			}
		}
		return sb.toString();
	}

	@Override
	public SupervisionMode getMode() {
		return this.mode;
	}
	
	
	@Override
	public ConfidenceLevel getConfidence() {
		return confidence;
	}


	@Override
	public void setConfidence(ConfidenceLevel confidence) {
		if(confidence == null) {
			this.confidence = DiscreteConfidenceLevel.UNKNOWN;
		}
		else {
			this.confidence = confidence;
		}
	}

	@Override
	public Segment getSegment() {
		return segment;
	}

	/** 
	 * Returns the number of potential annotation modifications.
	 * 
	 * @return Number of modifiable positions in this annotation.
	 */
	@Override
	public int getNumPotentialEdits() {
		return numEditPositions;
	}
	
	@Override
	protected JSONArray tokensToYaml() {
		JSONArray list = new JSONArray();
		Map<String,Object> map = new HashMap<String,Object>();
		// Always exactly one token at position 0, which is the shape the YAML constructor
		// requires.
		map.put("position", 0L);
		map.put("value", getPersistentStringRepresentation() );
		list.add(map);
		return list;
	}
	
	@Override
	protected boolean tokensRedundant() {
		// wordsegmentationannotation doesn't feature any redundancy that is not in readableString!
		return false;
	}	
	
}
