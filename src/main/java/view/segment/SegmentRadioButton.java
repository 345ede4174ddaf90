/*
 * Supplies pooled radio buttons that a segment labeling editor uses as label choices, and handles
 * their keyboard shortcuts. requestButton reuses a button from the static pool of disposed
 * buttons, or builds a new one, and binds it to the requesting editor. dispose unbinds the button
 * and returns it to the pool. Every button ever built is added once to one static
 * SelectButtonGroup. Supported shortcut actions run on MainController.MAIN_EXECUTOR: the editor
 * commits or cancels its edit, and a confirm action then calls TranscriptionController.
 */
package view.segment;

import actions.ActionResource;
import actions.CustomAction;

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

import javax.swing.JRadioButton;

import view.generalpurpose.SelectButtonGroup;

public class SegmentRadioButton extends JRadioButton implements ShortcutEnabledSegmentButton {
	
	private static final long serialVersionUID = 1L;

	/**
	 * True while the button is handed out to an editor. dispose clears it so that a pooled button
	 * ignores shortcuts.
	 */
	private boolean isActive = false;
	
	private SegmentLabelingEditor parentLabelingEditor = null;
	
	/**
	 * Shared by all instances. Buttons join only when first built, and dispose does not remove
	 * them, so reused buttons stay members.
	 */
	private static SelectButtonGroup selectButtonGroup = new SelectButtonGroup();
	
	private SegmentRadioButton(SegmentLabelingEditor parentLabelingEditor, String text){
		super (text);
		
		this.parentLabelingEditor = parentLabelingEditor;
		
		isActive = true;
	}
	
	// pool of disposed buttons that can be reused
	private static List<SegmentRadioButton> availableButtons = new LinkedList<>();
	
	/**
	 * Takes the oldest disposed button first, then resets its editor, active flag and text. A new
	 * button is built only when the pool is empty.
	 */
	public static SegmentRadioButton requestButton(SegmentLabelingEditor parentLabelingEditor, String text){
		if (availableButtons.size() > 0){
			SegmentRadioButton retButton = availableButtons.remove(0);
			retButton.parentLabelingEditor = parentLabelingEditor;
			retButton.isActive = true;
			retButton.setText(text);
			return retButton;
		}
		
		SegmentRadioButton newButton = new SegmentRadioButton(parentLabelingEditor, text);
		// Only fresh buttons are added here, because pooled ones are already in the group.
		selectButtonGroup.add(newButton);
		return newButton;
	}
	
	@Override
	public void dispose() {
		
		isActive = false;
		
		// Dropping the editor reference means a later shortcut could not reach a stale editor even
		// if the flag check were passed.
		this.parentLabelingEditor = null;
		// the next editor adds its own listener
		for (ActionListener listener : getActionListeners()) {
			removeActionListener(listener);
		}
		
		availableButtons.add(this);
	}

	@Override
	public void activateShortcutIfApplicable(ShortcutActionPair shortcut, Map<ActionResource, CustomAction> actionMap) {
		// do nothing
	}
	
	@Override
	public void deactivateShortcutForAction(ShortcutActionPair shortcut) {
		// do nothing
	}
	
	private Set<ActionResource> nativelySupportedActions = EnumSet.of(
			ActionResource.CONFIRM_SEGMENT_CHECK_OR_NEXT,
			ActionResource.CONFIRM_SEGMENT_DOUBLE_CHECK,
			ActionResource.CONFIRM_SEGMENT,
			ActionResource.CONFIRM_SEGMENT_NEXT,
			ActionResource.CANCEL_EDITING_SEGMENT,
			ActionResource.NEXT_TOKEN, ActionResource.PREVIOUS_TOKEN,
			ActionResource.UNDO, ActionResource.REDO);
	private Set<ActionResource> globalSupportedActions = EnumSet.of(
			ActionResource.ZOOM_IN, ActionResource.ZOOM_OUT,
			ActionResource.PLAYPAUSE, ActionResource.REPLAY_SEGMENT,
			ActionResource.PAGE_UP, ActionResource.PAGE_DOWN,
			ActionResource.SCROLL_UP, ActionResource.SCROLL_DOWN,
			ActionResource.NEXT_SEGMENT, ActionResource.PREVIOUS_SEGMENT,
			ActionResource.SELECT_AUDIO_UNTIL_END,
			ActionResource.SEGMENT_UNSURE_NEXT);
	
	
	/**
	 * For example, UNDO gives SUPPORTED, ZOOM_IN gives ASK_PARENT, and any action in neither set
	 * gives UNSUPPORTED.
	 */
	@Override
	public ShortcutSupport supportForShortcutAction(ActionResource actionResource) {
		if (nativelySupportedActions.contains(actionResource)){
			return ShortcutSupport.SUPPORTED;
		}
		
		if (globalSupportedActions.contains(actionResource)){
			return ShortcutSupport.ASK_PARENT;
		}
		
		return ShortcutSupport.UNSUPPORTED;
	}

	@Override
	public void executeShortcutActionIfApplicable(KeyEvent keyEvent, final ActionResource actionResource) {
		if (supportForShortcutAction(actionResource) == ShortcutSupport.SUPPORTED){
			
			// The flag is checked first because parentLabelingEditor is null after dispose.
			if (isActive && parentLabelingEditor.isEditingModeActive()){

				// The runnable reads parentLabelingEditor when it runs, not when it is queued.
				MainController.MAIN_EXECUTOR.execute(new Runnable(){
					@Override
					public void run() {
						// Both actions lead to confirmSegmentAndDoublecheck. Prepare and commit
						// come first so the edited label is stored before the segment is
						// confirmed.
						if (actionResource == ActionResource.CONFIRM_SEGMENT || actionResource == ActionResource.CONFIRM_SEGMENT_DOUBLE_CHECK){
							parentLabelingEditor.prepareCommit();
							parentLabelingEditor.commit();
							
							TranscriptionController.instance().confirmSegmentAndDoublecheck();
							
						} else if (actionResource == ActionResource.CONFIRM_SEGMENT_NEXT){
							parentLabelingEditor.prepareCommit();
							parentLabelingEditor.commit();
							
							TranscriptionController.instance().confirmSegmentNext();
						} else if (actionResource == ActionResource.CONFIRM_SEGMENT_CHECK_OR_NEXT){
							parentLabelingEditor.prepareCommit();
							parentLabelingEditor.commit();
							
							TranscriptionController.instance().confirmSegmentAndDoublecheckOrNext();
							
						} else if (actionResource == ActionResource.CANCEL_EDITING_SEGMENT){
							// Cancel makes no TranscriptionController call. Supported actions with
							// no branch here, such as UNDO, do nothing.
							parentLabelingEditor.cancel();
						}
					}
				});
			}
		}
	}
}
