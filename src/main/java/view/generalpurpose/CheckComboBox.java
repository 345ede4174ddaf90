package view.generalpurpose;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A combo box with a check box per key of the given map, ticked as the map says. Choosing an
 * entry from the drop-down list toggles it, writes the new state into the map and tells the
 * listeners the entry's index.
 */
public class CheckComboBox extends JComboBox<JCheckBox> {
	private static final long serialVersionUID = 1L;

	/**
	 * A copy-on-write list lets a listener add listeners while being notified without a
	 * ConcurrentModificationException.
	 */
	private final List<CheckComboBoxSelectionChangedListener> listeners = new CopyOnWriteArrayList<CheckComboBoxSelectionChangedListener>();

	public interface CheckComboBoxSelectionChangedListener {
		public void selectionChanged(int idx);
	}

	public CheckComboBox(final Map<Object, Boolean> map) {
		// one snapshot of the keys, so indices stay the same
		final List<Object> keys = new ArrayList<Object>(map.keySet());
		for (Object key : keys)
			addItem(new JCheckBox(key.toString(), map.get(key)));
		// arrow keys only move through the open list; a click or Enter chooses
		putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
		setRenderer(new ListCellRenderer<JCheckBox>() {
			public Component getListCellRendererComponent(JList<? extends JCheckBox> list, JCheckBox checkBox,
					int index, boolean isSelected, boolean cellHasFocus) {
				// Called with null for an empty combo box or no selection; a fresh check box is
				// shown instead.
				if (checkBox == null)
					return new JCheckBox();
				checkBox.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
				checkBox.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
				// The same JCheckBox is shown in the closed box and in the open list.
				return checkBox;
			}
		});
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// only a choice made in the open list toggles an entry
				int index = getSelectedIndex();
				// Selections made outside the open list, e.g. setSelectedIndex from code, toggle
				// nothing.
				if (!isPopupVisible() || index == -1)
					return;
				JCheckBox checkBox = getItemAt(index);
				checkBox.setSelected(!checkBox.isSelected());
				// The index maps through the key snapshot, so the entry updated is the one whose
				// box was shown.
				map.put(keys.get(index), checkBox.isSelected());
				// Listeners get only the index, after the map already holds the new state.
				for (CheckComboBoxSelectionChangedListener listener : listeners)
					listener.selectionChanged(index);
			}
		});
	}

	public void addSelectionChangedListener(CheckComboBoxSelectionChangedListener listener) {
		listeners.add(listener);
	}
}
