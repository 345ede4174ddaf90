/*
 * Compares a segment annotation's persistent string with the segment's reference segmentation,
 * when one exists. If the two differ, a dialog shows the reference text with differing positions
 * in red. Closing that dialog, by its button or the window frame, notifies the listener with the
 * stored annotation and canceled set to false. In every other case the listener is notified at
 * once with the given annotation.
 */
package review;

import datamodels.segment.SegmentAnnotation;
import datamodels.segment.SupervisionMode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import view.GUILabels;

public class WordSegmentationSegmentReviewer implements SegmentReviewer {

	private SegmentAnnotation annotation;
	
	@Override
	public void reviewSegmentIfNecessary(JFrame owner,
			SegmentAnnotation annotation, SegmentReviewListener listener) {
		
		if (annotation.getSegment().getAvailableSupervisionModes().contains(SupervisionMode.REFERENCE_SEGMENTATION))
		{
			String ref = annotation.getSegment().getAnnotation(SupervisionMode.REFERENCE_SEGMENTATION).getPersistentStringRepresentation();
			String input = annotation.getPersistentStringRepresentation();
			
			// A null reference string is treated like an absent reference.
			if ((ref != null) && !ref.equals(input))
			{
				//segmentation differs from the reference, so show the review
				new ReviewWindow(owner).showReviewForRefAndInput(ref, input, listener);
			}
			else
			{
				//segmentation matches the reference
				listener.reviewFinished(annotation, false);
			}
		}
		else
		{
			//no reference data, so nothing to review
			listener.reviewFinished(annotation, false);
		}
		
		
		
		// The dialog reads this field when it closes, and it only becomes visible through a
		// deferred event, so this assignment normally lands before any close.
		this.annotation = annotation;

	}

	
	
	/**
	 * Dialog whose window-closed event is the single point that ends a review with a difference.
	 */
	private class ReviewWindow extends  JDialog implements WindowListener
	{
		private static final long serialVersionUID = 1L;

		private JLabel label = new JLabel(GUILabels.instance().label(GUILabels.Constants.REVIEW));
		
		private JTextPane textPane = new JTextPane();
		private Style normalStyle;
		private Style highlightStyle;
		
		private JButton okButton = new JButton(GUILabels.instance().label(GUILabels.Constants.GOT_IT)); 
		
		
		private SegmentReviewListener listener;
		
		private ReviewWindow(JFrame owner)
		{
			super(owner);
			
			setLayout(new BorderLayout());
			
			// Disposing on close makes both the frame's close control and the button's dispose
			// reach windowClosed, so the listener hears about the review once either way.
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			
			add(label, BorderLayout.NORTH);
			
			add(textPane, BorderLayout.CENTER);
			okButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			add(okButton, BorderLayout.SOUTH);
			
			
			// Two named styles: black for matching characters, red for differing ones.
			normalStyle = textPane.addStyle("Normal Style", null);
			StyleConstants.setForeground(normalStyle, Color.black);
			
			highlightStyle = textPane.addStyle("Highlight Style", null);
			StyleConstants.setForeground(highlightStyle, Color.red);
			
	        addWindowListener(this);
	        setSize(400, 200);
			
		}
		
		/**
		 * Shows reference characters, not input ones, for indexes below both lengths. For ref "ab
		 * cd" and input "abcd": 'a' and 'b' are black, the space and 'c' are red, and the final
		 * 'd' is never shown.
		 */
		private void showReviewForRefAndInput(String ref, String input, SegmentReviewListener listener)
		{
			this.listener = listener;
			
			// Clearing first keeps text from an earlier call out of the pane.
			textPane.setText("");
			
			for (int i = 0; i < input.length(); ++i)
			{
				if (i < ref.length())
				{
					Style curStyle = normalStyle;
					
					if (input.charAt(i)!=ref.charAt(i))
					{
						curStyle = highlightStyle;
					}	
					
					StyledDocument doc = textPane.getStyledDocument();

					try {
						doc.insertString(doc.getLength(), String.valueOf(ref.charAt(i)), curStyle);
					} catch (BadLocationException e) {
						e.printStackTrace();
					}
						
				}
			}
			
			// Visibility is deferred to the Swing event thread.
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					setVisible(true);
				}
			});
		}

		@Override
		public void windowOpened(WindowEvent arg0) {
			
		}

		@Override
		public void windowClosing(WindowEvent arg0) {
			
		}

		/**
		 * Reports the outer reviewer's annotation, not a corrected one, and never as canceled.
		 */
		@Override
		public void windowClosed(WindowEvent arg0) {
			listener.reviewFinished(annotation, false);
		}

		@Override
		public void windowIconified(WindowEvent arg0) {
			
		}

		@Override
		public void windowDeiconified(WindowEvent arg0) {
			
		}

		@Override
		public void windowActivated(WindowEvent arg0) {
			
		}

		@Override
		public void windowDeactivated(WindowEvent arg0) {
			
		}
	}

}
