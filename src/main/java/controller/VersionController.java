/*
 * Decides whether the confirmed tasks need newer software than this build by comparing the largest
 * minimum version among them with CUR_VERSION. updateRequired only answers that question.
 * promptSoftwarUpdateIfNecessary also writes the required number to version.txt and shows a modal
 * dialog that either exits the program or throws DialogAbortedException.
 */
package controller;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JOptionPane;

import beldato.Task;

import view.MainWindow;

public class VersionController {

	private VersionController() { }

	public static final long[] PREVIOUS_VERSIONS = {
	};

	public static final long CUR_VERSION = 201504011626l;

	/**
	 * Returns true only when some task needs a version strictly greater than CUR_VERSION; an empty
	 * list yields Long.MIN_VALUE and so false.
	 */
	public static boolean updateRequired(List<Task> confirmedItems) {
		if (maxRequiredVersion(confirmedItems) > CUR_VERSION) {
			return true;
		}
		else {
			return false;
		}
	}

	public static void promptSoftwarUpdateIfNecessary(List<Task> confirmedItems) throws DialogAbortedException {
		try {
			long max = maxRequiredVersion(confirmedItems);
			// The file is written before the dialog, so the number is stored whichever button is
			// pressed; if version.txt cannot be opened, the FileNotFoundException skips the dialog
			// and is only printed.
			if (max > CUR_VERSION) {
				// Save the required version number.
				PrintWriter out = new PrintWriter("version.txt");
				out.write(String.valueOf(max));
				out.close();

				Object[] options = { "Okay", "Cancel" };
				// Index 0 is Okay and 1 is Cancel, which is also the default button. Okay ends the
				// JVM with status 0, while Cancel and closing the window (-1) both surface as
				// DialogAbortedException for the caller to handle.
				int n = JOptionPane.showOptionDialog(MainWindow.instance(), "A software update is required before you can download new tasks.\n" +
						"Please quit and install an updated software version.\nThen try again.", "Update Required",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				// "Ok" selected.
				if (n == 0) {
					System.exit(0);
				}
				// "Cancel" selected.
				if (n == 1) {
					throw new DialogAbortedException();
				}
				// Window "X" button clicked.
				if (n == -1) {
					throw new DialogAbortedException();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static long maxRequiredVersion(List<Task> confirmedItems) {
		// Starting at Long.MIN_VALUE lets any task value win, so an empty list returns that
		// starting value.
		long max = Long.MIN_VALUE;
		for (Task task : confirmedItems) {
			if (task.getMinRequiredTToolVersion() > max) {
				max = task.getMinRequiredTToolVersion();
			}
		}
		return max;
	}
	
	/**
	 * Checked exception signalling that the user declined the update dialog; it carries no
	 * message.
	 */
	public static class DialogAbortedException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
