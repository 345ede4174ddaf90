package view.segment;

import actions.ShortcutEnabledComponent;

/**
 * Segment button that answers shortcuts and can go back to a pool.
 */
public interface ShortcutEnabledSegmentButton extends ShortcutEnabledComponent  {

	/**
	 * Component should be removed from swing and returned to pool if pooling is used. Method must be swing EDT-thread safe. 
	 */
	public void dispose();
}
