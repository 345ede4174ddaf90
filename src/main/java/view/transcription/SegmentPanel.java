/*
 * Shows one transcription segment as a Swing row and switches it between a read-only view and an
 * in-place editor. The left column holds the number or hint label, an optional replay button and a
 * background colored by confidence. The center holds a display panel or an editor plus a strip of
 * review buttons, and the right side holds a dropdown for switching the supervision mode.
 * enterEditingMode snapshots the base annotation and builds an editor, and the editor listener
 * updates annotations and confidence while the user edits. editFinished and editCancelled lead to
 * exitEditingModeAndCommitChanges or cancelEditingMode, both of which end in quitEditingMode. The
 * nested Factory pools panels: it reuses a panel already showing the segment, or retargets a
 * released one with clear and setSegment, and builds a new one only when nothing is pooled.
 */
package view.transcription;

import actions.ActionResource;
import actions.CustomAction;

import controller.TranscriptionController;

import datamodels.InputMethod;
import datamodels.Project;
import datamodels.segment.ConfidenceLevel;
import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.ProbabilisticConfidenceLevel;
import datamodels.segment.Recording;
import datamodels.segment.Segment;
import datamodels.segment.SegmentAnnotation;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;
import datamodels.segment.WordSegmentationAnnotation;

import io.KeyboardShortcutController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import properties.Defaults;
import properties.FeatureProperties;
import properties.GUILogicProperties;
import properties.StyleProperties;

import review.SegmentReviewer;

import selection.SegmentAudioSelection;
import selection.SegmentSelection;
import selection.Selection;

import view.IconUtils;
import view.MainWindow;
import view.models.SegmentListModel;
import view.segment.SegmentDisplayPanelFactory;
import view.segment.SegmentEditor;
import view.segment.SegmentEditorFactory;
import view.segment.SegmentEditorListener;

/**
 * Listens to its own component events so that a resize triggers validate and repaint.
 */
public class SegmentPanel extends HighlightablePanel implements ComponentListener {

	private static final long serialVersionUID = 1L;

	private Segment segment;

	/**
	 * Matched by identity in selectRecording and emptied by clear when the panel is recycled.
	 */
	private List<RecordingButton> recButtons = new LinkedList<RecordingButton>();

	private SegmentCenterPanel centerPanel = new SegmentCenterPanel();

	private JPanel leftPanel = new JPanel();

	private JLabel segmentNumberLabel;

	private SegmentButton replayIconButton;

	/**
	 * Null until the first edit and kept after editing ends; reloadContents reuses it only while
	 * it still edits the current segment.
	 */
	private SegmentEditor textEditor = null;

	private JPanel rightPanel = new JPanel();

	private JButton dropDownButton = new JButton();

	/**
	 * Drives the background, which review strip is shown, and whether Factory.release keeps this
	 * panel aside instead of pooling it.
	 */
	private boolean isSelected = false;

	private boolean editingModeActive;

	private final SegmentListModel segmentsListModel;

	private KeyboardShortcutController keyboardShortcutController;

	private SegmentDisplayPanelFactory displayPanelFactory = new SegmentDisplayPanelFactory();

	/**
	 * Set by enterEditingMode and nulled by quitEditingMode; reloadContents passes them to a fresh
	 * editor when it has to build one.
	 */
	private Selection editingSelection;

	private SupervisionMode editingTargetSupervisionMode;

	private SupervisionMode editingBaseSupervisionMode;

	/**
	 * Text of the base annotation when editing started; the editor listener compares candidate and
	 * final texts against it to decide what changed.
	 */
	private String baseTextBeforeEdit = null;

	/**
	 * Null when the target mode had no annotation at edit start, which lets
	 * cancelEditingMode(true) delete a target annotation created during editing.
	 */
	private String targetTextBeforeEdit = null;

	/**
	 * The base annotation object and its confidence at edit start, put back by cancelEditingMode;
	 * quitEditingMode does not reset them.
	 */
	private SegmentAnnotation baseAnnotationBeforeEdit = null;

	private ConfidenceLevel baseConfidenceBeforeEdit = null;

	private SegmentEditorFactory segmentEditorFactory;

	/**
	 * These three actions come from the factory's action map and stay null when their key is
	 * absent, which hides the matching buttons.
	 */
	private CustomAction confirmSegmentNextAction = null;

	private CustomAction segmentUnsureNextAction = null;

	private CustomAction confirmSegmentAction = null;

	private JPanel editingReviewPanel;

	private JPanel nonEditingReviewPanel;

	private SegmentReviewButton btnEditingReturn;

	/**
	 * Kept so that each run of addDropdownButtonIfNecessary removes the previous listener instead
	 * of stacking another one.
	 */
	private MouseListener dropDownListener = null;

	/**
	 * Private, so panels come only from Factory. Order matters: the actions must be read before
	 * the review buttons are built, and the label and review strips must exist before setSegment,
	 * because reloadContents writes the label and updateReviewPanel places the strips.
	 */
	private SegmentPanel(Segment segment, Map<ActionResource, CustomAction> actionMap,
			SegmentListModel segmentsListModel, KeyboardShortcutController keyboardShortcutController,
			Project project, SegmentReviewer segmentReviewer) {
		super();
		// Border widths used by the highlightable base class: 2 when highlighted, 1 otherwise.
		this.highlightedBorderWidth = 2;
		this.nonHighlightedBorderWidth = 1;

		segmentEditorFactory = new SegmentEditorFactory(project, segmentReviewer);

		// Left section
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));

		// Review button actions
		setActionsFromMap(actionMap);

		setLayout(new BorderLayout());
		setBackground((Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_BACKGROUND_COLOR));
		this.segmentsListModel = segmentsListModel;
		// --- Segment label ---
		segmentNumberLabel = new JLabel();
		// Initial label text; reloadContents overwrites it, using getSegmentNumber instead of
		// getDisplayNumber.
		if((Boolean) Defaults.instance.getProperty(GUILogicProperties.DISPLAY_SEGMENT_USER_HINTS)){
			segmentNumberLabel.setText(segment.getUserHint());
		}else{
			segmentNumberLabel.setText(Integer.toString(segment.getDisplayNumber()));
		}
		leftPanel.add(segmentNumberLabel);
		// The replay button appears only when the action map offers REPLAY_SEGMENT; clicks go to
		// the controller's mouse listener, and SegmentButton exposes this panel's segment through
		// getSegment.
		if (actionMap.containsKey(ActionResource.REPLAY_SEGMENT)) {
			// --- Segment button ---
			replayIconButton = new SegmentButton();
			replayIconButton.setIcon(IconUtils.getIconFromResource("replay12.png"));
			replayIconButton.setText("");
			replayIconButton.setBackground(Color.white);
			replayIconButton.setBorder(BorderFactory.createEmptyBorder());
			replayIconButton.addMouseListener(TranscriptionController.instance());
			leftPanel.add(replayIconButton);
		}
		// Must precede setSegment, whose reloadContents calls updateReviewPanel, which reads
		// btnEditingReturn and both strips.
		createReviewButtons();
		// setSegment already runs addDropdownButtonIfNecessary; the second call below replaces the
		// first call's listener through dropDownListener.
		setSegment(segment);
		addComponentListener(this);
		addMouseListener(TranscriptionController.instance());

		centerPanel.setOpaque(false);
		addDropdownButtonIfNecessary();
		add(leftPanel, BorderLayout.BEFORE_LINE_BEGINS);
		add(centerPanel, BorderLayout.CENTER);
		this.keyboardShortcutController = keyboardShortcutController;
		this.centerPanel.addMouseListener(TranscriptionController.instance());
	}

	/**
	 * Builds two button strips, only one of which updateReviewPanel shows at a time. The editing
	 * strip's first button gets its action later, in updateReviewPanel. The project's
	 * unsure-button settings default to false while editing and true while reviewing.
	 */
	private void createReviewButtons() {
		// Editing
		editingReviewPanel = new JPanel();
		editingReviewPanel.setLayout(new BoxLayout(editingReviewPanel, BoxLayout.X_AXIS));
		btnEditingReturn = new SegmentReviewButton();
		btnEditingReturn.setFocusable(false);
		editingReviewPanel.add(btnEditingReturn);

		if (TranscriptionController.instance().getProject()
				.getProperty(FeatureProperties.UNSURE_BUTTON_WHILE_EDITING, false).equals(Boolean.TRUE)) {
			SegmentReviewButton btnUnsure = new SegmentReviewButton();
			btnUnsure.setFocusable(false);
			// segmentUnsureNextAction may be null here; this branch does not check it, unlike the
			// reviewing branch below.
			btnUnsure.setAction(segmentUnsureNextAction);
			editingReviewPanel.add(btnUnsure);
		}

		// Not editing
		nonEditingReviewPanel = new JPanel();
		nonEditingReviewPanel.setLayout(new BoxLayout(nonEditingReviewPanel, BoxLayout.X_AXIS));
		if (confirmSegmentNextAction != null) {
			SegmentReviewButton btnConfirm = new SegmentReviewButton();
			btnConfirm.setFocusable(false);
			btnConfirm.setAction(confirmSegmentNextAction);
			nonEditingReviewPanel.add(btnConfirm);
		}

		if (segmentUnsureNextAction != null
				&& TranscriptionController.instance().getProject()
						.getProperty(FeatureProperties.UNSURE_BUTTON_WHILE_REVIEWING, true).equals(Boolean.TRUE)) {
			SegmentReviewButton btnUnsure = new SegmentReviewButton();
			btnUnsure.setFocusable(false);
			btnUnsure.setAction(segmentUnsureNextAction);
			nonEditingReviewPanel.add(btnUnsure);
		}
		// The Edit button is always present while not editing, and the controller decides whether
		// editing may start.
		SegmentReviewButton btnRevise = new SegmentReviewButton("Edit");
		btnRevise.setFocusable(false);
		btnRevise.setIcon(IconUtils.getGeneralIcon("Edit", 16));
		btnRevise.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TranscriptionController.instance().enterEditModeIfApplicable();
			}

		});
		nonEditingReviewPanel.add(btnRevise);
	}

	/**
	 * Shows the mode dropdown only when the segment has more than one supervision mode and its
	 * input method is not AIDED, AIDED_POST_EDIT or LABELING; otherwise the right panel is
	 * removed. The popup lists the mode list returned at call time, so the method is run again
	 * wherever modes may change: setSegment, quitEditingMode and the editor listener.
	 */
	private void addDropdownButtonIfNecessary() {
		final List<SupervisionMode> availableModes = segment.getAvailableSupervisionModes();
		// Aided and labeling input methods get no supervision mode dropdown.
		InputMethod inputMethod = segment
				.getSegmentOrProjectInputMethod(segment.getSegmentsResource().getProject());
		if (availableModes.size() > 1 && inputMethod != InputMethod.AIDED
				&& inputMethod != InputMethod.AIDED_POST_EDIT && inputMethod != InputMethod.LABELING) {
			String dropdownIconPath = "/res/dropdown16.gif";
			ImageIcon icon = new ImageIcon(getClass().getResource(dropdownIconPath));
			dropDownButton.setIcon(icon);
			if (dropDownListener != null)
				dropDownButton.removeMouseListener(dropDownListener);
			dropDownListener = new MouseListener() {

				@Override
				public void mouseClicked(MouseEvent e) {
					// The popup is rebuilt on every click, with a check mark on the currently
					// active mode.
					JPopupMenu popup = new JPopupMenu();
					for (final SupervisionMode curMode : availableModes) {
						JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(curMode.toString(),
								segment.getActiveSupervisionMode() == curMode);
						menuItem.addActionListener(new ActionListener() {

							@Override
							public void actionPerformed(ActionEvent event) {
								// Choosing the already active mode does nothing.
								if (segment.getActiveSupervisionMode() != curMode) {
									// just in case we're exiting from editing mode with different target
									// modes, we store the meta-info first and restore it after the commit.
									boolean restoreEditingMetainfo = false;
									SupervisionMode prevEditingTargetSupervisionMode = null;
									SupervisionMode prevEditingBaseSupervisionMode = null;
									String prevBaseTextBeforeEdit = null;
									String prevTargetTextBeforeEdit = null;
									SegmentAnnotation prevBaseAnnotationBeforeEdit = null;
									ConfidenceLevel prevBaseConfidenceBeforeEdit = null;
									// An open edit is committed before the mode changes, and the
									// editing fields are read after that commit and written back
									// after the controller's select call below.
									if (editingModeActive) {
										exitEditingModeAndCommitChanges();
										restoreEditingMetainfo = true;
										prevEditingTargetSupervisionMode = editingTargetSupervisionMode;
										prevEditingBaseSupervisionMode = editingBaseSupervisionMode;
										prevBaseTextBeforeEdit = baseTextBeforeEdit;
										prevTargetTextBeforeEdit = targetTextBeforeEdit;
										prevBaseAnnotationBeforeEdit = baseAnnotationBeforeEdit;
										prevBaseConfidenceBeforeEdit = baseConfidenceBeforeEdit;
									}

									// Switches the mode, stamps the edit time and rebuilds the
									// center for the newly active annotation.
									segment.setActiveSupervisionMode(curMode);
									segment.updateDateTimeLastEdited();
									reloadContents();

									Selection selection;
									// With audio playback enabled the new selection also covers
									// the segment's audio; otherwise it selects only the segment.
									if ((Boolean) segment.getSegmentsResource().getProject()
											.getProperty(FeatureProperties.AUDIO_PLAYBACK_ENABLED)) {
										selection = new SegmentAudioSelection(segment);
									} else {
										selection = new SegmentSelection(segment);
									}
									TranscriptionController.instance().select(selection);

									if (restoreEditingMetainfo) {
										editingTargetSupervisionMode = prevEditingTargetSupervisionMode;
										editingBaseSupervisionMode = prevEditingBaseSupervisionMode;
										baseTextBeforeEdit = prevBaseTextBeforeEdit;
										targetTextBeforeEdit = prevTargetTextBeforeEdit;
										baseAnnotationBeforeEdit = prevBaseAnnotationBeforeEdit;
										baseConfidenceBeforeEdit = prevBaseConfidenceBeforeEdit;
									}
								}
							}
						});
						popup.add(menuItem);
					}
					popup.show(e.getComponent(), e.getX(), e.getY());
				}

				@Override
				public void mouseEntered(MouseEvent e) {
				}

				@Override
				public void mouseExited(MouseEvent e) {
				}

				@Override
				public void mousePressed(MouseEvent e) {
				}

				@Override
				public void mouseReleased(MouseEvent e) {
				}

			};
			dropDownButton.addMouseListener(dropDownListener);
			dropDownButton.setOpaque(false);
			dropDownButton.setBorder(null);
			dropDownButton.setPreferredSize(new Dimension(16, 16));
			dropDownButton.setFocusable(false);
			// Clearing first keeps repeated calls from adding the button twice.
			rightPanel.removeAll();
			rightPanel.add(dropDownButton);
			add(rightPanel, BorderLayout.AFTER_LINE_ENDS);
		} else {
			// Removing a panel that is not a child does nothing, so this is harmless when no
			// dropdown was shown.
			remove(rightPanel);
		}
	}

	/**
	 * Also used by Factory to retarget a recycled panel; it rebuilds the contents and re-checks
	 * the dropdown for the new segment.
	 */
	public void setSegment(Segment segment) {
		this.segment = segment;
		reloadContents();
		addDropdownButtonIfNecessary();
	}

	public Segment getSegment() {
		return segment;
	}

	/**
	 * Colors the left column with the active annotation's confidence. When that is UNKNOWN and the
	 * annotation is a word list, it uses the mean of the word confidences instead, for example
	 * words 0.8 and 0.6 give 0.7. A single null word confidence keeps UNKNOWN. An empty list
	 * yields 0.0/0, which is NaN in Java.
	 */
	private void reloadConfidencePanel() {
		if (segment != null)
			if (segment.getAvailableSupervisionModes().size() > 0) {
				ConfidenceLevel conf = segment.getActiveAnnotation().getConfidence();
				if ((conf == DiscreteConfidenceLevel.UNKNOWN))
				{
					Double avgConf = 0.0;
					if (segment.getActiveAnnotation() instanceof WordListAnnotation) {
						for (Word word : ((WordListAnnotation) segment.getActiveAnnotation()).getWordsList()) {
							if (word.getConfidence() == null) {
								avgConf = null;
								break;
							} else {
								avgConf += word.getConfidence();
							}
						}
						if (avgConf != null) {
							avgConf = avgConf / ((WordListAnnotation) segment.getActiveAnnotation()).getWordsList().size();
							// If the constructor rejects the average with
							// IllegalArgumentException, the UNKNOWN color is used.
							try {
								conf = new ProbabilisticConfidenceLevel(avgConf.floatValue());
							} catch (IllegalArgumentException e) {
								// ignore; stay with the unknown confidence level.
							}
						}
					}
				}
				leftPanel.setBackground(conf.getRepresentativeColor());
			}
	}

	/**
	 * Rebuilds the center from scratch, either the editor while editing or a display panel for the
	 * active annotation. It also refreshes the label and colors. The review strip is added back by
	 * updateDesign at the end, because removeAll drops it.
	 */
	public void reloadContents() {
		centerPanel.removeAll();

		if (segment != null && segment.getAvailableSupervisionModes().size() > 0) {
			if((Boolean) Defaults.instance.getProperty(GUILogicProperties.DISPLAY_SEGMENT_USER_HINTS)){
				segmentNumberLabel.setText(segment.getUserHint());
			}else{
				segmentNumberLabel.setText(Integer.toString(segment.getSegmentNumber()));
			}

			reloadConfidencePanel();

			if (segment.isEditable()) {
				setBackground((Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_BACKGROUND_COLOR));
			} else {
				setBackground(
						(Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_DISABLED_BACKGROUND_COLOR));
			}

			final SegmentAnnotation segmentAnnotation = segment.getActiveAnnotation();

			// A new editor is built only when there is none or it edits another segment, for
			// instance after the panel was recycled; it starts from the stored selection and
			// modes.
			if (editingModeActive) {
				if (textEditor == null || textEditor.getEditedSegment() != segment) {
					textEditor = segmentEditorFactory.requestEmptyEditorForSupervisionMode(
							segment.getActiveSupervisionMode(), segment);
					textEditor.addEditorListener(new MySegmentTranscriptEditorListener());
					textEditor.registerWithShortcutController(keyboardShortcutController);
					textEditor.startEditingSegmentAnnotation(editingSelection, editingBaseSupervisionMode,
							editingTargetSupervisionMode);
				}
				centerPanel.setLayout(new BorderLayout());
				centerPanel.add((Component) textEditor, BorderLayout.CENTER);

				textEditor.requestEditingFocus();
			} else {
				centerPanel.setLayout(new BorderLayout());
				// The display panel is given the controller's current selection.
				centerPanel.add(displayPanelFactory.requestDisplayPanelForSupervisionMode(segmentAnnotation,
						TranscriptionController.instance().getCurrentSelection()));

				// Move the focus away from the display panel to the main window.
				MainWindow.instance().requestFocus();

			}

		}

		updateDesign();

		repaintSegmentPanel();
	}

	/**
	 * A key that is absent leaves its field null, and createReviewButtons then leaves out the
	 * matching confirm or unsure button.
	 */
	private void setActionsFromMap(Map<ActionResource, CustomAction> actionMap) {
		if (actionMap.containsKey(ActionResource.CONFIRM_SEGMENT_NEXT)) {
			confirmSegmentNextAction = actionMap.get(ActionResource.CONFIRM_SEGMENT_NEXT);
		} else {
			confirmSegmentNextAction = null;
		}
		if (actionMap.containsKey(ActionResource.CONFIRM_SEGMENT_DOUBLE_CHECK)) {
			confirmSegmentAction = actionMap.get(ActionResource.CONFIRM_SEGMENT_DOUBLE_CHECK);
		} else {
			confirmSegmentAction = null;
		}
		if (actionMap.containsKey(ActionResource.SEGMENT_UNSURE_NEXT)) {
			segmentUnsureNextAction = actionMap.get(ActionResource.SEGMENT_UNSURE_NEXT);
		} else {
			segmentUnsureNextAction = null;
		}
	}

	public void repaintSegmentPanel() {
		validate();
		repaint();
	}

	/**
	 * Matches recordings by identity, not by equals.
	 */
	public void selectRecording(Recording recording, boolean val) {
		for (RecordingButton rb : recButtons) {
			if (rb.getRecording() == recording)
				rb.select(val);
		}
		validate();
		repaint();
	}

	/**
	 * Pools panels. cache holds released panels that were not selected, and selectedPanel holds
	 * the last panel released while selected. acquire prefers the selected panel when it shows the
	 * segment, then a cached panel showing it, then recycles the first cached panel. Only an empty
	 * cache leads to a new panel, unless the selected panel matches.
	 */
	static class Factory {
		private List<SegmentPanel> cache = new LinkedList<SegmentPanel>();
		private SegmentPanel selectedPanel = null;
		private Map<ActionResource, CustomAction> actionMap = null;
		private SegmentListModel segmentsListModel;
		/**
		 * Passed to each new panel's SegmentEditorFactory; panels built while it is still null get
		 * null.
		 */
		public Project project = null;
		private final KeyboardShortcutController keyboardShortcutController;
		private SegmentReviewer segmentReviewer;

		public Factory(SegmentListModel segmentsListModel, KeyboardShortcutController keyboardShortcutController,
				SegmentReviewer segmentReviewer) {
			this.segmentsListModel = segmentsListModel;
			this.keyboardShortcutController = keyboardShortcutController;
			this.segmentReviewer = segmentReviewer;
		}

		/**
		 * The panel constructor calls actionMap.containsKey, so this must be set before acquire
		 * builds a panel.
		 */
		public void setActionMap(Map<ActionResource, CustomAction> actionMap) {
			this.actionMap = actionMap;
		}

		public SegmentPanel acquire(Segment segment) {
			if (cache.size() == 0) {
				if (selectedPanel == null || selectedPanel.getSegment() != segment) {
					SegmentPanel segPan = new SegmentPanel(segment, actionMap, segmentsListModel,
							keyboardShortcutController, project, segmentReviewer);
					return segPan;
				} else
					return selectedPanel;
			} else {
				SegmentPanel panel = null;
				if (selectedPanel != null && selectedPanel.getSegment() == segment) {
					panel = selectedPanel;
				} else {
					for (SegmentPanel sp : cache) {
						if (sp.getSegment() == segment) {
							panel = sp;
							break;
						}
					}
				}
				// No panel shows this segment, so the oldest cached panel is reset and retargeted;
				// this rebuilds its contents.
				if (panel == null) {
					panel = cache.get(0);
					panel.clear();
					panel.setSegment(segment);
				}
				// Takes the panel out of the pool; for the selected panel, which is never cached,
				// this removes nothing.
				cache.remove(panel);
				return panel;
			}
		}

		/**
		 * A selected panel is kept aside rather than pooled, so it is not retargeted while
		 * selected; a previously held selected panel is overwritten and does not enter the cache.
		 */
		public void release(SegmentPanel panel) {
			if (panel.isSelected)
				selectedPanel = panel;
			else {
				cache.add(panel);
			}
		}

		public SegmentPanel getSelectedPanel() {
			return selectedPanel;
		}
	}

	/**
	 * Resets per-segment state before reuse. It drops editing mode by flag only, without
	 * committing or cancelling, and setSelected(false) then refreshes the design.
	 */
	public void clear() {
		recButtons.clear();
		editingModeActive = false;
		setSelected(false);
		setHighlighted(false);
	}

	private void updateDesign() {
		updateBorder();
		updateBackground();
		updateReviewPanel();
	}

	/**
	 * Selection wins over the disabled look, which wins over the normal background; this overrides
	 * the color reloadContents set earlier.
	 */
	private void updateBackground() {
		if (isSelected) {
			setBackground((Color) Defaults.instance.getProperty(StyleProperties.HIGHLIGHT_SEGMENT_BACKGROUND_COLOR));
		} else if (!segment.isEditable()) {
			setBackground((Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_DISABLED_BACKGROUND_COLOR));
		} else
			setBackground((Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_BACKGROUND_COLOR));
	}

	/**
	 * Puts the matching review strip at the east of the center panel. While editing, the return
	 * button confirms and moves next when the segment's tag says no review is needed, and
	 * otherwise runs the double-check confirm. Not editing, buttons show only for a selected,
	 * editable segment. Removing an absent strip is a no-op.
	 */
	private void updateReviewPanel() {
		if (editingModeActive) {
			if (segment.tagSpecifiesNoSegmentReview()) {
				btnEditingReturn.setAction(confirmSegmentNextAction);
			} else {
				btnEditingReturn.setAction(confirmSegmentAction);
			}
			centerPanel.remove(nonEditingReviewPanel);
			centerPanel.add(editingReviewPanel, BorderLayout.EAST);

		} else if (isSelected && segment.isEditable()) {
			centerPanel.remove(editingReviewPanel);
			centerPanel.add(nonEditingReviewPanel, BorderLayout.EAST);
		} else {
			centerPanel.remove(nonEditingReviewPanel);
			centerPanel.remove(editingReviewPanel);

		}

	}

	@Override
	public void componentHidden(ComponentEvent event) {
	}

	@Override
	public void componentMoved(ComponentEvent event) {
	}

	@Override
	public void componentResized(ComponentEvent event) {
		validate();
		repaint();
	}

	@Override
	public void componentShown(ComponentEvent event) {
	}

	/**
	 * Requests focus only when selecting, and refreshes the background and review strip either
	 * way.
	 */
	public void setSelected(boolean value) {
		isSelected = value;
		if (value)
			requestFocus();
		updateDesign();
	}

	public void deselectContainedRecordings() {
		for (RecordingButton rb : recButtons) {
			rb.select(false);
		}
	}

	/**
	 * Enters into the editing mode and puts the current (active) annotation,
	 * which is expected to correspond to the base supervision mode, into the
	 * editor.
	 */
	public void enterEditingMode(Selection selection, SupervisionMode baseSupervisionMode,
			SupervisionMode targetSupervisionMode) {
		// A second call while editing is ignored, so the snapshot from the first entry survives.
		if (editingModeActive)
			return;

		editingModeActive = true;

		editingSelection = selection;
		editingBaseSupervisionMode = baseSupervisionMode;
		editingTargetSupervisionMode = targetSupervisionMode;

		// The editor type follows the segment's active mode, which the caller is expected to have
		// set to the base mode.
		textEditor = segmentEditorFactory.requestEmptyEditorForSupervisionMode(segment.getActiveSupervisionMode(),
				segment);
		textEditor.addEditorListener(new MySegmentTranscriptEditorListener());
		textEditor.registerWithShortcutController(keyboardShortcutController);
		textEditor.startEditingSegmentAnnotation(editingSelection, editingBaseSupervisionMode,
				editingTargetSupervisionMode);
		baseTextBeforeEdit = segment.getAnnotation(baseSupervisionMode).getReadableStringRepresentation();

		baseAnnotationBeforeEdit = segment.getAnnotation(baseSupervisionMode);
		baseConfidenceBeforeEdit = baseAnnotationBeforeEdit.getConfidence();

		// Null records that no target annotation existed yet.
		if (segment.getAvailableSupervisionModes().contains(targetSupervisionMode))
			targetTextBeforeEdit = segment.getAnnotation(targetSupervisionMode).getReadableStringRepresentation();
		else
			targetTextBeforeEdit = null;

		// The editor just built edits this segment, so reloadContents reuses it instead of
		// building another.
		reloadContents();
	}

	private void submitChanges() {
		if (editingModeActive) {
			// prepareCommit runs before commit.
			textEditor.prepareCommit();
			textEditor.commit();
		}
	}

	/**
	 * Submits the changed annotation to the underlying segment and leaves the
	 * editing mode.
	 */
	public void exitEditingModeAndCommitChanges() {
		// On exit an UNKNOWN active confidence becomes CONFIRMED_AS_CORRECT before the editor
		// commits; quitEditingMode runs even when not editing.
		if (editingModeActive) {

			if (segment.getActiveAnnotation().getConfidence() == DiscreteConfidenceLevel.UNKNOWN) {
				segment.getActiveAnnotation().setConfidence(DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT);
				// Always set this last edited for a changed segment
				segment.updateDateTimeLastEdited();
			}
			submitChanges();
		}
		quitEditingMode();
	}

	/**
	 * Quits the editing mode and discards all changes made to the segment.
	 * 
	 * @param removeNewTargetAnnotation
	 *            whether a target annotation that did not exist before editing
	 *            is removed as well.
	 */
	public void cancelEditingMode(boolean removeNewTargetAnnotation) {
		// Dereferences baseAnnotationBeforeEdit without a check, so enterEditingMode must have run
		// first. The base annotation object and its original confidence are put back, and a target
		// annotation that did not exist at edit start is deleted on request.
		if (removeNewTargetAnnotation && targetTextBeforeEdit == null) {
			segment.removeAnnotationIfExists(editingTargetSupervisionMode);
		}
		baseAnnotationBeforeEdit.setConfidence(baseConfidenceBeforeEdit);
		segment.putAnnotationForMode(baseAnnotationBeforeEdit);
		quitEditingMode();
	}

	/**
	 * Leaves editing without touching annotations. It re-checks the dropdown because editing may
	 * have added a mode, then returns focus to the transcription panel.
	 */
	private void quitEditingMode() {
		editingModeActive = false;
		editingSelection = null;
		editingBaseSupervisionMode = null;
		editingTargetSupervisionMode = null;

		reloadContents();

		addDropdownButtonIfNecessary();
		TranscriptionController.instance().focusTranscriptionPanel();
	}

	public boolean editingModeActive() {
		return editingModeActive;
	}

	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * Lets the mouse listener on the center panel find the owning segment from the event source.
	 */
	public class SegmentCenterPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		public Segment getSegment() {
			return SegmentPanel.this.segment;
		}
	}

	/**
	 * Casts textEditor to Component, so this needs an editor to exist; focus is requested only
	 * when it is enabled.
	 */
	public void acquireFocusForEditing() {
		if (((Component) textEditor).isEnabled())
			textEditor.requestEditingFocus();
	}

	/**
	 * Receives the editor's callbacks and keeps the segment's annotations and confidence in line
	 * with the text being edited.
	 */
	public class MySegmentTranscriptEditorListener implements SegmentEditorListener {

		@Override
		public void editing() {
			// When base and target differ, text equal to the base text switches back to the base
			// mode, copying the target's confidence if a target exists. Other text creates the
			// target annotation if needed and activates it. For example, changing base "a b" to "a
			// c" creates the target, and typing "a b" again returns to the base.
			if (editingBaseSupervisionMode != editingTargetSupervisionMode) {
				if (textEditor.makeCandidateAnnotation().getReadableStringRepresentation()
						.equals(baseTextBeforeEdit)) {
					// if possible copy the confidence from the target to base
					if (segment.getAvailableSupervisionModes().contains(editingTargetSupervisionMode))
						segment.getAnnotation(editingBaseSupervisionMode)
								.setConfidence(segment.getAnnotation(editingTargetSupervisionMode).getConfidence());

					// switch back to the base mode
					segment.setActiveSupervisionMode(editingBaseSupervisionMode);

					addDropdownButtonIfNecessary();
					reloadConfidencePanel();
				} // else we need to check whether we have to create a new target annotation
				else {
					if (!segment.getAvailableSupervisionModes().contains(editingTargetSupervisionMode)) {
						segment.putAnnotationForMode(textEditor.makeCandidateAnnotation());
						segment.setActiveSupervisionMode(editingTargetSupervisionMode);
						addDropdownButtonIfNecessary();
					}

					// an UNKNOWN target annotation is marked as confirmed once it differs from the base text
					if (segment.getAnnotation(editingTargetSupervisionMode)
							.getConfidence() == DiscreteConfidenceLevel.UNKNOWN) {
						segment.getAnnotation(editingTargetSupervisionMode)
								.setConfidence(DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT);
						reloadConfidencePanel();
					}
				}
			} else {
				// With a single mode, any text that differs from the base text marks the
				// annotation as confirmed.
				if (textEditor == null || !textEditor.makeCandidateAnnotation().getReadableStringRepresentation()
						.equals(baseTextBeforeEdit)) {
					segment.getAnnotation(editingTargetSupervisionMode)
							.setConfidence(DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT);
					reloadConfidencePanel();
				}
			}
		}

		@Override
		public void editFinished(SegmentAnnotation segmentAnnotation) {
			// The flag is cleared first, so the exitEditingModeAndCommitChanges call below skips
			// its confirm-and-submit step and only runs quitEditingMode.
			editingModeActive = false;
			final boolean transcriptionChanged = !segmentAnnotation.getReadableStringRepresentation()
					.equals(baseTextBeforeEdit);
			// True for every word segmentation annotation, whatever its content.
			final boolean segmentationChanged = segmentAnnotation instanceof WordSegmentationAnnotation;
			final boolean labelingChanged = segment.getAvailableSupervisionModes().contains(SupervisionMode.LABELING)
					&& !segment.getAnnotation(SupervisionMode.LABELING).getReadableStringRepresentation()
							.equals(baseTextBeforeEdit);
			final boolean typingChanged = segment.getAvailableSupervisionModes().contains(SupervisionMode.TYPING)
					&& !segment.getAnnotation(SupervisionMode.TYPING).getReadableStringRepresentation()
							.equals(baseTextBeforeEdit);

			// The annotation is stored, made active and confirmed only when something differs.
			// Editing mode is quit in either case.
			if (transcriptionChanged || segmentationChanged || labelingChanged || typingChanged) {
				segment.putAnnotationForMode(segmentAnnotation);
				segment.setActiveSupervisionMode(segmentAnnotation.getMode());
				segment.updateDateTimeLastEdited();
				segmentAnnotation.setConfidence(DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT);
				segmentsListModel.contentsChanged();
			}
			exitEditingModeAndCommitChanges();
		}

		@Override
		public void editCancelled() {
			// Passes true, so a target annotation created during this edit is removed.
			cancelEditingMode(true);
		}
	}

	/**
	 * Lets the controller's mouse listener find the owning segment from the replay button.
	 */
	public class SegmentButton extends JButton {
		private static final long serialVersionUID = 1L;

		public Segment getSegment() {
			return SegmentPanel.this.segment;
		}
	}

	/**
	 * Marks buttons in the review strips.
	 */
	public class SegmentReviewButton extends JButton {
		private static final long serialVersionUID = 1L;

		public SegmentReviewButton() {
			super();
		}

		public SegmentReviewButton(String text) {
			super(text);
		}

	}

}
