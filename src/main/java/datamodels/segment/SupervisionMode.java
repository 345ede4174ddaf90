/*
 * Maps each kind of segment annotation to how it is saved and loaded, so callers can choose a
 * reader or writer from the mode alone. Each constant carries a persisted identifier, a default
 * creator and a content type, and supplies its own display label, XML reader, XML writer and YAML
 * reader. The four transcript-style modes write and read a list of word tokens, while the three
 * word-segmentation modes store one URL-encoded string in a "value" attribute. Readers resolve the
 * stored "mode" attribute back to a constant through getModeForIdentifier and may mark that mode
 * as active on the segment, and writers emit the same attributes so saving and loading stay
 * symmetric.
 */
package datamodels.segment;

import datamodels.ContentTypes;
import datamodels.Project;
import datamodels.ProjectFactory;

import io.XmlImporter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import view.GUILabels;

/**
 * Constructor arguments are, in order, the identifier written to files, the default creator and
 * the content type; toString is overridden per constant to return a GUI label, so persistence code
 * must use getIdentifier rather than toString.
 */
public enum SupervisionMode {
	/**
	 * Reads and writes word-token XML, and builds a WordListAnnotation from YAML.
	 */
	HYPOTHESIS("asr-hypothesis", "machine", ContentTypes.TRANSCRIPTION) {
		@Override
		public String toString() {
			return GUILabels.instance().label(GUILabels.Constants.INITIAL_HYPOTHESIS);
		}

		@Override
		public SegmentAnnotation readAnnotationFromXml(Element xmlElement, Segment segment) {
			return SupervisionMode.readWordListAnnotationFromXml(xmlElement, segment);
		}
		
		@Override
		public Element createTranscriptXmlElement(Document xmlDocument, SegmentAnnotation annotation, Project project) {
			try {
				// The annotation must be a WordListAnnotation, otherwise this cast throws
				// ClassCastException; the same holds for the other three word-list modes.
				return SupervisionMode.createWordListTokenXmlFromAnnotation(xmlDocument, (WordListAnnotation) annotation, this, project);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public SegmentAnnotation readAnnotationFromYaml(Map<String, Object> yamlObject, Segment segment) {
			return new WordListAnnotation(segment, yamlObject);
		}
	},
	/**
	 * Uses the same word-token XML as HYPOTHESIS, but YAML input is turned into a
	 * LabelingTextAnnotation instead of a WordListAnnotation.
	 */
	TYPING("typed-transcript-correction", "human", ContentTypes.TRANSCRIPTION) {
		@Override
		public String toString() {
			return GUILabels.instance().label(GUILabels.Constants.TYPED_CORRECTION);
		}

		@Override
		public Element createTranscriptXmlElement(Document xmlDocument, SegmentAnnotation annotation, Project project) {
			try {
				return SupervisionMode.createWordListTokenXmlFromAnnotation(xmlDocument, (WordListAnnotation) annotation, this, project);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public SegmentAnnotation readAnnotationFromXml(Element xmlElement, Segment segment) {
			return SupervisionMode.readWordListAnnotationFromXml(xmlElement, segment);
		}

		@Override
		public SegmentAnnotation readAnnotationFromYaml(Map<String, Object> yamlObject, Segment segment) {
			return new LabelingTextAnnotation(segment, yamlObject);
		}
	},
	LABELING("typed-transcript-labeling", "human", ContentTypes.LABELING) {
		@Override
		public String toString() {
			return GUILabels.instance().label(GUILabels.Constants.TYPED_LABELING);
		}
		
		@Override
		public Element createTranscriptXmlElement(Document xmlDocument, SegmentAnnotation annotation, Project project) {
			try {
				return SupervisionMode.createWordListTokenXmlFromAnnotation(xmlDocument, (WordListAnnotation) annotation, this, project);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		public SegmentAnnotation readAnnotationFromXml(Element xmlElement, Segment segment) {
			return SupervisionMode.readWordListAnnotationFromXml(xmlElement, segment);
		}

		@Override
		public SegmentAnnotation readAnnotationFromYaml(Map<String, Object> yamlObject, Segment segment) {
			return new LabelingTextAnnotation(segment, yamlObject);
		}
	},
	REFERENCE("reference-transcript", "human-expert", ContentTypes.TRANSCRIPTION) {
		@Override
		public String toString() {
			return GUILabels.instance().label(GUILabels.Constants.REFERENCE);
		}

		@Override
		public Element createTranscriptXmlElement(Document xmlDocument, SegmentAnnotation annotation, Project project) {
			try {
				return SupervisionMode.createWordListTokenXmlFromAnnotation(xmlDocument, (WordListAnnotation) annotation, this, project);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public SegmentAnnotation readAnnotationFromXml(Element xmlElement, Segment segment) {
			return SupervisionMode.readWordListAnnotationFromXml(xmlElement, segment);
		}

		@Override
		public SegmentAnnotation readAnnotationFromYaml(Map<String, Object> yamlObject, Segment segment) {
			return new WordListAnnotation(segment, yamlObject);
		}
	},
	/**
	 * Unlike the word-list modes, this mode and the two after it keep the whole annotation as a
	 * single string in the "value" attribute and build WordSegmentationAnnotation objects.
	 */
	UNSEGMENTED("word-segmentation-hypothesis", "query", ContentTypes.WORD_SEGMENTATION) {
		@Override
		public String toString() {
			return GUILabels.instance().label(GUILabels.Constants.UNSEGMENTED_WORDS);
		}

		@Override
		public SegmentAnnotation readAnnotationFromXml(Element xmlElement, Segment segment) {
			return SupervisionMode.readStringTokenAnnotationFromXml(xmlElement, segment);
		}

		@Override
		public Element createTranscriptXmlElement(Document xmlDocument, SegmentAnnotation annotation, Project project) {
			return SupervisionMode.createStringTokenXmlFromAnnotation(xmlDocument, annotation, this);
		}

		@Override
		public SegmentAnnotation readAnnotationFromYaml(Map<String, Object> yamlObject, Segment segment) {
			return new WordSegmentationAnnotation(yamlObject, segment);
		}
	},
	SEGMENTED("word-segmentation-correction", "human", ContentTypes.WORD_SEGMENTATION) {
		@Override
		public String toString() {
			return GUILabels.instance().label(GUILabels.Constants.SEGMENTED_WORDS);
		}

		@Override
		public SegmentAnnotation readAnnotationFromXml(Element xmlElement, Segment segment) {
			return SupervisionMode.readStringTokenAnnotationFromXml(xmlElement, segment);
		}

		@Override
		public Element createTranscriptXmlElement(Document xmlDocument, SegmentAnnotation annotation, Project project) {
			return SupervisionMode.createStringTokenXmlFromAnnotation(xmlDocument, annotation, this);
		}

		@Override
		public SegmentAnnotation readAnnotationFromYaml(Map<String, Object> yamlObject, Segment segment) {
			return new WordSegmentationAnnotation(yamlObject, segment);
		}
	},
	REFERENCE_SEGMENTATION("word-segmentation-reference", "human-expert", ContentTypes.WORD_SEGMENTATION) {
		@Override
		public String toString() {
			return GUILabels.instance().label(GUILabels.Constants.SEGMENTED_WORDS_REF);
		}

		@Override
		public SegmentAnnotation readAnnotationFromXml(Element xmlElement, Segment segment) {
			return SupervisionMode.readStringTokenAnnotationFromXml(xmlElement, segment);
		}

		@Override
		public Element createTranscriptXmlElement(Document xmlDocument, SegmentAnnotation annotation, Project project) {
			return SupervisionMode.createStringTokenXmlFromAnnotation(xmlDocument, annotation, this);
		}

		@Override
		public SegmentAnnotation readAnnotationFromYaml(Map<String, Object> yamlObject, Segment segment) {
			return new WordSegmentationAnnotation(yamlObject, segment);
		}
	};

	/**
	 * Written as the "mode" attribute and matched by getModeForIdentifier, which returns the first
	 * constant with an equal identifier, so each identifier has to be unique.
	 */
	private final String identifier;
	private final String defaultCreator;
	private final ContentTypes defaultContentType;

	private SupervisionMode(String identifier, String defaultCreator, ContentTypes contentType) {
		this.identifier = identifier;
		this.defaultCreator = defaultCreator;
		this.defaultContentType = contentType;
	}

	public abstract SegmentAnnotation readAnnotationFromXml(Element xmlElement, Segment segment);

	public abstract Element createTranscriptXmlElement(Document xmlDocument, SegmentAnnotation annotation, Project project);
	
	public abstract SegmentAnnotation readAnnotationFromYaml(Map<String, Object> yamlObject, Segment segment);

	public String getIdentifier() {
		return identifier;
	}

	public String getDefaultCreator() {
		return defaultCreator;
	}

	public ContentTypes getDefaultContentType() {
		return defaultContentType;
	}

	/**
	 * Builds a SegmentAnnotation element whose text content lives in the URL-encoded "value"
	 * attribute, so that spaces and markup characters in the string survive as one attribute
	 * value.
	 */
	private static Element createStringTokenXmlFromAnnotation(Document xmlDocument, SegmentAnnotation annotation, SupervisionMode supervisionMode) {
		Element elmtTranscript = xmlDocument.createElement("SegmentAnnotation");
		elmtTranscript.setAttribute("mode", supervisionMode.getIdentifier());
		elmtTranscript.setAttribute("confidence", annotation.getConfidence().getPersistenceString());
		try {
			// If encoding or setting the attribute fails, the trace is printed and the element is
			// still returned, just without a "value" attribute; the reader then falls back to an
			// empty string.
			elmtTranscript.setAttribute("value", URLEncoder.encode(annotation.getPersistentStringRepresentation(), "UTF-8"));
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Identity comparison is enough because enum constants are singletons; only the segment's
		// active mode gets "active" set to "1", and other modes carry no "active" attribute at
		// all.
		if (annotation.getSegment().getActiveSupervisionMode() == supervisionMode) {
			elmtTranscript.setAttribute("active", "1");
		}
		return elmtTranscript;
	}

	/**
	 * Writes the same mode, confidence and active attributes as the string variant, then hands the
	 * word tokens to ProjectFactory; encoding failures are passed up to the per-constant wrapper.
	 */
	private static Element createWordListTokenXmlFromAnnotation(Document document, WordListAnnotation annotation, SupervisionMode supervisionMode, Project project) throws UnsupportedEncodingException {
		Element transcriptElement = document.createElement("SegmentAnnotation");
		transcriptElement.setAttribute("mode", supervisionMode.getIdentifier());
		transcriptElement.setAttribute("confidence", annotation.getConfidence().getPersistenceString());
		if (annotation.getSegment().getActiveSupervisionMode() == supervisionMode) {
			transcriptElement.setAttribute("active", "1");
		}
		ProjectFactory.addStandardWordTokensToXml(document, transcriptElement, annotation);
		return transcriptElement;
	}

	/**
	 * A "mode" attribute is required; without it an IllegalArgumentException is thrown, and an
	 * unknown identifier also throws from getModeForIdentifier.
	 */
	private static WordListAnnotation readWordListAnnotationFromXml(Element transcriptElement, Segment segment) {
		if (transcriptElement.hasAttribute("mode")) {
			// The annotation's mode comes from the stored attribute, not from the constant whose
			// reader was called, so the file decides which mode the result belongs to.
			SupervisionMode mode = SupervisionMode.getModeForIdentifier(transcriptElement.getAttribute("mode"));
			WordListAnnotation annotation;
			try {
				// Only child elements named WordToken are passed to the importer; other children
				// of the element are ignored.
				annotation = new WordListAnnotation(XmlImporter.extractWordListFromXml(transcriptElement.getElementsByTagName("WordToken"), segment), segment, mode);
			} catch (UnsupportedEncodingException e1) {
				return null;
			}
			// Setting the active mode changes the segment as a side effect of reading, so loading
			// several annotations with "active" equal to "1" leaves the last one read as active.
			if (transcriptElement.hasAttribute("active") && transcriptElement.getAttribute("active").equals("1")) {
				segment.setActiveSupervisionMode(annotation.getMode());
			}
			if (transcriptElement.hasAttribute("confidence")) {
				// A confidence string that cannot be parsed is reported and skipped, leaving the
				// annotation with whatever confidence it was constructed with.
				try {
					annotation.setConfidence(ConfidenceFactory.getConfidenceFromPersistenceRepresentation(transcriptElement.getAttribute("confidence")));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			return annotation;
		} else {
			throw new IllegalArgumentException("\"mode\" argument missing");
		}
	}

	private static SegmentAnnotation readStringTokenAnnotationFromXml(Element xmlElement, Segment segment) {
		// find the value
		String data = "";
		if (xmlElement.hasAttribute("value")) {
			try {
				data = URLDecoder.decode(xmlElement.getAttribute("value"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (xmlElement.hasAttribute("mode")) {
			SupervisionMode mode = SupervisionMode.getModeForIdentifier(xmlElement.getAttribute("mode"));
			WordSegmentationAnnotation annotation = new WordSegmentationAnnotation(data, segment, mode);
			if (xmlElement.hasAttribute("confidence")) {
				// Here any exception from parsing the confidence is not caught and reaches the
				// caller, unlike in the word-list reader.
				annotation.setConfidence(ConfidenceFactory.getConfidenceFromPersistenceRepresentation(xmlElement.getAttribute("confidence")));
			}
			if (xmlElement.hasAttribute("active") && xmlElement.getAttribute("active").equals("1")) {
				segment.setActiveSupervisionMode(mode);
			}
			return annotation;
		} else {
			throw new IllegalArgumentException("\"mode\" argument missing");
		}
	}

	/**
	 * Linear scan over values(); the match is exact and case-sensitive, for example
	 * "reference-transcript" returns REFERENCE, while a null or unknown identifier matches nothing
	 * and throws IllegalArgumentException.
	 */
	public static SupervisionMode getModeForIdentifier(String identifier) {
		for (SupervisionMode mode: SupervisionMode.values()) {
			if (mode.getIdentifier().equals(identifier)) {
				return mode;
			}
		}
		throw new IllegalArgumentException("no valid mode: " + identifier);
	}
}
