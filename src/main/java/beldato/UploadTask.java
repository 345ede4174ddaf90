/*
 * Uploads the locally changed projects of a user profile in the background. For each project id,
 * until the progress monitor is canceled, the project becomes the profile's properties child. If
 * it needs an upload, its segment resource is packed into a YAML map and submitted, followed by
 * its keystroke log, and it is then stamped as uploaded and saved. The first failed project stops
 * the loop. Afterwards the user model and the debug log may be posted, and a dialog reports
 * whether nothing, everything or only part was uploaded.
 */
package beldato;

import com.sun.jersey.api.client.UniformInterfaceException;

import datamodels.Project;
import datamodels.UserProfile;

import io.KeyStrokeLogger;
import io.PostFile;
import io.yaml.YamlConstants;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.parser.ParserException;

import view.MainWindow;

public class UploadTask extends SwingWorker<Void, Void> {

	private String note = "";

	private final UserProfile userProfile;
	private final LectureAccess lectureAccess;
	private ProgressMonitor progressMonitor;


	/**
	 * The monitor is polled for cancellation before each project, so it has to be non-null.
	 */
	public UploadTask(UserProfile userProfile,
			LectureAccess lectureAccess,
			ProgressMonitor progressMonitor) {
		this.userProfile = userProfile;
		this.lectureAccess = lectureAccess;
		this.progressMonitor = progressMonitor;
	}

	public void setNoteAndProgress(String note, int progress) {
		this.note = note;
		setProgress(progress);
	}

	public String getNote() {
		return note;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Void doInBackground() throws Exception {
		int count = 0;

		boolean someUploadsFailed = false;
		boolean shouldUploadUserModel = false;

		// Cancellation is checked only between projects, so a project already started runs to
		// completion.
		for ( String projectId : userProfile.getProjectIds() ) {
			if (progressMonitor.isCanceled()) {
				break;
			}
			Project project = userProfile.getProjectForId(projectId);
			// Any earlier child is cleared before the current project is attached, and the finally
			// block clears it again on every exit path.
			if (userProfile.hasPropertiesChild()) {
				userProfile.unsetPropertiesChild();
			}
			userProfile.setPropertiesChild(project);
			try {
				if (project.needsUpload()) {
					count++;
					// count counts only projects needing upload but is divided by the total number
					// of ids, e.g. the third such project out of 4 ids shows "3/4" and progress
					// (3-1)*100/4 = 50.
					setNoteAndProgress(count + "/"
							+ userProfile.getProjectIds().length,
							(count - 1) * 100
									/ userProfile.getProjectIds().length);

					project.loadSegmentData();
					boolean worked = false;
					try {
						
						Map<String, Object> resYaml = (Map<String, Object>) project.getSegmentsResource().pack();

						// The "id" key is removed before the map goes to the submission method,
						// which returns the new resource id or null.
						if (resYaml.containsKey(YamlConstants.dbId)) {
							resYaml.remove(YamlConstants.dbId);
						}
						if (!resYaml.containsKey(YamlConstants.stream)) {
							resYaml.put(YamlConstants.stream,
									"text");
						}
						
						System.out.println("starting resource upload:"
								+ new Date().toString());

						Integer resourceId = lectureAccess
								.submitUpdatedResourceWithoutIdReturningNewIdOrNull(
										resYaml, project);

						// need to submit the key strokes corresponding to the
						// new transcript

						if (resourceId != null) {

							// Keystrokes are sent only when a new resource id came back, since
							// they are submitted against that id; a null id skips them, yet the
							// project is still marked uploaded.
							File logF = new File(
									project.getProjectFolder(),
									"keystroke.log");
							if (logF.exists()) {

								System.out.println("starting keystroke upload:"
										+ new Date().toString());

								try {

									lectureAccess
											.submitNewKeystrokeLogs(
													(List<Object>) (new Yaml())
															.load(new FileInputStream(
																	logF)),
													project, resourceId);

									System.out
											.println("finished upload:"
													+ new Date().toString());
								} catch (ParserException e) {
									// On a YAML parse error the log is repaired and parsed once
									// more, and if that also fails the log file is deleted;
									// keystroke failures are only printed and never mark the
									// project as failed.
									try {

										KeyStrokeLogger
												.repairKeystrokeLogFile(logF);
										lectureAccess
												.submitNewKeystrokeLogs(
														(List<Object>) (new Yaml())
																.load(new FileInputStream(
																		logF)),
														project, resourceId);

										System.out
												.println("finished upload:"
														+ new Date().toString());
									} catch (ParserException e2) {
										// repairing failed too
										logF.delete();
										e2.printStackTrace();
										System.out
												.println("upload of key strokes failed, let's ignore this and continue");
									} catch (Exception e2) {
										e2.printStackTrace();
										System.out
												.println("upload of key strokes failed, let's ignore this and continue");
									}

								} catch (Exception e) {
									e.printStackTrace();
									System.out
											.println("upload of key strokes failed, let's ignore this and continue");
								}
							}
						}

						// worked becomes true only after the timestamp is set and the blocking
						// save has returned.
						project.setCurrentTimestampAsLastUploaded();
						project.saveChangesBlocking();
						worked = true;

					} catch (UniformInterfaceException ex) {
						JOptionPane.showMessageDialog(
								MainWindow.instance(),
								"Error uploading the transcript: "
										+ ex.getResponse()
												.getClientResponseStatus(),
								"Error", JOptionPane.ERROR_MESSAGE);
						ex.printStackTrace();
						someUploadsFailed = true;
					} catch (Exception e) {
						if (e instanceof Connection.ConnectionException) {
							JOptionPane
									.showMessageDialog(
											MainWindow.instance(),
											"Error uploading the transcript: connection failed.",
											"Error", JOptionPane.ERROR_MESSAGE);
						} else {
							JOptionPane
									.showMessageDialog(
											MainWindow.instance(),
											"Error uploading the transcript: "
													+ e.getMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
						}
						someUploadsFailed = true;
						e.printStackTrace();
					}

					// Set for any attempted project whose task specifies a maximum time, whether
					// or not its upload worked.
					if (project.taskInternalDescSpecifiesMaxTimeChoose() || project.taskInternalDescSpecifiesMaxTimeSec()!=null) {
						shouldUploadUserModel = true;
					}

					// After a failure the loop stops, leaving later projects unattempted.
					if (worked) {
						try {
							project.saveChangesBlocking();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						someUploadsFailed = true;
						break;
					}
				} 
			} finally {
				userProfile.unsetPropertiesChild();
			}
		}

		// count stays zero when no project needed an upload or cancellation came before the first
		// one.
		if (count == 0) {
			JOptionPane.showMessageDialog(MainWindow.instance(),
					"There are no changes to upload.", "No changes",
					JOptionPane.INFORMATION_MESSAGE);
		} else {

			if (shouldUploadUserModel) {
				tryUploadingUserModel(userProfile);
			}
			tryUploadingDebuggingInfoPHP();

			if (someUploadsFailed) {
				JOptionPane
						.showMessageDialog(
								MainWindow.instance(),
								"Upload was not succesful for all talks. Please make sure you're internet\nconnection is running. You may also save your changes into a file by using\n'Export file', and send it by E-Mail.",
								"No changes", JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane
						.showMessageDialog(
								MainWindow.instance(),
								"Upload complete. You may now delete finished talks by clicking on the trash symbol.",
								"No changes", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		setProgress(100);
		return null;
	}
	
	/**
	 * Posts debug.log from the working directory when it exists and is under 2,000,000 bytes, in
	 * up to two attempts; every exception is ignored, so callers never fail because of it.
	 */
	public static void tryUploadingDebuggingInfoPHP() {
		try {
			int maxAttempts = 2;
			File f = new File("debug.log");
			if (f.exists() && f.length() < 2000000) {
				PostFile.uploadMultipleAttempts(f,
						maxAttempts);
			}
		} catch (UniformInterfaceException ignored) {

		} catch (Exception ignored) {
		}
	}
	
	/**
	 * Same as the debug upload, but for umExamples.txt in the profile folder.
	 */
	private void tryUploadingUserModel(UserProfile userProfile) {
		try {
			int maxAttempts = 2;
			File f = new File(userProfile.getProfileFolder(), "umExamples.txt");
			if (f.exists() && f.length() < 2000000) {
				PostFile.uploadMultipleAttempts(f,
						maxAttempts);
			}
		} catch (UniformInterfaceException ignored) {

		} catch (Exception ignored) {
		}
	}
}
