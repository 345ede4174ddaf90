/*
 * Checks the position reports of the player's monitor. A one-second silent WAV is opened with a
 * 0.25 to 0.75 s range, and a listener records each reported position together with the player's
 * state at that moment. No report may come before play. The last report must carry the range end
 * while the player is no longer PLAYING, and nothing may follow it. The lists are
 * CopyOnWriteArrayList because the listener may be called on a thread other than the one that
 * reads them.
 */
package audio;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The player's monitor (AudioPlayer creates it) on the null sound device, which plays a file in
 * milliseconds: shorter than one 50 ms poll.
 */
public class PlaybackMonitorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsFinalPositionAfterPlaybackAndThenStaysQuiet() throws Exception {
		File wav = tmp.newFile("one.wav");
		AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
		// 32000 zero bytes are 16000 two-byte frames, which is one second of silence at 16 kHz.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[32000]), format, 16000), AudioFileFormat.Type.WAVE, wav);
		AudioPlayer player = new AudioPlayer();
		player.open(wav, 0.25, 0.75);
		List<Double> positions = new CopyOnWriteArrayList<Double>();
		List<AudioPlayer.PlayerState> states = new CopyOnWriteArrayList<AudioPlayer.PlayerState>();
		player.addMonitorListener((p, seconds) -> {
			positions.add(seconds);
			states.add(p.getState());
		});
		// 150 ms spans three 50 ms polls, long enough for an idle monitor to have reported if it
		// did so.
		Thread.sleep(150);
		assertTrue("no updates while the player is idle", positions.isEmpty());

		player.play();
		long t = System.currentTimeMillis();
		// Waits until a position has arrived and the player has left PLAYING, for at most 3 s.
		// Both conditions are needed because playback can end before the first poll.
		while ((positions.isEmpty() || player.getState() == AudioPlayer.PlayerState.PLAYING) && System.currentTimeMillis() - t < 3000) {
			Thread.sleep(10);
		}
		// This pause lets any pending final report arrive before the last entry is read.
		Thread.sleep(150);
		assertFalse("the playback is reported", positions.isEmpty());
		double last = positions.get(positions.size() - 1);
		assertEquals("the last update carries the end of the played range", 0.75, last, 0.15);
		assertNotEquals(AudioPlayer.PlayerState.PLAYING, states.get(states.size() - 1));
		int count = positions.size();
		// Another 200 ms, four poll periods, shows that the monitor has stopped rather than
		// repeating the final position.
		Thread.sleep(200);
		assertEquals("no updates after the final one", count, positions.size());
		player.close();
	}
}
