package io;

import datamodels.ProjectFactory;
import datamodels.UserProfile;
import datamodels.segment.Segment;
import datamodels.segment.SegmentAnnotation;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Imports a transcript in the tool's XML format: Segment elements (times in milliseconds) holding
 * SegmentAnnotation elements, whose WordToken children carry the URL-encoded word text.
 *
 */
public class XmlImporter extends TranscriptImporter {

	public XmlImporter(UserProfile userProfile) {
		super(userProfile);
	}

	/**
	 * An annotation without a "mode" attribute, or WordTokens placed directly under a Segment,
	 * are read as the given hypothesis mode. Segments left without annotations are dropped.
	 */
	@Override
	public List<Segment> loadSegmentsFromFile(File transcriptFile, SupervisionMode hypoMode) throws IOException {
		Document doc;
		// The reader fixes UTF-8, so an encoding declared in the XML prolog is not used.
		try (Reader reader = new InputStreamReader(new FileInputStream(transcriptFile), "UTF-8")) {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs of the read file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			doc = dbFactory.newDocumentBuilder().parse(new InputSource(reader));
		} catch (ParserConfigurationException | SAXException e) {
			// Parser problems surface as IOException, the only checked exception this method
			// declares.
			throw new IOException(e);
		}

		List<Segment> segments = new LinkedList<Segment>();
		NodeList segmentNodes = doc.getElementsByTagName(ProjectFactory.XmlConstants.segmentTag);
		for (int i = 0; i < segmentNodes.getLength(); i++) {
			Element segmentElement = (Element) segmentNodes.item(i);
			// Numbers are 1-based in document order and count segments dropped below, so the
			// returned numbers can have gaps.
			Segment segment = new Segment(secondsOrNull(segmentElement, "startoffset"), secondsOrNull(segmentElement, "stopoffset"), i + 1, null);
			if (segmentElement.hasAttribute("enabled")) {
				// parseBoolean reads anything but "true" (in any case) as false.
				segment.setEditable(Boolean.parseBoolean(segmentElement.getAttribute("enabled")));
			}

			NodeList annotationNodes = segmentElement.getElementsByTagName(ProjectFactory.XmlConstants.segmentAnnotationTag);
			if (annotationNodes.getLength() == 0) {
				// getElementsByTagName searches all descendants, so WordTokens at any depth below
				// the segment are used here.
				NodeList wordTokens = segmentElement.getElementsByTagName(ProjectFactory.XmlConstants.wordTokenTag);
				if (wordTokens.getLength() > 0) {
					segment.putAnnotationForMode(new WordListAnnotation(extractWordListFromXml(wordTokens, segment), segment, hypoMode));
				}
			}
			for (int j = 0; j < annotationNodes.getLength(); j++) {
				Element annotationElement = (Element) annotationNodes.item(j);
				SegmentAnnotation annotation;
				if (annotationElement.hasAttribute("mode")) {
					annotation = SupervisionMode.getModeForIdentifier(annotationElement.getAttribute("mode")).readAnnotationFromXml(annotationElement, segment);
				} else {
					annotation = new WordListAnnotation(extractWordListFromXml(annotationElement.getElementsByTagName(ProjectFactory.XmlConstants.wordTokenTag), segment), segment, hypoMode);
				}
				// A mode whose reader returns null leaves the segment without that annotation.
				if (annotation != null) {
					segment.putAnnotationForMode(annotation);
				}
			}
			// Dropped before times are derived, so a segment with neither annotations nor word
			// tokens is never returned.
			if (segment.getAvailableSupervisionModes().isEmpty()) {
				continue;
			}

			// segments without times take them from the first and last word
			if (segment.getActiveAnnotation() instanceof WordListAnnotation) {
				List<Word> words = ((WordListAnnotation) segment.getActiveAnnotation()).getWordsList();
				// Only the active annotation's words are used; an empty list leaves missing times
				// null.
				if (!words.isEmpty()) {
					if (segment.getTimeFrom() == null) {
						segment.setTimeFrom(words.get(0).getTimeFrom());
					}
					if (segment.getTimeTo() == null) {
						segment.setTimeTo(words.get(words.size() - 1).getTimeTo());
					}
				}
			}
			segments.add(segment);
		}
		return segments;
	}

	/**
	 * Reads WordToken elements in document order: text content URL-encoded (UTF-8), optional
	 * "startoffset"/"stopoffset" in milliseconds, "confidence", and "isfiller" ("1" for a filler).
	 */
	public static List<Word> extractWordListFromXml(NodeList wordTokens, Segment segment) throws UnsupportedEncodingException {
		List<Word> words = new LinkedList<Word>();
		for (int i = 0; i < wordTokens.getLength(); i++) {
			Element tokenElement = (Element) wordTokens.item(i);
			// Word ids restart at 0 for each token list, in document order.
			Word word = new Word(i);
			// URLDecoder also turns '+' into a space; a literal plus must be written as %2B.
			word.setText(URLDecoder.decode(tokenElement.getTextContent(), "UTF-8"));
			if (tokenElement.hasAttribute("startoffset")) {
				// A malformed number throws NumberFormatException, which is not caught and ends
				// the whole import.
				int startMs = Integer.parseInt(tokenElement.getAttribute("startoffset"));
				word.setTimeFrom(toSeconds(startMs));
				if (tokenElement.hasAttribute("stopoffset")) {
					// Duration is stop minus start: 1200 to 1500 ms gives 300 ms, stored as 0.3005
					// s. A stop without a start is ignored.
					word.setDuration(toSeconds(Integer.parseInt(tokenElement.getAttribute("stopoffset")) - startMs));
				}
			}
			if (tokenElement.hasAttribute("confidence")) {
				word.setConfidence(Double.valueOf(tokenElement.getAttribute("confidence")));
			}
			// getAttribute gives "" for a missing attribute, so only exactly "1" marks a filler;
			// anything else makes a lexical word.
			if ("1".equals(tokenElement.getAttribute("isfiller"))) {
				word.setWordClass(Word.WordClassEnum.FP);
			} else {
				word.setWordClass(Word.WordClassEnum.LEX);
			}
			word.setImportedWord(true);
			words.add(word);
		}
		return words;
	}

	private static Double secondsOrNull(Element element, String attribute) {
		if (!element.hasAttribute(attribute)) {
			return null;
		}
		// Parsed as whole milliseconds; a decimal such as "1.5" throws.
		return toSeconds(Integer.parseInt(element.getAttribute(attribute)));
	}

	/**
	 * Words and segments store whole milliseconds by truncating seconds * 1000, which loses a
	 * millisecond for values like 1.001; half a millisecond more lands on the intended one.
	 */
	private static Double toSeconds(int ms) {
		// Example: 1001 ms gives 1.0015 s, which times 1000 truncates back to 1001.
		return (ms + 0.5) / 1000;
	}
}
