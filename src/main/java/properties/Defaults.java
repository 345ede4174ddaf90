/*
 * Holds one shared collection of every default value from the six property enums, keyed by the
 * enum constants themselves. The constructor adds no restrictions, so the checked setter has
 * nothing to reject here. Any failure only prints a stack trace and leaves that key unset.
 */
package properties;

import actions.ActionResource;

public class Defaults extends PropertiesCollection {
	
	public static final Defaults instance = new Defaults();
	
	private Defaults() {
		addApplicableProperties(StyleProperties.class.getEnumConstants());
		addApplicableProperties(GUILogicProperties.class.getEnumConstants());
		addApplicableProperties(IOProperties.class.getEnumConstants());
		addApplicableProperties(StringProperties.class.getEnumConstants());
		addApplicableProperties(FeatureProperties.class.getEnumConstants());
		addApplicableProperties(ActionResource.class.getEnumConstants());
	}

	private void addApplicableProperties(Property<?>[] properties) {

		for(Property<?> prop: properties) {
			// These should always succeed!
			try {
				setPropertyCheckingRestrictions(prop, prop.getDefaultPropertyValue());
			} catch (IllegalModificationException e) {
				e.printStackTrace();
			}
		}
	}
	
}
