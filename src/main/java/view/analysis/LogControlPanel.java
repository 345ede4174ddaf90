/*
 * Builds a row of controls for tuning keystroke-log analysis and forwards each change to
 * registered LogControlListener instances. Each of the three constructor values turns on its
 * control only when it is non-null: a checkbox for summarizing pauses, a text field for the pause
 * threshold in seconds, and a check-combo for the set of logged actions. The action selector is
 * backed by EnabledActionMap, a live map view of the EnumSet passed in. Ticking an action
 * therefore edits that caller-owned set directly, and listeners receive the same set instance.
 */
package view.analysis;

import io.KeyStrokeLogger;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import view.generalpurpose.CheckComboBox;

public class LogControlPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Presents every action constant as a key mapped to whether actionsEnum contains it. Nothing
	 * is stored here, so reads reflect the current set, and writes through put or an entry's
	 * setValue add to or remove from it. Keys can never be removed, so clear and remove throw.
	 */
	private class EnabledActionMap implements Map<Object,Boolean> {

		public void clear() {
			throw new UnsupportedOperationException("Unmodifiable collection");			
		}

		public boolean containsKey(Object key) {
			return (key instanceof KeyStrokeLogger.Action);
		}

		/**
		 * True is present when any action is enabled, and false when any is disabled; for example,
		 * with all actions selected only true is found.
		 */
		public boolean containsValue(Object value) {
			if (!(value instanceof Boolean)) {
				return false;
			} else if ((Boolean)value == true && actionsEnum.size() > 0) {
				return true;
			} else if ((Boolean)value == false && actionsEnum.size() < KeyStrokeLogger.Action.values().length) {
				return true;
			} else {
				return false;
			}
		}

		public Set<Entry<Object, Boolean>> entrySet() {
			// Entries are built fresh on each call, but each one reads and writes actionsEnum, so
			// they stay live.
			Set<Map.Entry<Object,Boolean>> entrySet = new HashSet<Map.Entry<Object,Boolean>>();
			for (final KeyStrokeLogger.Action action : KeyStrokeLogger.Action.values()) {
				Map.Entry<Object,Boolean> entry = new Map.Entry<Object,Boolean>() {

					public Object getKey() {
						return action;
					}

					public Boolean getValue() {
						return actionsEnum.contains(action);
					}

					public Boolean setValue(Boolean value) {
						final boolean oldVal = getValue();
						if (value) actionsEnum.add(action);
						else actionsEnum.remove(action);
						return oldVal;
					}
					
					public String toString() {
						return action + "=" + getValue();
					}
				};
				entrySet.add(entry);
			}
			return entrySet;
		}

		/**
		 * Returns false for any key not in the set, including keys that are not actions.
		 */
		public Boolean get(Object key) {
			return actionsEnum.contains(key);
		}

		public boolean isEmpty() {
			if (KeyStrokeLogger.Action.values().length == 0) {
				return true;
			} else {
				return false;
			}
		}

		public Set<Object> keySet() {
			return new HashSet<Object>(Arrays.asList(KeyStrokeLogger.Action.values()));			
		}

		public Boolean put(Object key, Boolean value) {
			if (!(key instanceof KeyStrokeLogger.Action))
				throw new IllegalArgumentException();
			// Reads the old state before changing the set so the previous value can be returned,
			// as Map.put expects.
			boolean oldVal = (Boolean)this.get(key);
			if (value)
				actionsEnum.add((KeyStrokeLogger.Action)key);
			else
				actionsEnum.remove(key);
			return oldVal;
		}

		public void putAll(Map<? extends Object, ? extends Boolean> map) {
			for (Map.Entry<? extends Object, ? extends Boolean> entry : map.entrySet()) {
				put(entry.getKey(), entry.getValue());
			}
		}

		public Boolean remove(Object key) {
			throw new UnsupportedOperationException("immodifiable collection");
		}

		/**
		 * Size is the count of action constants, not of enabled actions.
		 */
		public int size() {
			return KeyStrokeLogger.Action.values().length;
		}

		/**
		 * Holds at most two distinct values, one per boolean state present, rather than one value
		 * per key.
		 */
		public Collection<Boolean> values() {
			Collection<Boolean> values = new LinkedList<Boolean>();
			if (actionsEnum.size() > 0) values.add(true);
			if (actionsEnum.size() < KeyStrokeLogger.Action.values().length) values.add(false);
			return values;
		}
	}

	/**
	 * Callbacks fired by the panel's controls; listeners are called in registration order.
	 */
	public interface LogControlListener {
		void pauseThresholdChanged(long newThreshold);
		void summarizePausesChanged(boolean newValue);
		void actionsChanged(EnumSet<KeyStrokeLogger.Action> newActionsEnum);
	}
	
	private List<LogControlListener> listeners = new LinkedList<LogControlListener>();
	private static DecimalFormat decimalFormat = new DecimalFormat("#.##");
	private EnumSet<KeyStrokeLogger.Action> actionsEnum;
	/**
	 * Pause threshold in milliseconds; null hides the threshold field.
	 */
	private Long pauseThreshold;
	/**
	 * Null hides the summarize checkbox.
	 */
	private Boolean summarizePauses;
	
	public LogControlPanel(EnumSet<KeyStrokeLogger.Action> actionsEnum, Long pauseThreshold, Boolean summarizePauses) {
		this.actionsEnum = actionsEnum;
		this.pauseThreshold = pauseThreshold;
		this.summarizePauses = summarizePauses;
		setupControlPanel();
	}

	public void addListener(LogControlListener listener) {
		listeners.add(listener);
	}
	
    private void setupControlPanel() {
        if (summarizePauses != null) {
	    	final JCheckBox summarizeCheckBox = new JCheckBox("Summarize pauses", summarizePauses);
	    	summarizeCheckBox.addChangeListener(new ChangeListener() {
	    		// Reports the checkbox's current selection to every listener on each change event.
	    		public void stateChanged(ChangeEvent event) {
	            for (LogControlListener listener : listeners)
	            	listener.summarizePausesChanged(summarizeCheckBox.isSelected());
		    	}
	    	});
	    	add(summarizeCheckBox);
        }

        if (pauseThreshold != null) {
	    	// Shows milliseconds as seconds with up to two decimals; for example, 1500 becomes
	    	// 1.5.
	    	final JTextField thresholdTextField = new JTextField(decimalFormat.format((double)pauseThreshold/1000.)); //TODO: is this locale-sensitive?
	    	thresholdTextField.setPreferredSize(new Dimension(40, thresholdTextField.getPreferredSize().height));
	    	ActionListener thresholdActionListener = new ActionListener() {
	    		public void actionPerformed(ActionEvent e) {
	    			final long newThreshold;
	    			try {
	    				// Converts the typed seconds back to milliseconds, so 2.25 becomes 2250. A
	    				// parse failure returns before any listener is notified.
	    				newThreshold = (long) (decimalFormat.parse(thresholdTextField.getText()).floatValue()*1000f);
	    			} catch (ParseException ex) {
	    				return;
	    			}
	            for (LogControlListener listener : listeners)
	            	listener.pauseThresholdChanged(newThreshold);
	    		}
	    	};
        	// Pressing Enter in the field applies the threshold.
        	thresholdTextField.addActionListener(thresholdActionListener);
	    	
	    	JButton thresholdButton = new JButton("Set pause threshold"); //TODO: i18n
	    	thresholdButton.addActionListener(thresholdActionListener);

	    	add(thresholdTextField);
        }
    	
        if (actionsEnum != null) {
        	EnabledActionMap actionEnabledMap = new EnabledActionMap();
        	CheckComboBox checkCombo = new CheckComboBox(actionEnabledMap);
    		add(checkCombo);
    		checkCombo.addSelectionChangedListener(
    				new CheckComboBox.CheckComboBoxSelectionChangedListener() {
						// The index is ignored. Listeners receive the shared actionsEnum instance
						// rather than a copy, so they see whatever the map has written to it.
						public void selectionChanged(int idx) {
				            for (LogControlListener listener : listeners)
				            	listener.actionsChanged(actionsEnum);
						}
					});
        }
    }

}
