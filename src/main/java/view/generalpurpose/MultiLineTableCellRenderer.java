package view.generalpurpose;

import java.awt.Color;
import java.awt.Component;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import properties.Defaults;
import properties.StyleProperties;

/**
 * Renders text (also HTML with several lines) top-aligned, and sets each row's height to the
 * tallest cell this renderer drew in it, but at least the table's default row height.
 */
public class MultiLineTableCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	/** row -> (column -> preferred height) of the cells drawn by this renderer */
	private final Map<Integer, Map<Integer, Integer>> cellHeights = new HashMap<Integer, Map<Integer, Integer>>();

	public MultiLineTableCellRenderer() {
		super();
		setVerticalAlignment(TOP);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// Sets the text and default colours; the background and border are replaced below.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// same colours as the other cell renderers of the lecture table
		if (isSelected) {
			setBackground((Color) Defaults.instance.getProperty(StyleProperties.HIGHLIGHT_SEGMENT_BACKGROUND_COLOR));
			setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, (Color) Defaults.instance.getProperty(StyleProperties.BORDER_CORRECT_COLOR)));
		} else {
			setBackground((Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_BACKGROUND_COLOR));
			setBorder(new EmptyBorder(1, 0, 1, 0));
		}

		// Heights are kept per column, so a row can shrink again once its tallest cell is
		// re-rendered shorter.
		Map<Integer, Integer> rowHeights = cellHeights.get(row);
		if (rowHeights == null) {
			rowHeights = new HashMap<Integer, Integer>();
			cellHeights.put(row, rowHeights);
		}
		// Measured after this cell's text is set. For example, cells of 40 and 18 pixels with a
		// default row height of 16 give 40.
		rowHeights.put(column, getPreferredSize().height);
		// never lower than the table's default row height
		int height = Math.max(Collections.max(rowHeights.values()), table.getRowHeight());
		// only on a change, since setRowHeight repaints the table
		if (table.getRowHeight(row) != height)
			table.setRowHeight(row, height);
		return this;
	}
}
