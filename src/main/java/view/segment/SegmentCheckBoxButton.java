/*
 * A check box that serves as a segment button inside a labeling editor, drawn from a static pool
 * shared by every editor. requestButton hands out a disposed button or makes a new one; dispose
 * clears the active flag, drops the parent and all action listeners, and puts the button back into
 * the pool. Shortcut support sorts actions into ones handled here, ones passed to the parent and
 * unsupported ones. Confirm and cancel actions run on the main executor against the parent editor,
 * and only while the button is active and that editor is in editing mode.
 */
package view.segment;

import actions.ActionResource;
import actions.CustomAction;
import actions.ShortcutEnabledComponent;

import controller.MainController;
import controller.TranscriptionController;

import io.ShortcutActionPair;

import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;

public class SegmentCheckBoxButton extends JCheckBox implements ShortcutEnabledSegmentButton {

	private static final long serialVersionUID = 1L;
	
	/**
	 * False from dispose until the button is requested again; while false, shortcuts do nothing.
	 */
	private boolean isActive = false;
	private SegmentLabelingEditor parentLabelingEditor = null;
	
	private SegmentCheckBoxButton(SegmentLabelingEditor parentLabelingEditor, String text) {
		super(text);

		this.parentLabelingEditor = parentLabelingEditor;
		isActive = true;
	}
	
	
	private static List<SegmentCheckBoxButton> availableButtons = new LinkedList<SegmentCheckBoxButton>();
	
	public static SegmentCheckBoxButton requestButton(SegmentLabelingEditor parentLabelingEditor, String text) {
		
		// The pool is first in, first out: dispose appends at the end and requests take from the
		// front.
		if(availableButtons.size() > 0) {
			// A reused button keeps its previous selected state; only parent, active flag and text
			// are reset here.
			SegmentCheckBoxButton retButton = availableButtons.remove(0);
			retButton.parentLabelingEditor = parentLabelingEditor;
			retButton.isActive = true;
			retButton.setText(text);
			
			return retButton;
			
		} else {
			SegmentCheckBoxButton newButton = new SegmentCheckBoxButton(parentLabelingEditor, text);
			
			return newButton;
		}
	}
	
	@Override
	public void dispose() {
		
		isActive = false;
		parentLabelingEditor = null;
		// the next editor adds its own listener
		for (ActionListener listener : getActionListeners()) {
			removeActionListener(listener);
		}
		
		availableButtons.add(this);
	}
	
	
	
	
	/**
	 * Shortcuts are not bound on the button itself, so this and the deactivation below do nothing.
	 */
	@Override
	public void activateShortcutIfApplicable(ShortcutActionPair shortcut,
			Map<ActionResource, CustomAction> actionMap) {
		
	}

	
	@Override
	public void deactivateShortcutForAction(ShortcutActionPair shortcut) {


	}

	/**
	 * Actions claimed by the button; token movement and undo or redo have no branch in
	 * executeShortcutActionIfApplicable, so they are claimed but have no effect here.
	 */
	private Set<ActionResource> nativelySupportedActions = EnumSet.of( 
			ActionResource.CONFIRM_SEGMENT_CHECK_OR_NEXT,
			ActionResource.CONFIRM_SEGMENT_NEXT,
			ActionResource.CONFIRM_SEGMENT_DOUBLE_CHECK,
			ActionResource.CONFIRM_SEGMENT,
			ActionResource.CANCEL_EDITING_SEGMENT, // can be considered as a deselection of annotation 
			
			// keyboard movement would not make sense...
			ActionResource.NEXT_TOKEN,
			ActionResource.PREVIOUS_TOKEN,
			
			// undo/redo as well
			ActionResource.UNDO,
			ActionResource.REDO
			);
	
	/**
	 * Actions answered with ASK_PARENT so the enclosing component handles them.
	 */
	private Set<ActionResource> globalSupportedActions = EnumSet.of(
			ActionResource.ZOOM_IN,
			ActionResource.ZOOM_OUT,
			ActionResource.PLAYPAUSE,
			ActionResource.REPLAY_SEGMENT,
			ActionResource.PAGE_UP,
			ActionResource.PAGE_DOWN,
			ActionResource.SCROLL_UP,
			ActionResource.SCROLL_DOWN,
			ActionResource.NEXT_SEGMENT,
			ActionResource.PREVIOUS_SEGMENT,
			ActionResource.SELECT_AUDIO_UNTIL_END,
			ActionResource.SEGMENT_UNSURE_NEXT);
			
	@Override
	public ShortcutEnabledComponent.ShortcutSupport supportForShortcutAction(
			ActionResource actionResource) {

		
		// The two sets share no action; for example, ZOOM_IN yields ASK_PARENT, UNDO yields
		// SUPPORTED, and an action in neither set yields UNSUPPORTED.
		if(nativelySupportedActions.contains(actionResource)) {
			return ShortcutEnabledComponent.ShortcutSupport.SUPPORTED;
		}
		
		if(globalSupportedActions.contains(actionResource)) {
			return ShortcutEnabledComponent.ShortcutSupport.ASK_PARENT;
		}
		
		return ShortcutEnabledComponent.ShortcutSupport.UNSUPPORTED;
	}
	
	
	@Override
	public void executeShortcutActionIfApplicable(final KeyEvent keyEvent, final ActionResource actionResource) {

		// isActive is tested before the parent is used, and dispose clears both together, so a
		// disposed button never reaches the null parent here.
		if(supportForShortcutAction(actionResource) == ShortcutEnabledComponent.ShortcutSupport.SUPPORTED && isActive && parentLabelingEditor.isEditingModeActive()) {

			// The action runs later on the shared main executor, not on the thread delivering the
			// key event.
			MainController.MAIN_EXECUTOR.execute(new Runnable() {

				@Override
				public void run() {

					// Each confirm stores the edit with prepareCommit then commit before the
					// controller confirms; CONFIRM_SEGMENT and CONFIRM_SEGMENT_DOUBLE_CHECK both
					// lead to the same double-check call.
					if(actionResource == ActionResource.CONFIRM_SEGMENT || actionResource == ActionResource.CONFIRM_SEGMENT_DOUBLE_CHECK) {
						parentLabelingEditor.prepareCommit();
						parentLabelingEditor.commit();
						TranscriptionController.instance().confirmSegmentAndDoublecheck();
					}
					else if(actionResource == ActionResource.CONFIRM_SEGMENT_NEXT) {
						parentLabelingEditor.prepareCommit();
						parentLabelingEditor.commit();
						TranscriptionController.instance().confirmSegmentNext();
					}
					else if(actionResource == ActionResource.CONFIRM_SEGMENT_CHECK_OR_NEXT) {
						parentLabelingEditor.prepareCommit();
						parentLabelingEditor.commit();
						TranscriptionController.instance().confirmSegmentAndDoublecheckOrNext();
					} else if(actionResource == ActionResource.CANCEL_EDITING_SEGMENT) {
						parentLabelingEditor.cancel();
					} 
				}
				
			});
		}		
	}


	
}
