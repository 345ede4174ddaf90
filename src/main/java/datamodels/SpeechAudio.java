package datamodels;

import java.io.File;
import java.util.Objects;

/**
 * Speech file metadata container
 * 
 *
 */
public class SpeechAudio {

    private String fileId;
	private final File audioFile;
	private String speaker;
	private String gender;
	private Double duration;
	
	// The number of channels in the audio file associated
	private int numChannels;
	
	/**
	 * Constructor
	 * 
	 * @param audioFile
	 */
	public SpeechAudio(File audioFile){
		this.audioFile = audioFile;
	}

	/**
	 * @param speaker the speaker to set
	 */
	public void setSpeaker(String speaker) {
		this.speaker = speaker;
	}
	
	/**
	 * @param gender the gender to set
	 */
	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * @param numChannels the numChannels to set
	 */
	public void setNumChannels(int numChannels) {
		this.numChannels = numChannels;
	}
	
	/**
	 * @return the audioFile
	 */
	public File getAudioFile() {
		return audioFile;
	}

	/**
	 * @return the speaker
	 */
	public String getSpeaker() {
		return speaker;
	}
	
	/**
	 * @param id the file id to set
	 */
	public void setFileId(String id) {
		fileId = id;
	}
	
	/**
	 * @return the file id
	 */
	public String getFileId() {
		return fileId;
	}
	
	/**
	 * @return the gender
	 */
	public String getGender() {
		return gender;
	}

	
	/**
	 * @return the duration
	 */
	public Double getDuration() {
		return duration;
	}
	
	/**
	 * Equality needs all five fields; fileId, gender and speaker are dereferenced on the other
	 * object, so a null there throws NullPointerException. numChannels is not compared.
	 */
	public boolean equals(Object o){
		if (o instanceof SpeechAudio){
			SpeechAudio sf = (SpeechAudio)o;
			if (sf.audioFile.equals(audioFile) &&
					Objects.equals(sf.duration, duration) &&
					sf.fileId.equals(fileId) &&
					sf.gender.equals(gender) &&
					sf.speaker.equals(speaker)){
				return true;
			}
		}
		return false;
	}
	
	public int hashCode(){
		// Hashes only fileId, consistent with equals, but throws NullPointerException while fileId
		// is unset.
		return fileId.hashCode();
	}
	
	/**
	 * Sets the duration to the given value 
	 * @param duration
	 */
	public void setDuration(double duration){
		this.duration = duration;
	}
	
	public int getNumChannels() {
		return numChannels;
	}
	
	public String toString(){
		return "[Speech File: id=" + fileId + ", " 
				+ "speaker=" + speaker + ", "
				+ "gender=" + gender + ", "
				+ "duration" + duration + ", "
				+ "numChannels=" + numChannels + "]";
	}
	
}
