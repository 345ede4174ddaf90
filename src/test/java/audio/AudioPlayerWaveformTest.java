package audio;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The waveform points that the player makes of a file when it opens it (G7). */
public class AudioPlayerWaveformTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pointsFollowTheAudioAtFiftyPerSecond() throws Exception {
		AudioPlayer player = new AudioPlayer();
		player.open(halfLoud("half.wav", 2, 16000));
		// 2 s at 50 points per second gives 100 points.
		assertEquals(100, player.getNumWaveformPoints());
		for (int pixel = 1; pixel < 100; pixel++) {
			// Each point spans 16000 / 50 = 320 samples, so the loud half, from sample 8000 of
			// each second, starts at point 25 and again at point 75.
			assertEquals("point " + pixel, pixel % 50 >= 25, player.getWaveformPoint(pixel) > 0.5);
		}
		// a second file replaces the points of the first; negative samples count by their size
		player.open(halfLoud("negative.wav", 1, -16000));
		// 1 s of audio gives 50 points.
		assertEquals(50, player.getNumWaveformPoints());
		for (int pixel = 1; pixel < 50; pixel++) {
			assertEquals("point " + pixel, pixel >= 25, player.getWaveformPoint(pixel) > 0.5);
		}
		player.close();
	}

	/** A WAV at 16 kHz, silent in the first half of each second and at the given sample value in the second. */
	private File halfLoud(String name, int seconds, int loud) throws Exception {
		File wav = tmp.newFile(name);
		byte[] data = new byte[seconds * 16000 * 2];
		for (int i = 0; i < data.length / 2; i++) {
			// The sample index modulo 16000 is the position within its second; the second half of
			// each second is loud.
			short v = (short) (i % 16000 >= 8000 ? loud : 0);
			// Low byte first, matching the little-endian format passed to the stream below.
			data[2 * i] = (byte) v;
			data[2 * i + 1] = (byte) (v >> 8);
		}
		// The length is in frames: 2 bytes per mono 16-bit frame.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), new AudioFormat(16000, 16, 1, true, false), data.length / 2),
				AudioFileFormat.Type.WAVE, wav);
		return wav;
	}
}
