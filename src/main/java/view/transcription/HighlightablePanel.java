/*
 * Swing panel that draws a matte border whose width and color depend on a highlighted flag, and
 * whose top or bottom edge can be dropped; each setter stores its flags and then rebuilds the
 * whole border.
 */
package view.transcription;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import properties.Defaults;
import properties.StyleProperties;

public class HighlightablePanel extends JPanel  {

	private static final long serialVersionUID = 1L;
	
	private boolean isHighlighted;
	private boolean cutoffTop;
	private boolean cutoffBottom;
	
	/**
	 * Border widths read by updateBorder; subclasses may change them, and a zero non-highlighted
	 * width means no visible border when not highlighted.
	 */
	protected int highlightedBorderWidth = 2;
	protected int nonHighlightedBorderWidth = 0;
	
	public HighlightablePanel() {
		super();
	}
	
	public HighlightablePanel(Dimension minDimension, Dimension prefDimension, Dimension maxDimension) {
		super();
		setMinimumSize(minDimension);
		setMaximumSize(maxDimension);
		setPreferredSize(prefDimension);
	
		setBackground((Color)Defaults.instance.getProperty(StyleProperties.SEGMENT_LIST_COLOR));
	}

	public void setHighlighted(boolean value) {
		isHighlighted = value;
		updateBorder();
	}
	
	public void setTopBottomCutoff(boolean cutoffTop, boolean cutoffBottom) {
		this.cutoffTop = cutoffTop;
		this.cutoffBottom = cutoffBottom;
		updateBorder();
	}
	
	protected void updateBorder() {
		int thickness = nonHighlightedBorderWidth;
		Color color = (Color) Defaults.instance.getProperty(StyleProperties.BORDER_CORRECT_COLOR);
		if (isHighlighted) {
			thickness = highlightedBorderWidth;
			color	= (Color) Defaults.instance.getProperty(StyleProperties.BORDER_HIGHLIGHT_COLOR);
		}
		int top = thickness;
		int bottom =thickness;
		int sides = thickness;
		// Only the top and bottom edges can be removed; the sides keep the thickness, so a
		// highlighted panel with cutoffTop gets edges top 0, left 2, bottom 2, right 2.
		if (cutoffTop) {
			top = 0;
		}
		if (cutoffBottom) {
			bottom = 0;
		}
		
		
		setBorder(BorderFactory.createMatteBorder(top, sides, bottom, sides, color));
	}

}
