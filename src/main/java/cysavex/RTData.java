/*
 * Bundles the per-word lists a segmenter reads: utilities, time limits and observable times, plus
 * optional audio start and end times. The three-argument constructor leaves both audio lists null,
 * so callers of the audio getters must handle null. Each getter returns the stored list reference
 * itself.
 */
package cysavex;

import java.util.List;

/**
 * collection of all data necessary to find a segmentation
 */
public class RTData {
	/**
	 * The lists share word indexing; segmenters take the word count from the utilities list and
	 * the overall deadline from the last time-limit entry.
	 */
	private List<Double> wordUtilities;
	private List<Double> wordTimeLimits;
	private List<Double> wordTimeObservable;
	private List<Double> wordAudioStartTimes;
	private List<Double> wordAudioEndTimes;
	
	/**
	 * constructor without audio start and end times
	 */
	public RTData(List<Double> wordUtilities,
			List<Double> wordTimeLimits, List<Double> wordTimeObservable) {
		this.wordUtilities = wordUtilities;
		this.wordTimeLimits = wordTimeLimits;
		this.wordTimeObservable = wordTimeObservable;
		
		wordAudioStartTimes = null;
		wordAudioEndTimes = null;
	}
	
	public RTData(List<Double> wordUtilities,
			List<Double> wordTimeLimits, List<Double> wordTimeObservable,
			List<Double> wordAudioStartTimes, List<Double> wordAudioEndTimes) {
		this.wordUtilities = wordUtilities;
		this.wordTimeLimits = wordTimeLimits;
		this.wordTimeObservable = wordTimeObservable;
		this.wordAudioStartTimes = wordAudioStartTimes;
		this.wordAudioEndTimes = wordAudioEndTimes;
	}
	
	public List<Double> getWordUtilities() {
		return wordUtilities;
	}
	
	public List<Double> getWordTimeLimits() {
		return wordTimeLimits;
	}
	
	public List<Double> getWordTimeObservable() {
		return wordTimeObservable;
	}
	
	public List<Double> getWordAudioStartTimes() {
		return wordAudioStartTimes;
	}
	
	public List<Double> getWordAudioEndTimes() {
		return wordAudioEndTimes;
	}
}
