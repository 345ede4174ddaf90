package datamodels.segment;

import io.yaml.YamlFormatException;
import io.yaml.YamlUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;

import properties.Defaults;
import properties.IOProperties;

/**
 *
 * An annotation, consisting of isolated words, and a confidence.
 * Basically, an array of Word objects with additional annotation(s).
 *
 */
public class WordListAnnotation extends SerializingSegmentAnnotation {
	
	
	/** The confidence of the word-list annotation. */
	private ConfidenceLevel confidence=DiscreteConfidenceLevel.UNKNOWN;
	
	/** The list of words in this annotation. */
	List<Word> wordsList = null;

	
	
	/** Constructs an empty word list annotation with the given supervision mode.
	 * 
	 * @param segment The segment this annotation is attached to.
	 * @param supervisionMode The supervision mode of this annotation.
	 */
	public WordListAnnotation(Segment segment, SupervisionMode supervisionMode) {
		this("", segment, supervisionMode); // Will create an empty word list
	}
	
	/** Constructs a word list annotation from the given words.
	 * 
	 * @param wordsList The list of words.
	 * @param segment The segment this annotation will be attached to.
	 * @param supervisionMode The supervision mode of this annotation.
	 * @param sort Whether the words in the word list should be ordered according to their time interval.
	 */
	public WordListAnnotation(List<Word> wordsList, Segment segment, SupervisionMode supervisionMode, boolean sort) {
		
		// The caller's list is kept, not copied, so the sort below reorders that same list and
		// later changes by the caller show up here.
		this.wordsList = wordsList;
		this.segment = segment;
		this.mode = supervisionMode;
		
		// Set segment annotation of each word. 
		for (Word w : wordsList) {
			// Back-references are set before sorting; sorting moves words but keeps them attached.
			w.setSegmentAnnotation(this);
		}
		
		if (sort) {
			this.orderWordsByTime();
		}
	}
	
	/**
	 * Defaults to sorting the given words by time.
	 */
	public WordListAnnotation(List<Word> wordsList, Segment segment, SupervisionMode supervisionMode) {
		this(wordsList, segment, supervisionMode, true);
	}

	
	public WordListAnnotation(Segment segment, Map<String, Object> yamlObject) {
		
		readYamlMetainfo(segment, yamlObject);

		// Words come from the non-empty "tokens" list when present, otherwise from
		// "readableString".
		wordsList = new LinkedList<Word>();
		
		// If there are no data, read the string representation.
		if (((List<Object>)YamlUtils.getMapValueOrDefault(yamlObject, "tokens", Collections.emptyList())).size() == 0) {
			
			String readableString = (String) yamlObject.get("readableString");
			// Splitting on one whitespace character gives an empty word for each extra space, e.g.
			// "a  b" yields "a", "", "b".
			String[] wordsStrings = readableString.split("\\s");
			
			// Positions follow string order from 0 and serve as the sort fallback for these
			// untimed words.
			int wordIndex = 0;
			
			for (String wordString : wordsStrings) {
				Word newWord = new Word(wordIndex++);
				newWord.setText(wordString);
				wordsList.add(newWord);
			}
		}
		else {
		
			try {
				// If the data are not empty, read them with the help of the word constructor.
				for (Object wordMapObject : (List<Object>)YamlUtils.getMapValueOrDefault(yamlObject, "tokens", Collections.emptyList())) {
					wordsList.add(new Word((Map<String, Object>) wordMapObject));
				}
			}
			catch (ClassCastException e) {
				throw new YamlFormatException();
			}
		}


		// Set segment annotation of each word.
		for (Word w : wordsList) {
			w.setSegmentAnnotation(this);
		}

		// Words read from YAML are always put in time order, whatever order the file lists them
		// in.
		this.orderWordsByTime();
	}

	
	// Mixing timed and untimed words can break the transitivity of this ordering.
	private void orderWordsByTime() {
		
		// Collections.sort is stable, so words with equal midpoints or equal positions keep their
		// list order.
		Collections.sort(wordsList, new Comparator<Word>() {
			@Override
			public int compare(Word o1, Word o2) {
				
				// If either word lacks a start or end time, only the positions are compared.
				if (o1.getTimeFrom() == null || o1.getTimeTo() == null || 
						o2.getTimeFrom() == null || o2.getTimeTo() == null) {
					// no time information to tell which is first; comparing based on position
					return new Integer(o1.getPosition()).compareTo(o2.getPosition());
				}
				
				// Words are ordered by midpoint, not start: 0.0 to 2.0 (midpoint 1.0) sorts after
				// 0.5 to 0.9 (midpoint 0.7).
				Double w1time = ((o1.getTimeFrom().doubleValue() + o1.getTimeTo().doubleValue()) / 2.0);
				Double w2time = ((o2.getTimeFrom().doubleValue() + o2.getTimeTo().doubleValue()) / 2.0);
				
				return w1time.compareTo(w2time);
			}
		});
	}
	
	@Override
	public boolean isActiveAnnotation() {
		if (segment.getActiveSupervisionMode() == this.mode) {
			return true;
		}
		return false;
	}
	
	
	/** Basic constructor. Splits the string on white spaces and creates corresponding words. */
	public WordListAnnotation(String fixedRepresentationString, Segment segment, SupervisionMode supervisionMode) {
		
		// Unpack the fixed representation of word list into a list of words.
		List<Word> wordList = new LinkedList<Word>();
		// Empty String or String containing just white space characters: create no words.
		if (!fixedRepresentationString.matches("^\\s*$")) {
			// The whitespace-only check above keeps this split from producing only empty words;
			// leading whitespace still gives an empty first word.
			String[] newWordStrings = fixedRepresentationString.split("\\s");
			int wordPos = 0;
			for (String wordString : newWordStrings) {
				Word newWord = new Word(wordPos++); // Increment position by one.
				newWord.setSegmentAnnotation(this); // Set new word's segment annotation.
				newWord.setText(wordString);
	
				wordList.add(newWord);
			}
		}
		
		wordsList = wordList;
		// Confidence keeps its field default, UNKNOWN.
		mode = supervisionMode;
		this.segment = segment;
	}	
	
	
	/** Basic constructor with confidence level. Splits the string on white spaces and creates corresponding words. */
	public WordListAnnotation(String fixedRepresentationString, Segment segment, SupervisionMode supervisionMode, ConfidenceLevel conf) {
		
		// Unpack the fixed representation of word list into a list of words.
		List<Word> wordList = new LinkedList<Word>();
		int wordPos = 0;
		// Empty String or String containing just white space characters: create no words.
		if (!fixedRepresentationString.matches("^\\s*$")) {
			String[] newWordStrings = fixedRepresentationString.split("\\s");

			for (String wordString : newWordStrings) {
				Word newWord = new Word(wordPos++); // Increment position by one.
				newWord.setSegmentAnnotation(this); // Set new word's segment annotation.
				newWord.setText(wordString);
				wordList.add(newWord);
			}
		}
		
		this.wordsList = wordList;
		this.mode = supervisionMode;
		this.segment = segment;
		// Assigned directly, so a null passed here is stored as null, unlike in setConfidence.
		this.confidence = conf;
	}
	
	
	/* (non-Javadoc)
	 * @see datamodels.segment.SegmentAnnotation#getMode()
	 */
	@Override
	public SupervisionMode getMode(){
		return mode;
	}
	
	/** Returns the list of words representing this word list annotation. */
	public List<Word> getWordsList() {
		// Returns the live list; changes made through it change this annotation.
		return wordsList;
	}
	
	/** Sets the list of words to be represented by this word list annotation. */
	public void setWordsList(List<Word> list) {
		// The new list is neither sorted nor given back-references to this annotation.
		wordsList = list;
	}
	
	/** Adds a new word to the list of words representing the annotation. */
	public void addWord(Word word) {
		// The list can be null after setWordsList(null), so it is created on demand.
		if (wordsList == null) {
			wordsList = new LinkedList<Word>();
		}
		wordsList.add(word);
	}
	
	/** Re-constructs the string representation of the word list. */
	private String getStringRepresentation() {
		
		StringBuilder sb = new StringBuilder();
		boolean isFirstWord=true;
		// Hypotheses ask each word for its hypothesis form of normalized text.
		boolean isHypo = ( this.getMode()==SupervisionMode.HYPOTHESIS );
		
		for (Word word : wordsList) {
			
			if (isFirstWord) {
				isFirstWord=false;
			}
			else {
				sb.append(" ");
			}
			
			sb.append( word.getNormalizedText(isHypo) );
		}
		
		// Whitespace runs are collapsed but not trimmed, e.g. words "a", "", "b" give "a b", while
		// "", "a" give " a".
		return( sb.toString().replaceAll("\\s+", " ") );
	}

	@Override
	public String getReadableStringRepresentation() {
		return getStringRepresentation();
	}
	
	@Override
	public String getPersistentStringRepresentation() {
		return getStringRepresentation();
	}

	@Override
	public ConfidenceLevel getConfidence() {
		return confidence;
	}


	@Override
	public void setConfidence( ConfidenceLevel confidence ) {
		// A null confidence is stored as UNKNOWN, so getConfidence never returns null after this
		// call.
		if( confidence==null ) this.confidence = DiscreteConfidenceLevel.UNKNOWN;
		else this.confidence = confidence;
	}

	public void inferConfidenceFromHypo( IOProperties.SegmentMeanEnum method ) {
		// Valid only on hypotheses; measure sequence probability from words confidences
		if( wordsList==null )return;

		// The kind of mean is chosen by the SEGMENT_MEAN property. If no word has a confidence,
		// the annotation's confidence stays unchanged.
		if ( Defaults.instance.getProperty(IOProperties.SEGMENT_MEAN)==IOProperties.SegmentMeanEnum.GEOMETRIC_MEAN) {
			//	Compute the product of probabilities, then apply (TL)geometric mean
			double sConf = 1.0; int counter = 0;

			for( Word w : wordsList ) {
				if( w.getConfidence()!=null ) {
					sConf *= w.getConfidence();
					counter++;
				}
			}
			if( counter > 0 ) {
				// The exponent uses all words, including those without a confidence: 0.8, 0.5 and
				// one missing give 0.4^(1/3), about 0.737. The cast makes the division
				// floating-point; integer 1/n would give exponent 0.
				sConf = Math.pow(sConf, (double) 1/wordsList.size() ); // geometric mean
				setConfidence(new ProbabilisticConfidenceLevel( (float) sConf) );
			} 

		} else if( Defaults.instance.getProperty(IOProperties.SEGMENT_MEAN)==IOProperties.SegmentMeanEnum.ARITHMETIC_MEAN ){

			//	Compute the sum of probabilities, then apply (TL)arithmetic mean
			double sConf = 0.0; int counter = 0;

			if( wordsList != null ) {
				for( Word w : wordsList ) {
					if( w.getConfidence()!=null ) {
						sConf += w.getConfidence();
						counter++;
					}
				}	
			}
			if( counter > 0 ) {
				// The divisor counts all words: 0.8, 0.5 and one missing give 1.3/3, about 0.433.
				sConf = sConf / (double) wordsList.size() ; // arithmetic mean
				try {
					setConfidence( new ProbabilisticConfidenceLevel( (float) sConf ) );
				}
				catch ( IllegalArgumentException e ) { // confidence is left unchanged if the mean is rejected
				}
			}
		} else {
			// Any other property value is rejected.
			throw new UnsupportedOperationException();
		}
	}


	@Override
	public Segment getSegment() {
		return segment;
	}

	/** 
	 * Returns the number of potential annotation modifications.
	 * 
	 * @return Number of words in this annotation.
	 */
	@Override
	public int getNumPotentialEdits() {
		return wordsList.size();
	}
	
	@Override
	protected JSONArray tokensToYaml() {
		JSONArray list = new JSONArray();
		// One packed entry per word, in current list order.
		for (Word word : wordsList) {
			list.add(word.pack());
		}
		return list;
	}
	
	@Override
	protected boolean tokensRedundant() {
		// are tokens redundant given word-list text, confidence and readableString?
		for (Word word : wordsList) {
			// Tokens can be left out only when no word carries a confidence or a duration beyond
			// its text.
			if (word.getConfidence() != null || word.getDuration() != null) {
				return false;
			}
		}
		return true;
	}
}
