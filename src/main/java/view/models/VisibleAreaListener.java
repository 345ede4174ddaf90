/*
 * Callback through which a visible area model reports each change of its window.
 */
package view.models;

public interface VisibleAreaListener {

	public void visibleAreaChanged(VisibleAreaModel source);
	
}
