package datamodels.segment;

import java.io.File;

/**
 * A Recording wraps the original file together with the segment
 * that is relevant for interpreting annotations that are associated with it.
 *
 */
public class Recording {
	
	private File file = null;
	private Segment correspondingSegment = null;
	
	public Recording(File file,Segment correspondingSegment){
		this.file = file;
		this.correspondingSegment = correspondingSegment;
	}

	/**
	 * set the underlying recording file
	 * @param file
	 */
	public void setFile(File file){
		this.file =  file;
	}
	
	/**
	 * 
	 * @return the underlying recording file
	 */
	public File getFile(){
		return this.file;
	}
	
	/**
	 * 
	 * @return the segment represented by the recording
	 */
	public Segment getSegment(){
		return this.correspondingSegment;
	}
	
	/**
	 * Returns null when there is no segment.
	 */
	public Double getTimeTo() {
		if(correspondingSegment == null){
			return null;
		}
		return correspondingSegment.getTimeTo();
	}
	
	public Double getTimeFrom(){
		if(correspondingSegment == null){
			return null;
		}
		return correspondingSegment.getTimeFrom();
	}
	/**
	 * identifier for the recording
	 */
	@Override
	public String toString(){
		// Builds the id from file name and segment times, e.g. "recording_a.wav_1.5_3.0"; without
		// a segment the times read "null".
		return "recording_"+file.getName()+"_"+getTimeFrom()+"_"+getTimeTo();
	}
}
