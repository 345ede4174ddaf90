package actions;

import io.ShortcutActionPair;

import java.awt.event.KeyEvent;
import java.util.Map;

/**
 * Components that can bind keyboard shortcuts to actions.
 */
public interface ShortcutEnabledComponent {
	
	public void activateShortcutIfApplicable(ShortcutActionPair pair, Map<ActionResource, CustomAction> actionMap);
	
	public void deactivateShortcutForAction(ShortcutActionPair pair);
	
	public ShortcutSupport supportForShortcutAction(ActionResource action);
	
	public void executeShortcutActionIfApplicable(KeyEvent keyEvent, ActionResource action);

	/**
	 * ASK_PARENT defers the decision to the containing panel instead of answering here.
	 */
	public enum ShortcutSupport{
		/** This component supports this action.*/
		SUPPORTED,
		
		/** If this component supports this action depends on its containing panel. */
		ASK_PARENT,
		
		/** This component does not support this action. */
		UNSUPPORTED
		;
	}
}
