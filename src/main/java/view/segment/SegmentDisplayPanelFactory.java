/*
 * Builds a read-only panel showing one segment annotation. Word-list annotations get a text pane:
 * when a typing annotation's segment also has a hypothesis, the typed words are aligned against
 * the hypothesis words, and changed words appear bold in purple with removed ones shown as a dash.
 * Labeling annotations get italic text in the labeling colour with the hypothesis above it, and
 * any other annotation gets a line-wrapping text area. The background marks the selected segment,
 * then segments that can't be edited, then all others.
 */
package view.segment;

import algorithms.SequenceAligner;

import controller.TranscriptionController;

import datamodels.InputMethod;
import datamodels.segment.SegmentAnnotation;
import datamodels.segment.SupervisionMode;
import datamodels.segment.WordListAnnotation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import properties.Defaults;
import properties.StyleProperties;

import selection.Selection;

public class SegmentDisplayPanelFactory {
	
	/**
	 * currentSelection must not be null, since both branches read its associated segment.
	 */
	public JComponent requestDisplayPanelForSupervisionMode(SegmentAnnotation annotation, Selection currentSelection) {
			
		JPanel panel = new JPanel();

		if(annotation instanceof WordListAnnotation) {
			// Tab and Shift+Tab then arrive as key events instead of moving focus.
			panel.setFocusTraversalKeysEnabled(false);
			
			panel.setLayout(new BorderLayout());
			
			String displayedText = "";
			
			JTextPane textPane = new JTextPane();
			{
				displayedText = annotation.getReadableStringRepresentation().trim(); //TODO: repeatedly assigning and canceling makes no sense

				if(annotation.getMode() != SupervisionMode.HYPOTHESIS || annotation.getSegment().getSegmentOrProjectInputMethod(TranscriptionController.instance().getProject()) != InputMethod.FROM_SCRATCH) {

					// The word diff is shown only for a typing annotation whose segment also has a
					// hypothesis.
					if (annotation.getMode() == SupervisionMode.TYPING && annotation.getSegment().getAvailableSupervisionModes().contains(SupervisionMode.HYPOTHESIS)) {


						StyledDocument doc = textPane.getStyledDocument();

						String initialText = annotation.getSegment().getAnnotation(SupervisionMode.HYPOTHESIS).getReadableStringRepresentation().trim();

						Style styleEdit = textPane.addStyle("edit style", null);
						Style styleUnchanged = textPane.addStyle("unchanged style", null);

						StyleConstants.setForeground(styleEdit, new Color(145, 33, 158));
						StyleConstants.setBold(styleEdit, true);

						StyleConstants.setForeground(styleUnchanged, Color.black);
						
						if(initialText.length() > 0) {

							SequenceAligner<String> sa = new SequenceAligner<String>();

							// Hypothesis words form the first sequence and typed words the second,
							// split at each single whitespace character, so two spaces in a row
							// give an empty word.
							SequenceAligner<String>.SequenceAlignment res = sa.align(Arrays.asList(initialText.split("\\s")), Arrays.asList(displayedText.split("\\s")));

							// For example, hypothesis "the cat sat" and typed "the dog sat" give
							// "the " plain, "dog " bold purple and "sat " plain; a hypothesis word
							// absent from the typed text shows as "- ", and any other non-matching
							// edit shows the typed word.
							for(int i = 0; i < res.edits.size(); i++) {

								if(res.edits.get(i) == SequenceAligner.EditType.CORRECT) {
									try {
										// Appending at the document's current length is a valid
										// offset, so the exception is ignored here and below.
										doc.insertString(doc.getLength(), res.alignedSequence1.get(i).toString()+" ", styleUnchanged);
									} catch (BadLocationException e) {
									}
								} else if(res.edits.get(i) != SequenceAligner.EditType.DELETION) {
									try {
										doc.insertString(doc.getLength(), res.alignedSequence2.get(i).toString()+" ", styleEdit);
									} catch (BadLocationException e) {
									}
								} else {
									try {
										doc.insertString(doc.getLength(), "- ", styleEdit);
									} catch (BadLocationException e) {
									}
								}
							}

						} else {
							// With an empty hypothesis there is nothing to compare, so the typed
							// text is shown unstyled.
							try {
								doc.insertString(doc.getLength(), displayedText, styleUnchanged);
							} catch (BadLocationException e) {
							}
						}

						// Null marks the pane as already filled, so the plain setText below is
						// skipped.
						displayedText = null;
					}
				}
			}
			
			if(displayedText != null) {
				textPane.setText(displayedText);
			} 
			
			// Comparison is by identity with the selected segment.
			if(currentSelection.getAssociatedSegmentOrNull() == annotation.getSegment()) {
				panel.setBackground((Color) Defaults.instance.getProperty(StyleProperties.HIGHLIGHT_SEGMENT_BACKGROUND_COLOR));
				textPane.setBackground((Color) Defaults.instance.getProperty(StyleProperties.HIGHLIGHT_SEGMENT_BACKGROUND_COLOR));
			} else if(!annotation.getSegment().isEditable()) { // if not editable
				panel.setBackground((Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_DISABLED_BACKGROUND_COLOR));
				textPane.setBackground((Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_DISABLED_BACKGROUND_COLOR));
			} else {
				panel.setBackground((Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_BACKGROUND_COLOR));
				textPane.setBackground((Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_BACKGROUND_COLOR));
			}

			textPane.setEditable(false);
			
			textPane.addMouseListener(TranscriptionController.instance());
			
			// A NullPointerException anywhere in this block is swallowed, keeping whatever styling
			// was already applied and omitting the hypothesis label.
			if(annotation.getMode() == SupervisionMode.LABELING) {
				try {
					textPane.setForeground((Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_LABELING_COLOR));
					textPane.setFont(textPane.getFont().deriveFont(Font.ITALIC));

					JLabel hypoLabel = new JLabel(annotation.getSegment().getAnnotation(SupervisionMode.HYPOTHESIS).getReadableStringRepresentation());
					panel.add(hypoLabel, BorderLayout.NORTH);
				} catch(NullPointerException e) {
					// segment not labeled
				}
			}

			panel.add(textPane, BorderLayout.CENTER); // add the textPane

		} else {
			panel.setLayout(new BorderLayout());

			// Lines break at any character rather than at word boundaries, and the area takes no
			// focus.
			JTextArea textArea = new JTextArea(annotation.getReadableStringRepresentation());
			textArea.setEditable(false);
			textArea.setWrapStyleWord(false);
			textArea.setLineWrap(true);
			textArea.setFocusable(false);
			textArea.setFocusTraversalKeysEnabled(false);
			panel.setFocusTraversalKeysEnabled(false);
			
			panel.add(textArea, BorderLayout.CENTER); // add the textArea
			
			// Same three-way colour rule as above, chosen once and applied to both panel and text
			// area.
			Color backgroundColor;
			if(currentSelection.getAssociatedSegmentOrNull() == annotation.getSegment()) {
				backgroundColor = (Color) Defaults.instance.getProperty(StyleProperties.HIGHLIGHT_SEGMENT_BACKGROUND_COLOR); 
			} else if(!annotation.getSegment().isEditable()) { // if not editable
				backgroundColor = (Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_DISABLED_BACKGROUND_COLOR);
			} else {
				backgroundColor = (Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_BACKGROUND_COLOR);
			}
			panel.setBackground(backgroundColor);
			textArea.setBackground(backgroundColor);
		}
		

		return panel;
		
	}


	
	
}
