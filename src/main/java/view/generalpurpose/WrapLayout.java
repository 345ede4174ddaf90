package view.generalpurpose;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A FlowLayout whose preferred and minimum sizes include the extra rows needed when the
 * components wrap at the container's current width.
 */
public class WrapLayout extends FlowLayout {
	private static final long serialVersionUID = 1L;

	public WrapLayout() {
		super();
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return wrappedSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return wrappedSize(target, false);
	}

	/**
	 * Breaks rows where FlowLayout.layoutContainer does. A container that has not been laid out
	 * yet (width 0) gets a single row.
	 */
	private Dimension wrappedSize(Container target, boolean preferred) {
		// Holds the tree lock while reading component sizes, as AWT layout managers do.
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			// The gap is counted at both edges, since FlowLayout leaves one before the first
			// component and one after the last.
			int horizontalInsets = insets.left + insets.right + 2 * getHgap();
			// An unlaid-out container gets no width limit, so everything fits in one row.
			int maxWidth = target.getWidth() == 0 ? Integer.MAX_VALUE : target.getWidth() - horizontalInsets;
			int width = 0;
			int height = 0;
			int rowWidth = 0;
			int rowHeight = 0;
			for (Component component : target.getComponents()) {
				// Invisible components take no space, as in FlowLayout.
				if (!component.isVisible())
					continue;
				Dimension d = preferred ? component.getPreferredSize() : component.getMinimumSize();
				// The check on rowWidth puts a component wider than maxWidth alone in its own row
				// instead of opening an empty one.
				if (rowWidth > 0 && rowWidth + d.width > maxWidth) {
					width = Math.max(width, rowWidth);
					height += rowHeight + getVgap();
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth > 0)
					rowWidth += getHgap();
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			width = Math.max(width, rowWidth);
			height += rowHeight;
			// Example: rows 20 and 30 high with vgap 5 give 20 + 5 + 30, plus 2 × 5 for the edges,
			// plus the top and bottom insets.
			return new Dimension(width + horizontalInsets, height + insets.top + insets.bottom + 2 * getVgap());
		}
	}
}
