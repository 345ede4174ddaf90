/*
 * Marks a MetaProject as a downloadable lecture without adding members.
 */
package beldato;

import datamodels.MetaProject;

public class DownloadableLectureInfo extends MetaProject {
}
