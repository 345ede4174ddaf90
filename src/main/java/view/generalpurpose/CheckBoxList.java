/*
 * A JList whose JCheckBox elements are painted directly as their own cells; a press inside an
 * entry's cell flips that box's checked state, which is separate from the list's single-item
 * selection highlight.
 */
package view.generalpurpose;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * A list that shows its check boxes; clicking an entry toggles it.
 */
public class CheckBoxList<E extends JCheckBox> extends JList<E> {
	private static final long serialVersionUID = 1L;

	public CheckBoxList() {
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setCellRenderer(new ListCellRenderer<E>() {
			public Component getListCellRendererComponent(JList<? extends E> list, E checkBox, int index,
					boolean isSelected, boolean cellHasFocus) {
				// The element itself is returned as the cell, so it is restyled with the list's
				// colours, enabled state and font on every paint.
				checkBox.setBackground(isSelected ? getSelectionBackground() : getBackground());
				checkBox.setForeground(isSelected ? getSelectionForeground() : getForeground());
				checkBox.setEnabled(isEnabled());
				checkBox.setFont(getFont());
				return checkBox;
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				// locationToIndex gives the nearest entry, also for clicks below the last one
				if (index != -1 && getCellBounds(index, index).contains(e.getPoint())) {
					E checkBox = getModel().getElementAt(index);
					// Only the box changes and the model fires no event, so repaint is needed to
					// show the new state.
					checkBox.setSelected(!checkBox.isSelected());
					repaint();
				}
			}
		});
	}
}
