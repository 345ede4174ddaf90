/*
 * Contract for a component that edits one segment's annotation: editing starts from a selection,
 * going from a base to a target supervision mode, and ends with commit or cancel. Callers in view
 * run prepareCommit right before commit; listeners, a candidate annotation, focus and shortcut
 * registration complete the contract.
 */
package view.segment;

import actions.ShortcutEnabledComponent;

import datamodels.segment.Segment;
import datamodels.segment.SegmentAnnotation;
import datamodels.segment.SupervisionMode;

import io.KeyboardShortcutController;

import selection.Selection;

public interface SegmentEditor extends ShortcutEnabledComponent {

	public void startEditingSegmentAnnotation(Selection segmentSelection, SupervisionMode baseSupervisionMode, SupervisionMode targetSupervisionMode);
	public void commit();
	public void cancel();
	public void prepareCommit();
	
	public void addEditorListener(SegmentEditorListener listener);
	public void removeEditorListener(SegmentEditorListener listener);

	public void clearComponent();
	public SegmentAnnotation makeCandidateAnnotation();
	
	public Segment getEditedSegment();

	public void requestEditingFocus();
	
	/**
	 * Registers this editor with the given shortcut controller.
	 */
	public void registerWithShortcutController(KeyboardShortcutController keyboardShortcutController);
	
}
