/*
 * Places a segment text editor inside a scroll pane and forwards every SegmentEditor and shortcut
 * call to it, so the pane can be used wherever a SegmentEditor is expected. The inner editor does
 * all editing, committing and listener handling; the pane only adds scrolling. Registering with
 * the shortcut controller is the one call that does more than forward, since it also registers the
 * pane itself.
 */
package view.segment;

import actions.ActionResource;
import actions.CustomAction;
import actions.ShortcutEnabledComponent;

import datamodels.Project;
import datamodels.segment.Segment;
import datamodels.segment.SegmentAnnotation;
import datamodels.segment.SupervisionMode;

import io.KeyboardShortcutController;
import io.ShortcutActionPair;

import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import review.SegmentReviewer;

import selection.Selection;

public class ScrollingSegmentTextEditor extends JScrollPane implements SegmentEditor {

	private static final long serialVersionUID = 1L;

	
	private SegmentTextEditor segmentTextEditor;
	
	/**
	 * The given editor becomes the viewport's view and is kept for forwarding.
	 */
	public ScrollingSegmentTextEditor(SegmentTextEditor segmentTextEditor) {
		super(segmentTextEditor);
		
		// Only vertical scrolling is offered; content wider than the viewport gets no horizontal
		// bar.
		setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		
		this.segmentTextEditor = segmentTextEditor;
	}
	
	public static class Factory {

		/**
		 * Builds an empty text editor for the project and reviewer and wraps it in a new pane.
		 */
		public static ScrollingSegmentTextEditor requestEmptyEditor(Project project, SegmentReviewer segmentReviewer) {

			return new ScrollingSegmentTextEditor(SegmentTextEditor.Factory.requestEmptyEditor(project, segmentReviewer));
		}
		
	}

	public SegmentTextEditor getSegmentTextEditor() {
		return segmentTextEditor;
	}

	@Override
	public void activateShortcutIfApplicable(ShortcutActionPair shortcut,
			Map<ActionResource, CustomAction> actionMap) {

		segmentTextEditor.activateShortcutIfApplicable(shortcut, actionMap);
	}

	@Override
	public void deactivateShortcutForAction(ShortcutActionPair shortcut) {

		segmentTextEditor.deactivateShortcutForAction(shortcut);
	}

	@Override
	public ShortcutEnabledComponent.ShortcutSupport supportForShortcutAction(ActionResource actionResource) {

		return segmentTextEditor.supportForShortcutAction(actionResource);
	}


	@Override
	public void executeShortcutActionIfApplicable(KeyEvent keyEvent, ActionResource actionResource) {

		segmentTextEditor.executeShortcutActionIfApplicable(keyEvent, actionResource);
	}

	@Override
	public void startEditingSegmentAnnotation(Selection segmentSelection, SupervisionMode baseSupervisionMode,
			SupervisionMode targetSupervisionMode) {
		
		segmentTextEditor.startEditingSegmentAnnotation(segmentSelection, baseSupervisionMode, targetSupervisionMode);
	}

	/**
	 * This overload, with starting text, is not part of SegmentEditor, so callers need the
	 * concrete type to reach it.
	 */
	public void startEditingSegmentAnnotation(Selection segmentSelection, SupervisionMode baseSupervisionMode,
			SupervisionMode targetSupervisionMode, String initialText) {

		segmentTextEditor.startEditingSegmentAnnotation(segmentSelection, baseSupervisionMode, targetSupervisionMode, initialText);
	}
	
	@Override
	public void commit() {

		segmentTextEditor.commit();
	}

	@Override
	public void cancel() {

		segmentTextEditor.cancel();
	}
	

	/**
	 * Forwarded like the rest; the inner editor decides what preparing a commit involves.
	 */
	@Override
	public void prepareCommit() {

		segmentTextEditor.prepareCommit();
	}
	
	@Override
	public void addEditorListener(SegmentEditorListener listener) {

		segmentTextEditor.addEditorListener(listener);
	}

	@Override
	public void removeEditorListener(SegmentEditorListener listener) {

		segmentTextEditor.removeEditorListener(listener);
	}

	
	@Override
	public void clearComponent() {

		segmentTextEditor.clearComponent();
	}

	
	@Override
	public SegmentAnnotation makeCandidateAnnotation() {

		return segmentTextEditor.makeCandidateAnnotation();
	}

	@Override
	public Segment getEditedSegment() {

		return segmentTextEditor.getEditedSegment();
	}

	@Override
	public void requestEditingFocus() {

		segmentTextEditor.requestEditingFocus();
	}

	@Override
	public void registerWithShortcutController(KeyboardShortcutController keyboardShortcutController) {
		
		// The inner editor registers first, then the pane, so the controller knows both the editor
		// and its surrounding pane.
		segmentTextEditor.registerWithShortcutController(keyboardShortcutController);
		
		keyboardShortcutController.registerComponent(this);
	}
	
	/**
	 * Sets the pattern the inner editor uses for input format; not part of SegmentEditor.
	 */
	public void setInputFormatRegex(String inputFormatRegex) {
		segmentTextEditor.setInputFormatRegex(inputFormatRegex);
	}

	public String getText() {
		return segmentTextEditor.getText();
	}
}
