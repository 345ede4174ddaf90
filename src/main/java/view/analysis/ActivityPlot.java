/*
 * Plots keystroke-log activity as a line chart. Each kept history item is a point whose x position
 * comes from its timestamp and whose y position comes from its index in the list, so the curve
 * climbs one step per logged action. The outer panel owns the shared state: the filtered history
 * list, the plotted index range and the selected action set. Its inner PlotPanel reads that state
 * on every paint. Changing the action selection in the control panel below rebuilds the history
 * and repaints.
 */
package view.analysis;

import io.KeyStrokeLogAnalyzer;
import io.KeyStrokeLogAnalyzer.KeyStrokeLogHistoryItem;
import io.KeyStrokeLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JPanel;

public class ActivityPlot extends JPanel {
	
	private static final long serialVersionUID = 1L;
	private KeyStrokeLogAnalyzer analyzer;
	/**
	 * Starts with key presses only, and is replaced as a whole when the control panel reports a
	 * new selection.
	 */
	private EnumSet<KeyStrokeLogger.Action> actionsEnum = EnumSet.of(KeyStrokeLogger.Action.KEY_PRESSED);
	private List<KeyStrokeLogHistoryItem> history;
	/**
	 * Inclusive index range into history that gets plotted. updateHistory resets it to the whole
	 * list, which leaves itemTo at -1 when the list is empty.
	 */
	private int itemFrom, itemTo;
	
	/**
	 * Pixel gap kept between the plotted range and each panel edge, on both axes.
	 */
	private int margin = 15;

	public ActivityPlot (KeyStrokeLogAnalyzer analyzer) {
		super();
		this.analyzer = analyzer;
		// History must be loaded before the plot panel can paint, since paint reads history
		// without a null check.
		updateHistory();
		
		this.setLayout(new BorderLayout());
		this.add(makeNavigationPanel(), BorderLayout.NORTH);
		this.add(new PlotPanel(), BorderLayout.CENTER);
		this.add(makeLogControlPanel(), BorderLayout.SOUTH);
	}
	
	private JPanel makeNavigationPanel() {
		JPanel panel = new JPanel();
		return panel;
	}
	
	private JPanel makeLogControlPanel() {
		// Null threshold and summarize values make the control panel show only the action
		// selector, so the two pause callbacks below have nothing to react to.
		LogControlPanel logControlPanel = new LogControlPanel(this.actionsEnum, null, null);
		logControlPanel.addListener(
			new LogControlPanel.LogControlListener() {
					public void actionsChanged(EnumSet<KeyStrokeLogger.Action> newActionsEnum) {
						ActivityPlot.this.actionsEnum = newActionsEnum; 
						updatePlot();
					}
					public void pauseThresholdChanged(long newPauseThreshold) { } //do nothing
					public void summarizePausesChanged(boolean newValue) { } //do nothing
			}
		);
		
		return logControlPanel;
	}
	
	private void updatePlot() {
		updateHistory();
		repaint();
	}
	
	private class PlotPanel extends JPanel {
		
		private static final long serialVersionUID = 1L;

		public void paint(Graphics g) {
			System.out.println(new StringBuilder()
				.append("item from:").append(itemFrom).toString());
			System.out.println(new StringBuilder()
				.append("item to:").append(itemTo).toString());
			
			Graphics2D g2 = (Graphics2D) g;
			g2.clearRect(0, 0, this.getWidth(), this.getHeight());
			
			// An empty history leaves itemTo at -1, so nothing is drawn in that case.
			if (history.size() > 0) {
				drawAxes(g2);
				drawActivityLines(g2);
				drawActivityPoints(g2);
			}
			g2.finalize();
		}
		
		private void drawAxes(Graphics2D g2) {
			g2.setColor(Color.gray);
			
			// T-axis
			g2.drawLine(getXForTimestamp(history.get(itemFrom).logLine.getTimestampOrNull()), 
						getYForItemIndex(itemFrom),
						getXForTimestamp(history.get(itemTo).logLine.getTimestampOrNull()),
						getYForItemIndex(itemFrom));
			g2.drawString("Activity", 
					getXForTimestamp(history.get(itemFrom).logLine.getTimestampOrNull()) + 5,
					getYForItemIndex(itemTo) + 20);
			
			// Activity axis
			g2.drawLine(getXForTimestamp(history.get(itemFrom).logLine.getTimestampOrNull()), 
						getYForItemIndex(itemFrom),
						getXForTimestamp(history.get(itemFrom).logLine.getTimestampOrNull()),
						getYForItemIndex(itemTo));
			g2.drawString("Time",
					(getXForTimestamp(history.get(itemFrom).logLine.getTimestampOrNull()) + getXForTimestamp(history.get(itemTo).logLine.getTimestampOrNull()))/2,
					getYForItemIndex(itemFrom) - 10);
			// Span of the plotted range in whole seconds; for example, timestamps of 1,000 and
			// 13,500 ms give 12s. It is right-aligned at the far end of the time axis.
			String timeString = new StringBuilder()
				.append(String.valueOf((int)((history.get(itemTo).logLine.getTimestampOrNull() - history.get(itemFrom).logLine.getTimestampOrNull())/1000.)))
				.append("s").toString();
			g2.drawString(timeString, 
					getXForTimestamp(history.get(itemTo).logLine.getTimestampOrNull()) - g2.getFontMetrics().stringWidth(timeString),
					getYForItemIndex(itemFrom) - 10);
		}
		
		private void drawActivityLines(Graphics2D g2) {
			g2.setColor(Color.blue);
			// Joins each point to the next one, so the loop stops one short of itemTo.
			for (int i=itemFrom; i<itemTo; i++) {
				g2.drawLine(
						getXForTimestamp(history.get(i).logLine.getTimestampOrNull()),
						getYForItemIndex(i),
						getXForTimestamp(history.get(i+1).logLine.getTimestampOrNull()),
						getYForItemIndex(i+1));
			}
		}
		
		private void drawActivityPoints(Graphics2D g2) {
			g2.setColor(Color.red);
			final int radius = 3;
			for (int i=itemFrom; i<=itemTo; i++) {
				g2.drawOval(
						getXForTimestamp(history.get(i).logLine.getTimestampOrNull()) - radius,
						getYForItemIndex(i) - radius,
						radius,
						radius);
			}
		}
		
		/**
		 * Maps the plotted time range linearly onto the width inside the margins. With width 230,
		 * margin 15 and times 0 to 1000 ms, a timestamp of 500 lands at 15 + 0.5 * 200 = 115.
		 */
		private int getXForTimestamp(long timestamp) {
			long timeFrom = history.get(itemFrom).logLine.getTimestampOrNull();
			long timeTo = history.get(itemTo).logLine.getTimestampOrNull();
			return (int)(margin + (float)(timestamp - timeFrom)/(timeTo - timeFrom)*(this.getWidth() - 2*margin));
		}
		
		/**
		 * Maps the index range onto the height inside the margins, flipped so that higher indexes
		 * sit higher. With height 130, margin 15 and range 0 to 2, index 1 gives 130 - (15 + 0.5 *
		 * 100) = 65.
		 */
		private int getYForItemIndex(int index) {
			return this.getHeight() - (int)(margin + (float)(index - itemFrom)/(itemTo - itemFrom)*(this.getHeight() - 2*margin));
		}
	}
	
	private void updateHistory() {
		List<KeyStrokeLogHistoryItem> unfilteredHistory =
				analyzer.getHistory(actionsEnum, 10000000L, true);
		history = new ArrayList<KeyStrokeLogHistoryItem>();
		for (KeyStrokeLogHistoryItem item : unfilteredHistory) {
			// Items without a log line are dropped because every drawing step reads a timestamp
			// from logLine.
			if (item.logLine != null) {
				history.add(item);
			}
		}
		
		itemFrom = 0;
		itemTo = history.size() - 1;
	}
}
