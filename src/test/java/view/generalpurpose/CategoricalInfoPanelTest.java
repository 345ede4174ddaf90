/*
 * Checks the category panel in two ways. The demo window's main method is run, and all components
 * of the showing frames are gathered on the event thread. The tests then check the expanded
 * category's text and toggle its button twice. A second test stores a category under a label's
 * text and finds it by that label.
 */
package view.generalpurpose;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Test;

import properties.Defaults;
import properties.StringProperties;

public class CategoricalInfoPanelTest {

	/** Job S8: the demo window shows one expanded category with its text, and it collapses and expands. */
	@Test(timeout = 20000)
	public void testDemoWindow() throws Exception {
		// Runs the demo as a program would; the frame is then found among all frames.
		CategoricalInfoPanel.main(new String[0]);
		final List<Component> all = new ArrayList<Component>();
		final Frame[] demo = new Frame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				// Every showing frame is kept, so the last one scanned is the one disposed at the
				// end.
				for (Frame f : Frame.getFrames())
					if (f.isShowing()) {
						demo[0] = f;
						collect(f, all);
					}
			}
		});
		Assert.assertNotNull(demo[0]);
		JButton button = null;
		JTextPane text = null;
		for (Component c : all) {
			// The category's button is the one whose text ends with "cat".
			if (c instanceof JButton && ((JButton) c).getText().endsWith("cat"))
				button = (JButton) c;
			if (c instanceof JTextPane)
				text = (JTextPane) c;
		}
		Assert.assertEquals(" < cat", button.getText());
		Assert.assertTrue(text.isShowing());
		// the <strong> tags are rendered, not shown
		Assert.assertTrue(text.getText().contains("sdlfkj sdf sd"));
		Assert.assertFalse(text.getText().contains("strong"));

		final JButton toggle = button;
		final JTextPane pane = text;
		final boolean[] shownAfter = new boolean[2];
		// Both toggles run in one event-thread task; validate lays the frame out again, so
		// isShowing reflects each change.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				toggle.doClick();
				demo[0].validate();
				shownAfter[0] = pane.isShowing();
				toggle.doClick();
				demo[0].validate();
				shownAfter[1] = pane.isShowing();
			}
		});
		Assert.assertFalse(shownAfter[0]);
		Assert.assertTrue(shownAfter[1]);
		// After two toggles, the button text is back to its expanded form.
		Assert.assertEquals(" < cat", toggle.getText());
		demo[0].dispose();
	}

	/** A category added under a label's text is found by that label. */
	@Test(timeout = 20000)
	public void testHasCategoryByLabel() throws Exception {
		CategoricalInfoPanel panel = new CategoricalInfoPanel();
		// The category is stored under the label's text, which is read from the defaults.
		panel.setInfoForCategoryLater("info", Defaults.instance.getProperty(StringProperties.PROJECT_INFO_LABEL).toString(), true);
		// The category is added later on the event thread; an empty invokeAndWait waits until it
		// is in.
		SwingUtilities.invokeAndWait(() -> { });
		Assert.assertTrue(panel.hasCategory(StringProperties.PROJECT_INFO_LABEL));
		Assert.assertFalse(panel.hasCategory(StringProperties.SUPPLEMENTARY_TEXT_LABEL));
	}

	/**
	 * Depth first, it adds every component, containers included.
	 */
	private static void collect(Container parent, List<Component> out) {
		for (Component c : parent.getComponents()) {
			out.add(c);
			if (c instanceof Container)
				collect((Container) c, out);
		}
	}
}
