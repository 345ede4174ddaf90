/*
 * Scroll bar whose value can be changed without notifying its adjustment listeners. Every listener
 * added is wrapped so that it returns early while silentlySetValue has its flag set. This works
 * because setValue fires adjustment events on the same thread before it returns.
 */
package view.generalpurpose;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

public class SilentScrollBar extends JScrollBar {
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so one lock is shared by every SilentScrollBar instance.
	 */
	private static final Object syncObject = new Object();
	private boolean isCurrentlySilent = false;
	
	public SilentScrollBar() {
		super();
	}
	
	public SilentScrollBar(int orientation) {
		super(orientation);
	}
	
	public SilentScrollBar(int orientation, int value, int extent, int min, int max) {
		super(orientation, value, extent, min, max);
	}
	
	public void silentlySetValue(int value) {
		synchronized (syncObject) {
			isCurrentlySilent = true;
			setValue(value);
			isCurrentlySilent = false;
		}
	}
	
	public void setValue(int value) {
		synchronized (syncObject) {
			super.setValue(value);
		}
	}
	
	public void addAdjustmentListener(AdjustmentListener l) {
		super.addAdjustmentListener(new SilentAdjustmentListener(l));
	}

	
	private class SilentAdjustmentListener implements AdjustmentListener {
		private AdjustmentListener listener;

		private SilentAdjustmentListener(AdjustmentListener actualListener) {
			this.listener = actualListener;
		}
		
		@Override
		public void adjustmentValueChanged(AdjustmentEvent e) {
			// Events raised during silentlySetValue stop here and never reach the wrapped
			// listener.
			if (isCurrentlySilent)
				return;
			
			listener.adjustmentValueChanged(e);
		}
	}
}
