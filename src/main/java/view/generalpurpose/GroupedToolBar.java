/*
 * Builds a toolbar from ordered groups of components, with a separator after each group.
 * addComponentGroup only records a group. layoutControls clears the bar and re-adds every group,
 * and it runs again on any property change of the toolbar, including a change of orientation.
 */
package view.generalpurpose;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class GroupedToolBar extends JToolBar {
	private static final long serialVersionUID = 1L;

	private List<ComponentGroup> componentGroups = new LinkedList<ComponentGroup>();
	
	public GroupedToolBar() {
		addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				layoutControls();
			}
		});
	}
	
	/**
	 * Components are added only in the horizontal orientation, so a vertical toolbar is left
	 * empty; a separator follows every group, including the last.
	 */
	public void layoutControls() {
		this.removeAll();
		
		for (ComponentGroup componentGroup : componentGroups) {
			if (this.getOrientation() == SwingConstants.HORIZONTAL) {
				componentGroup.addToHorizontalToolbar(this);
				this.addSeparator();
			}
		}
	}
	
	/**
	 * Add a group of components that are kept in the same grouping 
	 * 
	 * @param componentGroup
	 */
	public void addComponentGroup(ComponentGroup componentGroup) {
		componentGroups.add(componentGroup);
	}
	
	public static class ComponentGroup {
		private List<JComponent> components = new LinkedList<JComponent>();
		
		public ComponentGroup() {}
		public ComponentGroup(String title) {
		}
		
		public void add(JComponent component) {
			components.add(component);
		}
		
		public void addToHorizontalToolbar(JToolBar toolBar) {
			for (JComponent component : components) {
				// Resets the text to sit below the icon each time the button is placed.
				if (component instanceof ShortnameToolBarButton) ((ShortnameToolBarButton)component).refreshOrientation();
				toolBar.add(component);
			}
		}
	}
}
