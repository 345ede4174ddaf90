/*
 * Plays an audio file between a start and an end second through a Java Sound source line, after
 * decoding it to signed 16-bit little-endian PCM, and builds a downsampled waveform of the whole
 * file. Opening a new file first reads it to the end in loadDataAndDetermineDuration to fill the
 * waveform and measure the duration, then opens it again; opening the same file only resets the
 * play range. play hands PlayThread to a single-thread executor, whose doPlay seeks to the range
 * start, streams 4096-byte buffers to the line and lowers the volume outside the emphasis range; a
 * follow-up task reruns it once if doPlay flagged a failed start. State changes go through
 * changeState and notify listeners, while doPlayEntered and stopSynchronizer keep playback apart
 * from stop, close and waveform loading.
 */
package audio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import properties.Defaults;
import properties.GUILogicProperties;

import selection.AudioContextSelection;
import selection.AudioSelection;
import selection.SegmentAudioContextSelection;
import selection.Selection;

public class AudioPlayer {
    /**
     * Only the initial value is CLOSED; open moves the player to STOPPED, so the getters that
     * throw PlayerClosedException reject use before the first open.
     */
    public enum PlayerState {
        CLOSED, STOPPED, PAUSED, PLAYING
    }

    /**
     * Bytes per read-and-write step in doPlay; at 44100 Hz stereo with 4-byte frames this is 1024
     * frames, about 23 ms, which limits how often position, stop flags and emphasis volume are
     * checked.
     */
    private final int BUFF_SIZE = 4096;
    private PlayerState state = PlayerState.CLOSED;
    /**
     * Held by changeState, stop and seek so that state writes and listener notifications do not
     * interleave.
     */
    private final Object stateSynchronizer = new Object();

    private File audioFile;
    /**
     * Decoded stream; it becomes null after close or after loadDataAndDetermineDuration has
     * consumed it, and doPlay then reopens the file.
     */
    private AudioInputStream audioInputStream;
    private AudioFormat decodedFormat = null;
    /**
     * Frame size of the decoded format, used to turn bytes read into frames; it falls back to 1 if
     * the format reports NOT_SPECIFIED.
     */
    private int bytesPerFrame;
    /**
     * Frames played or skipped since the stream was opened; with the frame rate and offset it
     * gives getCurPositionSeconds, and a nonzero value makes seek reopen the file because it only
     * skips forward.
     */
    private long currentFramesPos = 0;
    /**
     * Set only by loadDataAndDetermineDuration, from the total number of decoded bytes;
     * setFromToSec clamps the start against it.
     */
    private long durationMs;
    /**
     * Linear volume last applied, where 1 is full; convertVolume maps it onto the range of the
     * gain control.
     */
    private float volume = 1f;

    /**
     * Play range normalized by setFromToSec; doPlay seeks to fromSec minus offset and stops once
     * the position reaches toSec.
     */
    private double fromSec;
    private double toSec;
    /**
     * One point per waveform pixel across the whole file, each a signed value from -0.5 up to just
     * under 0.5.
     */
    private Vector<Double> waveformData = new Vector<Double>();
    /**
     * Largest moving average seen so far, used to normalize getWaveformPoint; the tiny starting
     * value avoids dividing by zero on a silent file.
     */
    private double waveformSmoothedMax = 0.000001;
    private List<AudioPlayerStateListener> listeners = new LinkedList<AudioPlayerStateListener>();
    private PlaybackMonitor monitor;
    /**
     * Held by doPlay for its whole streaming loop and by close and seek around replacing the
     * stream, so the stream is not closed or reopened in the middle of a read.
     */
    private Object stopSynchronizer = new Object();
    /**
     * Raised by stop while it waits; the streaming loop exits on it, and doPlay counts it as a
     * manual stop so autoRepeat does not restart.
     */
    private boolean waitingForPlaybackStop = false;
    private FloatControl volControl;
    private boolean isMainPlayer = false;
    /**
     * True from the moment play submits a playback task until doPlay reaches PLAYING or fails, so
     * repeated play calls while STOPPED do not queue duplicate tasks.
     */
    private boolean isPreparingToPlay = false;

    /**
     * One thread, so the playback task and its retry check run in order and never at the same
     * time.
     */
    private ExecutorService playThreadPool;

    public AudioPlayer() {
        monitor = new PlaybackMonitor(this);
        playThreadPool = Executors.newSingleThreadExecutor();
    }

    /**
     * Opens the whole file: a start of 0 and an end of -1 make setFromToSec choose the file start
     * and the full duration.
     */
    public void open(File audioFile) throws UnsupportedAudioFileException,
            IOException {
        open(audioFile, 0, -1);
    }

    /**
     * Last selection opened; open(AudioSelection) does nothing when handed the same object again,
     * so the current stream and position are kept.
     */
    private Selection curSelection = null;

    public void open(AudioSelection selection)
            throws UnsupportedAudioFileException, IOException {
        if (selection != curSelection) {
            curSelection = selection;
            // Missing bounds default to 0 and -1, which setFromToSec turns into the start and the
            // end of the file.
            double timeFrom = 0;
            if (selection.getTimeFrom() != null) {
                timeFrom = selection.getTimeFrom();
            }
            double timeTo = -1;
            if (selection.getTimeTo() != null) {
                timeTo = selection.getTimeTo();
            }
            // Emphasis bounds come from the segment, from the context selection's own emphasis, or
            // are cleared; with no emphasis doPlay plays at a single volume.
            if (selection instanceof SegmentAudioContextSelection) {
                SegmentAudioContextSelection sacSelection = (SegmentAudioContextSelection) selection;
                setEmphasisFromTo(sacSelection.getSegment().getTimeFrom(),
                                  sacSelection.getSegment().getTimeTo());
            } else if (selection instanceof AudioContextSelection) {
                AudioContextSelection acSelection = (AudioContextSelection) selection;
                setEmphasisFromTo(acSelection.getEmphasisTimeFrom(),
                                  acSelection.getEmphasisTimeTo());
            } else {
                setEmphasisFromTo(null, null);
            }
            open(selection.getSpeechAudio().getAudioFile(), timeFrom, timeTo);
        }
    }

    public void open(File audioFile, double fromSec, double toSec)
            throws UnsupportedAudioFileException, IOException {
        // Closing an open player first stops any playback and waits until doPlay has returned.
        if (state != PlayerState.CLOSED) {
            close();
        }
        if (!audioFile.exists()) {
            throw new FileNotFoundException("file: " + audioFile);
        }
        AudioInputStream in = AudioSystem.getAudioInputStream(audioFile);
        AudioFormat baseFormat = in.getFormat();

        // Decoding keeps the source's rate and channels but fixes 2 bytes per channel, so a stereo
        // 44100 Hz source gives 4-byte frames at 44100 frames a second, and every later
        // byte-to-frame calculation relies on this.
        decodedFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                                        baseFormat.getSampleRate(),
                                        16,
                                        baseFormat.getChannels(),
                                        baseFormat.getChannels() * 2,
                                        baseFormat.getSampleRate(),
                                        false);
        audioInputStream = AudioSystem.getAudioInputStream(decodedFormat, in);
        bytesPerFrame = decodedFormat.getFrameSize();
        if (bytesPerFrame == AudioSystem.NOT_SPECIFIED) {
            bytesPerFrame = 1;
        }
        changeState(PlayerState.STOPPED);
        currentFramesPos = 0;
        // A new file is read to its end once to build the waveform and duration, which consumes
        // and nulls the stream, so open runs again for the same file, and that second call takes
        // the else branch to set the range.
        if (!audioFile.equals(this.audioFile)) {
            this.audioFile = audioFile;
            // Waveform state is reset only when the file changes.
            waveformData.clear();
            waveformSmoothedMax = 0.000001;
            try {
                loadDataAndDetermineDuration();
            } catch (LineUnavailableException e) {
                e.printStackTrace();
            }
            open(audioFile, fromSec, toSec); // TODO: opet otvaramo ovaj audio isti...
        } else {
            setFromToSec(fromSec, toSec);
        }
    }

    public Selection getSelectionOrNull() {
        return curSelection;
    }

    /* State changing methods */
    public void play() {
        // Resuming from PAUSED only changes the state; the running loop in doPlay stops sleeping
        // and goes on reading.
        if (state == PlayerState.PAUSED) {
            changeState(PlayerState.PLAYING);
        } else if (state == PlayerState.STOPPED && !isPreparingToPlay) {
            isPreparingToPlay = true;
            playThreadPool.execute(playThread);
            playThreadPool.execute(new Runnable() {

                @Override
                public void run() {
                    if (playbackFailed) {
                        System.out.println("playing again");
                        playThread.run();
                    }
                    playbackFailed = false;
                }
            });
        }
        monitor.start();
    }

    // seeks on seconds
    private void seekSec(double sec) throws IOException {
        if (state == PlayerState.CLOSED) {
            throw new PlayerClosedException();
        }
        seek((long) (getBytesPerSecond() * sec));
    }

    // seek on bytes
    private void seek(long pos) throws IOException {
        if (state == PlayerState.CLOSED) {
            throw new PlayerClosedException();
        }
        synchronized (stateSynchronizer) {
            PlayerState oldState = state;
            // Any earlier progress forces a stop and a fresh open of the same file, which resets
            // currentFramesPos to 0 before skipping.
            if (currentFramesPos != 0) {
                stop();
                synchronized (stopSynchronizer) {
                    try {
                        open(audioFile, fromSec, toSec);
                    } catch (UnsupportedAudioFileException e) {
                        e.printStackTrace();
                    }
                }
            }
            long shouldBeSkipped = pos;
            long nowSkipped = 0;
            try {
                // if the audio file was opened but not played before
                nowSkipped = audioInputStream.skip(shouldBeSkipped);
            } catch (IOException e) {
                System.out.println("problem?" + e);
            }
            long actuallySkipped = nowSkipped;
            while (actuallySkipped < pos && nowSkipped > 0) {
                shouldBeSkipped -= nowSkipped;
                try {
                    nowSkipped = audioInputStream.skip(shouldBeSkipped);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                actuallySkipped += nowSkipped;
            }
            // The frame position comes from the requested byte count; e.g. 441000 bytes with
            // 4-byte frames gives frame 110250.
            currentFramesPos = pos / decodedFormat.getFrameSize();
            // A player that was PLAYING is restarted through play; any other earlier state is put
            // back directly, without notifying listeners.
            if (oldState == PlayerState.PLAYING) {
                play();
            } else {
                state = oldState;
            }
        }
    }

    public void pause() {
        if (state == PlayerState.CLOSED) {
            throw new PlayerClosedException();
        }
        // Only the state changes; the loop in doPlay keeps the line open and sleeps in 99 ms steps
        // while PAUSED.
        changeState(PlayerState.PAUSED);
    }

    public void stop() throws IOException {
        if (state == PlayerState.CLOSED) {
            throw new PlayerClosedException();
        }
        synchronized (stateSynchronizer) {
            changeState(PlayerState.STOPPED);
        }
        // Raising the flag makes the loop in doPlay exit; taking doPlayEntered then waits until
        // doPlay has fully returned before the position is reset and the stream closed.
        waitingForPlaybackStop = true;
        synchronized (doPlayEntered) {
            currentFramesPos = 0;
        }
        waitingForPlaybackStop = false;
        // close calls stop again only while PLAYING or PAUSED, and the state is already STOPPED
        // here, so this does not recurse.
        close();
    }

    /**
     * Closing the stream under stopSynchronizer waits for the streaming loop in doPlay to finish.
     */
    public void close() throws IOException {
        if (state == PlayerState.PLAYING || state == PlayerState.PAUSED) {
            stop();
        }
        if (audioInputStream != null) {
            synchronized (stopSynchronizer) {
                try {
                    audioInputStream.close();
                } catch (NullPointerException e) {
                }
                audioInputStream = null;
            }
        }
    }

    /* metoda postavlja je li se zvuk ponavlja. */
    private boolean autoRepeat;

    /**
     * Read by doPlay after each pass; when it is true, a pass that ends on its own rather than
     * through stop restarts after 500 ms.
     */
    public void setAutoRepeat(boolean enabled) {
        autoRepeat = enabled;
    }

    /**
     * A start below zero or past the duration becomes 0, and an end before the start becomes the
     * full duration; e.g. with a 10 s file, (12, -1) gives 0 to 10 and (3, 1) gives 3 to 10.
     */
    private void setFromToSec(double fromSec, double toSec) throws IOException {
        if (fromSec < 0 || (fromSec * 1000) > durationMs) {
            fromSec = 0;
        }
        if (toSec < fromSec) {
            toSec = durationMs / 1000.0;
        }
        this.fromSec = fromSec;
        this.toSec = toSec;
    }

    /**
     * Emphasis range in seconds, or null for none; doPlay compares it with getCurPositionSeconds,
     * which includes offset.
     */
    private Double emphasisFrom = null;
    private Double emphasisTo = null;

    private void setEmphasisFromTo(Double from, Double to) {
        emphasisFrom = from;
        emphasisTo = to;
    }

    public double getFromSec() {
        if (state == PlayerState.CLOSED) {
            throw new PlayerClosedException();
        }
        return fromSec;
    }

    public double getToSec() {
        if (state == PlayerState.CLOSED) {
            throw new PlayerClosedException();
        }
        return toSec;
    }

    /**
     * Outside the emphasis range, playback uses 70% of the basic volume.
     */
    private final float nonEmphasisMultiplier = 0.7f;
    private float nonEmphasisVolume = nonEmphasisMultiplier;
    private float emphasisVolume = 1f;

    /**
     * e.g. 0.5 plays at 0.5 inside the emphasis range and at 0.35 outside it.
     */
    public void setBasicVolume(float vol) {
        emphasisVolume = vol;
        nonEmphasisVolume = nonEmphasisMultiplier * vol;
        applyVolume(vol);
    }

    /**
     * Without a gain control the value is still stored, but the call throws while the player is
     * PLAYING.
     */
    private void applyVolume(float vol) {
        this.volume = vol;
        if (volControl != null) {
            volControl.setValue(convertVolume());
        } else if (state == PlayerState.PLAYING) {
            throw new UnsupportedOperationException(
                    "Master gain not supported, volume cannot be controled.");
        }
    }

    /**
     * Maps log10 of the volume plus 1, clamped at 0, onto the control's range: 1 gives the
     * maximum, 0.1 and below (including 0) give the minimum, and 0.5 lands about 70% of the way
     * up; callers must have volControl set.
     */
    private float convertVolume() {
        float tmp = (float) Math.max(0, Math.log10(volume) + 1);
        return (tmp * (volControl.getMaximum() - volControl.getMinimum()))
               + volControl.getMinimum();

    }

    public PlayerState getState() {
        return state;
    }

    public double getDurationSeconds() {
        if (state == PlayerState.CLOSED) {
            throw new PlayerClosedException();
        }
        return (double) durationMs / 1000;
    }

    public float getBytesPerSecond() {
        if (state == PlayerState.CLOSED) {
            throw new PlayerClosedException();
        }
        return decodedFormat.getFrameRate() * decodedFormat.getFrameSize();
    }

    /**
     * Frames over frame rate plus offset; e.g. 88200 frames at 44100 Hz with an offset of 1.5
     * gives 3.5 s.
     */
    public double getCurPositionSeconds() {
        if (state == PlayerState.CLOSED) {
            throw new PlayerClosedException();
        }
        return ((double) currentFramesPos / (double) decodedFormat
                .getFrameRate())
               + offset;
    }

    public float getVolume() {
        return volume;
    }

    public void addStateListener(AudioPlayerStateListener listener) {
        listeners.add(listener);
    }

    public void removeStateListener(AudioPlayerStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run on the calling thread, which may be the playback thread, while
     * stateSynchronizer is held.
     */
    private void changeState(PlayerState newState) {
        synchronized (stateSynchronizer) {
            this.state = newState;
            for (AudioPlayerStateListener l : listeners) {
                l.playerStateChanged(this);
            }
        }
    }

    public void addMonitorListener(MonitorUpdateListener listener) {
        monitor.addMonitorListener(listener);
    }

    public void removeMonitorListener(MonitorUpdateListener listener) {
        monitor.removeMonitorListener(listener);
    }

    /**
     * One reusable task, run by the executor and, for the retry, directly by the follow-up task
     * that play queues.
     */
    private final PlayThread playThread = new PlayThread();
    /**
     * Set by doPlay when playback begins near 0 although fromSec is past 0.2 s; it is read and
     * cleared by the follow-up task in play.
     */
    private boolean playbackFailed = false;

    private class PlayThread implements Runnable {

        @Override
        public void run() {
            // Every failure clears isPreparingToPlay so that a later play call can submit a new
            // task; runtime exceptions are rethrown after that.
            try {
                doPlay();
            } catch (LineUnavailableException e) {
                isPreparingToPlay = false;
                e.printStackTrace();
            } catch (IOException e) {
                isPreparingToPlay = false;
                e.printStackTrace();
            } catch (UnsupportedAudioFileException e) {
                isPreparingToPlay = false;
                e.printStackTrace();
            } catch (RuntimeException e) {
                isPreparingToPlay = false;
                throw e;
            }
        }
    }

    /**
     * Held for all of doPlay, including autoRepeat passes, and by loadDataAndDetermineDuration;
     * stop takes it to wait until playback has ended.
     */
    private final Object doPlayEntered = new Object();

    private void doPlay() throws LineUnavailableException, IOException,
            UnsupportedAudioFileException {
        synchronized (doPlayEntered) {
            if (state == PlayerState.PLAYING) {
                return;
            }
            boolean stoppedManually = false;
            do {
                playbackFailed = false;
                // A stream nulled by close or by the waveform load is reopened before seeking.
                if (audioInputStream == null) {
                    open(audioFile, fromSec, toSec); // this is the reason for
                    // not locking
                    // stopSynchronizer here
                }

                // seek may call stop, which clears waitingForPlaybackStop, so the flag is saved
                // and restored to keep a stop request that arrived meanwhile.
                boolean wasWaitingForPlaybackStop = waitingForPlaybackStop;
                // offset is subtracted because getCurPositionSeconds adds it back; e.g. fromSec 5
                // with offset 2 skips 3 s of the file, and the position then reads 5.
                seekSec(fromSec - offset);
                waitingForPlaybackStop = wasWaitingForPlaybackStop;
                byte[] data = new byte[BUFF_SIZE];
                SourceDataLine line = getLine();
                if (line != null) {
                    try {
                        // getControl throws IllegalArgumentException when MASTER_GAIN is missing;
                        // playback then goes on at the line's own level, and emphasis volume
                        // switching is off.
                        volControl = (FloatControl) line
                                .getControl(FloatControl.Type.MASTER_GAIN);
                        applyVolume(emphasisVolume);
                        volControl.setValue(convertVolume());
                    } catch (IllegalArgumentException e) {
                        volControl = null;
                    }
                    // PLAYING is set before the loop, whose condition needs PLAYING or PAUSED, and
                    // isPreparingToPlay is cleared so that play can queue again once this pass
                    // ends.
                    changeState(PlayerState.PLAYING);
                    isPreparingToPlay = false;
                    line.start();
                    int nBytesRead = 0;
                    // The loop ends at the end of the stream, on STOPPED or CLOSED, when the
                    // position reaches toSec, when the stream is gone, or when stop has raised its
                    // flag.
                    synchronized (stopSynchronizer) {
                        try {
                            // while has bytes to read or just play to the end
                            while (nBytesRead != -1
                                   && (state == PlayerState.PLAYING || state == PlayerState.PAUSED)
                                   && getCurPositionSeconds() < toSec
                                   && audioInputStream != null
                                   && !waitingForPlaybackStop) {
                                // A position under 0.1 s while fromSec is above 0.2 s is treated
                                // as a failed seek: the pass is abandoned and flagged for the
                                // single retry that play queued.
                                if (getCurPositionSeconds() < 0.1
                                    && fromSec > 0.2) {
                                    System.out.println("playback failed: "
                                                       + getCurPositionSeconds()
                                                       + "<" + fromSec);
                                    playbackFailed = true;
                                    break;
                                }
                                // While PAUSED nothing is written; the loop polls every 99 ms for
                                // a change of state.
                                if (state == PlayerState.PAUSED) {
                                    try {
                                        Thread.sleep(99);
                                    } catch (Exception e) {
                                    }
                                } else {
                                    // Volume is chosen again for each buffer, so a crossing of the
                                    // emphasis boundary takes effect within one 4096-byte step.
                                    if (emphasisFrom != null && volControl != null) {
                                        if (getCurPositionSeconds() < emphasisFrom
                                            || getCurPositionSeconds() > emphasisTo) {
                                            applyVolume(nonEmphasisVolume);
                                        } else {
                                            applyVolume(emphasisVolume);
                                        }
                                    }
                                    nBytesRead = audioInputStream.read(data, 0,
                                                                       data.length);
                                    if (nBytesRead != -1) {
                                        line.write(data, 0, nBytesRead);
                                        // Bytes become frames; e.g. 4096 bytes with 4-byte frames
                                        // add 1024.
                                        currentFramesPos += nBytesRead
                                                            / bytesPerFrame;
                                    }
                                }
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (IOException | RuntimeException e) {
                            line.close();
                            throw e;
                        }
                    }
                    // Ending through stop, close or the stop flag counts as manual and ends the
                    // autoRepeat cycle; reaching toSec or the end of the stream does not.
                    if (state == PlayerState.STOPPED
                        || state == PlayerState.CLOSED
                        || waitingForPlaybackStop) {
                        stoppedManually = true;
                    }
                    // drain lets the line play what was already written before it is stopped and
                    // closed.
                    changeState(PlayerState.STOPPED);
                    line.drain();
                    line.stop();
                    line.close();
                    volControl = null;
                }
                // The next pass seeks back to fromSec, which reopens the file because the position
                // is past 0.
                if (autoRepeat && !stoppedManually) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (autoRepeat && !stoppedManually);
        }
    }

    /**
     * Opens a new source line in the decoded format; the caller owns it and must close it.
     */
    private SourceDataLine getLine() throws LineUnavailableException {
        SourceDataLine res = null;
        DataLine.Info info = new DataLine.Info(SourceDataLine.class,
                                               decodedFormat);
        res = (SourceDataLine) AudioSystem.getLine(info);
        res.open(decodedFormat);
        return res;
    }

    public AudioInputStream getAudioInputStream() {
        return audioInputStream;
    }

    /*
     * This file must be opened first.
     */
    private void loadDataAndDetermineDuration() throws IOException,
            LineUnavailableException {
        synchronized (doPlayEntered) {
            // Reads the whole decoded stream in one-second chunks; e.g. 44100 frames times 4 bytes
            // gives 176400 bytes per chunk.
            int chunkSize = (int) decodedFormat.getFrameRate()
                            * decodedFormat.getFrameSize();
            byte[] data = new byte[chunkSize];
            SourceDataLine line = getLine();
            if (line != null) {
                line.start();
                int nBytesRead = 0;
                byte[] chunkBytes = new byte[chunkSize];
                int chunkRead = 0;
                int totalBytesRead = 0;
                while (nBytesRead != -1) {
                    // Reads at most the bytes still missing from the current chunk, so a chunk
                    // never overflows.
                    nBytesRead = audioInputStream.read(data, 0,
                                                       Math.min(chunkSize
                                                                - chunkRead,
                                                                data.length));
                    if (nBytesRead != -1) {
                        System.arraycopy(data, 0, chunkBytes, chunkRead,
                                         nBytesRead);
                        chunkRead += nBytesRead;
                        totalBytesRead += nBytesRead;
                        // chunkBytes is reused once it has been passed on, because addDataChunk
                        // only reads from it.
                        if (chunkRead == chunkSize) {
                            addDataChunk(chunkBytes);
                            chunkRead = 0;
                        }
                    } else if (chunkRead > 0) {
                        addDataChunk(Arrays.copyOfRange(chunkBytes, 0, chunkRead));
                    }
                }
                // Duration is bytes over frame rate over frame size; e.g. 1764000 bytes at 44100
                // Hz with 4-byte frames is 10 s, stored as 10000 ms.
                durationMs = (long) ((totalBytesRead
                                      / decodedFormat.getFrameRate() / decodedFormat
                                .getFrameSize()) * 1000.0);
                line.drain();
                line.stop();
                line.close();
                // The stream has been consumed, so it is closed and nulled, and open then opens
                // the file again.
                audioInputStream.close();
                audioInputStream = null;
            }
        }
    }

    private void addDataChunk(byte[] chunk) {
        if (chunk.length == 0) {
            return;
        }
        int[] audioSampleData = null;
        /*
         * We assume only two formats here, of either 8_BIT or 16_BIT audio data.
         */
        if (decodedFormat.getSampleSizeInBits() == 16) {
            int nlengthInSamples = chunk.length / 2;
            audioSampleData = new int[nlengthInSamples];
            if (decodedFormat.isBigEndian()) {
                for (int i = 0; i < nlengthInSamples; i++) {
                    /* First byte is MSB (high order) */
                    int MSB = chunk[2 * i];
                    /* Second byte is LSB (low order) */
                    int LSB = chunk[2 * i + 1];
                    audioSampleData[i] = MSB << 8 | (255 & LSB);
                }
            } else {
                // Each sample takes its sign from the high byte; e.g. a low byte of 0x34 and a
                // high byte of 0xFF give 0xFF34, which is -204.
                for (int i = 0; i < nlengthInSamples; i++) {
                    /*
                     * First byte is LSB (low order) Second byte is MSB (high order)
                     */
                    int LSB = chunk[2 * i];
                    int MSB = chunk[2 * i + 1];
                    audioSampleData[i] = MSB << 8 | (255 & LSB);
                }
            }
        } else if (decodedFormat.getSampleSizeInBits() == 8) {
            int nlengthInSamples = chunk.length;
            audioSampleData = new int[nlengthInSamples];
            // Unsigned 8-bit data is shifted by 128 so that it is centered on 0.
            if (decodedFormat.getEncoding().toString().startsWith("PCM_SIGN")) {
                for (int i = 0; i < chunk.length; i++) {
                    audioSampleData[i] = chunk[i];
                }
            } else {
                for (int i = 0; i < chunk.length; i++) {
                    audioSampleData[i] = chunk[i] - 128;
                }
            }
        } // 8 bit

        // Counts frames, i.e. the samples of one channel. 44100 frames at 100 pixels per second
        // yield 100 points.
        int numChannels = decodedFormat.getChannels();
        // Points for this chunk are frames over sample rate times pixels per second, truncated;
        // e.g. a partial chunk of 10000 frames at 44100 Hz with 100 pixels per second gives 22.67,
        // so 22 points.
        int pixelsInSampleData = (int) ((audioSampleData.length / numChannels / decodedFormat
                .getSampleRate()) * ((Integer) Defaults.instance.getProperty(GUILogicProperties.WAVEFORM_PIXELS_PER_SEC)));
        byte mByte = 0;
        // Each point takes a single sample rather than a peak; e.g. at 44100 Hz, 100 pixels per
        // second and stereo, point 3 reads frame 1323, which is sample 2646.
        for (double x = 0; x < pixelsInSampleData && audioSampleData != null; x++) {
            // one pixel spans sampleRate / pixelsPerSec frames; the first channel of its first frame
            int idx = (int) (decodedFormat.getSampleRate()
                             / ((Integer) Defaults.instance.getProperty(GUILogicProperties.WAVEFORM_PIXELS_PER_SEC)) * x) * numChannels;
            if (decodedFormat.getSampleSizeInBits() == 8) {
                mByte = (byte) audioSampleData[idx];
            } else {
                // 16-bit values are scaled down to byte range; e.g. 16384 becomes 64, which is
                // 0.25 after dividing by 256.
                mByte = (byte) (128 * audioSampleData[idx] / 32768 /* 0x8000 */);
            }
            double yNew = ((double) mByte / 256d);
            // The first point after a waveform reset is stored as 0, whatever the sample.
            if (waveformData.size() == 0) {
                waveformData.add(0d);
            } else {
                waveformData.add(yNew);
            }
            // The normalizer keeps the largest average of the newest point and up to 5 points
            // before it.
            waveformSmoothedMax = Math.max(waveformSmoothedMax,
                                           waveformMovingAverage(waveformData
                                                   .size() - 1, 5));
        }
    }

    // points start with 0
    private double waveformMovingAverage(int pos, int historyLength) {
        int start = Math.max(pos - historyLength, 0);
        int end = Math.min(pos, waveformData.size() - 1);
        double avg = 0;
        for (int i = start; i <= end; i++) {
            avg += waveformData.get(i);
        }

        return avg / (end - start + 1);
    }

    /**
     * Divides the absolute value by the running max and raises the result to 0.8 to lift quiet
     * parts; e.g. 0.1 against a max of 0.2 gives 0.5^0.8, about 0.57, and results can exceed 1
     * because the max tracks averages, not single points.
     */
    public double getWaveformPoint(int pos) {
        // TODO: move amplification to gui
        return Math.pow(Math.abs(waveformData.get(pos)) / waveformSmoothedMax, 0.8);
    }

    public int getNumWaveformPoints() {
        return waveformData.size();
    }

    public String getName() {
        return audioFile.getName();
    }

    public File getFile() {
        return audioFile;
    }

    /**
     * Unchecked; thrown by the getters and controls that need an opened, decoded format.
     */
    public static class PlayerClosedException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    public void setMainPlayer(boolean b) {
        isMainPlayer = b;
    }

    public boolean isMainPlayer() {
        return isMainPlayer;
    }

    /**
     * Seconds added to every reported position and subtracted when seeking to fromSec.
     */
    private double offset = 0;

    /**
     * The argument is unboxed, so passing null throws NullPointerException.
     */
    public void setOffset(Double offset) {
        this.offset = offset;
    }

    public double getOffset() {
        return offset;
    }
}
