package actions;

import java.util.Map;

/**
 * Subclasses declare which actions a given context offers.
 */
public abstract class CustomActionController {
	
	/** Returns the actions supported in this context as a mapping from their resources (names, tooltip, icons, etc.)
	 * to the action itself.
	 */
	public abstract Map<ActionResource, CustomAction> getSupportedActions();

}
