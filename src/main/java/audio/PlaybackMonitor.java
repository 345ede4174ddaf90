package audio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports the position of an AudioPlayer to its listeners while it plays, and once more after it
 * has left PLAYING. The polling thread is a daemon, started on the first start() or
 * addMonitorListener call; callbacks run on it, not on the EDT.
 */
public class PlaybackMonitor {

	/**
	 * Listeners get at most about 20 position updates a second.
	 */
	private static final long UPDATE_INTERVAL_MS = 50;

	private final AudioPlayer player;
	private final List<MonitorUpdateListener> listeners = new CopyOnWriteArrayList<MonitorUpdateListener>();
	private Thread thread = null;
	// set when playback starts, so a play that ends between two polls still gets its final update
	private volatile boolean startedSinceLastPoll = false;

	/**
	 * Called from inside AudioPlayer's constructor, so the player is not touched here.
	 */
	public PlaybackMonitor(AudioPlayer player) {
		this.player = player;
	}

	/**
	 * Makes sure the polling thread runs. Called on every play(), so later calls do nothing.
	 */
	public synchronized void start() {
		if (thread == null) {
			// Registered here rather than in the constructor, because the player is still being
			// constructed when the constructor runs.
			player.addStateListener(p -> { if (p.getState() == AudioPlayer.PlayerState.PLAYING) startedSinceLastPoll = true; });
			thread = new Thread(new MonitorThread(), "PlaybackMonitor");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void addMonitorListener(MonitorUpdateListener listener) {
		listeners.add(listener);
		start();
	}

	public void removeMonitorListener(MonitorUpdateListener listener) {
		listeners.remove(listener);
	}

	private class MonitorThread implements Runnable {

		@Override
		public void run() {
			boolean wasPlaying = false;
			while (true) {
				AudioPlayer.PlayerState state = player.getState();
				boolean playing = state == AudioPlayer.PlayerState.PLAYING;
				// Forces one final update even if the player started and stopped within one sleep,
				// so no poll ever saw PLAYING.
				if (startedSinceLastPoll) {
					startedSinceLastPoll = false;
					wasPlaying = true;
				}
				// A CLOSED player has no position; getCurPositionSeconds would throw.
				if ((playing || wasPlaying) && state != AudioPlayer.PlayerState.CLOSED) {
					fireUpdate();
				}
				// After the first poll that sees a state other than PLAYING, wasPlaying is false
				// and updates stop.
				wasPlaying = playing;
				try {
					Thread.sleep(UPDATE_INTERVAL_MS);
				} catch (InterruptedException e) {
					// An interrupt ends monitoring for good; start() does not create a new thread,
					// because thread stays set.
					return;
				}
			}
		}

		private void fireUpdate() {
			double seconds;
			try {
				seconds = player.getCurPositionSeconds();
			} catch (AudioPlayer.PlayerClosedException e) {
				return;
			}
			for (MonitorUpdateListener l : listeners) {
				try {
					l.positionUpdated(player, seconds);
				} catch (RuntimeException e) {
					// A failing listener must not end the polling thread or keep the other
					// listeners from their update.
					e.printStackTrace();
				}
			}
		}
	}
}
