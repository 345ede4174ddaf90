/*
 * Runs a real-time correction session over speech-recognition hypothesis words. The user sees each
 * segment's words appear as playback passes them and submits a typed correction for either a
 * selected span or the whole segment. goNext asks the segmentation controller for the next span of
 * allWords on the main executor. selectSegment then waits on the session clock until that span
 * starts, opens the matching audio with padding, and plays it. The position listener appends words
 * and a right-context hint to the hypothesis pane while recording their text offsets, which the
 * selection and submit logic map back to word indices. Panels come only from Factory; start begins
 * the session, stop halts timers and pending selections, and saves run on one dedicated thread.
 */
package selrovel;

import actions.ActionResource;
import actions.CustomAction;
import actions.ShortcutEnabledComponent;

import audio.AudioPlayer;
import audio.MonitorUpdateListener;
import audio.PlaybackMonitor;

import controller.MainController;

import datamodels.Project;
import datamodels.SegmentsResource;
import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import io.ShortcutActionPair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import cysavex.SegmentPath;

import selection.AudioContextSelection;
import selection.AudioSelection;

import view.generalpurpose.NextWordSelecter;
import view.generalpurpose.ShortnameToolBarButton;
import view.transcription.GenericTranscriptionPanel;

/**
 * The constructor is private, so Factory is the only way to get an instance; it fills all
 * configuration fields before building the components.
 */
public class RTTranscriptionPanel extends GenericTranscriptionPanel implements ShortcutEnabledComponent{

	private static final long serialVersionUID = 1L;

	/**
	 * Opened anew for each selected segment, paused when correction mode is entered, and stopped
	 * in auto-align mode once every word of the range is shown.
	 */
	private AudioPlayer audioPlayer;
	
	private JPanel timePanel;
	private JPanel scorePanel; //right
	private JPanel segmentControlPanel; //left
	
	private JPanel hypoTextPanel;
	private JPanel correctionTextPanel;
	
	/**
	 * Backs hypoTextArea: hypothesis words are appended with hypoStyle, while the
	 * neighbouring-word hints and status messages use contextStyle.
	 */
	private DefaultStyledDocument hypoDoc;
	private JTextPane hypoTextArea;
	private Style hypoStyle;
	private Style contextStyle;
	private JTextArea correctionTextArea;
	private JButton btnSubmitCorrection;

	private ShortnameToolBarButton btnStartCorrection=null;
	private ShortnameToolBarButton btnNext=null;

	private	JLabel lblScore=null;
	private	JLabel lblTime=null;


	
	/**
	 * While false, validateSubmitEnabled changes nothing; focusLost clears it when focus moves to
	 * the enabled submit button, so the caret update on leaving the text cannot disable the button
	 * before the click lands.
	 */
	private boolean validateSubmitButton=true;
	/**
	 * Set by a mouse press in the hypothesis pane and cleared when a new segment is displayed;
	 * while set, focusLost widens the selection to whole words.
	 */
	private boolean hypoTextSelected=false;
	/**
	 * Only setCorrectionTextQuietly turns this off, so text set by code is not logged as a user
	 * edit.
	 */
	private boolean listenToCorrectionChanges=true;
	
	private SegmentsResource segmentsResource;
	private SegmentSubmission segmentSubmission;
	private CysaVexController cysaVexController;
	private RTSubmissionManager rtSubmissionManager;
	private Project project;
	
	/**
	 * Built by Factory from every segment's hypothesis words with empty normalized text dropped;
	 * every index kept in this class points into this list.
	 */
	private List<Word> allWords; //all words available for this transcription task
	
	/**
	 * Together with curEndWordIndex this is the half-open range [start, end) now shown; goNext
	 * starts its search for the next segment at the end index.
	 */
	private Integer curStartWordIndex=0; //start word for the correcting segment, most recent submitted
	private Integer curEndWordIndex=0; //end word for the correcting segment, most recent submitted, exclusive
	
	/**
	 * Entry i holds the document offset where the i-th appended word begins (and, in
	 * wordTextEndPos, ends); the list index is used as the word's offset from curStartWordIndex.
	 */
	private List<Integer> wordTextStartPos=new Vector<Integer>();
	private List<Integer> wordTextEndPos=new Vector<Integer>();
	
	/**
	 * Bracketed hint strings around the hypothesis; their lengths let focusLost keep a collapsed
	 * selection between them and out of the hints.
	 */
	private String rightContext="";
	private String leftContext="";
	
	private RTMonitorListener rtMonitorListener;
	/**
	 * Guards the right-context hint: compareAndSet lets only one schedule per segment, and
	 * clearing it (by clearHypoText) makes a pending timer do nothing.
	 */
	private AtomicBoolean waitingToDisplayRightContext = new AtomicBoolean(false);

	/**
	 * False while the segment is still being played; in sub-segment mode it gates submitting,
	 * focus and the Next action.
	 */
	private boolean correctionModeEntered=false;
	
	/**
	 * Wall-clock milliseconds taken in startNoCountDown; getCurSec measures from here.
	 */
	private long startTime;
	
	/**
	 * Counters for the score label; numWordsCorrectedInTime counts words whose submission
	 * rtSubmissionManager judged in time, plus inserted words.
	 */
	private int numWordsCorrected=0;
	private int numPhrasesCorrected=0;
	private int numInsertions=0;
	private int numWordsCorrectedInTime=0;

	/**
	 * True: the user selects the wrong words in the hypothesis and corrects only that span. False:
	 * the whole shown segment is corrected.
	 */
	private boolean correctSubSegments=false;
	
	/**
	 * In full-segment mode, prefills the correction field with the hypothesis text and leaves the
	 * skip button out of the layout.
	 */
	private boolean postEditIfFullSegments=true;
	private boolean autoAlignMode=false;
	private boolean enrollmentMode=false;
	
	/**
	 * Seconds of audio played before the first word and after the last word of each selected
	 * segment.
	 */
	private double contextBefore=0.5;
	private double contextAfter=0.1;
	
	/**
	 * Once true, validateSubmitEnabled keeps submitting disabled for good.
	 */
	private boolean autoAlignTranscriptionFinished=false;
	/**
	 * When set, submit stays enabled and focus goes to the correction field even in sub-segment
	 * mode.
	 */
	private boolean baseline2=false;
	// set when the transcription is closed: no pending timer or task selects or plays any more
	private volatile boolean stopped=false;
	// changes with every goNext, so a delayed selection from an earlier segment does nothing
	private volatile int segmentSelectionId=0;
	/**
	 * Refreshes the time label once per second; stop cancels it.
	 */
	private Timer clockTimer;
	private RTTranscriptionPanel(){}

	/**
	 * Must run after Factory has set the fields, because the init methods read autoAlignMode,
	 * correctSubSegments, postEditIfFullSegments and audioPlayer. The score and segment buttons go
	 * on top, the hypothesis in the centre, and the correction field at the bottom.
	 */
	private void buildAndShowPanel()
	{
		this.setLayout(new BorderLayout());
		JPanel controlPanel=new JPanel(new BorderLayout());
		scorePanel = initializeScorePanel();
		controlPanel.add(scorePanel, BorderLayout.EAST);//right

		segmentControlPanel=initializeSegmentControlPanel();
		controlPanel.add(segmentControlPanel, BorderLayout.WEST);//left
		this.add(controlPanel, BorderLayout.NORTH);

		hypoTextPanel = initializeHypoTextPanel();
		this.add(hypoTextPanel, BorderLayout.CENTER);
		
		correctionTextPanel = initializeCorrectionTextPanel();
		this.add(correctionTextPanel, BorderLayout.SOUTH);
		
		this.setSize(600,400);
		this.setVisible(true);

		// Each time the panel is shown, focus goes back to the field or button the current mode
		// expects.
		this.addComponentListener(new ComponentAdapter(){
			public void componentShown(ComponentEvent e){
				resetAppropriateFocus();
			}
		});
	}

	private JPanel initializeScorePanel() {
		JPanel sPanel=new JPanel(new BorderLayout());
		lblScore = new JLabel("");
		lblScore.setForeground(Color.DARK_GRAY);
		sPanel.add(lblScore, BorderLayout.WEST);
		return sPanel;
	}
	
	private JPanel initializeTimePanel()
	{
		JPanel tPanel=new JPanel(new BorderLayout());
		lblTime = new JLabel("0:00");
		lblTime.setForeground(Color.DARK_GRAY);
		tPanel.add(lblTime, BorderLayout.EAST);
		tPanel.setBorder(BorderFactory.createDashedBorder(null));
		return tPanel;
	}
	
	/**
	 * In sub-segment mode the Correct and Next buttons start disabled until selectSegment and
	 * validateNextActionEnabled turn them on. In full-segment mode the skip button is made here
	 * but only placed by initializeCorrectionTextPanel. In auto-align mode no button is made and
	 * btnNext stays null.
	 */
	private JPanel initializeSegmentControlPanel() {
		JPanel scPanel = new JPanel();
		
		if(!autoAlignMode){
			if(correctSubSegments){
				//correct subsegments
				btnStartCorrection = new ShortnameToolBarButton(ActionResource.CORRECT);
				btnStartCorrection.refreshOrientation();
				btnStartCorrection.setAction(correctAction);
				correctAction.setEnabled(false);
				btnStartCorrection.setPropertiesFromResource(ActionResource.CORRECT);
				scPanel.add(btnStartCorrection);
	
				
				btnNext = new ShortnameToolBarButton(ActionResource.NEXT_SEGMENT);
				btnNext.refreshOrientation();
				btnNext.setAction(nextAction);
				nextAction.setEnabled(false);
				btnNext.setPropertiesFromResource(ActionResource.NEXT_SEGMENT);
				scPanel.add(btnNext);
			}
			else{
				//correct full segments
				btnNext = new ShortnameToolBarButton(ActionResource.SKIP_SEGMENT);
				btnNext.refreshOrientation();
				btnNext.setAction(nextAction);
				btnNext.setPropertiesFromResource(ActionResource.SKIP_SEGMENT);
			}
			// Ctrl+N fires nextAction from anywhere in the focused window, whether or not the
			// button itself has focus.
			btnNext.getInputMap(
					JComponent.WHEN_IN_FOCUSED_WINDOW).put(
							KeyStroke.getKeyStroke("control N"), "nextAction");
			btnNext.getActionMap().put("nextAction", nextAction);
			
		}
		
		return scPanel;
	}

	private JPanel initializeHypoTextPanel() {
		JPanel htPanel=new JPanel();
		htPanel.setLayout(new BorderLayout());
        // A private StyleContext holds the two styles, so they apply to this document only.
        StyleContext sc = new StyleContext();
        hypoDoc = new DefaultStyledDocument(sc);
        hypoTextArea=new JTextPane(hypoDoc);
    
        hypoStyle = sc.addStyle("Hypo", null);
        hypoStyle.addAttribute(StyleConstants.Bold, new Boolean(true));
        hypoStyle.addAttribute(StyleConstants.Foreground, Color.BLUE);
        
        contextStyle = sc.addStyle("Context", null);
        contextStyle.addAttribute(StyleConstants.Foreground, Color.GRAY);
        contextStyle.addAttribute(StyleConstants.Italic, new Boolean(true));
        
        hypoTextArea.setCaret(new HighlightCaret(!correctSubSegments));
        hypoTextArea.setEditable(false);
        // In sub-segment mode submit needs a non-null selected text, so every caret move re-checks
        // it.
        hypoTextArea.addCaretListener(new CaretListener(){
			public void caretUpdate(CaretEvent e) {
				validateSubmitEnabled();
			}
        });
        hypoTextArea.addMouseListener(new MouseListener(){

			public void mouseClicked(MouseEvent arg0) {}

			public void mouseEntered(MouseEvent arg0) {}

			public void mouseExited(MouseEvent arg0) {}

			// Marks that the user is selecting the wrong words, so the selection is snapped to
			// word bounds when focus leaves.
			public void mousePressed(MouseEvent arg0) {
				hypoTextSelected=true;				
				
				//log
				RTLogger.logErrorSelectionStarted(getCurSec());
			}

			public void mouseReleased(MouseEvent arg0) {
				resetAppropriateFocus();	
				
				//logging
				RTLogger.logErrorSelectionFinished(getCurSec());
			}
        });
        hypoTextArea.addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent arg0) {
			}

			// Snaps the selection to whole words when the user moves on to type. Example with word
			// offsets start [10,16] and end [14,20]: a selection 12..18 gives first word 0 and
			// exclusive last 2, so it becomes 10..20; a caret at 15 gives first = last = 1, which
			// selects the gap 14..16 between the words, an insertion point.
			public void focusLost(FocusEvent e) {
				//suppress validation while focus moves to the enabled submit button
				if(e.getOppositeComponent()==btnSubmitCorrection && submitAction.isEnabled()){
					validateSubmitButton=false;
				}
				
				//check if hypo text has been selected and we need to keep the selection alive
				if (hypoTextSelected){
					int firstSelectedWord=getFirstSelectedWord();
					int lastSelectedWord=getLastSelectedWordExcl();

					// Equal indices mean no word is covered, so the gap between the neighbouring
					// words is selected instead.
					if (firstSelectedWord==lastSelectedWord){
						//we have only a position, not a selection
						if (firstSelectedWord==0){
							hypoTextArea.setSelectionStart(leftContext.length());
						}else{
							hypoTextArea.setSelectionStart(wordTextEndPos.get(firstSelectedWord-1));
						}
						// If a later word of the range is on screen the gap ends at its start;
						// otherwise it ends just before the right-context hint.
						if (lastSelectedWord<curEndWordIndex-curStartWordIndex && lastSelectedWord<wordTextStartPos.size()){
							hypoTextArea.setSelectionEnd(wordTextStartPos.get(lastSelectedWord));
						}else{
							hypoTextArea.setSelectionEnd(hypoTextArea.getDocument().getLength()-rightContext.length());
						}						
					}else{
						hypoTextArea.setSelectionStart(wordTextStartPos.get(firstSelectedWord));
						hypoTextArea.setSelectionEnd(wordTextEndPos.get(lastSelectedWord-1));
					}
				}
				
				validateSubmitButton=true;
			}
        });
       
        validateSubmitEnabled();
        // The monitor reports playback positions to rtMonitorListener, which drives the gradual
        // display of the hypothesis.
        PlaybackMonitor playBackMonitor=new PlaybackMonitor(this.audioPlayer);
        rtMonitorListener=new RTMonitorListener();
		playBackMonitor.addMonitorListener(rtMonitorListener);
        
		// Horizontal scrolling is turned off, so the text pane wraps to the panel width.
		JScrollPane scrollArea=new JScrollPane(hypoTextArea);
		scrollArea.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );
		scrollArea.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );		
		htPanel.add(scrollArea, BorderLayout.CENTER);
		return htPanel;
	}

	/**
	 * Turns logging off around the change and back on afterwards, so only user edits reach
	 * RTLogger.
	 */
	private void setCorrectionTextQuietly(String newText){
		listenToCorrectionChanges=false;
		correctionTextArea.setText(newText);		
		listenToCorrectionChanges=true;
	}
	
	private JPanel initializeCorrectionTextPanel() {
		JPanel ctPanel=new JPanel();
		ctPanel.setLayout(new BorderLayout());
		JLabel lblCorrection=new JLabel("Correction:");
		ctPanel.add(lblCorrection, BorderLayout.WEST);
		
		correctionTextArea=new JTextArea();
		setCorrectionTextQuietly("");
		correctionTextArea.setLineWrap(true);
		correctionTextArea.setWrapStyleWord(true);
		Border border = BorderFactory.createLineBorder(Color.BLACK);
		correctionTextArea.setBorder(border);

		correctionTextArea.setFont(new Font("Verdana", Font.BOLD,16));

		// Typed and released keys are also sent on to the parent; pressed Enter and Tab are
		// consumed and turned into a submit or a token selection.
		correctionTextArea.addKeyListener(new KeyListener(){
			
			public void keyTyped(KeyEvent arg0) {
				getParent().dispatchEvent(arg0);
		
				// Every key except newline is logged as correction typing.
				if (arg0.getKeyChar()!='\n'){
					RTLogger.correctionKeyTyped(getCurSec());
				}

			}
			
			public void keyReleased(KeyEvent arg0) {
				getParent().dispatchEvent(arg0);
			}
			
			public void keyPressed(KeyEvent arg0) {
				// Enter submits through the button instead of adding a line break.
				if (arg0.getKeyCode()==KeyEvent.VK_ENTER){ //enter / return
					arg0.consume();
					
					btnSubmitCorrection.doClick();
				}
				else if (arg0.getKeyCode()==KeyEvent.VK_TAB){ //tab character
					if (arg0.isShiftDown()){
						selectPreviousToken();
						arg0.consume();
					}else{
						selectNextToken();
						arg0.consume();
					}					
				}else{
					getParent().dispatchEvent(arg0);
				}
			}
		});
		// Each insert, removal or attribute change is logged with the full current text, unless
		// the change came from setCorrectionTextQuietly.
		correctionTextArea.getDocument().addDocumentListener(new DocumentListener(){
			public void removeUpdate(DocumentEvent e) {
				if (listenToCorrectionChanges){
					logCorrectionChange();
				}				
			}
			public void insertUpdate(DocumentEvent e) {
				if (listenToCorrectionChanges){
					logCorrectionChange();
				}
			}
			public void changedUpdate(DocumentEvent e) {
				if (listenToCorrectionChanges){
					logCorrectionChange();
				}
			}			
		});
		ctPanel.add(correctionTextArea, BorderLayout.CENTER);
		btnSubmitCorrection = new JButton(ActionResource.SUBMIT_CORRECTION.getName());
		btnSubmitCorrection.setIcon(ActionResource.SUBMIT_CORRECTION.getIcon16());
		
		// The click runs submitAction only while it is enabled.
		btnSubmitCorrection.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				if (submitAction.isEnabled()){
					submitAction.actionPerformed(arg0);
				}
			}			
		});
		ctPanel.add(btnSubmitCorrection, BorderLayout.EAST);
		
		// The skip button is added only in plain full-segment mode without prefilling; in
		// BorderLayout it takes the WEST slot that the label held.
		if(!autoAlignMode && !correctSubSegments && !postEditIfFullSegments){
			ctPanel.add(btnNext, BorderLayout.WEST);
		}
		timePanel = initializeTimePanel();
		ctPanel.add(timePanel, BorderLayout.SOUTH);
		return ctPanel;
	}

	/**
	 * Shows elapsed session time against the span from the first word's start to the last word's
	 * end. Example: 75.4 s elapsed of 200 s gives "1:15 / 3:20"; the int cast applies before % and
	 * /.
	 */
	private void updateTimeLabel() {
		double curTime=getCurSec()-allWords.get(0).getTimeFrom();
		int curSec=(int)curTime%60;
		String curSecStr;
		if (curSec<10){
			curSecStr="0"+curSec;
		}else{
			curSecStr=String.valueOf(curSec);
		}
		int curMin=(int)curTime/60;
		
		double totalTime=allWords.get(allWords.size()-1).getTimeTo()-allWords.get(0).getTimeFrom();
		int totalSec=(int)totalTime%60;
		String totalSecStr;
		if (totalSec<10){
			totalSecStr="0"+totalSec;
		}else{
			totalSecStr=String.valueOf(totalSec);
		}
		int totalMin=(int)totalTime/60;
				
		lblTime.setText(curMin+":"+curSecStr+" / "+totalMin+":"+totalSecStr);
	}


	private static DecimalFormat df2 = new DecimalFormat("0.00");
	private static DecimalFormat df1 = new DecimalFormat("0.0");
	private static DecimalFormat df0 = new DecimalFormat("#");
	/**
	 * The rate divides corrections by elapsed minutes. Example: 12 corrections after 180 s give
	 * 4.0/min; with 9 of them in time the share reads 75%. In auto-align mode submitted phrases
	 * are counted instead of words, and no share is shown.
	 */
	private void updateScoreLabel() {

		double curTimeSec=getCurSec()-allWords.get(0).getTimeFrom();
		if (autoAlignMode){
			double correctionsPerMinute=numPhrasesCorrected/(curTimeSec/60.0);
			lblScore.setText("<html><b>"+numPhrasesCorrected+"</b> corrections "+
			"(<b>"+df1.format(correctionsPerMinute)+"</b>/min)");	
		}else{
			double correctionsPerMinute=numWordsCorrected/(curTimeSec/60.0);
			lblScore.setText("<html><b>"+numWordsCorrected+"</b> corrections "+
					"(<b>"+df1.format(correctionsPerMinute)+"</b>/min) "+
					"<br><b>"+df0.format(((double)numWordsCorrectedInTime)/numWordsCorrected*100.0)+"%</b> submitted in time. ");
		}
	}	


	private void logCorrectionChange(){
		RTLogger.logCorrectionChanged(correctionTextArea.getText(), getCurSec());		
	}
	
	/**
	 * End time of the latest word added to the pane; only words ending later are appended, so
	 * repeated position updates add each word once. clearHypoText resets it to 0.
	 */
	private double hypoDisplayedUntilSec=0.0;
	public class RTMonitorListener implements MonitorUpdateListener{

		/**
		 * Called with the playback position in seconds. It appends each word of the current range
		 * once the position reaches the word's midpoint, and once the last word is in it also
		 * schedules the next word as a right-context hint.
		 */
		public void positionUpdated(AudioPlayer player, double seconds) {
			boolean allWordsShown=false;
			try{
				for (int i=0;i<curEndWordIndex-curStartWordIndex; i++){
					Word word=allWords.get(i+curStartWordIndex);
					// Example: a word from 1.0 to 1.4 s appears when the position reaches 1.2 s,
					// wrapped in spaces, with its start and end offsets recorded around the text.
					if (word.getTimeTo()>hypoDisplayedUntilSec && (word.getTimeFrom()+word.getTimeTo())/2.0<=seconds){
						hypoDoc.insertString(hypoDoc.getLength(), " ", hypoStyle);
						wordTextStartPos.add(hypoTextArea.getDocument().getLength());
						hypoDoc.insertString(hypoDoc.getLength(), word.getNormalizedText(true), hypoStyle);
						wordTextEndPos.add(hypoTextArea.getDocument().getLength());
						hypoDoc.insertString(hypoDoc.getLength(), " ", hypoStyle);
						
						hypoDisplayedUntilSec=Math.max(hypoDisplayedUntilSec, word.getTimeTo());
						// Only the call that appends the range's last word sets this, so the steps
						// below run once per segment.
						if (i==curEndWordIndex-curStartWordIndex-1){
							allWordsShown=true;
						}
					}
				}
				if (allWordsShown){
					// In auto-align mode playback stops, and submitting is locked ten seconds
					// later with a closing message.
					if (autoAlignMode){
						try {
							audioPlayer.stop();
						} catch (IOException e) {
							e.printStackTrace();
						}

						//wait some time before allowing submission
						Timer timer=new Timer();
						timer.schedule(new TimerTask(){
							public void run() {
								autoAlignTranscriptionFinished=true;
								validateSubmitEnabled();
								hypoTextArea.setText("Transcription finished.");	
							}
						}, 10000);
					}else if(correctSubSegments && !correctionModeEntered){
						//automatically enter correction mode
						RTLogger.logCorrection(getCurSec());
						correctionModeEntered=true;
						validateNextActionEnabled(allWordsShown);
						validateSubmitEnabled();
						resetAppropriateFocus();
					}	
					
				}
				// compareAndSet lets only the first call that sees all words schedule the hint;
				// the flag stays set until the hint is inserted or the text is cleared.
				if (allWordsShown && waitingToDisplayRightContext.compareAndSet(false, true)){
					if (allWords.size()>curEndWordIndex){
						//display right context
						final Word nextWord=allWords.get(curEndWordIndex);
						double waitingTimeSec;
						if (enrollmentMode){
							waitingTimeSec=0.0;
						}else{
							// Waits until the next word has ended on the session clock. Example:
							// the next word ends at 12.5 s and the clock reads 11.9 s, so the hint
							// appears after 600 ms.
							waitingTimeSec = nextWord.getTimeTo()-getCurSec();
						}
						
						if (waitingTimeSec<=0.0){
							rightContext=" [ "+nextWord.getNormalizedText(true) + " .. ]";
							hypoDoc.insertString(hypoDoc.getLength(), rightContext, contextStyle);	
							waitingToDisplayRightContext.set(false);
						}else{
							// If another segment has been selected before the timer fires, the end
							// index no longer matches and the hint is dropped.
							final int fixedCurSegEnd=curEndWordIndex;
							//execute after x sec
							Timer timer=new Timer();
							timer.schedule(new TimerTask(){
								public void run() {
									//make function run in dispatch thread
									SwingUtilities.invokeLater(new Runnable(){
										public void run() {
											if (curEndWordIndex==fixedCurSegEnd && waitingToDisplayRightContext.get()){
												try {
													rightContext=" [ "+nextWord.getNormalizedText(true) + " .. ]";
													hypoDoc.insertString(hypoDoc.getLength(), rightContext, contextStyle);
												} catch (BadLocationException e) {
													e.printStackTrace();
												}
												waitingToDisplayRightContext.set(false);
											}
										}										
									});									
								}
								
							}, (long)(waitingTimeSec*1000.0));
						}
					}	
				}
			}catch(BadLocationException e){
				e.printStackTrace();
			}
		}		
	}

	
	
	/**
	 * Resets the display state for a new segment; the offset lists must start empty because word
	 * indices are read from their positions.
	 */
	private void clearHypoText(){
       hypoDisplayedUntilSec=0.0;
       waitingToDisplayRightContext.set(false);
       hypoTextArea.setText("");
       wordTextStartPos.clear();
       leftContext="";
       rightContext="";
       wordTextEndPos.clear();
	}
	
	/**
	 * Returns the index of the first shown word whose end lies past the selection start, or the
	 * list size when the selection lies after every word.
	 */
	private int getFirstSelectedWord(){
		for (int i=0;i< wordTextStartPos.size();i++){
			if (wordTextEndPos.get(i)>hypoTextArea.getSelectionStart()){
				return i;
			}
		}
		return wordTextStartPos.size();
	}
	
	/**
	 * Exclusive bound: the index of the first shown word starting at or after the selection end,
	 * or the list size if there is none.
	 */
	private int getLastSelectedWordExcl(){
		for (int i=0;i< wordTextEndPos.size();i++){
			if (wordTextStartPos.get(i)>=hypoTextArea.getSelectionEnd()){
				return i;
			}
		}		
		return wordTextStartPos.size();
	}
	
	private SubmitAction submitAction= new SubmitAction();
    /**
     * Runs in one of three ways: a selected span (sub-segment mode), the whole range (full-segment
     * mode), or the words played so far (auto-align). Each path then clears the field, moves to
     * the next segment, updates the score and saves in the background.
     */
    public class SubmitAction extends CustomAction{
		private static final long serialVersionUID = 1L;
		private SubmitAction() {
			super();
			this.setResources(ActionResource.SUBMIT_CORRECTION);
		}
		@Override
		protected void performCustomAction(ActionEvent arg0) {
			if (correctSubSegments){
				// Example: curStartWordIndex 40 and selected words 2..4 (relative) are words 42
				// and 43. Words before 42 are confirmed as correct, the typed text replaces
				// 42..44, and the range becomes 42..44, so goNext continues after the corrected
				// span.
				int firstSelectedWord=getFirstSelectedWord();
				int lastSelectedWordExcl=getLastSelectedWordExcl();

				List<Word> wordsStreak = new Vector<Word>();
				for (int i=firstSelectedWord;i<lastSelectedWordExcl;i++){
					wordsStreak.add(allWords.get(i+curStartWordIndex));
				}
				wordsStreak=Collections.unmodifiableList(wordsStreak);
							
				String correction=correctionTextArea.getText();
				double submittedSec=getCurSec();

				segmentSubmission.submitUncorrected(curStartWordIndex+firstSelectedWord, submittedSec, DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT);
				segmentSubmission.submitCorrection(curStartWordIndex+firstSelectedWord, curStartWordIndex+lastSelectedWordExcl, correction, submittedSec);
				int curNumWordsCorrectedInTime=0;
				// Counts the larger of replaced words and typed tokens. Example: 2 words replaced
				// by "a b c" count 3, with 1 insertion; an empty correction still splits into one
				// token.
				numWordsCorrected+=Math.max(wordsStreak.size(),correction.split("\\s").length);
				numPhrasesCorrected++;
				numInsertions=Math.max(0,correction.split("\\s").length-wordsStreak.size());
				
				// Each replaced word is checked for timeliness; inserted tokens are counted as in
				// time.
				for (Word word: wordsStreak){
					if (rtSubmissionManager.submittedInTime(word, submittedSec)){
						numWordsCorrectedInTime++;
						curNumWordsCorrectedInTime++;
					}
				}
				curNumWordsCorrectedInTime+=numInsertions;
				numWordsCorrectedInTime+=numInsertions;
				
				int newStartWordIndex=curStartWordIndex+firstSelectedWord;
				int newEndWordIndex=curStartWordIndex+lastSelectedWordExcl;
				curStartWordIndex=newStartWordIndex;
				curEndWordIndex=newEndWordIndex;	
				
				//log correction result
				RTLogger.logSubmitting(getCurSec(), curStartWordIndex, curEndWordIndex, correction, curNumWordsCorrectedInTime);
			}else if(!autoAlignMode){
				String correction=correctionTextArea.getText();
				double submittedSec=getCurSec();
				
				segmentSubmission.submitCorrection(curStartWordIndex, curEndWordIndex, correction, submittedSec);
				
				int curNumWordsCorrectedInTime=0;
				numWordsCorrected+=Math.max(curEndWordIndex-curStartWordIndex,correction.split("\\s").length);
				numPhrasesCorrected++;
				int numInsertions=Math.max(0,correction.split("\\s").length-(curEndWordIndex-curStartWordIndex));
				for (int i=curStartWordIndex;i<curEndWordIndex;i++){
					Word word=allWords.get(i);
					if (rtSubmissionManager.submittedInTime(word, submittedSec)){
						numWordsCorrectedInTime++;
						curNumWordsCorrectedInTime++;
					}
				}
				numWordsCorrectedInTime+=numInsertions;
				curNumWordsCorrectedInTime+=numInsertions;
				
				RTLogger.logSubmitting(getCurSec(), curStartWordIndex, curEndWordIndex, correction, curNumWordsCorrectedInTime);
			}else{
				//submit the words played up to the current position
				String correction=correctionTextArea.getText();
				setCurEndWordIndexAfterCurrentTime();
				double submittedSec=getCurSec();
				
				segmentSubmission.submitCorrection(curStartWordIndex, curEndWordIndex, correction, submittedSec);
				
				numWordsCorrected+=correction.split("\\s").length;				
				numPhrasesCorrected++;
				
				RTLogger.logSubmitting(getCurSec(), curStartWordIndex, curEndWordIndex, correction, 0);
			}
			// Clears the field quietly so the reset is not logged as an edit.
			setCorrectionTextQuietly("");
			goNext();
			if (!enrollmentMode){
				updateScoreLabel();
			}
			saveTranscriptionInBackground();
		}
    }
    
	private CorrectAction correctAction= new CorrectAction();
	/**
	 * In sub-segment mode, switches from listening to correcting: audio pauses, the range shrinks
	 * to words already heard, and Correct and Next stay disabled until the next segment.
	 */
	public class CorrectAction extends CustomAction{
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(ActionEvent arg0) {
			RTLogger.logCorrection(getCurSec());
			correctionModeEntered=true;
			correctAction.setEnabled(false);
			validateNextActionEnabled(false);
			audioPlayer.pause();
			setCurEndWordIndexAfterCurrentTime();
			resetAppropriateFocus();
			validateSubmitEnabled();
		}		
	}
	/**
	 * Ends the range at the first word whose end time is at or after the player position, leaving
	 * only fully played words. Example: range 40..45 and position 3.2 s, where word 42 ends at 3.3
	 * s, gives end 42. If every word has ended, the range is unchanged.
	 */
	private void setCurEndWordIndexAfterCurrentTime() {
		double splitTime=audioPlayer.getCurPositionSeconds();
		for (int i=0; i<curEndWordIndex-curStartWordIndex;i++){
			Word curWord=allWords.get(i+curStartWordIndex);
			if (curWord.getTimeTo()>=splitTime){
				curEndWordIndex=curStartWordIndex+i;				
				break;
			}
		}
	}
	
	private NextAction nextAction= new NextAction();	
	/**
	 * Confirms the current range as correct up to its end, then moves on. The first call, from
	 * startNoCountDown, has an empty 0..0 range, so nothing is submitted.
	 */
	public class NextAction extends CustomAction{
		private static final long serialVersionUID = 1L;
		@Override
		protected void performCustomAction(ActionEvent arg0) {
			//write submission message		
			if (curStartWordIndex>=0 && curEndWordIndex>curStartWordIndex){
				RTLogger.logSubmitting(getCurSec(), curStartWordIndex, curEndWordIndex, null, 0);
				segmentSubmission.submitUncorrected(curEndWordIndex, getCurSec(), DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT);
			}
			goNext();
		}		
	}
	
	/**
	 * Bumps segmentSelectionId so that any delayed selectSegment still pending does nothing.
	 * Segmentation and its waiting run on MainController.MAIN_EXECUTOR, off the event dispatch
	 * thread.
	 */
	private void goNext() {	
		segmentSelectionId++;
	    RTLogger.logSegmentingNextAndCreateSummary(getCurSec());

		MainController.MAIN_EXECUTOR.execute(new Runnable(){
			public void run() {
				saveTranscriptionInBackground();
				
				// A word just after the range that has already begun on the session clock is
				// skipped. Example: end 50, word 50 starts at 20.1 s and the clock reads 20.4 s,
				// so the search starts at word 51.
				int consideredCurEndWordIndex=curEndWordIndex;				
				if (!autoAlignMode 
					&& consideredCurEndWordIndex < allWords.size() 
					&& allWords.get(curEndWordIndex).getTimeFrom() <= getCurSec() 
				){
					consideredCurEndWordIndex++;
				}	

				//work with sublist of the future
				List<Word> futureWords=allWords.subList(consideredCurEndWordIndex, allWords.size());
		
				// Up to ten words before the search start are passed as history.
				List<Word> historyForPrediction=allWords.subList(Math.max(0, consideredCurEndWordIndex-10), consideredCurEndWordIndex);				
				SegmentPath nextSegment=cysaVexController.segments(futureWords, getCurSec(), historyForPrediction);
				
				// A first segment with equal start and end means nothing is ready yet. The loop
				// shows a waiting note, sleeps for the given time (0.1 s if none is given), and
				// segments again until a non-empty result or stop.
				while (!stopped && nextSegment.getSize()>0 && nextSegment.getSegment(0).startIndex==nextSegment.getSegment(0).endIndex ){
					//empty segment: wait, then segment again
					Double waitSec=nextSegment.getSegment(0).waitingTime;
					if (waitSec<0.0001){
						waitSec=0.1;
						System.out.println("no waiting time specified, but waiting 0.1s");						
					}else{
						System.out.println("waiting "+waitSec+"sec");
					}

					SwingUtilities.invokeLater(new Runnable(){
						public void run() {	
							hypoTextArea.setText("");
							try{
								hypoDoc.insertString(hypoDoc.getLength(), "(nothing to correct, waiting a while..)", contextStyle);
							}catch(BadLocationException e){
								e.printStackTrace();
							}
						}
					});
					
					try {
						Thread.sleep((long)(waitSec*1000.0));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					System.out.println("finished waiting");
										
					nextSegment=cysaVexController.segments(futureWords, getCurSec(), historyForPrediction);
				}
				if (stopped) return;

				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						hypoTextArea.setText("");
					}							
				});
				
				// No segment left: the remaining words are marked unsure, the save is completed
				// before the finished message, and the totals are logged.
				if (nextSegment.getSize()==0){
					//no next segment
					if (consideredCurEndWordIndex<allWords.size()){
						//submit last words as inactive
						double submittedTime=getCurSec();
						segmentSubmission.submitUncorrected(allWords.size(), submittedTime, DiscreteConfidenceLevel.MARKED_AS_UNSURE);		
						RTLogger.logSubmitInactiveWithSummary(submittedTime, curStartWordIndex, consideredCurEndWordIndex);
					}

					saveTranscriptionBlocking();
					
					SwingUtilities.invokeLater(new Runnable(){
						public void run() {	
							hypoTextArea.setText("Transcription finished.");						
							if (autoAlignMode){
								autoAlignTranscriptionFinished=true;
								validateSubmitEnabled();
							}
						}							
					});
					
					RTLogger.logFinishedAll(getCurSec(), numWordsCorrected, numWordsCorrectedInTime);
	
					setCorrectionTextQuietly("");
					
				}else{
					//selected next segment
					if (nextSegment.getSegment(0).startIndex>0){
						//submit inactive
						double submittedTime=getCurSec();
						
						segmentSubmission.submitUncorrected(consideredCurEndWordIndex+nextSegment.getSegment(0).startIndex, submittedTime, DiscreteConfidenceLevel.MARKED_AS_UNSURE);
						RTLogger.logSubmitInactiveWithSummary(submittedTime, consideredCurEndWordIndex, consideredCurEndWordIndex+nextSegment.getSegment(0).startIndex);
					}					
					int newStartWordIndex=consideredCurEndWordIndex+nextSegment.getSegment(0).startIndex;
					int newEndWordIndex=consideredCurEndWordIndex+nextSegment.getSegment(0).endIndex;	
	
					selectSegment(newStartWordIndex, newEndWordIndex);
					
					// In full-segment post-edit mode the field is prefilled with the hypothesis
					// words separated by single spaces.
					if (!correctSubSegments && postEditIfFullSegments){
						StringBuilder sb=new StringBuilder();
						for (int i=newStartWordIndex;i<newEndWordIndex;i++){
							if (i>newStartWordIndex){
								sb.append(" ");
							}
							sb.append(allWords.get(i).getNormalizedText(true));
						}
						setCorrectionTextQuietly(sb.toString());						
					}else{
						setCorrectionTextQuietly("");
					}
				}	
			}
		});
	}

	/**
	 * Sets the range, resets the correction state and clears the display. If the segment's first
	 * word still lies ahead on the session clock, it schedules itself again for that moment; the
	 * rerun happens only if no goNext came in between. Otherwise it shows the left context, opens
	 * the padded audio range and starts playback.
	 */
	private void selectSegment(final int startWordIndex, final int endWordIndex) {			
		if (stopped) return;
		curStartWordIndex = startWordIndex;
		curEndWordIndex = endWordIndex;
		correctAction.setEnabled(true); 
		correctionModeEntered=false;
		validateNextActionEnabled(false);
		clearHypoText();						

		double waitingTimeSec;
		if (enrollmentMode){
			waitingTimeSec=0.0;
		}else{
			// Example: first word at 30.0 s and the clock at 28.5 s give a wait of 1500 ms.
			// Enrollment mode never waits.
			waitingTimeSec = allWords.get(curStartWordIndex).getTimeFrom() - getCurSec();
		}
		
		if (waitingTimeSec>0.0){				
			//wait for some time, then display segment
			final int fixedSelectionId=segmentSelectionId;
			Timer timer=new Timer();
			timer.schedule(new TimerTask(){
				public void run() {
					SwingUtilities.invokeLater(new Runnable(){
						public void run() {
							if (segmentSelectionId==fixedSelectionId){
								selectSegment(startWordIndex, endWordIndex);
							}
						}					
					});
				}				
			}, (long)(waitingTimeSec*1000.0));
		}else{		
			// The previous word is shown as left context only if its text is not blank.
			if (startWordIndex>0){
				final String prevWordStr=allWords.get(startWordIndex-1).getNormalizedText(true);
				if (prevWordStr.trim().length()>0){
					SwingUtilities.invokeLater(new Runnable(){
						public void run() {									
							try{
								leftContext="[ .. "+prevWordStr+"]  ";
								hypoDoc.insertString(hypoDoc.getLength(), leftContext, contextStyle);
							}catch(BadLocationException e){
								e.printStackTrace();
							}
						}					
					});
				}
			}

			AudioSelection sel = null;
			// A new audio range is opened only for a non-empty range, and in auto-align mode only
			// if playback is not running, so ongoing auto-align playback continues.
			if (curEndWordIndex>0 && (audioPlayer.getState() != AudioPlayer.PlayerState.PLAYING || !autoAlignMode) ){
				// Example with the default padding: words from 30.0 to 33.2 s play from 29.5 to
				// 33.3 s.
				sel = new AudioContextSelection(
						project.getAudioResource().getSpeechAudio(), 
						allWords.get(curStartWordIndex).getTimeFrom(), 
						allWords.get(curEndWordIndex-1).getTimeTo(), 
						allWords.get(curStartWordIndex).getTimeFrom()-contextBefore,//left, 
						allWords.get(curEndWordIndex-1).getTimeTo()+contextAfter);
				//log
				RTLogger.logSelectedNextSegment(getCurSec(), startWordIndex, endWordIndex, sel.getTimeFrom());
			}else if (!autoAlignMode){
				System.out.println("WARNING: curEndWordIndex<=0");
			}
			try{
				if (sel!=null){
					audioPlayer.open(sel);
				}
			} catch (UnsupportedAudioFileException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Playback is started whether or not a new range was opened.
			RTTranscriptionController.instance().play();

			validateSubmitEnabled();
			resetAppropriateFocus();
			
			hypoTextSelected=false;
		}
	}
	
	/**
	 * Focus goes to the correction field, except in sub-segment mode before correction starts (and
	 * without baseline2), when the Correct button gets it.
	 */
	private void resetAppropriateFocus(){	
		if(!correctSubSegments || correctionModeEntered || baseline2){
			correctionTextArea.requestFocus();
		}else{
			btnStartCorrection.requestFocus();
		}
	}
	
	/**
	 * Submit and the correction field are off after auto-align finishes. Otherwise they are on in
	 * full-segment or baseline2 mode, and in sub-segment mode only in correction mode with some
	 * hypothesis text selected.
	 */
	private void validateSubmitEnabled() {
		if (validateSubmitButton){
			boolean enabled = false;
			if (autoAlignTranscriptionFinished){
				enabled=false;
			}else if(!correctSubSegments || baseline2){
				enabled = true;
			}else{
				if (correctionModeEntered 
					&& hypoTextArea.getSelectedText()!=null
				){
					enabled=true;
				}			
			}
			submitAction.setEnabled(enabled);
			if (correctionTextArea!=null){
				correctionTextArea.setEnabled(enabled);	
			}
			if (btnSubmitCorrection!=null){
				btnSubmitCorrection.setEnabled(enabled);
			}
		}
	}
	
	/**
	 * Next is off once the range reaches the last word outside correction mode. In sub-segment
	 * mode it is on during correction or once all words are shown; otherwise it is on.
	 */
	private void validateNextActionEnabled(boolean allWordsShown) {
		if (
			curEndWordIndex >= allWords.size() 
			&& !correctionModeEntered){
			nextAction.setEnabled(false);
		}else if(correctSubSegments){
			if(correctionModeEntered){
				nextAction.setEnabled(true);
			}else{
				nextAction.setEnabled(allWordsShown);
			}
		}else{
			nextAction.setEnabled(true);
		}

	}

	/**
	 * Callers set the public fields and then call createRTTranscriptionPanel. The five object
	 * fields are required; the others keep the defaults shown.
	 */
	public static class Factory{
		public AudioPlayer audioPlayer=null;
		public SegmentsResource segmentsResource=null;
		public Project project=null;
		public CysaVexController cysaVexController=null;
		public boolean correctSubSegments=false;		
		public double contextBefore=0.5;
		public double contextAfter=0.1;
		public RTSubmissionManager rtSubmissionManager=null;
		public boolean enrollmentMode=false;
		public boolean postEditIfFullSegments=true;
		public boolean autoAlignMode=false;
		public boolean baseline2=false;
		public RTTranscriptionPanel createRTTranscriptionPanel() {
			// A missing required field fails at once, before any panel is built.
			if (audioPlayer==null || segmentsResource==null || project==null || cysaVexController==null || rtSubmissionManager==null){
				throw new NullPointerException();
			}
			RTTranscriptionPanel transcriptionPanel=new RTTranscriptionPanel();			
			transcriptionPanel.enrollmentMode=enrollmentMode;
			transcriptionPanel.postEditIfFullSegments=postEditIfFullSegments;
			transcriptionPanel.autoAlignMode=autoAlignMode;
			transcriptionPanel.baseline2=baseline2;
			transcriptionPanel.project=project;
			transcriptionPanel.audioPlayer=audioPlayer;
			transcriptionPanel.segmentsResource=segmentsResource;
			
			Vector<Word> allWords=new Vector<Word>();
			// Words whose normalized text is empty are left out, so indexes here can differ from
			// positions in a segment's own word list.
			for (Segment segment: segmentsResource.getCompleteSegmentsList()){
				for (Word word:((WordListAnnotation)segment.getAnnotation(SupervisionMode.HYPOTHESIS)).getWordsList()){
					if (word.getNormalizedText(true).length()>0){
						allWords.add(word);
					}
				}
			}
			transcriptionPanel.allWords=Collections.unmodifiableList(allWords);
			// SegmentSubmission gets the same word list, so the indexes passed to it match
			// curStartWordIndex and curEndWordIndex.
			transcriptionPanel.segmentSubmission=new SegmentSubmission(transcriptionPanel.allWords, segmentsResource);			
			transcriptionPanel.cysaVexController=cysaVexController;
			transcriptionPanel.rtSubmissionManager=rtSubmissionManager;
			transcriptionPanel.correctSubSegments=correctSubSegments;
			transcriptionPanel.contextBefore=contextBefore;
			transcriptionPanel.contextAfter=contextAfter;
			// Components are built last, because their setup reads the fields assigned above.
			transcriptionPanel.buildAndShowPanel();
			return transcriptionPanel;
		}
	}
	

	
	/**
	 * With a countdown, one number is printed per second. Example: 3 prints 3, 2, 1 at 1, 2 and 3
	 * s; at 4 s the timer is cancelled and the session starts.
	 */
	public void start(int countDownSecs) {
		if (countDownSecs>0){
			try {
				hypoDoc.insertString(hypoDoc.getLength(), "Transcription starting in:\n", null);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			Timer timer=new Timer();
			timer.schedule(new TimerTask(){
				// The instance initializer copies the parameter into a counter the task can
				// decrement.
				int countDownCurSecs;
				{countDownCurSecs=countDownSecs;}
				public void run() {
					SwingUtilities.invokeLater(new Runnable(){
						public void run() {								
							if(countDownCurSecs<=0){
								timer.cancel();
								hypoTextArea.setText("");
								startNoCountDown();
							}else{
								try {
									hypoDoc.insertString(hypoDoc.getLength(), countDownCurSecs+"\n", null);
								} catch (BadLocationException e) {
									e.printStackTrace();
								}
								countDownCurSecs--;
							}
						}						
					}); 
				}				
			}, 1000, 1000);
		}else{
			startNoCountDown();
		}
	}	
	
	/**
	 * startTime must be set before getCurSec is first used. The null-event NextAction then runs
	 * the first goNext, and the clock label starts ticking right away.
	 */
	private void startNoCountDown(){
		if (stopped) return;
		RTLogger.instance.allWords=allWords;
	
		startTime=System.currentTimeMillis();
		RTLogger.logStartAll(getCurSec());
		nextAction.actionPerformed(null);
		
		clockTimer=new Timer();
		clockTimer.schedule(new TimerTask(){
			public void run() {
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {	
						if (!enrollmentMode){
							updateTimeLabel();
						}
					}						
				});
			} 			
		}, 0, 1000);		
	}

	/**
	 * Pending selections and segmentation loops check the flag and give up; the clock timer is
	 * cancelled.
	 */
	public void stop() {
		stopped=true;
		if (clockTimer!=null){
			clockTimer.cancel();
		}
	}

	/**
	 * Session clock aligned with the word timestamps: it equals the first word's start time at
	 * session start. Example: first word at 12.0 s and 5.5 s after start gives 17.5.
	 */
	private double getCurSec() {
		long curTime=System.currentTimeMillis()+(long)(allWords.get(0).getTimeFrom()*1000.0);	
		return 0.001*(curTime-startTime);
	}
	
	/**
	 * Runs the same save as saveTranscriptionInBackground, then polls every 10 ms until it ends.
	 * Because the executor has one thread, this save also waits for background saves queued before
	 * it; the flag is set in finally, so a failed save still ends the wait.
	 */
	public void saveTranscriptionBlocking() {
		final boolean[] finished=new boolean[1];
		SAVE_EXECUTOR.execute(new Runnable(){
			public void run() {
				try {		
					List<Segment> saveSegments=segmentSubmission.getGaplessSegmentList(getCurSec());
								
					segmentsResource.readAndConfigureSegmentList(saveSegments);

					project.saveChangesBlocking();	
					autoExport();					
				}catch(IOException e1){
					e1.printStackTrace();
				}catch(ParserConfigurationException e1){
					e1.printStackTrace();
				}catch(TransformerException e1){
					e1.printStackTrace();
				}finally{
					finished[0]=true;
				}
			}			
		});
		while(!finished[0]){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
		
	/**
	 * A single thread runs saves one at a time, in the order they were queued.
	 */
	private static final Executor SAVE_EXECUTOR = Executors.newSingleThreadExecutor();
	public void saveTranscriptionInBackground() {
		SAVE_EXECUTOR.execute(new Runnable(){
			public void run() {
				try {		
					// Rebuilds a gapless segment list from the submissions at the current session
					// time and stores it in the segments resource before saving the project.
					List<Segment> saveSegments=segmentSubmission.getGaplessSegmentList(getCurSec());
					segmentsResource.readAndConfigureSegmentList(saveSegments);
					project.saveChangesBlocking();	
					autoExport();
				}catch(IOException e1){
					e1.printStackTrace();
				}catch(ParserConfigurationException e1){
					e1.printStackTrace();
				}catch(TransformerException e1){
					e1.printStackTrace();
				}
			}			
		});
	}
	
	/**
	 * Rewrites three files in the project folder on each save: plain text, words with submit
	 * times, and hypothesis words with their timing.
	 */
	private void autoExport() {
		exportText();
		exportCtmWithSubmitTimes();
		exportHypoCtm();
	}

	/**
	 * Writes one UTF-8 line per displayed segment with its active annotation text.
	 */
	private void exportText() {
		File exportFile=new File(project.getProjectFolder(), "exported.txt");
		try {
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(exportFile,false), "UTF8"));
			
			for (Segment segment: project.getSegmentsResource().getDisplayedSegmentsList()){
				out.println(segment.getActiveAnnotation().getPersistentStringRepresentation());				
			}
			
			out.close();

		}catch(UnsupportedEncodingException e2){} 				
		catch(FileNotFoundException e2){}
	}
	/**
	 * Takes each segment's submission time from the number after "submittedTime=" in its tag. Each
	 * word then becomes a tab-separated line with project id, channel 1, that time and zero
	 * duration.
	 */
	private void exportCtmWithSubmitTimes() {
		File exportFile=new File(project.getProjectFolder(), "exported.submitTimes.ctm");
		
		Pattern rtWaitPattern=Pattern.compile(".*submittedTime=([0-9]+\\.[0-9]+).*");

		try {
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(exportFile,false), "UTF8"));
			
			for (Segment segment: project.getSegmentsResource().getDisplayedSegmentsList()){
				Matcher matcher = rtWaitPattern.matcher(segment.getTag());
				matcher.matches();
				Double submitTimeSec=Double.valueOf(matcher.group(1));
				
				for (String word: segment.getActiveAnnotation().getPersistentStringRepresentation().split("\\s")){
					out.println(project.getId()+"\t1\t"+df2.format(submitTimeSec)+"\t0.00\t"+word);
				}
			}
			
			out.close();

		}catch(UnsupportedEncodingException e2){} 				
		catch(FileNotFoundException e2){}
	}
	
	/**
	 * Writes every hypothesis word of each displayed segment with its start time and duration,
	 * formatted to two decimals.
	 */
	private void exportHypoCtm() {
		File exportFile=new File(project.getProjectFolder(), "exported.hypo.ctm");
		try {
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(exportFile,false), "UTF8"));
			
			for (Segment segment: project.getSegmentsResource().getDisplayedSegmentsList()){
				for (Word word:((WordListAnnotation)segment.getAnnotation(SupervisionMode.HYPOTHESIS)).getWordsList()){
					out.println(project.getId()+"\t1\t"+df2.format(word.getTimeFrom())+"\t"+df2.format(word.getDuration())+"\t"+word.getNormalizedText(true));			
				}
			}
			
			out.close();

		}catch(UnsupportedEncodingException e2){} 				
		catch(FileNotFoundException e2){}
		
	}






	/**
	 * No shortcut handling here; the keyboard binding is Ctrl+N in initializeSegmentControlPanel.
	 */
	@Override
	public void activateShortcutIfApplicable(ShortcutActionPair shortcut,
			Map<ActionResource, CustomAction> actionMap) {
		
	}






	@Override
	public void deactivateShortcutForAction(ShortcutActionPair shortcut) {
		
	}






	/**
	 * Returns null for every action resource.
	 */
	@Override
	public ShortcutSupport supportForShortcutAction(
			ActionResource actionResource) {
		return null;
	}






	@Override
	public void executeShortcutActionIfApplicable(KeyEvent keyEvent,
			ActionResource actionResource) {
		
	}
	
	
	/**
	 * Sets the correction field's selection to the token range NextWordSelecter gives for the
	 * current selection.
	 */
	private void selectNextToken()
	{
		NextWordSelecter.SelectionIndices nextIndices = NextWordSelecter.getNextTokenIndices(
				correctionTextArea.getText(),
				new NextWordSelecter.SelectionIndices(correctionTextArea.getSelectionStart(), correctionTextArea.getSelectionEnd())
		);
		
		correctionTextArea.setSelectionStart(nextIndices.start);
		correctionTextArea.setSelectionEnd(nextIndices.end);

	}

	/**
	 * Reuses the forward search on the reversed text and mirrors the offsets. Example: "ab cd"
	 * (length 5) with "cd" selected at 3..5 becomes selection 0..2 in "dc ba", and a result range
	 * r maps back to 5 - r.end .. 5 - r.start.
	 */
	private void selectPreviousToken()
	{
		NextWordSelecter.SelectionIndices prevIndices = NextWordSelecter.getNextTokenIndices(
				new StringBuilder(correctionTextArea.getText()).reverse().toString(),
				new NextWordSelecter.SelectionIndices(
						correctionTextArea.getText().length() - correctionTextArea.getSelectionEnd(),
						correctionTextArea.getText().length() - correctionTextArea.getSelectionStart()
				)
		);
		
		correctionTextArea.setSelectionStart(correctionTextArea.getText().length() - prevIndices.end);
		correctionTextArea.setSelectionEnd(correctionTextArea.getText().length() - prevIndices.start);
	}

}
