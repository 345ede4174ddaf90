/*
 * Shows a modal dialog that walks through the spelling matches a SpellingCorrector reports for one
 * sentence, one match at a time. The sentence is split into words, and each match is mapped to the
 * word it starts in. That word is drawn in red in a read-only pane, and its suggestions fill a
 * list whose pick goes into an edit field. Change writes the field back into the word list, Ignore
 * and Next move on, and the dictionary button hands the word to the corrector. Cancel or Finish
 * closes the dialog, and on close each registered listener learns which of the two was used.
 */
package view.transcription;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.languagetool.rules.RuleMatch;

import review.SpellingCorrector;

import view.GUILabels;
import view.IconUtils;

/**
 * Each step ends by rebuilding the text, the suggestion list and the button states from
 * currentlyHighlightedReplacementIndex, so that field is the one cursor the other methods read.
 */
public class SpellCheckWindow extends JDialog implements ActionListener, KeyListener, WindowListener, ListSelectionListener {
  
  private static final long serialVersionUID = 1l;
  private final JPanel pnlMain = new JPanel();
  private final JPanel pnlEdit = new JPanel();
  
  private final JLabel lblDesc = new JLabel(GUILabels.instance().label(GUILabels.Constants.WORD_NOT_IN_VOCAB));
  private final JTextPane txtSentence = new JTextPane();
  private final JTextField txtWord = new JTextField();
  private Style normalStyle, highlightStyle;
  private final JPanel pnlButtons = new JPanel();
  private final JButton btnNext = new JButton(GUILabels.instance().label(GUILabels.Constants.CHANGE));
  private final JButton btnIgnore = new JButton(GUILabels.instance().label(GUILabels.Constants.IGNORE));
  private final JButton btnAddToDictionary = new JButton(GUILabels.instance().label(GUILabels.Constants.ADD_TO_DICTIONARY));
  private final JButton btnCancel = new JButton(GUILabels.instance().label(GUILabels.Constants.CANCEL));
  private final JButton btnFinish = new JButton(GUILabels.instance().label(GUILabels.Constants.FINISH_SEGMENT));
  private final JPanel pnlSuggestions = new JPanel();
  private final JLabel lblSuggestions = new JLabel(GUILabels.instance().label(GUILabels.Constants.SUGGESTIONS));
  private final JList<Object> alternativesList = new JList<Object>();
  
  private List<SpellCheckWindowListener> listeners = new LinkedList<SpellCheckWindowListener>();  
  ImageIcon iconEdit = IconUtils.getGeneralIcon("Edit", 16);
  ImageIcon iconInsert = new ImageIcon(getClass().getResource("/res/plus16.png"));
  
  private SpellingCorrector spellingCorrector;
  /**
   * Null when no match is highlighted; otherwise an index valid for both replacements and
   * errorIndexToWordIndex, which are filled in the same order.
   */
  private Integer currentlyHighlightedReplacementIndex = null;
  /**
   * Matches from the corrector in the order they are visited; set to null once highlightNextError
   * runs past the last one.
   */
  private List<RuleMatch> replacements;
  /** The space-normalized sentence that the match offsets refer to. */
  private String checkedSentence;
  /**
   * Chooses which listener callback windowClosed makes; only FinishAction sets it true, so closing
   * the window from its title bar counts as a cancel.
   */
  private boolean confirmed = false;
  /**
   * Built by Arrays.asList, so the list is fixed-size: set works for replacing a word, but add or
   * remove would throw UnsupportedOperationException.
   */
  private List<String> wordList;
  /**
   * Holds, for each match, the index in wordList of the word in which the match starts.
   */
  private List<Integer> errorIndexToWordIndex;
  
  private HighlightNextAction highlightNextAction = new HighlightNextAction();
  private ChangeWordAction changeWordAction = new ChangeWordAction();
  private IgnoreAction ignoreAction = new IgnoreAction();
  private InsertIntoVocabAction insertIntoVocabAction = new InsertIntoVocabAction();
  private CancelAction cancelAction = new CancelAction();
  private FinishAction finishAction = new FinishAction();
  
  /**
   * Create the dialog
   */
  private SpellCheckWindow(JFrame owner, String sentence, SpellingCorrector spellingCorrector) {
    // Modal, so setVisible(true) blocks its caller until the dialog is disposed.
    super(owner, GUILabels.instance().label(GUILabels.Constants.SPELL_CHECKER_WINDOW_TITLE), true);
    if (owner!=null) {
      Dimension parentSize=owner.getSize();
      Point p=owner.getLocation();
      // Offsets the dialog from the owner's corner; an owner at (100,50) sized 800x400 puts it at
      // (300,100).
      setLocation(p.x+parentSize.width/4,p.y+parentSize.height/8);
    }
    this.spellingCorrector = spellingCorrector;
    addWindowListener(this);
    getContentPane().setLayout(new BorderLayout());
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    
    pnlMain.setLayout(new BorderLayout());
    // Splitting on whitespace runs gives the same words that retrieveSpellingErrors measures after
    // collapsing each run to one space, so word offsets line up with match offsets.
    wordList = Arrays.asList(sentence.split("\\s+"));
    
    // Main panel:
    // Description label
    pnlEdit.setLayout(new BorderLayout());
    pnlEdit.add(lblDesc, BorderLayout.NORTH);
    txtSentence.setEditable(false);
    // The pane and all the buttons refuse focus, so keyboard focus can rest on txtWord for
    // editing.
    txtSentence.setFocusable(false);
    txtSentence.addKeyListener(this);
    normalStyle = txtSentence.addStyle("Normal Style", null);
    StyleConstants.setForeground(normalStyle, Color.black);
    highlightStyle = txtSentence.addStyle("Highlight Style", null);
    StyleConstants.setForeground(highlightStyle, Color.red);
    pnlEdit.add(txtSentence, BorderLayout.CENTER);
    pnlEdit.add(txtWord, BorderLayout.SOUTH);
    pnlMain.add(pnlEdit, BorderLayout.CENTER);
    pnlSuggestions.setLayout(new BorderLayout());
    pnlSuggestions.add(lblSuggestions, BorderLayout.NORTH);
    alternativesList.setFocusable(false);
    alternativesList.addMouseListener(new MouseListener() {
      
      @Override
      public void mouseReleased(MouseEvent e) {}
      
      @Override
      public void mousePressed(MouseEvent e) {}
      
      @Override
      public void mouseClicked(MouseEvent e) {
        // A click copies the chosen suggestion into the edit field, which is what Change writes
        // back; a click with nothing selected clears the field.
        if (alternativesList.getSelectedValue()==null) {
          txtWord.setText("");
        } else {
          txtWord.setText(alternativesList.getSelectedValue().toString());
        }
      }
      
      @Override
      public void mouseEntered(MouseEvent e) { }
      
      @Override
      public void mouseExited(MouseEvent e) { }
      
    });
    
    // Suggestions list panel
    JScrollPane scrollPane = new JScrollPane(alternativesList);
    scrollPane.setPreferredSize(new Dimension(200,120));
    pnlSuggestions.add(scrollPane);
    pnlMain.add(pnlSuggestions, BorderLayout.SOUTH);
    
    pnlButtons.setLayout(new GridLayout(0,1));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // btnNext starts with the next-error action; updateButtons later swaps in ChangeWordAction
    // while a match is highlighted, which also replaces the button's label.
    btnNext.setAction(highlightNextAction);
    btnNext.setFocusable(false);
    pnlButtons.add(btnNext, gbc);
    btnIgnore.setAction(ignoreAction);
    btnIgnore.setFocusable(false);
    pnlButtons.add(btnIgnore, gbc);
    btnAddToDictionary.setAction(insertIntoVocabAction);
    btnAddToDictionary.setFocusable(false);
    pnlButtons.add(btnAddToDictionary, gbc);
    btnCancel.setAction(cancelAction);
    btnCancel.setFocusable(false);
    pnlButtons.add(btnCancel, gbc);
    btnFinish.setAction(finishAction);
    btnFinish.setFocusable(false);
    pnlButtons.add(btnFinish, gbc);
    add(pnlButtons, BorderLayout.EAST);
    add(pnlMain, BorderLayout.CENTER);
    
    setSize(500, 300);
    
    // Errors must be retrieved before the first highlight, because highlightNextError reads
    // replacements and errorIndexToWordIndex.
    retrieveSpellingErrors(sentence);
    highlightNextError();
  }
  
  public final static SpellCheckWindow promptCorrection(JFrame owner, String word, SpellingCorrector spellingCorrector, SpellCheckWindowListener listener) {
    final SpellCheckWindow instance = new SpellCheckWindow(owner, word, spellingCorrector);
    if (listener!=null) instance.addSpellCheckListener(listener);
    // Shown on a later event-queue turn because the modal setVisible would block; the method
    // returns at once with the listener already attached, so the listener hears the close.
    SwingUtilities.invokeLater(new Runnable() {
      
      @Override
      public void run() {
        instance.setVisible(true);
      }
    });
    return instance;
  }
  
  private void updateSentenceText() {
    // Clears and refills the styled document from wordList, joining words with single spaces, so
    // the pane text is also what getResultingSentence returns.
    txtSentence.setText("");
    StyledDocument doc = txtSentence.getStyledDocument();
    try {
      if (currentlyHighlightedReplacementIndex==null) {
        StringBuilder sb = new StringBuilder();
        for (String s : wordList) {
          if (sb.length()>0) sb.append(" ");
          sb.append(s);
        }
        doc.insertString(doc.getLength(), sb.toString(), normalStyle);
        return;
      }
      StringBuilder sb = new StringBuilder();
      
      // With words [teh, cat, sat] and the highlight on word 1, the steps below write "teh " in
      // normal style, "cat" in red, then " sat" in normal style.
      int curWordIndex = errorIndexToWordIndex.get(currentlyHighlightedReplacementIndex);
      
      for (int i=0;i<curWordIndex;i++) {
        sb.append(wordList.get(i));
        sb.append(" ");
      }
      doc.insertString(doc.getLength(), sb.toString(), normalStyle);
      
      doc.insertString(doc.getLength(), wordList.get(curWordIndex), highlightStyle);
      
      sb = new StringBuilder();
      for (int i=curWordIndex+1;i<wordList.size(); i++) {
        // The document already holds at least the highlighted word here, so each following word
        // gets a leading space.
        if (doc.getLength()>0) sb.append(" ");
        sb.append(wordList.get(i));
      }
      doc.insertString(doc.getLength(), sb.toString(), normalStyle);
      
    } catch (BadLocationException e) {
      e.printStackTrace();
    }
  }
  
  private void updateButtons() {
    // Next stays enabled only while hasNextError reports another match.
    if (hasNextError()) {
      highlightNextAction.setEnabled(true);
    } else {
      highlightNextAction.setEnabled(false);
    }
    
    if (currentlyHighlightedReplacementIndex!=null) {
      changeWordAction.setEnabled(true);
      ignoreAction.setEnabled(true);
      insertIntoVocabAction.setEnabled(true);
      // While a match is highlighted, the first button, and Enter through keyPressed, applies the
      // edit field instead of just moving on.
      btnNext.setAction(changeWordAction);
    } else {
      ignoreAction.setEnabled(false);
      changeWordAction.setEnabled(false);
      insertIntoVocabAction.setEnabled(false);
      btnNext.setAction(highlightNextAction);
    }
  }
  
  private void retrieveSpellingErrors(String sentence) {
    sentence = sentence.replaceAll("\\s+", " "); // Spelling checker doesn't like non-normalized spaces
    checkedSentence = sentence;
    // Offsets in the returned matches refer to this normalized string, which is why it is kept in
    // checkedSentence.
    this.replacements = spellingCorrector.suggestReplacementsForSentence(sentence);
    errorIndexToWordIndex = new LinkedList<Integer>();
    
    for (RuleMatch match : replacements) {
      // For each match, walks the words keeping each word's start offset in the single-spaced
      // sentence; for [teh, cat, sat] the starts are 0, 4 and 8, so a match at fromPos 4 fails
      // word 0 (4 > 0+3) and lands on word 1.
      int curWordStart=0;
      for (int i=0;i<wordList.size();i++) {
        String word = wordList.get(i);
        // A match spanning two words maps to the word in which it starts.
        if (match.getFromPos()>=curWordStart && match.getFromPos()<=curWordStart+word.length()) {
          // This word contains the error highlighted. It is i.e. the curWordIndex:
          errorIndexToWordIndex.add(i);
        }
        // Adds one for the single space that follows each word after normalization.
        curWordStart += word.length()+1;
      }
    }
  }
  
  private boolean hasNextError() {
    // With nothing highlighted, any match counts as next; otherwise there must be one after the
    // current index.
    if (currentlyHighlightedReplacementIndex==null) {
      if (replacements!=null && replacements.size()>0) return true;
      else return false;
    }
    if (replacements!=null && currentlyHighlightedReplacementIndex+1<replacements.size()) return true;
    else return false;
  }
  
  private void highlightNextError() {
    if (hasNextError()) {
      if (currentlyHighlightedReplacementIndex==null) {
        currentlyHighlightedReplacementIndex = 0;
      } else {
        currentlyHighlightedReplacementIndex+=1;
      }
    } else {
      // Past the last match the highlight is dropped and replacements cleared, so hasNextError
      // stays false and the buttons turn off.
      currentlyHighlightedReplacementIndex = null;
      replacements = null;
    }
    
    // All three refreshes read the index, so it has to be updated before them.
    updateSentenceText();
    updateReplacements();
    updateButtons();
  }
  
  private void updateReplacements() {
    if (currentlyHighlightedReplacementIndex!=null) {
      Object[] replacementData = replacements.get(currentlyHighlightedReplacementIndex).getSuggestedReplacements().toArray();
      alternativesList.setListData(replacementData);
      
      // Preselects the first suggestion and puts it in the edit field as the default replacement.
      if (replacementData.length>0) {
        alternativesList.setSelectedIndex(0);
        txtWord.setText(replacementData[0].toString());
      } else {
        // Without suggestions the edit field holds the current word itself, so Change leaves it as
        // it is unless the user types over it.
        txtWord.setText(wordList.get(errorIndexToWordIndex.get(currentlyHighlightedReplacementIndex)));
      }
      
    } else {
      // No match highlighted: the list and the edit field are emptied.
      alternativesList.setListData(new String[0]);
      txtWord.setText("");
    }
  }
  
  private void replaceHighlightedErrorAndProceed() {
    if (currentlyHighlightedReplacementIndex!=null) {
      // Writes whatever is in the edit field, typed or picked, over the word in which the match
      // starts.
      wordList.set(errorIndexToWordIndex.get(currentlyHighlightedReplacementIndex), txtWord.getText());
    }
    // Moves to the next match, or drops the highlight after the last one.
    if (hasNextError()) currentlyHighlightedReplacementIndex+=1;
    else currentlyHighlightedReplacementIndex = null;
    updateReplacements();
    updateSentenceText();
    updateButtons();
  }
  
  public String getResultingSentence() {
    // Returns the pane text, which updateSentenceText rebuilds from wordList, so it includes every
    // Change made so far.
    return txtSentence.getText();
  }
  
  public class IgnoreAction extends AbstractAction {
    
    private static final long serialVersionUID = 1l;
    
    public IgnoreAction() {
      super(GUILabels.instance().label(GUILabels.Constants.IGNORE));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
      // Skips the current match without touching wordList.
      highlightNextError();
    }
  }
  
  public class HighlightNextAction extends AbstractAction {
    
    private static final long serialVersionUID = 1l;
    
    public HighlightNextAction() {
      super(GUILabels.instance().label(GUILabels.Constants.NEXT_SPELLING_MISTAKE));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
      highlightNextError();
    }
  }
  
  public class ChangeWordAction extends AbstractAction {
    
    static final int MNEMONIC_KEY = KeyEvent.VK_C;
    private static final long serialVersionUID = 1l;
    
    private ChangeWordAction() {
      super("Change");
      setEnabled(true);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
      // Runs as btnNext's action while a match is highlighted.
      replaceHighlightedErrorAndProceed();
    }
  }
  
  public class InsertIntoVocabAction extends AbstractAction {
    
    static final int MNEMONIC_KEY = KeyEvent.VK_I;
    private static final long serialVersionUID = 1l;
    
    private InsertIntoVocabAction() {
      super("Insert into vocab");
      setEnabled(true);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
      // Cuts the word from the normalized original sentence, which the match offsets refer to; the
      // shown text may hold changed words of other lengths.
      spellingCorrector.addWord(checkedSentence.substring(
          replacements.get(currentlyHighlightedReplacementIndex).getFromPos(), replacements.get(currentlyHighlightedReplacementIndex).getToPos()));
      // After the word is added, moves on exactly as Ignore does.
      highlightNextError();
    }
  }
  
  public class CancelAction extends AbstractAction {
    
    private static final long serialVersionUID = 1l;
    
    public CancelAction() {
      super(GUILabels.instance().label(GUILabels.Constants.CANCEL));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
      // Leaves confirmed false so windowClosed reports a cancel.
      confirmed = false;
      SpellCheckWindow.this.dispose();
    }
  }
  
  public class FinishAction extends AbstractAction {
    
    private static final long serialVersionUID = 1l;
    
    public FinishAction() {
      super(GUILabels.instance().label(GUILabels.Constants.FINISH_SEGMENT));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
      // Set before dispose, since dispose fires windowClosed, which reads it.
      confirmed = true;
      SpellCheckWindow.this.dispose();
    }
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource()==btnIgnore) {
      dispose();
    }
  }
  
  public void addSpellCheckListener(SpellCheckWindowListener l) {
    listeners.add(l);
  }
  
  public void removeSpellCheckListener(SpellCheckWindowListener l) {
    listeners.remove(l);    
  }
  
  @Override
  public void keyPressed(KeyEvent e) {
    if (e.getKeyCode()==KeyEvent.VK_ENTER) {
      // Enter clicks btnNext, so it runs whichever action updateButtons last put there, Change or
      // Next; Escape goes through Cancel.
      btnNext.doClick();
    } else if (e.getKeyCode()==KeyEvent.VK_ESCAPE) {
      btnCancel.doClick();
    }
  }
  
  @Override
  public void keyReleased(KeyEvent e) { }
  
  @Override
  public void keyTyped(KeyEvent e) {}  
  
  @Override
  public void windowOpened(WindowEvent e) { }
  
  @Override
  public void windowClosing(WindowEvent e) { }
  
  /**
   * When the dialog is closed, notify all the OK or Cancel listeners
   */
  @Override
  public void windowClosed(WindowEvent e) { 
    // Each listener gets exactly one callback, chosen by confirmed at the moment the window
    // closed.
    for (SpellCheckWindowListener listener : listeners) {
      if (confirmed) listener.dialogConfirmed(this);
      else           listener.dialogCanceled(this);
    }
  }
  
  @Override
  public void windowIconified(WindowEvent e) { }
  
  @Override
  public void windowDeiconified(WindowEvent e) { }
  
  @Override
  public void windowActivated(WindowEvent e) { }
  
  @Override
  public void windowDeactivated(WindowEvent e) { }
  
  @Override
  public void valueChanged(ListSelectionEvent e) {
    if (alternativesList.getSelectedValue()==null) {
      txtWord.setText("");
    } else {
      txtWord.setText(alternativesList.getSelectedValue().toString());
    }
  }
  
  /**
   * Callbacks made from windowClosed, each passing the closed dialog so the listener can call
   * getResultingSentence on it.
   */
  public static interface SpellCheckWindowListener {
    public void dialogConfirmed(SpellCheckWindow dialog);
    public void dialogCanceled(SpellCheckWindow dialog);
  }
  
}
