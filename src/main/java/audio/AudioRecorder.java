/*
 * Records mono 16 kHz, 16-bit, signed little-endian audio from a capture line into a WAV file on a
 * separate thread. record marks the recorder RECORDING and starts a thread that opens the line and
 * lets AudioSystem.write block while it copies samples into the file; stop marks it FINISHED and
 * stops and closes the line, which ends that write. Listeners hear of every state change on
 * whichever thread made it, and elapsed time is measured by wall clock from the moment the line
 * starts.
 */
package audio;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class AudioRecorder {

	private volatile TargetDataLine line;
	private Thread thread;
	private File file;

	public static interface AudioRecorderListener {
		public void recorderStateChanged(AudioRecorder audioRecorder);
	}

	public static enum AudioRecorderState {
		INITIAL, RECORDING, FINISHED,
	}

	private long startTimeMillis = -1;
	private volatile AudioRecorderState state = AudioRecorderState.INITIAL;
	private List<AudioRecorderListener> listeners = new LinkedList<AudioRecorderListener>();
	/**
	 * Public lock held by the capture thread for a whole recording, so a recording started after
	 * stop waits until the previous write has returned.
	 */
	public final String synchrObj = "syncRec";

	public void record(File audioFile) {
		// Calls made while RECORDING are ignored, so a recorder starts only one capture at a time.
		if (state != AudioRecorderState.RECORDING) {
			this.file = audioFile;
			changeState(AudioRecorderState.RECORDING);
			thread = new Thread(new RecordThread());
			thread.setName("Capture");
			thread.start();
		}
	}

	/**
	 * Closing the line ends the stream that AudioSystem.write reads, so the capture thread
	 * returns.
	 */
	public void stop() {
		changeState(AudioRecorderState.FINISHED);
		if (line != null) {
			line.stop();
			line.close();
		}
		thread = null;
	}

	/**
	 * Elapsed wall time since the line started, and 0 in any state other than RECORDING.
	 */
	public double getCurPositionSeconds() {
		if (state != AudioRecorderState.RECORDING) {
			return 0;
		}
		return (System.currentTimeMillis() - startTimeMillis) / 1000d;
	}

	private static AudioFormat getAudioFormat() {
		float sampleRate = 16000f;
		int sampleSizeInBits = 16;
		// 1,2
		int channels = 1;
		// true,false
		boolean signed = true;
		// true,false
		boolean bigEndian = false;
		return new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian);
	}

	private class RecordThread implements Runnable {

		@Override
		public void run() {
			synchronized (synchrObj) {
				doRecord();
			}
		}
	}

	private void doRecord() {
		AudioFormat format = getAudioFormat();
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
		// On failure the recorder is marked finished, so listeners are told and recording can start again.
		if (!AudioSystem.isLineSupported(info)) {
			System.err.println("Line matching " + info + " not supported.");
			changeState(AudioRecorderState.FINISHED);
			return;
		}
		try {
			line = (TargetDataLine) AudioSystem.getLine(info);
			line.open(format, line.getBufferSize());
		} catch (LineUnavailableException ex) {
			System.err.println("Unable to open the line: " + ex);
			changeState(AudioRecorderState.FINISHED);
			return;
		} catch (SecurityException ex) {
			ex.printStackTrace();
			changeState(AudioRecorderState.FINISHED);
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			changeState(AudioRecorderState.FINISHED);
			return;
		}
		// stop may have run while the line was opening; in that case the line is closed and
		// nothing is recorded.
		if (state != AudioRecorderState.RECORDING) {
			line.close();
			return;
		}

		AudioFileFormat.Type fileType = AudioFileFormat.Type.WAVE;
		File audioFile = file;

		line.start();
		startTimeMillis = System.currentTimeMillis();
		// blocks until the line is stopped and closed
		try {
			AudioSystem.write(new AudioInputStream(line), fileType, audioFile);
		} catch (IOException e) {
			e.printStackTrace();
			// A file that cannot be written ends the recording like the failures above.
			stop();
		}
	}

	public AudioRecorderState getState() {
		return state;
	}

	/**
	 * Listeners are called on the thread that changed the state, either the caller of record or
	 * stop, or the capture thread.
	 */
	private void changeState(AudioRecorderState newState) {
		state = newState;
		for (AudioRecorderListener l : listeners) {
			l.recorderStateChanged(this);
		}
	}

	public void addListener(AudioRecorderListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AudioRecorderListener listener) {
		listeners.remove(listener);
	}
}
