package audio;

/** Sluša na promjene parametara AudioMonitora */
public interface MonitorUpdateListener {

    /**
     * Receives the monitored player and its position in seconds.
     */
    public void positionUpdated(AudioPlayer playerToMonitor, double currentPositionSeconds);
}
