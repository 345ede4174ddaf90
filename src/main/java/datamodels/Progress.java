/*
 * Holds one progress value, a percentage, set once at construction.
 */
package datamodels;

public class Progress {
	private double progress;
	
	public Progress(double progressPercent) {
		this.progress = progressPercent;
	}

	public double getProgressPercent() {
		return progress;
	}
}
