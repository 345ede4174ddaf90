/*
 * Horizontal status bar divided into named text zones. It is created only through Factory, which
 * sets the zone names before initialize builds the labels. Zone text is set either permanently or
 * until a java.util.Timer clears it, and each zone keeps at most one pending timer, which any new
 * text cancels.
 */
package view.generalpurpose;

import java.awt.Dimension;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class StatusBar extends JPanel {
	private static final long serialVersionUID = 1L;

	private String[] zoneNames;
	
	private Map<String, JLabel> zoneLabels = new LinkedHashMap<String, JLabel>();
	private Map<String, Timer> zoneTimers = new LinkedHashMap<String, Timer>();
	
	private StatusBar() {
		// getWidth is still zero at this point, so only the 16 px height constrains the preferred
		// size.
		setPreferredSize(new Dimension(getWidth(), 16));
		
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	}
	
	/**
	 * Lays out a 15 px margin, then the labels in order. Each pair of labels is separated by a 15
	 * px gap, a 1 px line in the window border color and another gap. Glue and a wide filler panel
	 * come last.
	 */
	private void initialize() {
		add(javax.swing.Box.createHorizontalStrut(15));
		for (int i = 0; i < zoneNames.length; i++) {
			String zoneName = zoneNames[i];
			
			JLabel curZoneLabel = new JLabel();
			curZoneLabel.setHorizontalAlignment(SwingConstants.LEFT);
			curZoneLabel.setOpaque(true);
			zoneLabels.put(zoneName, curZoneLabel);
			
			if (i != 0) {
				add(javax.swing.Box.createHorizontalStrut(15));
				JPanel box = new JPanel();
				box.setPreferredSize(new Dimension(1,1));
				box.setMinimumSize(new Dimension(1,1));
				box.setBackground(UIManager.getColor("windowBorder"));
				add(box);
				add(javax.swing.Box.createHorizontalStrut(15));
			}
			add(curZoneLabel);
		}
		add(javax.swing.Box.createHorizontalGlue());
		
		JPanel rightFillerPanel = new JPanel();
		rightFillerPanel.setMinimumSize(new Dimension(0,0));
		rightFillerPanel.setPreferredSize(new Dimension(10000,0));
		rightFillerPanel.setMinimumSize(new Dimension(10000,0));
		add(rightFillerPanel);
	}
	
	public void setTextForZone(String text, String zone) {
		resetTimerForZone(zone);
		
		// The zone must be one of the names passed to the Factory; any other name has no label.
		zoneLabels.get(zone).setText(text);
	}
	
	public void setTextForZoneTemporary(String text, final String zone, int hideAfterMilli) {
		// Cancelling first keeps an older timer from clearing this newer text.
		resetTimerForZone(zone);
		
		zoneLabels.get(zone).setText(text);
		
		Timer timer = new Timer();
		timer.schedule(new TimerTask() { public void run() {
			// Runs on the timer's thread once the delay has passed.
			zoneLabels.get(zone).setText(""); // TODO reset to default text?
		}}, hideAfterMilli);
		zoneTimers.put(zone, timer);
	}
	
	private void resetTimerForZone(String zone) {
		if (zoneTimers.containsKey(zone)) {
			zoneTimers.get(zone).cancel();
			zoneTimers.remove(zone);
		}
	}
	
	
	public static class Factory {
		public String[] zoneNames;
		
		public StatusBar createStatusBar() {
			StatusBar statusBar = new StatusBar();
			
			statusBar.zoneNames = zoneNames;
			
			statusBar.initialize();
			return statusBar;
		}
	}
}
