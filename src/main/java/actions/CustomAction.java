/*
 * Base class for the app's Swing actions: it starts unchecked and not a checkbox, takes its texts
 * and icons from an ActionResource through setResources, and routes every Swing invocation through
 * the final actionPerformed to the performCustomAction that subclasses implement.
 */
package actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class CustomAction extends AbstractAction{
	
	private static final long serialVersionUID = 1L;

	public static final String SHORT_NAME = "Short Name";
	public static final String CHECKED = "Checked";
	public static final String IS_CHECKBOX = "Is Checkbox";
	public static final String ENABLED = "Enabled";
	
	private ActionResource actionResource = null;
	
	public CustomAction(){
		super();
		putValue(CHECKED, Boolean.FALSE);
		putValue(IS_CHECKBOX, Boolean.FALSE);
	}
	
	/**
	 * The resource must not be null, since its getters are called; null texts or icons are skipped
	 * rather than stored, so values put earlier under those keys stay in place.
	 */
	public void setResources(ActionResource resource){
		actionResource = resource;
		if (resource.getShortName()!=null){
			putValue(SHORT_NAME, resource.getShortName());
		}
		if (resource.getName()!=null){
			putValue(NAME, resource.getName());
		}
		if (resource.getToolTipText()!=null){
			putValue(SHORT_DESCRIPTION, resource.getToolTipText());
		}
		if (resource.getIcon16()!=null){
			putValue(SMALL_ICON, resource.getIcon16());
		}
		if (resource.getIcon24()!=null){
			putValue(LARGE_ICON_KEY, resource.getIcon24());
		}
	}
	
	public ActionResource getResources(){
		return actionResource;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		performCustomAction(e);
	}
	
	protected abstract void performCustomAction(ActionEvent e);

}
