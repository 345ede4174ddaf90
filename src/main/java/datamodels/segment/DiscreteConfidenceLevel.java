/*
 * Fixed confidence states, each with a display label and a color.
 */
package datamodels.segment;

import java.awt.Color;

public enum DiscreteConfidenceLevel implements ConfidenceLevel {
	
	CONFIRMED_AS_CORRECT("confirmed", new Color(149, 214, 84)),
	MARKED_AS_INCORRECT("incorrect", new Color(163, 41, 0)),
	MARKED_AS_UNSURE("unsure", new Color(255,232,97)),
	UNKNOWN("", Color.lightGray);
	
	private String readible;
	private Color color;
	
	private DiscreteConfidenceLevel(String readible, Color color) {
		this.readible = readible;
		this.color = color;
	}
	
	@Override
	public String getReadibleStringRepresentation() {
		return readible;
	}

	@Override
	public Color getRepresentativeColor() {
		return color;
	}

	/**
	 * The constant's name is persisted, not its label, so UNKNOWN with its empty label still reads
	 * back through ConfidenceFactory.
	 */
	@Override
	public String getPersistenceString() {
		return toString();
	}

}
