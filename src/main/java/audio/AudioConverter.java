package audio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Turns compressed audio (Ogg Vorbis, decoded by the vorbisspi service provider) into a WAV file
 * that javax.sound opens without extra providers.
 */
public final class AudioConverter {

	/**
	 * Chunk size for copying the decoded PCM into tmp only; reads from the Vorbis data are capped
	 * separately by SmallReadsInputStream.
	 */
	private static final int BUFF_SIZE = 4096;

	private AudioConverter() {
	}

	/**
	 * True for the audio types a project may point at: ".wav", and ".ogg" which is converted before
	 * playback. The case of the extension is ignored.
	 */
	public static boolean isSupportedFileType(String fileName) {
		String name = fileName.toLowerCase();
		return name.endsWith(".wav") || name.endsWith(".ogg");
	}

	/**
	 * Decodes source to raw 16-bit signed little-endian PCM at its own rate and channel count in
	 * tmp, then writes tmp with a WAV header to target and deletes tmp. The decoder's stream is not
	 * handed to AudioSystem.write directly: its read may return 0 before the end, which the WAV
	 * writer takes for the end of the data.
	 */
	public static void convert(File source, File tmp, File target) throws IOException {
		try (AudioInputStream encoded = AudioSystem.getAudioInputStream(source)) {
			AudioFormat baseFormat = encoded.getFormat();
			// The Vorbis decoder takes one Ogg page out of its buffer per read from this stream and
			// stops at the first end of stream. With full 4096-byte reads, the pages still buffered
			// then are lost: the tail of the audio, or all of it for a file of a few KB. Reads
			// smaller than a page keep that buffer empty. The Vorbis header page (58 bytes) must
			// still fit into the first read.
			AudioInputStream in = new AudioInputStream(new SmallReadsInputStream(encoded), baseFormat,
					AudioSystem.NOT_SPECIFIED);
			// Frame size is 2 bytes per channel (4 for stereo). Frame rate equals sample rate
			// because a PCM frame holds one sample per channel.
			AudioFormat pcmFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
					baseFormat.getSampleRate(),
					16,
					baseFormat.getChannels(),
					baseFormat.getChannels() * 2,
					baseFormat.getSampleRate(),
					false);
			// Counted while writing tmp because the WAV header needs the length in frames before
			// the data. For example, 176400 bytes of stereo at 4 bytes per frame is 44100 frames.
			long numBytes = 0;
			try (AudioInputStream pcm = AudioSystem.getAudioInputStream(pcmFormat, in);
					OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
				byte[] data = new byte[BUFF_SIZE];
				int nBytesRead;
				while ((nBytesRead = pcm.read(data, 0, data.length)) != -1) {
					out.write(data, 0, nBytesRead);
					numBytes += nBytesRead;
				}
			}
			try (AudioInputStream pcm = new AudioInputStream(new BufferedInputStream(new FileInputStream(tmp)),
					pcmFormat, numBytes / pcmFormat.getFrameSize())) {
				AudioSystem.write(pcm, AudioFileFormat.Type.WAVE, target);
			} catch (IOException e) {
				// A partial WAV would be reused later as if it were complete.
				Files.deleteIfExists(target.toPath());
				throw e;
			}
		} catch (UnsupportedAudioFileException | IllegalArgumentException e) {
			// AudioSystem.getAudioInputStream throws IllegalArgumentException when no conversion
			// to pcmFormat is available; both kinds of failure reach the caller as IOException.
			throw new IOException("cannot convert " + source + ": " + e.getMessage(), e);
		} finally {
			// Runs on success and on failure, so tmp never outlives the call.
			Files.deleteIfExists(tmp.toPath());
		}
	}

	/**
	 * Caps every read at MAX_READ bytes, for the reason given in convert.
	 */
	private static class SmallReadsInputStream extends FilterInputStream {

		/**
		 * At least 58, so that the Vorbis header page fits into the first read, and smaller than a
		 * page, so that the decoder's page buffer stays empty.
		 */
		private static final int MAX_READ = 64;

		SmallReadsInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return super.read(b, off, Math.min(len, MAX_READ));
		}
	}
}
