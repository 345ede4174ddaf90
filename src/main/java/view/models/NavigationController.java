/*
 * Moves the selection one segment forward or back. It reads the current selection from the shared
 * TranscriptionController instance, asks the navigation model for its successor or predecessor,
 * and selects that result through the same controller.
 */
package view.models;

import actions.CustomAction;

import controller.TranscriptionController;

import java.awt.event.ActionEvent;

import selection.Selection;

public class NavigationController {
	private NavigationModel navigationModel;

	public NavigationController(NavigationModel navigationModel) {
		this.navigationModel = navigationModel;
	}

	public void jumpNextSegment() {
		Selection curSelection = TranscriptionController.instance().getCurrentSelection();
		Selection newSelection = navigationModel.getSuccessor(curSelection);
		select(newSelection);
	}

	public void jumpPreviousSegment() {
		Selection curSelection = TranscriptionController.instance().getCurrentSelection();
		Selection newSelection = navigationModel.getPredecessor(curSelection);
		select(newSelection);
	}

	private void select(Selection newSelection) {
		TranscriptionController.instance().select(newSelection);
	}

	
	/**
	 * These actions are inner classes, so each one can only be created from an existing
	 * controller, whose jump methods it calls.
	 */
	public class NextSegmentAction extends CustomAction {
		private static final long serialVersionUID = 1L;

		@Override
		protected void performCustomAction(ActionEvent e) {
			jumpNextSegment();
		}
	}
	
	public class PreviousSegmentAction extends CustomAction {
		private static final long serialVersionUID = 1L;

		@Override
		protected void performCustomAction(ActionEvent e) {
			jumpPreviousSegment();
		}
	}
}
