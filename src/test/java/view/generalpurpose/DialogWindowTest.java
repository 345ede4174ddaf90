/*
 * Builds form dialogs through DialogWindow.Factory with string, file, option and boolean items,
 * presses OK and Cancel by component name on the event thread, and counts the listener's
 * callbacks. The first test walks a dialog from its defaults to an accepted confirm and then
 * checks that later clicks report nothing; the second closes the window to cancel and then
 * confirms a second dialog from the same factory with one item disabled.
 */
package view.generalpurpose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Rules of the form dialog: required items block OK, enablers are asked again after every change,
 * closing the window cancels, and the listener hears exactly one callback on the event thread.
 */
public class DialogWindowTest {

	/**
	 * Counts each callback and records whether any arrived off the event dispatch thread; the
	 * or-assignment keeps offEdt true once set.
	 */
	private static class CountingListener implements DialogWindow.DialogListener {
		int confirmed = 0;
		int canceled = 0;
		boolean offEdt = false;

		public void dialogConfirmed(DialogWindow source) {
			confirmed++;
			offEdt |= !SwingUtilities.isEventDispatchThread();
		}

		public void dialogCanceled(DialogWindow source) {
			canceled++;
			offEdt |= !SwingUtilities.isEventDispatchThread();
		}
	}

	/**
	 * Runs the callable on the event dispatch thread and returns its result, rethrowing its
	 * exception wrapped in an ExecutionException.
	 */
	private static <T> T onEdt(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<T>(callable);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	private static void click(final DialogWindow dialog, final String name) throws Exception {
		onEdt(new Callable<Void>() {
			public Void call() {
				find(dialog, name).doClick();
				return null;
			}
		});
	}

	/**
	 * Depth-first search for a button whose component name, not its text, equals name; null if
	 * none.
	 */
	private static AbstractButton find(Container container, String name) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && name.equals(c.getName()))
				return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton found = find((Container) c, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void requiredItemsBlockConfirmAndEnablersFollowValues() throws Exception {
		CountingListener listener = new CountingListener();
		DialogWindow.Factory factory = new DialogWindow.Factory();
		factory.title = "test";
		factory.listener = listener;
		factory.dialogItems.add(new DialogWindow.DialogString("Name", "name"));
		factory.dialogItems.add(new DialogWindow.DialogFile("Audio", "audio", new String[] { ".wav", "wav file" }));
		// The option item starts on its first choice, b, as the assertion below shows.
		factory.dialogItems.add(new DialogWindow.DialogMultiOption("Method", "method", new String[] { "b", "m", "a" }));
		factory.dialogItems.add(new DialogWindow.DialogBoolean("Extra wanted", "wanted"));
		factory.dialogItems.add(new DialogWindow.DialogString("Extra", "extra"));
		DialogWindow.DialogString note = new DialogWindow.DialogString("Note", "note");
		note.setOptional(true);
		factory.dialogItems.add(note);
		// "extra" is required only while the check box is ticked
		factory.conditionalFieldEnablers.add(new DialogWindow.ConditionalFieldEnabler() {
			public boolean isEnabled(DialogWindow sender) {
				return (Boolean) sender.getItem("wanted").getValue();
			}

			public String getFieldId() {
				return "extra";
			}
		});
		final DialogWindow dialog = factory.create();

		assertNull(dialog.getItem("audio").getValue());
		assertEquals("b", dialog.getItem("method").getValue());
		// Name and audio are still empty, so OK reports nothing.
		click(dialog, "OK");
		assertEquals(0, listener.confirmed);

		((DialogWindow.DialogString) dialog.getItem("name")).setValue("Talk");
		((DialogWindow.DialogFile) dialog.getItem("audio")).setValue(new File("talk.wav"));
		((DialogWindow.DialogMultiOption) dialog.getItem("method")).setValue("m");
		// The box is ticked on the event thread, where the change makes the dialog ask the enabler
		// for extra again.
		onEdt(new Callable<Void>() {
			public Void call() {
				((DialogWindow.DialogBoolean) dialog.getItem("wanted")).setValue(true);
				return null;
			}
		});
		// the ticked box enabled the empty required "extra", so OK is still refused
		click(dialog, "OK");
		// The refused OK also leaves the dialog open.
		assertEquals(0, listener.confirmed);
		assertTrue(dialog.isDisplayable());

		((DialogWindow.DialogString) dialog.getItem("extra")).setValue("x");
		// With extra filled in, every enabled required item has a value, so this OK confirms once
		// and closes the dialog.
		click(dialog, "OK");
		assertEquals(1, listener.confirmed);
		assertFalse(dialog.isDisplayable());
		// Items keep their values after confirm, and the optional note that was never set reads as
		// an empty string rather than null.
		assertEquals(new File("talk.wav"), dialog.getItem("audio").getValue());
		assertEquals("m", dialog.getItem("method").getValue());
		assertEquals(Boolean.TRUE, dialog.getItem("wanted").getValue());
		assertEquals("", dialog.getItem("note").getValue());

		// nothing more is reported once the dialog has finished
		click(dialog, "OK");
		// Neither a second OK nor a Cancel after the dialog has finished may add a callback.
		click(dialog, "Cancel");
		assertEquals(1, listener.confirmed);
		assertEquals(0, listener.canceled);
		assertFalse(listener.offEdt);
	}

	@Test
	public void closingTheWindowCancelsOnce() throws Exception {
		CountingListener listener = new CountingListener();
		DialogWindow.Factory factory = new DialogWindow.Factory();
		factory.listener = listener;
		DialogWindow.DialogString required = new DialogWindow.DialogString("Name", "name");
		factory.dialogItems.add(required);
		// a disabled required item does not block OK
		DialogWindow.DialogString disabled = new DialogWindow.DialogString("Other", "other");
		// Both items are required; other is disabled only later, before the second dialog is
		// created.
		factory.dialogItems.add(disabled);
		final DialogWindow dialog = factory.create();
		onEdt(new Callable<Void>() {
			public Void call() {
				// A WINDOW_CLOSING event stands in for the user closing the window, which counts
				// as one cancel.
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
				return null;
			}
		});
		assertEquals(1, listener.canceled);
		assertFalse(dialog.isDisplayable());
		// Cancel after the close must not report a second cancel.
		click(dialog, "Cancel");
		assertEquals(1, listener.canceled);
		assertEquals(0, listener.confirmed);

		// a second dialog: the disabled item may stay empty
		listener = new CountingListener();
		// A new listener keeps the counts of the two dialogs apart; the same item objects are
		// reused, so the disabled other and the filled name carry over to the second dialog and OK
		// succeeds.
		factory.listener = listener;
		disabled.setEnabled(false);
		required.setValue("Talk");
		DialogWindow second = factory.create();
		click(second, "OK");
		assertEquals(1, listener.confirmed);
	}
}
