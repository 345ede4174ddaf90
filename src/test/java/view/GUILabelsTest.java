/*
 * Checks GUILabels through its shared instance: every constant must give a non-empty label and
 * window title, and the replacement and title helpers must carry their arguments into the result.
 */
package view;

import org.junit.Assert;
import org.junit.Test;

public class GUILabelsTest  {

	@Test
	public void testAllValuesSet() {
		GUILabels labels = GUILabels.instance();
		for (GUILabels.Constants c : GUILabels.Constants.values()) {
			Assert.assertTrue(labels.label(c) instanceof String);
			Assert.assertTrue(labels.label(c).length() > 0);
			Assert.assertTrue(labels.asWindowTitle(c) instanceof String && labels.asWindowTitle(c).length() > 0);
		}
	}

	@Test
	public void testLabelWithReplacement() {
		GUILabels labels = GUILabels.instance();
		for (GUILabels.Constants c : GUILabels.Constants.values()) {
			// labelWithReplacement must match plain substitution of $0 and $1, so a label
			// containing "$0" shows "XX" there, and a label without placeholders must come back
			// unchanged.
			Assert.assertTrue(labels.label(c).replace("$0", "XX").replace("$1", "YY").equals(labels.labelWithReplacement(c, "XX", "YY")));
		}
	}

	@Test
	public void testMainWindowTitle() {
		GUILabels labels = GUILabels.instance();
		Assert.assertTrue(labels.mainWindowTitle() instanceof String && labels.mainWindowTitle().length() > 0);
	}

	@Test
	public void asWindowTitle() {
		GUILabels labels = GUILabels.instance();
		// Only containment is checked, so any surrounding text is allowed.
		String title1 = labels.asWindowTitle("XX");
		String title2 = labels.asWindowTitle("XX", "YY");
		Assert.assertTrue(title1.contains("XX"));
		Assert.assertTrue(title2.contains("XX") && title2.contains("YY"));
	}

}
