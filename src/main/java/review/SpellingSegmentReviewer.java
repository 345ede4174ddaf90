/*
 * Reviews a segment's readable text for spelling using the shared corrector. If no match remains
 * after the extra dictionary is applied, the listener is told at once with the unchanged text;
 * otherwise a SpellCheckWindow is opened later on the Swing event thread with this object as its
 * listener. The listener, original annotation and current text are held in fields between the
 * start call and the dialog callbacks, so a second start before the dialog answers overwrites
 * them.
 */
package review;

import datamodels.segment.SegmentAnnotation;
import datamodels.segment.WordListAnnotation;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.languagetool.rules.RuleMatch;

import view.transcription.SpellCheckWindow;

public class SpellingSegmentReviewer implements  SpellCheckWindow.SpellCheckWindowListener,
		SegmentReviewer {

	private SpellingCorrector spellingCorrector = SpellingCorrector.instance;
	private SegmentReviewListener listener;
	private String result;
	private SegmentAnnotation originalSegmentAnnotation;
	
	@Override
	public void dialogConfirmed(SpellCheckWindow source) {
		
		result=source.getResultingSentence();
		fireReviewFinished(result, false);
	}

	@Override
	public void dialogCanceled(SpellCheckWindow source) {
		// The result still holds the original sentence stored when the review started, so a
		// canceled review reports the unchanged text.
		fireReviewFinished(result, true);
		listener = null;
		result = null;
	}

	private void fireReviewFinished(String sentence, boolean canceled)
	{
		// Builds a new WordListAnnotation from the sentence, keeping the original annotation's
		// segment and mode.
		listener.reviewFinished(new WordListAnnotation( sentence, originalSegmentAnnotation.getSegment(), originalSegmentAnnotation.getMode()) , canceled);
	}

	@Override
	public void reviewSegmentIfNecessary(final JFrame owner,
			SegmentAnnotation annotation, SegmentReviewListener listener) {
		
		originalSegmentAnnotation = annotation;
		
		final String sentence = annotation.getReadableStringRepresentation();
		
		List<RuleMatch> replacements = spellingCorrector.suggestReplacementsForSentence(sentence);
		
	
		
		result = sentence;
		this.listener=listener;
		
		// With no matches, the listener is notified synchronously and no window is shown.
		if (replacements.size()==0)
		{
			fireReviewFinished(result, false);
			result = null;
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					SpellCheckWindow.promptCorrection(owner, sentence, spellingCorrector, SpellingSegmentReviewer.this);
				}
			});
		}
		
	}

	

}
