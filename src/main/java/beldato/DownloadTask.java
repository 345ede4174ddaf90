/*
 * Runs a lecture and task download off the Swing event thread. doInBackground hands the confirmed
 * tasks to LectureAccess together with this worker, through which a status note and progress are
 * reported, then asks the calling panel to refresh its lecture info. Each failure ends in an error
 * dialog, and connection failures and unexpected errors also trigger a debug-log upload.
 * Connection and login failures are swallowed, while denied task execution and other exceptions
 * are rethrown, so they reach whoever calls get() on the worker.
 */
package beldato;

import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import view.LectureSelectionPanel;
import view.MainWindow;

public class DownloadTask extends SwingWorker<Void, Void> {

	private LectureAccess lectureAccess;

	private List<Task> confirmedItems;

	private String note = "";

	private LectureSelectionPanel callingLectureSelectionPanel;

	private boolean requestExecution;
	
	private boolean downloadAudio;

	public DownloadTask(LectureAccess lectureAccess, List<Task> confirmedItems,
			LectureSelectionPanel callingLectureSelectionPanel, boolean requestExecution, boolean downloadAudio) {
		this.lectureAccess = lectureAccess;
		this.confirmedItems = confirmedItems;
		this.callingLectureSelectionPanel = callingLectureSelectionPanel;
		this.requestExecution = requestExecution;
		this.downloadAudio = downloadAudio;
	}

	/**
	 * The note is stored before setProgress fires its property change, so a listener reacting to
	 * the new progress reads the matching note; SwingWorker rejects progress outside 0 to 100.
	 */
	public void setNoteAndProgress(String note, int progress) {
		this.note = note;
		setProgress(progress);
	}

	public String getNote() {
		return note;
	}

	@Override
	protected Void doInBackground() throws Exception {
		System.out.println("confirmed:" + confirmedItems);
		try {
			System.out.println("starting resource download:"
					+ new Date().toString());
			lectureAccess.downloadAndInitializeTasks(confirmedItems,
					this, requestExecution, downloadAudio);
			System.out.println("finished resource download:"
					+ new Date().toString());
			callingLectureSelectionPanel.updateLectureInfo();
		} catch (Connection.ConnectionException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(MainWindow.instance(),
					"Connection error", "Error", JOptionPane.ERROR_MESSAGE);
			// let's try uploading the debug info
			UploadTask.tryUploadingDebuggingInfoPHP();
		} catch (Connection.UnauthorizedException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(MainWindow.instance(),
					"Error: invalid username or password", "Error",
					JOptionPane.ERROR_MESSAGE);

		} catch (Connection.TaskExecutionDeniedException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(MainWindow.instance(),
					"Error: transcription denied", "Error",
					JOptionPane.ERROR_MESSAGE);
			throw e;

		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(MainWindow.instance(),
					"Error: download failed", "Error",
					JOptionPane.ERROR_MESSAGE);
			// let's try uploading the debug info
			UploadTask.tryUploadingDebuggingInfoPHP();
			throw e;
		}
		// Reached on success, and also after a swallowed connection or login error.
		setProgress(100);
		return null;
	}
}
