package properties;

import actions.ActionResource;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JComponent;

public class ComponentBuilder {

	private final PropertiesCollection properties;

	public ComponentBuilder(PropertiesCollection properties) {
		this.properties = properties;
	}
	
	/**
	 * @param component The component that might (or might not) be returned
	 * @param correspondingAction The property key to look up
	 * @return If the properties contain correspondingAction with the value
	 *         Boolean.TRUE, return component. Otherwise, return an empty component.
	 */
	public JComponent getComponentOrDummy(JComponent component, ActionResource correspondingAction) {
		// The component is shown only when the value equals Boolean.TRUE; a missing key or any
		// other value gives the filler, so the layout keeps its slot without showing anything.
		if(properties.hasProperty(correspondingAction) && properties.getProperty(correspondingAction).equals(Boolean.TRUE)) {
			return component;
		}
		else {
			return new EmptyComponent();
		}
	}

	/**
	 * An invisible filler component of zero size.
	 */
	public static class EmptyComponent extends Box.Filler {

		private static final long serialVersionUID = 1L;
		/**
		 * One shared zero Dimension serves as the minimum, preferred and maximum size, so the
		 * filler can never grow.
		 */
		private static final Dimension zeroDimension = new Dimension(0, 0);

		public EmptyComponent() {
			super(zeroDimension, zeroDimension, zeroDimension);
		}

	}

}
