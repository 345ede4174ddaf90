/*
 * Tests AudioConverter on a real Ogg and on a text file posing as one. The good input must become
 * a WAV of 16-bit signed little-endian mono PCM at 8 kHz, half a second long and carrying an
 * audible tone. The bad input must raise IOException. In both cases the raw file passed to convert
 * must be gone afterwards, and in the failing case no WAV may exist either.
 */
package audio;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** tiny.ogg: 0.5 s of a 300 Hz tone, mono, 8 kHz (sox + oggenc). */
	@Test
	public void convertsOggToPlayableWav() throws Exception {
		File ogg = new File(tmp.getRoot(), "tiny.ogg");
		// convert works on File paths, so the classpath resource is first copied into the per-test
		// temporary folder.
		Files.copy(getClass().getResourceAsStream("/audio/tiny.ogg"), ogg.toPath(), StandardCopyOption.REPLACE_EXISTING);
		File raw = new File(tmp.getRoot(), "tiny.raw");
		File wav = new File(tmp.getRoot(), "tiny.wav");
		// The extension check ignores case, so "A.OGG" passes, while an mp3 name is rejected.
		assertTrue(AudioConverter.isSupportedFileType("A.OGG"));
		assertFalse(AudioConverter.isSupportedFileType("a.mp3"));

		AudioConverter.convert(ogg, raw, wav);

		assertFalse("the temporary file is removed", raw.exists());
		try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
			AudioFormat f = in.getFormat();
			assertEquals(AudioFormat.Encoding.PCM_SIGNED, f.getEncoding());
			assertEquals(8000f, f.getSampleRate(), 0);
			assertEquals(16, f.getSampleSizeInBits());
			assertEquals(1, f.getChannels());
			assertFalse(f.isBigEndian());
			// Duration is frame count over frame rate, so 4000 frames at 8000 frames/s give 0.5 s;
			// the 0.02 s tolerance allows about 160 frames of difference.
			assertEquals(0.5, in.getFrameLength() / f.getFrameRate(), 0.02);
			// the tone is there, not silence
			byte[] data = new byte[(int) in.getFrameLength() * 2];
			int n = in.read(data);
			int peak = 0;
			for (int i = 0; i + 1 < n; i += 2) {
				// Each little-endian sample is rebuilt from the low byte, masked to stay unsigned,
				// and the high byte shifted left by 8. For example, bytes 0x10 and 0x27 give
				// 0x2710 = 10000. The cast to short restores the sign before abs.
				peak = Math.max(peak, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
			}
			// A peak above 10000 out of a possible 32767 tells the tone apart from silence or
			// near-silence.
			assertTrue("peak " + peak, peak > 10000);
		}
	}

	@Test
	public void unreadableSourceGivesIOExceptionAndNoWav() throws Exception {
		File bad = tmp.newFile("bad.ogg");
		Files.write(bad.toPath(), "not audio".getBytes("UTF-8"));
		File raw = new File(tmp.getRoot(), "bad.raw");
		File wav = new File(tmp.getRoot(), "bad.wav");
		try {
			AudioConverter.convert(bad, raw, wav);
			fail();
		} catch (java.io.IOException e) {
			// Both output paths must be absent, so a failed conversion leaves neither a partial
			// WAV nor the raw intermediate behind.
			assertFalse(wav.exists());
			assertFalse(raw.exists());
		}
	}
}
