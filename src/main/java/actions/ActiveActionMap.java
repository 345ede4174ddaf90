/*
 * EnumMap keyed by ActionResource holding active actions, with bulk removal by another map's keys.
 */
package actions;

import java.util.EnumMap;
import java.util.Map;

public class ActiveActionMap extends EnumMap<ActionResource, CustomAction> {

	private static final long serialVersionUID = 1L;
	
	public ActiveActionMap(){
		super(ActionResource.class);
	}
	
	/**
	 * Only the keys of supportedActions are used; its values are ignored.
	 */
	public void removeAll(Map<ActionResource, CustomAction> supportedActions){
		for (ActionResource res: supportedActions.keySet()){
			remove(res);
		}
	}

}
