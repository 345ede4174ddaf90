/*
 * Shows a word segmentation annotation as styled text in which each boundary determiner is a
 * one-character marker, and lets the user change only those markers. The nested factory hands out
 * one shared instance. startEditingSegmentAnnotation builds the inner document from an annotation;
 * key and shortcut handlers then move the selection between markers or overwrite them; commit or
 * cancel ends the cycle and notifies the listeners. The inner document keeps a list of TEXT or
 * MARKER classes, one entry per character, and both its input filter and the navigation methods
 * index that list with document offsets. On confirm shortcuts, prepareCommit may block for a
 * review before makeCandidateAnnotation rebuilds the annotation that is passed to listeners.
 */
package view.segment;

import actions.ActionResource;
import actions.CustomAction;
import actions.ShortcutEnabledComponent;

import controller.MainController;
import controller.TranscriptionController;

import datamodels.Project;
import datamodels.segment.Segment;
import datamodels.segment.SegmentAnnotation;
import datamodels.segment.SupervisionMode;
import datamodels.segment.WordSegmentationAnnotation;
import datamodels.segment.WordSegmentationAnnotation.WordSegmentDeterminer;
import datamodels.segment.WordSegmentationAnnotation.WordSegmentationCharacter;

import io.KeyboardShortcutController;
import io.ShortcutActionPair;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.InputMap;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import properties.FeatureProperties;

import review.SegmentReviewListener;
import review.SegmentReviewer;

import selection.Selection;

import view.MainWindow;

/**
 * Editor for word segmentation annotations. Implements a special highlighted
 * text field showing segment breaks ('|'), no segment breaks ('-'), unsure
 * markers ('?') and queries ('*'). Also implements special keyboard shortcuts
 * for navigating the text.
 */
public class WordSegmentationEditor extends JTextPane implements SegmentEditor {

  private static final long serialVersionUID = 1L;
  /**
   * Enum to distinguish the two different character classes used in the
   * WordSegmentationDocument. One class, TEXT, stands for the actual textual
   * representation of the recording transcription and the other class, MARKER,
   * represents one of the special symbols for word segmentation. Necessary,
   * because the markers for marking unsure segments, full segmentation and its
   * antagonist "no segmentation" cannot be distinguished from the actual
   * character representation.
   */
  private enum CharacterClass {

    TEXT, MARKER
  };
  /**
   * Set true by startEditingSegmentAnnotation and false by cancel or commit;
   * executeShortcutActionIfApplicable runs nothing while it is false.
   */
  private boolean editingModeActive;
  /**
   * Listeners to inform when the editing cycle is finished or cancelled.
   */
  protected List<SegmentEditorListener> listeners = new LinkedList<SegmentEditorListener>();
  /**
   * Read by the inner document: while false, insertString and remove go straight to the underlying
   * document, which setInitial needs to load the initial content; while true, user edits can only
   * rewrite existing markers.
   */
  private boolean filterEnabled = true;
  /**
   * The four marker symbols shown in the text. makeCandidateAnnotation, setInitial, the style
   * lookup and the input filter all compare against these same strings, so changing one changes
   * the display and the parsing together.
   */
  private static String unsureMarker = "?";
  private static String segmentMarker = "|";
  private static String queryMarker = "*";
  private static String noSegmentMarker = "-";
  private float fontSize = 20.0f;
  /**
   * Actions handled by this editor itself; their primary keystrokes are blanked in the text pane's
   * input map while active, and supportForShortcutAction reports them as SUPPORTED.
   */
  private Set<ActionResource> nativelySupportedActions = EnumSet.of(
          ActionResource.CONFIRM_SEGMENT_CHECK_OR_NEXT,ActionResource.CONFIRM_SEGMENT_DOUBLE_CHECK, ActionResource.CONFIRM_SEGMENT,
          ActionResource.CANCEL_EDITING_SEGMENT, ActionResource.NEXT_ANNOTATION_MARKER, ActionResource.PREVIOUS_ANNOTATION_MARKER,
          ActionResource.NEXT_QUERY, ActionResource.PREVIOUS_QUERY);
  /**
   * Actions left to the parent component: they are reported as ASK_PARENT and their key bindings
   * are left untouched.
   */
  private Set<ActionResource> globalSupportedActions = EnumSet.of(ActionResource.ZOOM_IN, ActionResource.ZOOM_OUT,
          ActionResource.PAGE_UP, ActionResource.PAGE_DOWN, ActionResource.SCROLL_UP, ActionResource.SCROLL_DOWN,
          ActionResource.NEXT_SEGMENT, ActionResource.PREVIOUS_SEGMENT, ActionResource.SEGMENT_UNSURE_NEXT);
  /**
   * Input map bindings saved by disableUnwantedKeyMapping, so that enableOriginalKeyMapping can
   * put the same keystroke back later.
   */
  private Map<KeyStroke, Object> originalInputMap = new HashMap<KeyStroke, Object>();
  /**
   * Supervision mode given to the annotation built by makeCandidateAnnotation; it can differ from
   * the mode the annotation was read from.
   */
  private SupervisionMode targetSupervisionMode;
  private Segment editingSegment;
  private WordSegmentationDocument wsDocument;
  public SegmentReviewer segmentReviewer;
  public Project project;

  /**
   * Factory to obtain WordSegmentationEditor instances (which are in fact a
   * single shared instance).
   */
  public static class Factory {

    /**
     * Created once when the class loads; every request reuses and resets this same component.
     */
    private static final WordSegmentationEditor instance = new WordSegmentationEditor();

    /**
     * Drops old listeners and text, then attaches the given project and reviewer; prepareCommit
     * reads both of them later.
     */
    public static WordSegmentationEditor requestEmptyEditor(Project project, SegmentReviewer segmentReviewer) {
      instance.clearComponent();
      instance.setText("");
      instance.project = project;
      instance.segmentReviewer = segmentReviewer;
      return instance;
    }
  }

  protected WordSegmentationEditor() {
    this.setSelectedTextColor(Color.red);
    setFont(getFont().deriveFont(fontSize));
    setCaretColor(Color.RED);
    // Overrides plain arrow, tab and delete keys so that the caret does not wander through the
    // text. Right, tab, up and down are only swallowed. Left jumps back to the previous query
    // marker. Delete or backspace sends the selection to the document as a removal followed by a
    // "-" insert.
    this.addKeyListener(new KeyListener() {

      public void keyTyped(KeyEvent e) {
      }

      public void keyReleased(KeyEvent e) {
      }

      public void keyPressed(KeyEvent e) {
        if (!e.isConsumed()) {
          if (e.getKeyCode() == KeyEvent.VK_RIGHT && e.getModifiers() == 0) {
            e.consume();
          } else if (e.getKeyCode() == KeyEvent.VK_TAB && e.getModifiers() == 0) {
            e.consume();
          } else if (e.getKeyCode() == KeyEvent.VK_LEFT && e.getModifiers() == 0) {
            e.consume();
            selectPreviousQuery();
            e.consume();
          } else if ((e.getKeyCode() == KeyEvent.VK_UP && e.getModifiers() == 0)
                  || (e.getKeyCode() == KeyEvent.VK_DOWN && e.getModifiers() == 0)) {
            e.consume();
          } else if ((e.getKeyCode() == KeyEvent.VK_DELETE && e.getModifiers() == 0)
                  || (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && e.getModifiers() == 0)) {
            // With the filter on, remove only records a one-character removal, and the following
            // insert of "-" over a marker uses that record to replace the marker. For example,
            // with marker "|" selected at offset 2, the "|" becomes "-" and the selection then
            // moves to the next marker.
            try {
              wsDocument.remove(getSelectionStart(), getSelectionEnd() - getSelectionStart());
              wsDocument.insertString(getSelectionStart(), noSegmentMarker, null);
              e.consume();
            } catch (BadLocationException e1) {
              e1.printStackTrace();
            }
          }
        }
      }
    });
  }

  /**
   * Scans forward from one past the selection start through characterList and selects the first
   * MARKER as a one-character range. For example, with classes TEXT,TEXT,MARKER,TEXT and the caret
   * at 0, it checks 1, then 2, and selects 2..3. If no marker follows, the selection stays as it
   * was.
   */
  private void selectNextMarker() {
    int newSelectionStart = getSelectionStart() + 1;
    while (newSelectionStart < wsDocument.getLength()
            && wsDocument.characterList.get(newSelectionStart) != CharacterClass.MARKER) {
      newSelectionStart++;
    }
    if (newSelectionStart < wsDocument.getLength()
            && wsDocument.characterList.get(newSelectionStart) == CharacterClass.MARKER) {
      select(newSelectionStart, newSelectionStart + 1);
    }
  }

  /**
   * Same forward scan as selectNextMarker, but it only stops on a MARKER whose character is the
   * query symbol, skipping every other kind of marker.
   */
  private void selectNextQuery() {
    int newSelectionStart = getSelectionStart() + 1;
    try {
      while (newSelectionStart < wsDocument.getLength()
              && (wsDocument.characterList.get(newSelectionStart) != CharacterClass.MARKER || !wsDocument.getText(newSelectionStart, 1).equals(queryMarker))) {
        newSelectionStart++;
      }
      if (newSelectionStart < wsDocument.getLength()
              && wsDocument.characterList.get(newSelectionStart) == CharacterClass.MARKER && wsDocument.getText(newSelectionStart, 1).equals(queryMarker)) {
        select(newSelectionStart, newSelectionStart + 1);
      }
    } catch (BadLocationException e) {
      e.printStackTrace();
    }
  }

  /**
   * Mirror of selectNextMarker: scans backward from one before the selection start, and leaves the
   * selection unchanged when no earlier marker exists.
   */
  private void selectPreviousMarker() {
    int newSelectionStart = getSelectionStart() - 1;
    while (newSelectionStart >= 0
            && wsDocument.characterList.get(newSelectionStart) != CharacterClass.MARKER) {
      newSelectionStart--;
    }
    if (newSelectionStart >= 0
            && wsDocument.characterList.get(newSelectionStart) == CharacterClass.MARKER) {
      select(newSelectionStart, newSelectionStart + 1);
    }
  }

  /**
   * Backward version of selectNextQuery; it is also used by the plain left-arrow key.
   */
  private void selectPreviousQuery() {
    int newSelectionStart = getSelectionStart() - 1;
    try {
      while (newSelectionStart >= 0
              && (wsDocument.characterList.get(newSelectionStart) != CharacterClass.MARKER || !wsDocument.getText(newSelectionStart, 1).equals(queryMarker))) {
        newSelectionStart--;
      }
      if (newSelectionStart >= 0
              && wsDocument.characterList.get(newSelectionStart) == CharacterClass.MARKER && wsDocument.getText(newSelectionStart, 1).equals(queryMarker)) {
        select(newSelectionStart, newSelectionStart + 1);
      }
    } catch (BadLocationException e) {
      e.printStackTrace();
    }
  }

  /**
   * Restores a binding only if one was saved earlier; keys that had no binding when disabled stay
   * as they are.
   */
  private void enableOriginalKeyMapping(InputMap im, KeyStroke keyStroke) {
    if (originalInputMap.containsKey(keyStroke)) {
      im.put(keyStroke, originalInputMap.get(keyStroke));
    }
  }

  /**
   * Saves the current action for the keystroke and maps it to "none", so the text pane's own
   * behaviour for that key does not run alongside the editor's shortcut. Keys without a binding
   * are not touched.
   */
  private void disableUnwantedKeyMapping(InputMap im, KeyStroke keyStroke) {
    if (im.get(keyStroke) != null) {
      originalInputMap.put(keyStroke, im.get(keyStroke));
      im.put(keyStroke, "none");
    }
  }

  /**
   * Must be called before any navigation or commit, because it creates wsDocument and
   * editingSegment. The annotation is read in the base mode, and the result later carries the
   * target mode.
   */
  public void startEditingSegmentAnnotation(Selection segmentSelection, SupervisionMode baseSupervisionMode, SupervisionMode targetSupervisionMode) {
    SegmentAnnotation segmentAnnotation = segmentSelection.getAssociatedSegmentOrNull().getAnnotation(baseSupervisionMode);
    this.targetSupervisionMode = targetSupervisionMode;
    editingSegment = segmentSelection.getAssociatedSegmentOrNull();

    if (!(segmentAnnotation instanceof WordSegmentationAnnotation)) {
      throw new IllegalArgumentException(
              "can only handle segments of type WordSegmentationSegment (given: " + segmentAnnotation.getClass());
    }
    wsDocument = new WordSegmentationDocument((WordSegmentationAnnotation) segmentAnnotation);
    this.setDocument(wsDocument);
    editingModeActive = true;

    selectNextMarker();
    // A selection of 0..0 means the forward scan found nothing after offset 0, so the scan is run
    // once more.
    if (getSelectionStart() == 0 && getSelectionEnd() == 0) {
      selectNextMarker(); // first marker might be at the beginning of the
      // string
    }
    // With no markers there is nothing the user may change, so the pane is made read-only.
    boolean containsMarkers = false;
    for (CharacterClass c : wsDocument.characterList) {
      if (c == CharacterClass.MARKER) {
        containsMarkers = true;
        break;
      }
    }
    if (!containsMarkers) {
      this.setEditable(false);
    } else {
      this.setEditable(true);
    }
  }

  public void cancel() {
    editingModeActive = false;
    for (SegmentEditorListener listener : listeners) {
      listener.editCancelled();
    }
  }

  /**
   * Builds the annotation before notifying, so every listener receives the same instance.
   */
  public void commit() {
    editingModeActive = false;
    WordSegmentationAnnotation annotation = makeCandidateAnnotation();
    for (SegmentEditorListener listener : listeners) {
      listener.editFinished(annotation);
    }
  }

  /**
   * Builds the annotation string from the document. Marker positions are mapped to their
   * determiner representation. Text characters that look like a marker symbol, and backslashes,
   * are escaped with a backslash so they are not read as determiners or escapes. For example, the
   * text "a-b", where '-' is TEXT, becomes "a\-b".
   */
  public WordSegmentationAnnotation makeCandidateAnnotation() {
    // Walks the document one character at a time, using characterList to decide whether each
    // character is a determiner or literal text. A MARKER position whose character is none of the
    // four symbols adds nothing.
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < getDocument().getLength(); i++) {
      String currentCharacter = getText().substring(i, i + 1);
      if (wsDocument.characterList.get(i) == CharacterClass.MARKER) {
        if (unsureMarker.equals(currentCharacter)) {
          sb.append(WordSegmentDeterminer.UNSURE.stringRepr());
        } else if (segmentMarker.equals(currentCharacter)) {
          sb.append(WordSegmentDeterminer.SEGMENT_BREAK.stringRepr());
        } else if (queryMarker.equals(currentCharacter)) {
          sb.append(WordSegmentDeterminer.QUERY.stringRepr());
        } else if (noSegmentMarker.equals(currentCharacter)) {
          sb.append(WordSegmentDeterminer.NO_SEGMENT_BREAK.stringRepr());
        }
      } else {
        if (unsureMarker.equals(currentCharacter) || segmentMarker.equals(currentCharacter)
                || queryMarker.equals(currentCharacter) || noSegmentMarker.equals(currentCharacter)
                || "\\".equals(currentCharacter)) {
          sb.append("\\");
        }
        sb.append(currentCharacter);
      }
    }

    // Ties the result to the segment and target mode stored when editing started.
    WordSegmentationAnnotation annotation = new WordSegmentationAnnotation(sb.toString(), editingSegment,
            targetSupervisionMode);
    return annotation;
  }

  /**
   * For a native action, takes over its primary keystroke from the text pane; global actions need
   * no change because the parent handles them.
   */
  public void activateShortcutIfApplicable(ShortcutActionPair shortcut, Map<ActionResource, CustomAction> actionMap) {
    if (nativelySupportedActions.contains(shortcut.getAction())) {
      disableUnwantedKeyMapping(getInputMap(), shortcut.getPrimaryKeyStroke());
    } else if (globalSupportedActions.contains(shortcut.getAction())) {
      // nothing to do
    }
  }

  /**
   * Reverse of activateShortcutIfApplicable for native actions, restoring whatever binding was
   * saved for the keystroke.
   */
  public void deactivateShortcutForAction(ShortcutActionPair shortcut) {
    if (nativelySupportedActions.contains(shortcut.getAction())) {
      enableOriginalKeyMapping(getInputMap(), shortcut.getPrimaryKeyStroke());
    } else if (globalSupportedActions.contains(shortcut.getAction())) {
      // nothing to do
    }
  }

  public void addEditorListener(SegmentEditorListener listener) {
    this.listeners.add(listener);
  }

  public void removeEditorListener(SegmentEditorListener listener) {
    this.listeners.remove(listener);
  }

  /**
   * Also called by the factory, so listeners from an earlier user of the shared instance never
   * receive later events.
   */
  public void clearComponent() {
    listeners.clear();
    setText("");
  }

  /**
   * Styled document holding the marker text. characterList has one class entry per character.
   * setInitial appends to both together, and marker overwrites replace one character with one
   * character, so the list length is unchanged.
   */
  private class WordSegmentationDocument extends DefaultStyledDocument {

    private static final long serialVersionUID = 1L;

    private Style unsureStyle, segmentStyle, noSegmentStyle, queryStyle;

    /**
     * The last single-character removal that was requested while the filter was on; the next
     * marker insert replaces that range instead of the character at the insert offset.
     */
    private RemoveAction removeAction;

    private List<CharacterClass> characterList = new LinkedList<CharacterClass>();

    public WordSegmentationDocument(WordSegmentationAnnotation initialAnnotation) {
      initStyles();
      setInitial(initialAnnotation);
    }

    /**
     * Converts each segmentation character to either a styled marker symbol or plain text with the
     * filter turned off, so that the filtered insert path does not reject it. Determiners with no
     * marker symbol are skipped and get no list entry.
     */
    public void setInitial(WordSegmentationAnnotation initialAnnotation) {
      filterEnabled = false;
      try {
        for (WordSegmentationCharacter c : initialAnnotation.getSegmentationCharacters()) {
          if (c.isDeterminer()) {
            String detStr = null;
            switch (c.getDeterminer()) {
              case QUERY:
                detStr = queryMarker;
                break;
              case UNSURE:
                detStr = unsureMarker;
                break;
              case SEGMENT_BREAK:
                detStr = segmentMarker;
                break;
              case NO_SEGMENT_BREAK:
                detStr = noSegmentMarker;
                break;
              default:
                break;
            }
            if (detStr != null) {
              insertString(getLength(), detStr, getStyleForStringInsert(CharacterClass.MARKER, detStr));
              characterList.add(CharacterClass.MARKER);
            }
          } else {
            insertString(getLength(), c.getStringRepresentation(), new SimpleAttributeSet());
            characterList.add(CharacterClass.TEXT);
          }
        }
      } catch (BadLocationException e) {
        e.printStackTrace();
      }
      filterEnabled = true;
    }

    /**
     * Unfiltered inserts go straight through, defaulting to the style for TEXT, and clear any
     * pending removal.
     */
    @Override
    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
      if (!filterEnabled) {
        super.insertString(offset, text, attributes != null ? attributes : getStyleForStringInsert(CharacterClass.TEXT, text));
        removeAction = null;
      } else {
        // With the filter on, typed keys are first normalised: space and backslash become a
        // segment break, and underscore, "!" and "*" become a no-segment marker.
        if (" ".equals(text)) {
          text = segmentMarker;
        }
        if ("\\".equals(text)) {
          text = segmentMarker;
        }
        if ("_".equals(text)) {
          text = noSegmentMarker;
        }
        if (("!".equals(text) || "*".equals(text))) {
          text = noSegmentMarker;
        }

        // Only a segment, no-segment or unsure symbol typed at a MARKER position is applied; all
        // other input is dropped, so text characters and query markers cannot be typed over.
        if (characterList.get(offset) == CharacterClass.MARKER
                && (segmentMarker.equals(text) || noSegmentMarker.equals(text) || unsureMarker.equals(text))) { // allow
          // overwriting
          // of
          // marks
          if (removeAction != null) {
            super.remove(removeAction.offset, removeAction.length);
            removeAction = null;
          } else {
            super.remove(offset, 1);
          }
          super.insertString(offset, text, getStyleForStringInsert(CharacterClass.MARKER, text));
          // Moves on to the next marker after each overwrite; at the last marker the forward scan
          // leaves an empty selection, so the selection steps back to the previous one.
          selectNextMarker();
          if (getSelectionStart() == getSelectionEnd()) {
            selectPreviousMarker();
          }
        }
      }
    }

    @Override
    public void remove(int offs, int len) throws BadLocationException {
      if (!filterEnabled) {
        super.remove(offs, len);
      }
      if (len == 1) {
        removeAction = new RemoveAction(offs, len);
      } else {
        removeAction = null;
      }
    }

    private void initStyles() {
      Color darkGreen = new Color(66, 145, 44);
      unsureStyle = addStyle("? Style", null);
      StyleConstants.setForeground(unsureStyle, Color.GRAY);
      segmentStyle = addStyle("| Style", null);
      StyleConstants.setForeground(segmentStyle, darkGreen);
      StyleConstants.setBold(segmentStyle, true);
      StyleConstants.setFontFamily(segmentStyle, "Monospaced");
      noSegmentStyle = addStyle("- Style", null);
      StyleConstants.setForeground(noSegmentStyle, darkGreen);
      StyleConstants.setBold(noSegmentStyle, true);
      queryStyle = addStyle("* Style", null);
      StyleConstants.setForeground(queryStyle, Color.RED);
    }

    /**
     * Marker symbols get their own colour style; text, and anything that is not a marker, gets an
     * empty attribute set.
     */
    private AttributeSet getStyleForStringInsert(CharacterClass characterClass, String text) {
      if (characterClass == CharacterClass.MARKER) {
        if (unsureMarker.equals(text)) {
          return unsureStyle;
        } else if (segmentMarker.equals(text)) {
          return segmentStyle;
        } else if (noSegmentMarker.equals(text)) {
          return noSegmentStyle;
        } else if (queryMarker.equals(text)) {
          return queryStyle;
        }
      }
      return new SimpleAttributeSet(); // default attributes
    }

    /**
     * Offset and length of a pending removal, read by the filtered insertString.
     */
    private class RemoveAction {

      public int offset;

      public int length;

      public RemoveAction(int offset, int length) {
        this.offset = offset;
        this.length = length;
      }
    }
  }

  /**
   * Sorts an action into one of three answers: handled here, passed to the parent, or not
   * supported at all.
   */
  public ShortcutEnabledComponent.ShortcutSupport supportForShortcutAction(ActionResource actionResource) {
    if (nativelySupportedActions.contains(actionResource)) {
      return ShortcutEnabledComponent.ShortcutSupport.SUPPORTED;
    } else if (globalSupportedActions.contains(actionResource)) {
      return ShortcutEnabledComponent.ShortcutSupport.ASK_PARENT;
    }
    return ShortcutEnabledComponent.ShortcutSupport.UNSUPPORTED;
  }

  /**
   * Runs only while editing is active and only for actions listed in nativelySupportedActions. The
   * work goes to the main executor, so prepareCommit's wait does not happen on the calling thread.
   */
  public void executeShortcutActionIfApplicable(KeyEvent keyEvent, final ActionResource actionResource) {
    if (supportForShortcutAction(actionResource) == ShortcutEnabledComponent.ShortcutSupport.SUPPORTED && editingModeActive) {
      MainController.MAIN_EXECUTOR.execute(new Runnable() {

        public void run() {
          // Confirm actions first allow a review to rewrite the text, then commit to listeners,
          // and only then tell the transcription controller to advance.
          if (actionResource == ActionResource.CONFIRM_SEGMENT || actionResource == ActionResource.CONFIRM_SEGMENT_DOUBLE_CHECK) {
            prepareCommit();
            commit();
            TranscriptionController.instance().confirmSegmentAndDoublecheck();
          } else if (actionResource == ActionResource.CANCEL_EDITING_SEGMENT) {
            cancel();
          } else if (actionResource == ActionResource.NEXT_ANNOTATION_MARKER) {
            selectNextMarker();
          } else if (actionResource == ActionResource.PREVIOUS_ANNOTATION_MARKER) {
            selectPreviousMarker();
          } else if (actionResource == ActionResource.NEXT_QUERY) {
            selectNextQuery();
          } else if (actionResource == ActionResource.PREVIOUS_QUERY) {
            selectPreviousQuery();
          }else if (actionResource == ActionResource.CONFIRM_SEGMENT_NEXT ){
        	  prepareCommit();
              commit();
              TranscriptionController.instance().confirmSegmentNext();
          } else if (actionResource == ActionResource.CONFIRM_SEGMENT_CHECK_OR_NEXT ){
        	  prepareCommit();
              commit();
              TranscriptionController.instance().confirmSegmentAndDoublecheckOrNext();
          }
        }
        
      });
    }
  }

  /**
   * Only acts when a reviewer is set and the project's tutorial property is true. It polls every
   * 10 ms until the review callback sets finished, so the caller is blocked until the reviewer
   * responds. A review that is not cancelled replaces the text with the result's readable form.
   */
  public void prepareCommit() {
    if (segmentReviewer != null) {
      final AtomicBoolean finished = new AtomicBoolean(false);
      WordSegmentationAnnotation candidateAnnotation = makeCandidateAnnotation();
      if (project.getProperty(FeatureProperties.SEGMENTS_TUTORIAL, false).equals(true)) {
        segmentReviewer.reviewSegmentIfNecessary(MainWindow.instance(), candidateAnnotation, new SegmentReviewListener() {

          public void reviewFinished(SegmentAnnotation result, boolean canceled) {
            if (!canceled) {
              WordSegmentationEditor.this.setText(result.getReadableStringRepresentation());
            }
            finished.set(true);
          }
        });
        // wait until the review has finished
        while (!finished.get()) {
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
          }
        }
      }
    }
  }

  public Segment getEditedSegment() {
    return this.editingSegment;
  }

  public void requestEditingFocus() {
    this.requestFocus();
  }

  public void registerWithShortcutController(KeyboardShortcutController keyboardShortcutController) {
    keyboardShortcutController.registerComponent(this);
  }
}
