/*
 * Callback for lecture-list retrieval progress and per-lecture audio download progress.
 */
package beldato;

import datamodels.MetaProject;

public interface ProgressListener {
	public void listRetrievalProgressUpdate(int current, int target);

	public void wavDownloadProgressUpdate(MetaProject lec, int progress);
}
