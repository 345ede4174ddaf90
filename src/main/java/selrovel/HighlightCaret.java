package selrovel;

import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

/**
 * A caret whose selection stays painted when the text component loses focus (DefaultCaret hides
 * it then), so a selection in the hypothesis pane remains visible while the correction is typed.
 * With hideCaret set, the caret itself is never painted, only the selection.
 */
public class HighlightCaret extends DefaultCaret {
	private static final long serialVersionUID = 1L;

	private final boolean hideCaret;

	public HighlightCaret(boolean hideCaret) {
		super();
		this.hideCaret = hideCaret;
	}

	@Override
	public void install(JTextComponent component) {
		super.install(component);
		// Set after super.install so the selection is visible from the start.
		setSelectionVisible(true);
	}

	/**
	 * Ignores DefaultCaret's request to hide the selection on focus loss.
	 */
	@Override
	public void setSelectionVisible(boolean visible) {
		super.setSelectionVisible(true);
	}

	@Override
	public void setVisible(boolean visible) {
		// With hideCaret every request to show the caret becomes a hide; hiding always passes
		// through.
		super.setVisible(visible && !hideCaret);
	}
}
