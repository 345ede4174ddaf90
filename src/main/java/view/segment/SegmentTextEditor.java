/*
 * Provides one shared Swing text pane that edits the transcription of a single segment and reports
 * the result to registered SegmentEditorListeners. Factory resets and hands out the static
 * instance, and startEditingSegmentAnnotation loads text from the base-mode annotation, selects
 * the chosen word and attaches a fresh undo manager. Shortcut actions run on
 * MainController.MAIN_EXECUTOR; each confirm action calls prepareCommit, which may start a
 * spelling review, then commit, which builds a target-mode WordListAnnotation from the text. A
 * wrapping StyledDocument strips inputFormatRegex matches from inserted text and can start a
 * background spell check that redraws misspellings in red. Right-clicking a red word opens a popup
 * to add it to the dictionary or swap in a suggestion.
 */
package view.segment;

import actions.ActionResource;
import actions.CustomAction;
import actions.ShortcutEnabledComponent;

import controller.MainController;
import controller.TranscriptionController;

import datamodels.InputMethod;
import datamodels.Project;
import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.Segment;
import datamodels.segment.SegmentAnnotation;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import io.KeyboardShortcutController;
import io.ShortcutActionPair;
import io.WordBasedUndoManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.undo.UndoManager;

import org.languagetool.rules.RuleMatch;

import properties.Defaults;
import properties.FeatureProperties;
import properties.GUILogicProperties;

import review.SegmentReviewListener;
import review.SegmentReviewer;
import review.SpellingCorrector;

import selection.Selection;
import selection.WordSegmentAudioSelection;
import selection.WordSegmentSelection;

import view.GUILabels;
import view.MainWindow;
import view.generalpurpose.NextWordSelecter;

/**
 * Listens to its own key and mouse events; the constructor registers both listeners, so each
 * instance receives its own events.
 */
public class SegmentTextEditor extends JTextPane implements KeyListener, SegmentEditor, MouseListener {

	private static final long serialVersionUID = 1L;
	private UndoManager undoManager;
	/**
	 * True from startEditingString until commit or cancel. Shortcuts run only while it is true,
	 * and the review callback checks it to decide whether to write into this editor.
	 */
	private boolean editingModeActive;
	protected List<SegmentEditorListener> listeners = new LinkedList<SegmentEditorListener>();
	/**
	 * Actions the editor carries out itself; while active, their key strokes are taken out of the
	 * pane's input map so the default text bindings do not also fire.
	 */
	private Set<ActionResource> nativelySupportedActions = EnumSet.of(ActionResource.CONFIRM_SEGMENT_CHECK_OR_NEXT, ActionResource.CONFIRM_SEGMENT_DOUBLE_CHECK, 
			ActionResource.CONFIRM_SEGMENT, ActionResource.CANCEL_EDITING_SEGMENT, ActionResource.NEXT_TOKEN, ActionResource.PREVIOUS_TOKEN, ActionResource.UNDO, ActionResource.REDO);
	/**
	 * Actions the editor leaves to its parent component, reported as ASK_PARENT.
	 */
	private Set<ActionResource> globalSupportedActions = EnumSet.of(ActionResource.ZOOM_IN, ActionResource.ZOOM_OUT, ActionResource.PLAYPAUSE,
			ActionResource.REPLAY_SEGMENT, ActionResource.PAGE_UP, ActionResource.PAGE_DOWN, ActionResource.SCROLL_UP, ActionResource.SCROLL_DOWN, ActionResource.NEXT_SEGMENT,
			ActionResource.PREVIOUS_SEGMENT, ActionResource.SELECT_AUDIO_UNTIL_END, ActionResource.SEGMENT_UNSURE_NEXT);
	/**
	 * Holds the binding that disableUnwantedKeyMapping replaced, keyed by key stroke, so
	 * enableOriginalKeyMapping can put it back.
	 */
	private Map<KeyStroke, Object> originalInputMap = new HashMap<KeyStroke, Object>();
	/**
	 * The base mode is the annotation the text is loaded from and compared against; the target
	 * mode is the mode of the annotation that is produced.
	 */
	private SupervisionMode targetSupervisionMode, baseSupervisionMode;
	private Segment editingSegment;
	public SegmentReviewer segmentReviewer;
	/**
	 * Set while doBackgroundSpellCheckIfAppropriate rebuilds the document, so the wrapper's insert
	 * and remove hooks do not start another check from inside it.
	 */
	private boolean backgroundSpellCheckUpdating = false;
	public Project project;
	private Style normalStyle;
	private Style highlightStyle;
	/**
	 * Results of the latest check; their offsets refer to the text as it was then, and
	 * maybeShowPopup relies on them.
	 */
	private List<RuleMatch> spellcheckMatches = new LinkedList<RuleMatch>();
	/**
	 * When non-null, every match is stripped from each inserted string; Factory sets it back to
	 * null.
	 */
	private String inputFormatRegex = null;
	
	/**
	 * The single shared editor, created when the class loads.
	 */
	private static final SegmentTextEditor instance = new SegmentTextEditor();
	
	public static class Factory{
		/**
		 * Every caller gets the same object back, so state left by the previous user is cleared
		 * here, including its listeners. The wheel listener is removed before it is added, so
		 * repeated requests keep a single registration.
		 */
		public static SegmentTextEditor requestEmptyEditor(Project project, SegmentReviewer segmentReviewer){
			instance.editingSegment = null;
			instance.clearComponent();
			instance.setText("");
			instance.project = project;
			instance.segmentReviewer = segmentReviewer;
			instance.listeners.clear();
			instance.removeMouseWheelListener(TranscriptionController.instance());
			instance.addMouseWheelListener(TranscriptionController.instance());
			instance.inputFormatRegex = null;
			return instance;
		}
	}
	
	/**
	 * Redraws the shared editor after the background spell-check setting has changed.
	 */
	public static void backgroundSpellcheckChanged(){
		if(instance != null){
			instance.doBackgroundSpellCheckIfAppropriate();
		}
	}
	
	/**
	 * Styles are added before the document is wrapped; the wrapper passes addStyle and getStyle to
	 * the original document, so both styles can still be found afterwards.
	 */
	protected SegmentTextEditor() {
		super();
		addKeyListener(this);
		addMouseListener(this);
		normalStyle = addStyle("Normal Style", null);
        StyleConstants.setForeground(normalStyle, Color.black);
        
        highlightStyle = addStyle("Highlight Style", null);
        StyleConstants.setForeground(highlightStyle, Color.red);
        
        setStyledDocument(new MyStyledDocument(getStyledDocument()));
	}

	/**
	 * Restores a stroke only if a binding was saved for it; otherwise the input map is left as it
	 * is.
	 */
	private void enableOriginalKeyMapping(InputMap im, KeyStroke keyStroke){
		if(originalInputMap.containsKey(keyStroke)){
			im.put(keyStroke, originalInputMap.get(keyStroke));
		}
	}
	
	/**
	 * Binding the stroke to the name "none", which has no matching action, turns off the pane's
	 * own handling of the key. The key event still reaches the listeners.
	 */
	private void disableUnwantedKeyMapping(InputMap im, KeyStroke keyStroke){
		if(im.get(keyStroke) != null){
			originalInputMap.put(keyStroke, im.get(keyStroke));
			im.put(keyStroke, "none");
		}
	}
	
	@Override
	public void startEditingSegmentAnnotation(Selection segmentSelection, SupervisionMode baseSupervisionMode, SupervisionMode targetSupervisionMode) {
		startEditingSegmentAnnotation(segmentSelection, baseSupervisionMode, targetSupervisionMode, null);
	}
	
	/**
	 * Requires a segment behind the selection. When the selection names a word, that word is
	 * matched by identity and its span is selected. Example: words "the", "cat", "sat" with "cat"
	 * chosen give "the cat sat"; the builder is 7 long after " cat", so the selection is 7-3=4 to
	 * 7.
	 */
	public void startEditingSegmentAnnotation(Selection segmentSelection, SupervisionMode baseSupervisionMode, SupervisionMode targetSupervisionMode, String initialText) {
		SegmentAnnotation segmentAnnotation = segmentSelection.getAssociatedSegmentOrNull().getAnnotation(baseSupervisionMode);
		this.targetSupervisionMode = targetSupervisionMode;
		this.baseSupervisionMode = baseSupervisionMode;
		this.editingSegment = segmentSelection.getAssociatedSegmentOrNull();
		// Decides whether getNormalizedText gives the hypothesis form of each word.
		boolean isHypo = baseSupervisionMode == SupervisionMode.HYPOTHESIS;
		// start from an empty string if the segment uses from-scratch input
		if(initialText == null && baseSupervisionMode == SupervisionMode.HYPOTHESIS
				&& segmentSelection.getAssociatedSegmentOrNull().getSegmentOrProjectInputMethod(project) == InputMethod.FROM_SCRATCH)
			initialText = ("");
		
		// Text passed in explicitly, or emptied for from-scratch input, starts with nothing
		// selected and the caret at 0.
		if(initialText != null){
			startEditingString(initialText, 0, 0);
		} else
		if(segmentAnnotation instanceof WordListAnnotation){
			List<Word> wordList = ((WordListAnnotation) segmentAnnotation).getWordsList();
			Word word = null;
			if(segmentSelection instanceof WordSegmentAudioSelection){
				word = ((WordSegmentAudioSelection) segmentSelection).getWord();
			}
			else if (segmentSelection instanceof WordSegmentSelection){
				word = ((WordSegmentSelection) segmentSelection).getWord();
			}
			StringBuilder sb = new StringBuilder();
			int selectFrom = 0; 
			int selectTo = 0;
			// An empty word list leaves the text empty and nothing selected.
			if(wordList.size()>0){
					// Words with blank text add nothing and no space, but one can still be the
					// chosen word; its selection then ends at the current end of the builder.
					if(!wordList.get(0).getNormalizedText(isHypo).matches("\\s*"))
						sb.append(wordList.get(0).getNormalizedText(isHypo));
					if(word == wordList.get(0)) {
						if(wordList.get(0).getText() != null) {
							// Counts back by the length of getText rather than of the normalized
							// text that was appended.
							selectFrom = sb.length() - wordList.get(0).getText().length();
						}
						else {
							selectFrom = sb.length();
						}
						selectTo = sb.length();
					}
					for(int i=1; i<wordList.size(); i++) {
						if(!wordList.get(i).getNormalizedText(isHypo).matches("\\s*"))
							sb.append(" " + wordList.get(i).getNormalizedText(isHypo));
						if(word == wordList.get(i)) {
							if(wordList.get(i).getText() != null) {
								selectFrom = sb.length() - wordList.get(i).getText().length();
							}
							else {
								selectFrom = sb.length();
							}
							selectTo = sb.length();
						}
					}
				// Nothing selected => select everything
				if(((boolean) Defaults.instance.getProperty(GUILogicProperties.TYPING_INITIALLY_SELECTS_ALL_WORDS)) && selectTo == 0){
					selectFrom = 0;
					selectTo = sb.length();
				}
			}
			startEditingString(sb.toString(), selectFrom, selectTo);
		} else {
			// Annotations that are not word lists are edited as their readable string, with
			// nothing selected.
			startEditingString(segmentAnnotation.getReadableStringRepresentation(), 0, 0);
		}
	}
	
	/**
	 * The undo manager is attached after setText, so loading the text cannot be undone.
	 * JEditorPane.setText goes through the wrapper's remove and insertString, so the regex filter
	 * and the spell check also apply to loaded text.
	 */
	private void startEditingString(String s, int selectFrom, int selectTo){
		setText(s);
		// select text (formally using caret)
		setSelectionStart(selectFrom);
		setSelectionEnd(selectTo);
		// for undo-redo
		undoManager = new WordBasedUndoManager();
		Document document = getDocument();
        document.addUndoableEditListener(undoManager);
		editingModeActive = true;
	}
	

	@Override
	public void cancel() {
		// Only notifies the listeners; the text and the segment are left untouched.
		editingModeActive = false;
		for(SegmentEditorListener listener: listeners){
			listener.editCancelled();
		}
	}
	
	@Override
	public void commit() {
		editingModeActive = false;
		// The candidate is built after editingModeActive is cleared, so a review finishing later
		// takes the branch that writes to the segment.
		SegmentAnnotation candidateAnnotation = makeCandidateAnnotation();
		for(SegmentEditorListener listener: listeners){
			listener.editFinished(candidateAnnotation);
		}
		
	}
	
	@Override
	public void prepareCommit(){
		// Does nothing unless the project's SPELL_CORRECT_SEGMENTS property is TRUE. The candidate
		// and the raw text are captured now, before the review runs.
		final AtomicBoolean finished = new AtomicBoolean(false);
		final String unprocessedText = getText();
		final SegmentAnnotation candidateAnnotation = makeCandidateAnnotation();
		if(project.getProperty(FeatureProperties.SPELL_CORRECT_SEGMENTS, Boolean.FALSE).equals(Boolean.TRUE)){

			MainController.MAIN_EXECUTOR.execute(new Runnable(){
				@Override
				public void run() {
					segmentReviewer.reviewSegmentIfNecessary(MainWindow.instance(), candidateAnnotation, new SegmentReviewListener(){
						@Override
						public void reviewFinished(SegmentAnnotation result, boolean canceled) {
							// The editor may have committed, or moved to another segment, while the
							// review ran; in that case a changed result goes straight into its own
							// segment's annotation, with the status it has there, instead of into
							// this editor's text.
							if(editingModeActive && candidateAnnotation.getSegment() == editingSegment){
								// The review finished while this segment is still being edited, so
								// the editor shows the reviewed text, or the captured text if the
								// review was cancelled.
								if(!canceled){
									setText(result.getReadableStringRepresentation());
								} else {
									setText(unprocessedText); // reset text because it may have been modified asynchronally in between
								}
								finished.set(true);
							} else {
								if(!canceled && !result.getReadableStringRepresentation().equals(candidateAnnotation.getReadableStringRepresentation())){
									result.setConfidence(result.getSegment().getAnnotation(result.getMode()).getConfidence());
									result.getSegment().putAnnotationForMode(result);
									// Refreshes the segment list so it shows the annotation that
									// was just stored.
									TranscriptionController.instance().getSegmentListModel().contentsChanged();
								}
								finished.set(true);
							}
						}
					});
					
					// Blocks this executor task until the review has finished, so the next task on
					// MAIN_EXECUTOR sees the reviewed text.
					while(!finished.get()){
						// Polls every 10 ms; an interrupt is ignored and the wait goes on until
						// the callback sets finished.
						try {Thread.sleep(10);} catch (InterruptedException e) {}
					}
				}
			});
		}
	}

	

	@Override
	public SegmentAnnotation makeCandidateAnnotation() {
		// Builds the annotation in the target mode from the current text. It is marked
		// CONFIRMED_AS_CORRECT only if the text differs from the base string; for example "the
		// cat" edited to "the cats" is marked, and unchanged text is not.
		SegmentAnnotation annotation = new WordListAnnotation(getText(), editingSegment,  targetSupervisionMode);
		// result=hypo that differs from base 
		if(!getText().equals(editingSegment.getAnnotation(baseSupervisionMode).getReadableStringRepresentation())){
			annotation.setConfidence(DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT);
		}
		return annotation;
	}

	public String getInputFormatRegex() {
		return inputFormatRegex;
	}

	/**
	 * Applies only to later inserts; text already in the document is not filtered again.
	 */
	public void setInputFormatRegex(String inputFormatRegex) {
		this.inputFormatRegex = inputFormatRegex;
	}

	@Override
	public void keyPressed(KeyEvent e) {}

	private void selectNextToken(){
		// NextWordSelecter works out the next token's span from the current selection.
		NextWordSelecter.SelectionIndices nextIndices = NextWordSelecter.getNextTokenIndices(getText(), new NextWordSelecter.SelectionIndices(getSelectionStart(), getSelectionEnd()));
		setSelectionStart(nextIndices.start);
		setSelectionEnd(nextIndices.end);
	}
	
	private void selectPreviousToken(){
		// Runs the forward search on the reversed text with mirrored offsets (length minus
		// offset). Example: "ab cd" with "cd" [3,5] becomes [0,2] in "dc ba"; a result of [3,5]
		// there ("ba") maps back to [0,2], which is "ab".
		NextWordSelecter.SelectionIndices nextIndices = NextWordSelecter.getNextTokenIndices(new StringBuilder(getText()).reverse().toString(), new NextWordSelecter.SelectionIndices(getText().length()-getSelectionEnd(), getText().length()-getSelectionStart()));
		setSelectionStart(getText().length() - nextIndices.end);
		setSelectionEnd(getText().length() - nextIndices.start);
	}
	
	private void undo(){
		// Checking canUndo first avoids CannotUndoException. undoManager exists only after editing
		// has started, which the shortcut path ensures through editingModeActive.
		if(undoManager.canUndo()){
			undoManager.undo();
		}
	}
	
	private void redo(){
		if(undoManager.canRedo()){
			undoManager.redo();
		}
	}

	@Override
	public void keyReleased(KeyEvent event) {
		for(SegmentEditorListener listener: listeners){
			listener.editing();
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {}

	private void doBackgroundSpellCheckIfAppropriate(){
		// Rebuilds the whole document: it saves the text and selection, clears it, then inserts
		// plain and highlighted pieces. Example: "teh cat" with a match at 0..3 gives "" plain,
		// "teh" red, " cat" plain. Matches must be in ascending order and not overlap, because
		// each piece starts at lastEndPos.
		backgroundSpellCheckUpdating = true;
		spellcheckMatches = SpellingCorrector.instance.suggestReplacementsForSentence(getText());
		int cursorFrom = getSelectionStart();
		int cursorTo = getSelectionEnd();
		String text = getText();
		StyledDocument doc = getStyledDocument();
		// With no matches, or the Defaults setting off, the text goes back in plain, which also
		// removes old highlights.
		if(spellcheckMatches.size() != 0 && Boolean.valueOf(Defaults.instance.getProperty(FeatureProperties.SPELL_CORRECT_IN_BACKGROUND).toString())){
			setText("");
			int lastEndPos = 0;
			try {
				for(RuleMatch match : spellcheckMatches){
					doc.insertString(doc.getLength(),text.substring(lastEndPos,match.getFromPos()),normalStyle);
					doc.insertString(doc.getLength(),text.substring(match.getFromPos(),match.getToPos()),highlightStyle);
					lastEndPos = match.getToPos();
				}
				doc.insertString(doc.getLength(),text.substring(lastEndPos), normalStyle);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		} else {
			setText("");
			try {
				doc.insertString(0, text, normalStyle);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
		// Puts the caret and selection back at their saved offsets, since clearing the text reset
		// them.
		setSelectionStart(cursorFrom);
		setSelectionEnd(cursorTo);
		backgroundSpellCheckUpdating = false;
	}

	@Override
	public void activateShortcutIfApplicable(ShortcutActionPair shortcut, Map<ActionResource, CustomAction> actionMap) {
		if(nativelySupportedActions.contains(shortcut.getAction())){
			disableUnwantedKeyMapping(getInputMap(), shortcut.getPrimaryKeyStroke());
		}
	}

	@Override
	public void deactivateShortcutForAction(ShortcutActionPair shortcut) {
		// Restores the saved binding for native actions; global and unsupported actions need
		// nothing here.
		if(nativelySupportedActions.contains(shortcut.getAction())){
			enableOriginalKeyMapping(getInputMap(), shortcut.getPrimaryKeyStroke());
		} else 
			if(globalSupportedActions.contains(shortcut.getAction())) {
		} else {
			// fall-through: means unsupported
		}
		
	}

	@Override
	public void addEditorListener(SegmentEditorListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeEditorListener(SegmentEditorListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void clearComponent() {
		// Clears listeners and text only; the edited segment, modes and undo manager stay as they
		// were.
		listeners.clear();
		setText("");
	}

	@Override
	public ShortcutEnabledComponent.ShortcutSupport supportForShortcutAction(ActionResource actionResource) {
		if(nativelySupportedActions.contains(actionResource)){
			return ShortcutEnabledComponent.ShortcutSupport.SUPPORTED;
		} else 
			if(globalSupportedActions.contains(actionResource)){
				return ShortcutEnabledComponent.ShortcutSupport.ASK_PARENT;
			} else {
			return ShortcutEnabledComponent.ShortcutSupport.UNSUPPORTED;
		}
	}

	@Override
	public void executeShortcutActionIfApplicable(KeyEvent keyEvent, final ActionResource actionResource) {
		if(supportForShortcutAction(actionResource) == ShortcutEnabledComponent.ShortcutSupport.SUPPORTED && editingModeActive){
			MainController.MAIN_EXECUTOR.execute(new Runnable(){

				@Override
				public void run() {
					if(actionResource == ActionResource.CONFIRM_SEGMENT || actionResource == ActionResource.CONFIRM_SEGMENT_DOUBLE_CHECK){
						prepareCommit();
						commit();
						TranscriptionController.instance().confirmSegmentAndDoublecheck();
					} else if (actionResource == ActionResource.CONFIRM_SEGMENT_NEXT) {
						prepareCommit();
						commit();
						TranscriptionController.instance().confirmSegmentNext();
					} else 
					if (actionResource == ActionResource.CONFIRM_SEGMENT_CHECK_OR_NEXT) {
						prepareCommit();
						commit();
						TranscriptionController.instance().confirmSegmentAndDoublecheckOrNext();
					} else
						if (actionResource == ActionResource.CANCEL_EDITING_SEGMENT) {
							cancel();
						} else
							if (actionResource == ActionResource.NEXT_TOKEN) {
								selectNextToken();
							} else
								if (actionResource == ActionResource.PREVIOUS_TOKEN) {
									selectPreviousToken();
								} else
									if (actionResource == ActionResource.UNDO) {
										undo();
									} else
										if (actionResource == ActionResource.REDO) {
											redo();
										}
				}});
		}				
	}
	
	/**
	 * Passes everything to the wrapped document except insertString and remove, which add the
	 * input filter and the background spell check.
	 */
	private class MyStyledDocument implements StyledDocument{
        	private StyledDocument parent;
        	private MyStyledDocument(StyledDocument parent) {
				this.parent = parent;
			}

        	public int getLength() {
				return parent.getLength();
			}

			public void addDocumentListener(DocumentListener listener) {
				parent.addDocumentListener(listener);
			}

			public void removeDocumentListener(DocumentListener listener) {
				parent.removeDocumentListener(listener);
			}

			public void addUndoableEditListener(UndoableEditListener listener) {
				parent.addUndoableEditListener(listener);
			}

			public void removeUndoableEditListener(UndoableEditListener listener) {
				parent.removeUndoableEditListener(listener);
			}

			public Object getProperty(Object key) {
				return parent.getProperty(key);
			}

			public void putProperty(Object key, Object value) {
				parent.putProperty(key, value);
			}

			public void remove(int offs, int len) throws BadLocationException {
				parent.remove(offs, len);
				// project is null until Factory assigns it, so edits made before that, including
				// any during construction, skip the check.
				if(project != null && !backgroundSpellCheckUpdating && project.getProperty(FeatureProperties.SPELL_CORRECT_IN_BACKGROUND, Boolean.FALSE).equals(Boolean.TRUE)){
					doBackgroundSpellCheckIfAppropriate();
				}
			}

			public void insertString(int offset, String string,
					AttributeSet attributes) throws BadLocationException {
				if(inputFormatRegex != null){
					// Example: with regex "[0-9]", typing or pasting "a1b" inserts "ab". The
					// offset is used unchanged.
					string = string.replaceAll(inputFormatRegex, "");
				}
				parent.insertString(offset, string, attributes);
				if(project != null && !backgroundSpellCheckUpdating && project.getProperty(FeatureProperties.SPELL_CORRECT_IN_BACKGROUND, Boolean.FALSE).equals(Boolean.TRUE)){
					doBackgroundSpellCheckIfAppropriate();
				}
			}

			public String getText(int offset, int length)
					throws BadLocationException {
				return parent.getText(offset, length);
			}

			public void getText(int offset, int length, javax.swing.text.Segment txt)
					throws BadLocationException {
				parent.getText(offset, length, txt);
			}

			public Position getStartPosition() {
				return parent.getStartPosition();
			}

			public Position getEndPosition() {
				return parent.getEndPosition();
			}

			public Position createPosition(int offs) throws BadLocationException {
				return parent.createPosition(offs);
			}

			public Element[] getRootElements() {
				return parent.getRootElements();
			}

			public Element getDefaultRootElement() {
				return parent.getDefaultRootElement();
			}

			public void render(Runnable r) {
				parent.render(r);
			}

			/**
			 * The parameter hides the field, which is why the wrapped document is reached through
			 * this.parent.
			 */
			public Style addStyle(String nm, Style parent) {
				return this.parent.addStyle(nm, parent);
			}

			public void removeStyle(String nm) {
				parent.removeStyle(nm);
			}

			public Style getStyle(String nm) {
				return parent.getStyle(nm);
			}

			public void setCharacterAttributes(int offset, int length,
					AttributeSet s, boolean replace) {
				parent.setCharacterAttributes(offset, length, s, replace);
			}

			public void setParagraphAttributes(int offset, int length,
					AttributeSet s, boolean replace) {
				parent.setParagraphAttributes(offset, length, s, replace);
			}

			public void setLogicalStyle(int pos, Style s) {
				parent.setLogicalStyle(pos, s);
			}

			public Style getLogicalStyle(int p) {
				return parent.getLogicalStyle(p);
			}

			public Element getParagraphElement(int pos) {
				return parent.getParagraphElement(pos);
			}

			public Element getCharacterElement(int pos) {
				return parent.getCharacterElement(pos);
			}

			public Color getForeground(AttributeSet attr) {
				return parent.getForeground(attr);
			}

			public Color getBackground(AttributeSet attr) {
				return parent.getBackground(attr);
			}

			public Font getFont(AttributeSet attr) {
				return parent.getFont(attr);
			}	
        }

	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {
		// Checked on both press and release because platforms differ on which event is the popup
		// trigger.
		maybeShowPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		maybeShowPopup(e);		
	}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	private void maybeShowPopup(MouseEvent e) {
		// Reads project without a null check, so the popup needs a project set through Factory.
		if((!e.isPopupTrigger()) || !(project.getProperty(FeatureProperties.SPELL_CORRECT_IN_BACKGROUND, Boolean.FALSE).equals(Boolean.TRUE))){
			return;
		}
		// Moves the caret to the click so the match under the pointer can be found; a match covers
		// fromPos up to but not including toPos.
		setCaretPosition(viewToModel(e.getPoint()));
		int caret = getCaretPosition();
		for(final RuleMatch match : spellcheckMatches){
			if(match.getFromPos()<=caret && match.getToPos()>caret){
				// we have found the match
				JPopupMenu popupMenu = new JPopupMenu();
				JMenuItem menuItem = new JMenuItem(GUILabels.instance().label(GUILabels.Constants.ADD_TO_DICTIONARY));
				menuItem.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e) {
						// Runs the check again after adding the word so its red highlight goes
						// away.
						SpellingCorrector.instance.addWord(getText().substring(match.getFromPos(), match.getToPos()));
						doBackgroundSpellCheckIfAppropriate();
					}
				});
				popupMenu.add(menuItem);
				popupMenu.addSeparator();
				for(final String replacement : match.getSuggestedReplacements()){
					menuItem = new JMenuItem(replacement);
					menuItem.addActionListener(new ActionListener(){
						@Override
						public void actionPerformed(ActionEvent e) {
							// Splices the suggestion in at the match offsets from the last check;
							// setText then starts a new check through the wrapper when the setting
							// is on.
							String newText = getText().substring(0, match.getFromPos())+replacement+getText().substring(match.getToPos());
							setText(newText);							
						}
					});
					popupMenu.add(menuItem);
				}
				// A disabled placeholder item shows that the match has no suggestions.
				if(match.getSuggestedReplacements().size() == 0){
					menuItem = new JMenuItem(GUILabels.instance().label(GUILabels.Constants.NO_SUGGESTIONS));
					menuItem.setEnabled(false);
					popupMenu.add(menuItem);
				}
				popupMenu.show(e.getComponent(),e.getX(),e.getY());
				return;
			}
		}
	}

	@Override
	public Segment getEditedSegment() {
		// Null after Factory until editing of a segment starts.
		return editingSegment;
	}

	@Override
	public void requestEditingFocus() {
		requestFocus();
	}

	@Override
	public void registerWithShortcutController(KeyboardShortcutController keyboardShortcutController) {
		keyboardShortcutController.registerComponent(this);
	}
     
}
