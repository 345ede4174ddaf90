/*
 * Audio attached to a project: it holds a wave file path and builds a SpeechAudio from it only on
 * the first getSpeechAudio call. setWaveFileName replaces the cached audio only if one was already
 * built. loadFromYaml reads the metadata and the file entry, and pack writes them back with a
 * fixed media type.
 */
package datamodels;

import io.yaml.YamlUtils;

import java.io.File;
import java.util.Map;

/**
 * Represents an audio resource that is managed by a project.
 *
 */
public class AudioResource extends AbstractResource {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Path of the wave file; the speech audio is created from it on demand.
	 */
	private String waveFileName = null;
	private SpeechAudio speechAudio = null;

	private final Project project;

	public AudioResource(Project project) {
		this.project = project;
	}

	/**
	 * Creates the audio from waveFileName on first use and reuses it afterwards; with no path and
	 * no cached audio it throws UnsupportedOperationException.
	 */
	public SpeechAudio getSpeechAudio() {
		if (speechAudio == null && waveFileName != null) {
			speechAudio = new SpeechAudio(new File(waveFileName));
		}
		if (speechAudio == null) {
			throw new UnsupportedOperationException("This project has no associated audio file");
		}
		return speechAudio;
	}

	/**
	 * True only for a non-null, non-empty path; whether the file exists is not checked.
	 */
	public boolean hasAudio() {
		if (waveFileName != null && !waveFileName.equals("")) {
			return true;
		}
		return false;
	}
	
	public String getWaveFileName() {
		return waveFileName;
	}

	public void setWaveFileName(String waveFileName) {
		this.waveFileName = waveFileName;
		// Only an audio object that was already built is rebuilt, so a resource whose audio was
		// never requested stays unloaded.
		if (speechAudio != null) {
			speechAudio = new SpeechAudio(new File(waveFileName));	
		}
	}

	public Project getProject() {
		return project;
	}

	@Override
	public Object pack() {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) super.pack();
		// These are put after super.pack, so they replace any metadata entry whose id string is
		// "file" or "resourceType".
		map.put("file", waveFileName);
		map.put("resourceType", "media");
		return map;
	}

	public void loadFromYaml(Map<String,Object> yamlObj) {
		// Loads attributes (resource type, creation date, etc.).
		loadMetadataFromYaml(yamlObj);

		// A null result becomes an empty path, so hasAudio then reports false.
		Object waveFileName = YamlUtils.getMapValueOrDefault(yamlObj, "file", "");
		if (waveFileName == null) {
			setWaveFileName("");
		}
		else {
			setWaveFileName(waveFileName.toString());
		}
	}
}
