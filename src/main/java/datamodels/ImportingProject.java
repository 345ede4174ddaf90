/*
 * A project that fills itself from a remote lecture source on a background thread. importData
 * downloads the transcript XML into the import directory and loads segments from it. It then
 * downloads the wave file unless that file already exists, and points the audio resource at it.
 * Status moves from INITIAL through DOWNLOADING to FINISHED, FAILED or CANCELED, and every change
 * is reported to the registered ImportListeners on the worker thread. cancelImport only sets
 * CANCELING; the worker notices it at its next check point and then reports the cancel.
 */
package datamodels;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import beldato.LectureAccess;
import beldato.ProgressListener;
import datamodels.segment.SupervisionMode;
import io.XmlImporter;

import properties.Defaults;
import properties.IOProperties;

public class ImportingProject extends Project {

	public interface ImportListener {
		public void importFinished(ImportingProject importingProject);
		public void importFailed(ImportingProject importingProject);
		public void importCanceled(ImportingProject importingProject);
		public void progressUpdate(ImportingProject importingProject);
	}

	public enum Status { INITIAL, DOWNLOADING, FINISHED, FAILED, CANCELING, CANCELED };

	/**
	 * Created per project, so each import runs on this project's own pool.
	 */
	private ExecutorService threadPool = Executors.newCachedThreadPool();
	/**
	 * Read and written both by the import worker and by cancelImport on the caller's thread.
	 */
	private Status status = Status.INITIAL;
	/**
	 * Callbacks run on whichever thread changes the status, normally the import worker.
	 */
	private List<ImportListener> listeners = new LinkedList<ImportListener>();
	private int progressPercent = 0;

	public ImportingProject(UserProfile userProfile, MetaProject baseProject) {
		super(userProfile, baseProject);
	}

	public Status getStatus() {
		return status;
	}
	
	public void importInBackground(final LectureAccess lectureAccess) {
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					importData(lectureAccess);
				} catch (Exception e) {
					e.printStackTrace();
					importFailed();
				}
			}
		});
	}

	private void importFinished() {
		status = Status.FINISHED;
		for (ImportListener listener : listeners) {
			listener.importFinished(this);
		}
	}
	
	private void importFailed() {
		status = Status.FAILED;
		for (ImportListener listener : listeners) {
			listener.importFailed(this);
		}
	}

	private void importCanceled() {
		status = Status.CANCELED;
		for (ImportListener listener : listeners) {
			listener.importCanceled(this);
		}
	}

	/**
	 * The value is stored before notifying, so listeners that read getProgressPercent see the new
	 * number.
	 */
	private void updateProgress(int newProgressPercent) {
		progressPercent = newProgressPercent;
		for (ImportListener listener : listeners) {
			listener.progressUpdate(this);
		}
	}

	private void importData(final LectureAccess lectureAccess) throws Exception {
		status = Status.DOWNLOADING;
		// Progress 1 is reported as soon as the download starts, before any data arrives.
		updateProgress(1);

		// Ensure directory exists.
		File importDir = (File) Defaults.instance.getProperty(IOProperties.IMPORT_DIR);
		if (!importDir.exists()) {
			importDir.mkdirs();
		}
		// Falls back to "0" when the project has no non-empty DB_ID; this id names both downloaded
		// files.
		String dbid = this.getAttribute(MetaProject.ProjectAttributes.DB_ID, "0").toString();

		// Download xml file
		File xmlFile = new File(importDir, LectureAccess.getFileNameForDbResource(dbid) + ".xml");
		String xmlData = "";
		xmlData = lectureAccess.getTranscriptAsXml(this);
		FileWriter fstream = new FileWriter(xmlFile);
		BufferedWriter out = new BufferedWriter(fstream);
		out.write(xmlData);
		out.close();
		// The project filename property is reset to its default, then the saved XML is read back
		// with XmlImporter as hypothesis segments.
		setProperty(IOProperties.PROJECT_FILENAME, IOProperties.PROJECT_FILENAME.getDefaultPropertyValue());
		getSegmentsResource().readAndConfigureSegmentList(new XmlImporter(null).loadSegmentsFromFile(xmlFile, SupervisionMode.HYPOTHESIS));
		
		// First cancel check, after the transcript and before the audio download.
		if (status == Status.CANCELING) {
			importCanceled();
			return;
		}
		updateProgress(5);

		// Download audio file.
		File wavFile = new File(importDir, LectureAccess.getFileNameForDbResource(dbid) + ".wav");
		// An existing wave file is reused, so a repeat import of the same id skips the audio
		// download and jumps from 5 to 100 percent.
		if (!wavFile.exists()) {
			//Progress listener
			lectureAccess.addProgressListener(new ProgressListener() {			
				@Override
				public void listRetrievalProgressUpdate(int current, int total) { }
	
				@Override
				public void wavDownloadProgressUpdate(MetaProject resourceDescription, int percentage) {
					if (matchesResourceDescription(resourceDescription)) {
						// Maps download percentage onto the 5 to 100 range, e.g. 50 percent gives
						// 5 + (int) (0.95 * 50) = 5 + 47 = 52; only events whose DB_ID matches
						// this project count.
						updateProgress(5 + (int) (0.95 * percentage));
					}
				}
			});
			// The listener stays registered with lectureAccess after the download.
			lectureAccess.saveSpeechFromDbToWaveFile(this, wavFile);
		}


		// Second cancel check, once the audio step has returned.
		if (status == Status.CANCELING) {
			importCanceled();
			return;
		}
		
		// Point the audio resource at the downloaded wave file.
		getAudioResource().setWaveFileName(wavFile.getAbsolutePath());
		
		// The audio has been downloaded.
		updateProgress(100);
		
		// Last check, so a cancel that arrives after progress 100 still ends as CANCELED instead
		// of FINISHED.
		if (status == Status.CANCELING) {
			importCanceled();
			return;
		}
		importFinished();
	}

	public void cancelImport(LectureAccess lectureAccess) {
		// Has effect only while DOWNLOADING; in any other status, including INITIAL before the
		// worker has started, the call is ignored.
		if (status == Status.DOWNLOADING) {
			lectureAccess.cancelWaveDownloadIfNecessary(this);
			status = Status.CANCELING;
		}
	}

	public int getProgressPercent() {
		return progressPercent;
	}

	public void addImportListener(ImportListener listener) {
		listeners.add(listener);
	}
}
