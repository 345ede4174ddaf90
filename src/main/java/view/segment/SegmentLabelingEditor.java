/*
 * Shows one segment's hypothesis text and gathers a label or typed value for it. The input is a
 * scrolling text editor for TEXT, INT and DOUBLE constraints, or a panel of check or radio buttons
 * for CHECK and RADIO. The nested Factory hands out a single shared instance and resets it, and
 * startEditingSegmentAnnotation then derives an InputConstraint from the segment and builds the
 * input components. Button clicks and the text editor's content are written into that constraint,
 * and makeCandidateAnnotation turns it into a LabelingTextAnnotation that commit or the text
 * editor's finish event passes to the listeners. While editing, a monitor listener on the main
 * player recolors the hypothesis words by playback position and confidence.
 */
package view.segment;

import actions.ActionResource;
import actions.CustomAction;
import actions.ShortcutEnabledComponent.ShortcutSupport;

import audio.AudioPlayer;
import audio.MonitorUpdateListener;

import controller.MainController;
import controller.TranscriptionController;

import datamodels.Project;
import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.LabelingTextAnnotation;
import datamodels.segment.Segment;
import datamodels.segment.SegmentAnnotation;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import io.KeyboardShortcutController;
import io.ShortcutActionPair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import review.SegmentReviewer;

import selection.Selection;

import view.models.InputConstraint;
import view.models.InputConstraint.BadInputConstraintFormat;
import view.models.InputConstraint.Type;

/**
 * The {@link SegmentLabelingEditor} is a GUI component, which consists of an optional segment text editor {@link SegmentTextEditor} and in addition also
 * allows editing of additional segment annotations such as labels. Editable supervision modes may be specified with an {@link InputConstraint}.
 * The editor contains a singleton factory for reuse, see its parent class
 * {@link SegmentEditor} for inherited description.
 * 
 */
public class SegmentLabelingEditor extends JPanel implements KeyListener, SegmentEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * Set true by startEditingSegmentAnnotation and false by cancel and commit;
	 * executeShortcutActionIfApplicable runs its own confirm and cancel actions only while this is
	 * true.
	 */
	private boolean editingModeActive;
	/**
	 * Non-null only while a TEXT, INT or DOUBLE constraint is being edited; focus, shortcut, clear
	 * and commit-preparation calls are forwarded to it when present.
	 */
	private ScrollingSegmentTextEditor textEditor;
	private JTextPane hypoTextPane;
	private JLabel hypoDescriptionLabel;
	private JLabel descriptionLabel;
	
	/**
	 * Shared by the check and radio variants and emptied and detached by clearInputComponents
	 * before each new set of buttons is added.
	 */
	private JPanel checkBtnPanel = new JPanel();
	/**
	 * Kept so the buttons can be disposed on the next clear and re-registered when a new shortcut
	 * controller arrives.
	 */
	private List<ShortcutEnabledSegmentButton> activeButtons = new LinkedList<ShortcutEnabledSegmentButton>();
	private SupervisionMode targetSupervisionMode;
	/**
	 * Holds the value being edited; it is null after a factory request until
	 * startEditingSegmentAnnotation builds it, so makeCandidateAnnotation needs that call first.
	 */
	private InputConstraint inputConstraint;
	private List<SegmentEditorListener> listeners = new LinkedList<SegmentEditorListener>();

	/**
	 * Reported as SUPPORTED; of these, only the four confirm entries and the cancel entry have a
	 * branch in the task run by executeShortcutActionIfApplicable.
	 */
	private Set<ActionResource> nativelySupportedActions = EnumSet.of(
			ActionResource.CONFIRM_SEGMENT_CHECK_OR_NEXT,
			ActionResource.CONFIRM_SEGMENT_NEXT,
			ActionResource.CONFIRM_SEGMENT_DOUBLE_CHECK,
			ActionResource.CONFIRM_SEGMENT,
			ActionResource.CANCEL_EDITING_SEGMENT, ActionResource.NEXT_TOKEN,
			ActionResource.PREVIOUS_TOKEN, ActionResource.UNDO,
			ActionResource.REDO);

	/**
	 * Answered with ASK_PARENT so the caller passes these actions on to an enclosing component.
	 */
	private Set<ActionResource> globalSupportedActions = EnumSet.of(
			ActionResource.ZOOM_IN, ActionResource.ZOOM_OUT,
			ActionResource.PLAYPAUSE, ActionResource.REPLAY_SEGMENT,
			ActionResource.PAGE_UP, ActionResource.PAGE_DOWN,
			ActionResource.SCROLL_UP, ActionResource.SCROLL_DOWN,
			ActionResource.NEXT_SEGMENT, ActionResource.PREVIOUS_SEGMENT,
			ActionResource.SELECT_AUDIO_UNTIL_END,
			ActionResource.SEGMENT_UNSURE_NEXT);

	private Segment editingSegment;
	private SegmentReviewer segmentReviewer;
	private Project project;
	private KeyboardShortcutController keyboardShortcutController;

	/**
	 * At most one such listener is registered on the main player by this editor; it is replaced on
	 * every start and removed on cancel and commit.
	 */
	private MonitorUpdateListener unrollMonitorListener = null;

	/**
	 * When true and the segment's active mode is HYPOTHESIS, the text editor starts filled with
	 * the hypothesis text instead of empty.
	 */
	private boolean doPostEdit = false;

	private Style normalStyle, backgroundStyle;
	/**
	 * Ten confidence buckets, filled in the constructor and indexed by the squared word confidence
	 * times ten.
	 */
	private Style[] confidenceStyles = new Style[10];
	
/**
 * Reuses one editor instance instead of creating a panel per segment, so every request resets the
 * state a previous user left behind.
 */
public static class Factory {
		
		/**
		 * The singleton instance.
		 */
		private static final SegmentLabelingEditor instance = new SegmentLabelingEditor();
		
		
		/**
		 * Requests the factory singleton instance of {@link SegmentLabelingEditor}. Users of the newly
		 * acquired editor must not hold a reference of the editor.
		 * @param segmentReviewer The segment reviewer controlling the factory user.
		 */
		public static SegmentLabelingEditor requestEmptyEditor(Project project, SegmentReviewer segmentReviewer, boolean doPostEdit)
		{
			instance.editingSegment = null;
			instance.clearComponent();
			instance.project = project;
			instance.segmentReviewer = segmentReviewer;
			instance.listeners.clear();
			// Removing before adding keeps the transcription controller from being attached more
			// than once across repeated requests.
			instance.removeMouseWheelListener(TranscriptionController.instance());
			instance.inputConstraint = null;
			instance.addMouseWheelListener(TranscriptionController.instance());
			instance.doPostEdit = doPostEdit;
			return instance;
		}
		
	}

	/**
	 * Wraps the text editor's events so this editor's own listeners receive annotations built from
	 * the input constraint.
	 */
	private void addTextEditorListener() {
		if (textEditor != null) {
			textEditor.addEditorListener(new TextEditorListener());
		}
	}

	/**
	 * Constructor is protected, use {@link Factory#requestEmptyEditor(Project, SegmentReviewer, boolean)} instead.
	 */
	protected SegmentLabelingEditor() {
		super();
		// Registered as its own key listener, though all three key handlers are empty.
		addKeyListener(this);
		setLayout(new BorderLayout());
		JPanel hypoPanel = new JPanel(new BorderLayout());
		hypoTextPane = new JTextPane();
		hypoDescriptionLabel = new JLabel();
		hypoPanel.add(hypoTextPane, BorderLayout.CENTER);
		hypoPanel.add(hypoDescriptionLabel, BorderLayout.WEST);
		hypoPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
		add(hypoPanel, BorderLayout.NORTH);
		textEditor = null;
		descriptionLabel = new JLabel();
		descriptionLabel.setForeground(Color.blue);
		descriptionLabel.setVerticalAlignment(SwingConstants.TOP);
		descriptionLabel.setFont(descriptionLabel.getFont().deriveFont(Font.ITALIC));
		hypoDescriptionLabel.setForeground(Color.blue);
		hypoDescriptionLabel.setFont(hypoDescriptionLabel.getFont().deriveFont(Font.ITALIC));
		add(descriptionLabel, BorderLayout.WEST);
		normalStyle = hypoTextPane.addStyle("Normal Style", null);
		StyleConstants.setForeground(normalStyle, Color.black);
		backgroundStyle = hypoTextPane.addStyle("Background Style", null);
		StyleConstants.setForeground(backgroundStyle, Color.gray);
		// Bucket i uses confidence i*0.1+0.05 and a red channel of 1-conf: i=0 gives red 0.95, i=3
		// gives 0.65, i=9 gives 0.05, so higher buckets draw darker.
		for(int i=0; i<10; ++i) {
		    float conf = (float) ((float)i * 0.1 + 0.05);
		    int rgbInt = new Color(1f-conf, 0f, 0f).getRGB();
		    Style curStyle = hypoTextPane.addStyle("Normal Style", null);
		    StyleConstants.setForeground(curStyle, new Color(rgbInt));
		    confidenceStyles[i] = curStyle;
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param baseSupervisionMode
	 *            The mode that was used for transcribing the segment <i>before</i>
	 *            labeling.
	 * @param targetSupervisionMode
	 *            The mode, which is being labeled.
	 */
	@Override
	public void startEditingSegmentAnnotation(Selection segmentSelection,
			SupervisionMode baseSupervisionMode,
			SupervisionMode targetSupervisionMode) {
		editingModeActive = true;
		// The selection must carry a segment; the hypothesis annotation is read from it on the
		// next lines without a null check.
		Segment segment = segmentSelection.getAssociatedSegmentOrNull();
		this.targetSupervisionMode = targetSupervisionMode;
		this.editingSegment = segment;
		SegmentAnnotation segmentHypoAnnotation = segment .getAnnotation(SupervisionMode.HYPOTHESIS);
		// The previous monitor listener is dropped before a new one is added so only one recolors
		// the hypothesis pane.
		if (unrollMonitorListener != null)
			TranscriptionController.instance().getMainPlayer().removeMonitorListener(unrollMonitorListener);
		unrollMonitorListener = new UnrollMonitorListener();
		TranscriptionController.instance().getMainPlayer().addMonitorListener(unrollMonitorListener);
		// Plain text is shown first; the monitor listener replaces it with styled words on its
		// first position update.
		hypoTextPane.setText(segmentHypoAnnotation.getReadableStringRepresentation());
		// The stored TYPING or LABELING annotation is parsed as the constraint when it exists and
		// matches the target mode. Targets other than those two get the default constraint, and
		// the rest fall back to segment, project or default. Any parse failure also yields the
		// default.
		try {
			if (segment.getAvailableSupervisionModes().contains(SupervisionMode.TYPING) 
			    && targetSupervisionMode == SupervisionMode.TYPING) {
				inputConstraint = new InputConstraint(segment .getAnnotation(SupervisionMode.TYPING)
						.getPersistentStringRepresentation());
			} else if (segment.getAvailableSupervisionModes().contains(
					SupervisionMode.LABELING)
					&& targetSupervisionMode == SupervisionMode.LABELING) {
				inputConstraint = new InputConstraint(segment .getAnnotation(SupervisionMode.LABELING)
						.getPersistentStringRepresentation());
			} else if (segment.getAvailableSupervisionModes().contains(
					SupervisionMode.TYPING)
					&& targetSupervisionMode == SupervisionMode.TYPING) {
				inputConstraint = new InputConstraint(segment .getAnnotation(SupervisionMode.TYPING)
						.getPersistentStringRepresentation());
			} else if (targetSupervisionMode != SupervisionMode.LABELING
					&& targetSupervisionMode != SupervisionMode.TYPING) {
				inputConstraint = InputConstraint.getDefaultConstr();
			} else {
				inputConstraint = segment
						.getSegmentOrProjectOrDefaultInputConstraint(project);
			}
		} catch (BadInputConstraintFormat e) {
			inputConstraint = InputConstraint.getDefaultConstr();
		}
		String desc = inputConstraint.getDescription();
		// The arrow label is placed to the west only when the constraint has a description;
		// otherwise it is taken off the panel.
		if (desc != null) {
			descriptionLabel.setText("<html>&#8594; " + desc + "&nbsp;");
			add(descriptionLabel, BorderLayout.WEST);
		} else {
			remove(descriptionLabel);
		}
		hypoDescriptionLabel.setText(inputConstraint.getHypoDescription() == null ? "" : (inputConstraint.getHypoDescription()+" "));
		if (inputConstraint.getType() == Type.TEXT
				|| inputConstraint.getType() == Type.INT
				|| inputConstraint.getType() == Type.DOUBLE) {
			clearInputComponents();
			textEditor = ScrollingSegmentTextEditor.Factory
					.requestEmptyEditor(project, segmentReviewer);
			// The negated classes match every character other than a digit or minus, and for
			// DOUBLE also the dot.
			if (inputConstraint.getType() == Type.INT) {
				textEditor.setInputFormatRegex("[^0-9\\-]");
			} else if (inputConstraint.getType() == Type.DOUBLE) {
				textEditor.setInputFormatRegex("[^0-9\\-.]");
			}
			addTextEditorListener();
			// registerWithShortcutController must have been called before this point, since the
			// stored controller is dereferenced here and in the button branches.
			keyboardShortcutController.registerComponent(textEditor);
			String correctionText = "";
			// A segment still in HYPOTHESIS mode starts with the hypothesis text only when
			// doPostEdit is set, else empty. Any other segment starts with the constraint's
			// current value, or empty if it has none.
			if( segment.getActiveSupervisionMode() == SupervisionMode.HYPOTHESIS) {
				if( doPostEdit )
					correctionText = segmentHypoAnnotation.getReadableStringRepresentation();
			} else {
				if (inputConstraint.getValue() != null) {
					correctionText = inputConstraint.getValue().toString();
				}
			}
			add(textEditor, BorderLayout.CENTER);
			textEditor.startEditingSegmentAnnotation(segmentSelection,
					baseSupervisionMode, targetSupervisionMode, correctionText);
			// Returning here skips the button branches; the text editor now owns the input.
			return;
		} else if (inputConstraint.getType() == Type.CHECK) {
			clearInputComponents();
			@SuppressWarnings("unchecked")
			List<Object> selected = (List<Object>) inputConstraint.getValue();
			for (final Object possibleVal : (List<Object>) inputConstraint .getPossibleValues()) {
			    SegmentCheckBoxButton checkButton = SegmentCheckBoxButton.requestButton(this, possibleVal.toString());
				keyboardShortcutController.registerComponent(checkButton);
				activeButtons.add(checkButton);
				checkButton.setSelected(selected.contains(possibleVal));
				// Each click toggles this button's value in the constraint's list and stores the
				// list back, so the constraint always mirrors the checked set.
				checkButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						@SuppressWarnings("unchecked")
						List<Object> curSelected = (List<Object>) inputConstraint.getValue();
						if (curSelected.contains(possibleVal))
							curSelected.remove(possibleVal);
						else
							curSelected.add(possibleVal);
						inputConstraint.setValue(curSelected);
					}
				});
				checkBtnPanel.add(checkButton);
			}
			add(checkBtnPanel, BorderLayout.CENTER);
			return;
		} else if (inputConstraint.getType() == Type.RADIO) {
			clearInputComponents();
			String selected = (String) inputConstraint.getValue();
			for (final Object possibleVal : (List<Object>) inputConstraint
					.getPossibleValues()) {
				// With no stored value the first possible value becomes the selection and is
				// written back. For example, possible values a, b, c and a null value store "a"
				// and select only the a button.
				if (selected == null) {
					selected = possibleVal.toString();
					inputConstraint.setValue(selected);
				}
				SegmentRadioButton radioButton = SegmentRadioButton.requestButton(
						this, possibleVal.toString());
				keyboardShortcutController.registerComponent(radioButton);
				activeButtons.add(radioButton);
				radioButton.setSelected(selected != null
						&& selected.equals(possibleVal.toString()));
				radioButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// A click stores the possible value object itself as the constraint value.
						inputConstraint.setValue(possibleVal);
					}
				});
				checkBtnPanel.add(radioButton);
			}
			add(checkBtnPanel, BorderLayout.CENTER);
			return;
		}
	}

	/**
	 * Removes the text editor and disposes all buttons so a new constraint type starts from an
	 * empty center area.
	 */
	private void clearInputComponents() {
		if (textEditor != null) {
			remove(textEditor);
			textEditor = null;
		}
		for (ShortcutEnabledSegmentButton button : activeButtons) {
			button.dispose();
		}
		activeButtons.clear();
		checkBtnPanel.removeAll();
		remove(checkBtnPanel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancel() {
		editingModeActive = false;
		// With no text editor the listeners are told directly. Otherwise cancellation goes to the
		// text editor, and any editCancelled it fires is relayed by TextEditorListener.
		if (textEditor == null) {
			for (SegmentEditorListener listener : listeners) {
				listener.editCancelled();
			}
		} else {
			textEditor.cancel();
		}
		// Detaching the monitor listener stops playback updates from redrawing the hypothesis pane
		// after editing ends.
		if (unrollMonitorListener != null)
			TranscriptionController.instance().getMainPlayer().removeMonitorListener(unrollMonitorListener);		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void commit() {
		editingModeActive = false;
		// The candidate is built from the constraint before the listeners run, so all of them
		// receive the same annotation object.
		SegmentAnnotation candidateAnnotation = makeCandidateAnnotation();
		for (SegmentEditorListener listener : listeners) {
			listener.editFinished(candidateAnnotation);
		}
		if (unrollMonitorListener != null)
			TranscriptionController.instance().getMainPlayer().removeMonitorListener(unrollMonitorListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void prepareCommit() {
		// Only the text editor needs a step before commit; button constraints are already current.
		if (textEditor != null) {
			textEditor.prepareCommit();
		}
	}

	/**
	 * @return true if the editor is currently in editing mode for a segment.
	 */
	public boolean isEditingModeActive() {
		return editingModeActive;
	}

	/**
	 * Creates segment annotation object from the input currently present in the
	 * editor.
	 * 
	 * @return segment annotation
	 */
	@Override
	public SegmentAnnotation makeCandidateAnnotation() {
		try {
			// TEXT stores the trimmed text. INT and DOUBLE parse it, so " 42 " becomes 42, while
			// "4x" throws and resets the constraint to its default. CHECK and RADIO values were
			// already set by the button listeners.
			if (inputConstraint.getType() == Type.TEXT) {
				inputConstraint.setValue(textEditor.getText().trim());
			} else if (inputConstraint.getType() == Type.INT) {
				inputConstraint.setValue(Integer.valueOf(textEditor.getText()
						.trim()));
			} else if (inputConstraint.getType() == Type.DOUBLE) {
				inputConstraint.setValue(Double.valueOf(textEditor.getText()
						.trim()));
			} else if (inputConstraint.getType() == Type.CHECK) {
			} else if (inputConstraint.getType() == Type.RADIO) {
			}
		} catch (NumberFormatException e) {
			inputConstraint.setValueToDefault();
		} catch (IllegalArgumentException e) {
			inputConstraint.setValueToDefault();
		}
		// The constraint is serialized into the string carried by the labeling annotation for the
		// target mode.
		String icString = inputConstraint.buildICString();
		SegmentAnnotation annotation = new LabelingTextAnnotation(icString,
				this.editingSegment, targetSupervisionMode);
		annotation.setConfidence(DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT);
		// Mark that correction can be saved as it was confirmed as correct
		return annotation;
	}

	@Override
	public void requestFocus() {
		if (textEditor != null) {
			textEditor.requestFocus();
		}
	}

	/**
	 * Key handling is done through the shortcut controller, so the raw key callbacks do nothing.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	private class TextEditorListener implements SegmentEditorListener {

		@Override
		public void editing() {
			for (SegmentEditorListener listener : listeners) {
				listener.editing();
			}
		}

		@Override
		public void editFinished(SegmentAnnotation newSegmentAnnotation) {
			SegmentAnnotation candidateAnnotation = makeCandidateAnnotation();
			for (SegmentEditorListener listener : listeners) {
				listener.editFinished(candidateAnnotation);
			}
		}

		@Override
		public void editCancelled() {
			for (SegmentEditorListener listener : listeners) {
				listener.editCancelled();
			}
		}
	}

	@Override
	public void activateShortcutIfApplicable(ShortcutActionPair shortcut,
			Map<ActionResource, CustomAction> actionMap) {
		// Shortcut activation only concerns the text editor; buttons are registered with the
		// controller directly.
		if (textEditor != null) {
			textEditor.activateShortcutIfApplicable(shortcut, actionMap);
		}
	}

	@Override
	public void deactivateShortcutForAction(ShortcutActionPair shortcut) {
		if (textEditor != null) {
			textEditor.deactivateShortcutForAction(shortcut);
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
		// Only the text editor and hypothesis pane are cleared here; buttons stay until the next
		// clearInputComponents.
		if (textEditor != null) {
			textEditor.clearComponent();
		}
		hypoTextPane.setText("");
	}

	@Override
	public ShortcutSupport supportForShortcutAction(
			ActionResource actionResource) {
		// The native set, and anything the text editor supports, are SUPPORTED. The global set
		// goes to the parent, and everything else is UNSUPPORTED.
		if (nativelySupportedActions.contains(actionResource)
				|| (textEditor != null && textEditor.supportForShortcutAction(actionResource) == ShortcutSupport.SUPPORTED)) {
			return ShortcutSupport.SUPPORTED;
		} else if (globalSupportedActions.contains(actionResource)) {
			return ShortcutSupport.ASK_PARENT;
		} else {
			return ShortcutSupport.UNSUPPORTED;
		}
	}

	@Override
	public void executeShortcutActionIfApplicable(KeyEvent keyEvent,
			final ActionResource actionResource) {
		// The text editor gets first claim on an action; this editor acts only on what the text
		// editor does not support.
		if (textEditor != null && textEditor.supportForShortcutAction(actionResource) == ShortcutSupport.SUPPORTED) {
			textEditor.executeShortcutActionIfApplicable(keyEvent, actionResource);
		} else if (supportForShortcutAction(actionResource) == ShortcutSupport.SUPPORTED && editingModeActive) {
			// The action runs as a task on the main executor rather than in the calling key-event
			// code.
			MainController.MAIN_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					if (actionResource == ActionResource.CONFIRM_SEGMENT
							|| actionResource == ActionResource.CONFIRM_SEGMENT_DOUBLE_CHECK) {
						// prepareCommit runs before commit so the text editor can finish its input
						// before the candidate annotation is built from it.
						prepareCommit();
						commit();
						TranscriptionController.instance().confirmSegmentAndDoublecheck();
					} else if (actionResource == ActionResource.CONFIRM_SEGMENT_NEXT) {
						prepareCommit();
						commit();
						TranscriptionController.instance().confirmSegmentNext();
					} else if (actionResource == ActionResource.CONFIRM_SEGMENT_CHECK_OR_NEXT) {
						prepareCommit();
						commit();
						TranscriptionController.instance().confirmSegmentAndDoublecheckOrNext();
					} else if (actionResource == ActionResource.CANCEL_EDITING_SEGMENT) {
						cancel();
					}
				}
			});
		}		
	}

	@Override
	public Segment getEditedSegment() {
		return editingSegment;
	}

	/**
	 * Method which tries to place the focus on the editing component.
	 */
	@Override
	public void requestEditingFocus() {
		// Without a text editor the first button in the panel gets the focus, if there is one.
		if( textEditor != null )
			textEditor.requestEditingFocus();
		else {
			if( checkBtnPanel != null && checkBtnPanel.getComponents().length > 0 )
				checkBtnPanel.getComponent(0).requestFocusInWindow();
		}
	}

	@Override
	public void registerWithShortcutController(
			KeyboardShortcutController keyboardShortcutController) {
		// The controller is stored for later starts and also registered with the components
		// already present.
		this.keyboardShortcutController = keyboardShortcutController;
		if (textEditor != null) {
			textEditor.registerWithShortcutController(keyboardShortcutController);
		}
		for (ShortcutEnabledSegmentButton button : activeButtons) {
			keyboardShortcutController.registerComponent(button);
		}
	}
	
	/**
	 * Remembers the last segment and played-word count so the pane is redrawn only when either
	 * changes.
	 */
	private class UnrollMonitorListener implements MonitorUpdateListener {
		
		Segment prevEditingSegment = null;
		int prevNextWordIndex = -1;
		
		@Override
		public void positionUpdated(AudioPlayer player, double seconds) {
			// Words without timing or whose time midpoint lies before the playback position count as played.
		    WordListAnnotation hypoAnnot = (WordListAnnotation) editingSegment.getAnnotation(SupervisionMode.HYPOTHESIS);
		    // Counts words whose midpoint lies before the position. Midpoints 1.0, 2.0 and 3.0 at
		    // 2.5 seconds count 2, since the third midpoint is not below 2.5.
		    int nextWordIndex = 0;
			for(Word word : hypoAnnot.getWordsList()) {
			    if( word.getTimeFrom() != null && word.getTimeTo() != null && (word.getTimeFrom() + word.getTimeTo()) / 2 >=  seconds ) {
			    	continue;
			    }
			    nextWordIndex++;
			}   
			// prevNextWordIndex is reset to zero and incremented once per played word below, so
			// after the loop it again equals nextWordIndex.
			if( prevEditingSegment != editingSegment || prevNextWordIndex != nextWordIndex ) {
				prevNextWordIndex = 0;
				prevEditingSegment = editingSegment;
				hypoTextPane.setText("");
			    StyledDocument doc = hypoTextPane.getStyledDocument(); 
			    for(Word word : hypoAnnot.getWordsList()) {
			    	Style style = normalStyle;
				    if( word.getTimeFrom() != null && word.getTimeTo() != null && (word.getTimeFrom() + word.getTimeTo()) / 2 >=  seconds) {
				    	style = backgroundStyle;
				    } else {
				    	if (word.getConfidence() != null) {
				    	    float conf;
				    	    // Confidences below -0.5 count as full confidence. Others are clamped
				    	    // to 0 to 1 and squared, so 0.8 gives 0.64 and bucket 6, 0.3 gives
				    	    // 0.09 and bucket 0, and 1.0 gives bucket 9.
				    	    if (word.getConfidence() < -0.5)
				    	        conf = 1.0f;
				    	    else
				    	        conf = (float) Math.max(0.0, Math.min(1.0, word.getConfidence()));
				    	    // don't use linear (to the eye) relationship with confidence
				    	    conf = (float) Math.pow(conf, 2);
						    style = confidenceStyles[(int) Math.max(0.0f, Math.min(9f, conf * 10.0f))];
				    	}
				    	++prevNextWordIndex;
				    }
	            	try {
						// Each word is appended in order with a trailing space, in the style
						// chosen above.
						doc.insertString(doc.getLength(), word.getNormalizedText(true)+" ", style);
					} catch (BadLocationException e) {
						// A failed insert is only printed, and the remaining words are still
						// appended.
						e.printStackTrace();
					}
			    }
			}
		}
		
	}

}
