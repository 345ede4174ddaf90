/*
 * Callback that AudioPlayer invokes on each state change, under its state lock.
 */
package audio;

public interface AudioPlayerStateListener {

    public void playerStateChanged(AudioPlayer audioPlayer);
}
