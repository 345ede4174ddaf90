/*
 * Wraps a parent action and overrides one value key: lookups for that key return the given value,
 * while all other keys and performCustomAction go to the parent.
 */
package actions;

import java.awt.event.ActionEvent;

/** Allows to modify an action.*/
public class DerivedAction extends CustomAction {

	private static final long serialVersionUID = 1L;
	private CustomAction parent;
	private String newProperty;
	private Object newValue;

	public DerivedAction(CustomAction parent, String property, Object value) {
		super();
		setResources(parent.getResources());
		this.parent = parent;
		newProperty = property;
		newValue = value;
	}

	@Override
	protected void performCustomAction(ActionEvent e) {
		parent.performCustomAction(e);
	}

	@Override
	public Object getValue(String key) {
		// Lookup override only; the parent's own stored value under newProperty stays unchanged.
		if (key.equals(newProperty)){
			return newValue;
		} else {
			return parent.getValue(key);
		}
	}

}
