/*
 * Loads a keystroke log file into memory as KeyStrokeLogger.LogLine records and derives counts,
 * durations and a readable history from them. The constructor parses the whole file once, and
 * every later method only walks the stored list in file order, so each time difference is taken
 * between lines as they appear in the file. The counting, timing and busy-time methods return raw
 * numbers, and two wrappers format durations through a shared static HH:mm:ss formatter.
 * getHistory turns the selected actions into KeyStrokeLogHistoryItem entries and inserts pause
 * markers between them.
 */
package io;

import io.KeyStrokeLogger.Action;
import io.KeyStrokeLogger.LogLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;

import org.json.simple.parser.ParseException;

public class KeyStrokeLogAnalyzer {

	/*
	 * FORMATTING
	 */
	
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Both formatters are static and shared by all instances, and every constructor sets
	 * dateFormat to zero offset, so a millisecond duration wrapped in a Date prints as elapsed
	 * time.
	 */
	private static DecimalFormat decimalFormat = new DecimalFormat("#.##");
	
	/*
	 * MEMBERS
	 */
	
	private List<LogLine> logLines;
	
	/*
	 * CONSTRUCTORS
	 */
	
	public KeyStrokeLogAnalyzer(File logFile) throws IOException, ParseException {
		// Zero offset makes 3,723,000 ms format as 01:02:03 instead of shifting it by the local
		// zone.
		dateFormat.setTimeZone(new SimpleTimeZone(0, "zero-offset"));
		logLines = new LinkedList<LogLine>();

		InputStream fis = new FileInputStream(logFile);
		BufferedReader br = new BufferedReader(new InputStreamReader(fis, Charset.forName("UTF-8")));

		// A record may span several lines: a line starting with "-" opens a new record and flushes
		// the previous one, and any other line is joined to the open record with a newline.
		String line, prevLine = null;
		while ((line = br.readLine()) != null) {
			if (line.startsWith("-")) {
				if (prevLine != null) {
					logLines.add(KeyStrokeLogger.LogLine.fromString(prevLine));
				}
				prevLine = line;
			} else {
				prevLine += "\n" + line;
			}
		}
		
		// No later "-" line flushes the last record, so it is added here.
		if (prevLine != null) {
			logLines.add(KeyStrokeLogger.LogLine.fromString(prevLine));
		}

		br.close();
	}
	
	/*
	 * FUNCTIONS
	 */
	
	public int getNumActions(Set<Action> actions) {
		// Counts, in one pass, the lines whose action is in the given set.
		int num = 0;
		for (LogLine line : logLines) {
			if (actions.contains(line.getActionOrNull())) {
				num++;
			}
		}
		return num;
	}
	
	public long getAccumulatedMillisBetweenActions(Action startAction, Action endAction) {
		// actionsEntered tracks nesting: only the outermost start records a start time, and time
		// is added only when an end brings the count back to zero. Example: starts at 1000 and
		// 1500, then ends at 2000 and 3000, add 3000 - 1000 = 2000 ms. Each end is expected to
		// follow a matching start.
		int actionsEntered = 0;
		long accumulatedTime = 0;
		long curActionStartTime = 0;
		for (LogLine line : logLines) {
			if (line.getActionOrNull() == startAction) {					
				if (actionsEntered == 0) {
					curActionStartTime = line.getTimestampOrNull();
				}
				actionsEntered++;
			} else if (line.getActionOrNull() == endAction) {
				actionsEntered--;
				if (actionsEntered == 0) {
					accumulatedTime += line.getTimestampOrNull() - curActionStartTime;
				}
			}
		}
		return accumulatedTime;
	}
	
	/**
	 * Calculates the 'busy time', i.e. the time the user is busy executing actions. But
	 * instead of just subtracting the first measured timestamp from the last measured timestamp,
	 * this algorithm uses some heuristic where the absolute difference between two considered
	 * log actions is taken into account. This absolute difference must not be higher than the specified
	 * millisecond threshold, otherwise the user is not considered to be busy in that time period.
	 * 
	 * This function does not consider mouse selection and scrolling actions. It simply calculates the time
	 * the user is pressing/releasing keyboard or mouse buttons.
	 * 
	 * @param inactiveMillisThreshold Time to wait for a new action, so that the user is considered to be busy.
	 * @return Busy time in milliseconds.
	 */
	public long estimateBusyMillis(long inactiveMillisThreshold) {
		
		// Gaps between consecutive key or mouse press/release lines that do not exceed the
		// threshold extend the current streak. A longer gap credits one threshold's worth, closes
		// the streak and starts a new one. Example, threshold 1000: actions at 0, 400, 900 and
		// 5000 give 400 + 500 = 900, the 4100 ms gap adds 1000, and the total is 1900 ms.
		long accumulatedTime = 0;
		long curActionTime = 0;
		long curStreak =  0;
		Long prevActionTime = null;
		Set<Action> consideredActions = EnumSet.of(Action.KEY_PRESSED, Action.KEY_RELEASED, Action.MOUSE_PRESSED, Action.MOUSE_RELEASED);
		
		for (LogLine line : logLines) {
			if (consideredActions.contains(line.getActionOrNull())) {					
				// The first considered action only sets the reference time, so a log with a single
				// such action yields 0.
				if (prevActionTime == null) {
					prevActionTime = line.getTimestampOrNull();
				} else {
					
					curActionTime = line.getTimestampOrNull();
					
					if (curActionTime - prevActionTime <= inactiveMillisThreshold) {
						curStreak += curActionTime - prevActionTime;
					} else {
						curStreak += inactiveMillisThreshold;					
						accumulatedTime += curStreak;
						curStreak = 0;
					}
					
					prevActionTime = curActionTime;
				}
			}
		}
		
		// include the streak still running at the end of the log
		accumulatedTime += curStreak;
		
		return accumulatedTime;
	}
	
	public String getAccumulatedTimeBetweenActions(Action startAction, Action endAction) {
		// The HH pattern shows hour of day, so a total of 25 hours prints as 01:00:00.
		return dateFormat.format(new Date(getAccumulatedMillisBetweenActions(startAction, endAction)));
	}
	
	public String estimateBusyTime(long inactiveMillisThreshold) {
		return dateFormat.format(new Date(estimateBusyMillis(inactiveMillisThreshold)));
	}
	
	public Double getAvgExecutionTimeSec(Action action, int pauseThresholdMillis) {
		
		// Averages the gap between consecutive occurrences of one action. paused starts true, so
		// the first occurrence only sets the reference time. Any other action in between, or a gap
		// above pauseThresholdMillis, breaks the run. Example: occurrences at 0, 200 and 500 with
		// threshold 1000 give (200 + 300) / 2 = 250 ms, returned as 0.25.
		boolean paused = true;
		long previousTimestamp = 0;
		int count = 0;
		long accumulated = 0;
		
		for (LogLine line : logLines) {
			if (line.getActionOrNull() == action) {					
				if (paused) {
					previousTimestamp = line.getTimestampOrNull();
					paused = false;
				} else {
					if ((line.getTimestampOrNull() - previousTimestamp) > pauseThresholdMillis) {
						previousTimestamp = line.getTimestampOrNull();
						// With paused set, the next occurrence only sets a new reference time and
						// adds no interval.
						paused = true;
					} else {
						accumulated += line.getTimestampOrNull() - previousTimestamp;
						count++;
						previousTimestamp = line.getTimestampOrNull();
					}
				}
			} else {
				paused = true;
			}
		}
		
		// Null, not zero, signals that no interval was measured.
		if (count == 0) return null;
		else return (accumulated / 1000.0) / count;
	}
	
	public List<KeyStrokeLogHistoryItem> getHistory(Set<Action> displayedActions, long pauseThreshold, boolean summarizePauses) {
		List<KeyStrokeLogHistoryItem> list = new LinkedList<KeyStrokeLogHistoryItem>();
		
		long prevTimeStamp = 0;
		String pauseSymbol = "*";
	
		// Lines whose action is not in displayedActions are dropped before pauses are computed, so
		// their time merges into the pause before the next shown line.
		List<LogLine> filteredLogLines = new LinkedList<LogLine>();
		
		for (LogLine line : logLines) {
			if (displayedActions.contains(line.getActionOrNull())) {
				filteredLogLines.add(line);
			}
		}
		
		// Pauses are measured from the first line of the whole log, so the first shown item can be
		// preceded by a pause marker.
		if (logLines.size() > 0) {
			prevTimeStamp = logLines.get(0).getTimestampOrNull();
		}
		
		for (int i = 0; i < filteredLogLines.size(); i++) {
			
			LogLine line = filteredLogLines.get(i);
			
			StringBuilder pauseStringBuilder = new StringBuilder();
			
			if ((line.getTimestampOrNull() - prevTimeStamp) >= pauseThreshold) {
				
				// Without summarising, one symbol is added for each started threshold interval: a
				// 2500 ms gap with a 1000 ms threshold gives "***".
				if (!summarizePauses) {
					long pauseLeft = line.getTimestampOrNull() - prevTimeStamp;
					while (pauseLeft > 0) {
						pauseStringBuilder.append(pauseSymbol);
						pauseLeft -= pauseThreshold;
					}
				} else {
					// The summarised form shows the gap in seconds with at most two decimals, for
					// example "[*:2.5s] " for 2500 ms.
					pauseStringBuilder.append("[" + pauseSymbol + ":" + 
							decimalFormat.format((line.getTimestampOrNull() - prevTimeStamp) / 1000.0) 
							+ "s] ");
				}
				pauseStringBuilder.append(" ");
			}
			
			if (pauseStringBuilder.length() > 0) {
				// Pause items carry no log line.
				KeyStrokeLogHistoryItem historyItem = new KeyStrokeLogHistoryItem(pauseStringBuilder.toString(), null);
				list.add(historyItem);
			}

			
			if (line.getActionOrNull() == Action.KEY_PRESSED) {
				KeyStrokeLogHistoryItem historyItem = new KeyStrokeLogHistoryItem(line.getTextOrNull(), line);
				
				// only add a space to the text if this is the final key stroke of a sequence of key presses
				if (i != filteredLogLines.size() - 1 && filteredLogLines.get(i + 1).getActionOrNull() != Action.KEY_PRESSED) {
					historyItem.text += " ";
				}
				
				list.add(historyItem);

			} else if (line.getActionOrNull() == Action.KEY_RELEASED) {
				KeyStrokeLogHistoryItem historyItem = new KeyStrokeLogHistoryItem("[release:" + line.getTextOrNull() + "]", line);
				list.add(historyItem);
			} else if (line.getActionOrNull() == Action.MOUSE_PRESSED) {
				KeyStrokeLogHistoryItem historyItem = new KeyStrokeLogHistoryItem("[mouse:pressed] ", line);
				list.add(historyItem);
			} else if (line.getActionOrNull() == Action.MOUSE_RELEASED) {
				KeyStrokeLogHistoryItem historyItem = new KeyStrokeLogHistoryItem("[mouse:released] ", line);
				list.add(historyItem);
			} else if (line.getActionOrNull() == Action.ACTION_ENTERED) {
				KeyStrokeLogHistoryItem historyItem = new KeyStrokeLogHistoryItem(line.getValueOrNull() + " ", line);
				list.add(historyItem);
			} else if (line.getActionOrNull() == Action.ACTION_ENTERED) {
				KeyStrokeLogHistoryItem historyItem = new KeyStrokeLogHistoryItem("[action:" + line.getValueOrNull() + "] ", line);
				list.add(historyItem);
			} else if (line.getActionOrNull() == Action.ACTION_EXITED) {
				KeyStrokeLogHistoryItem historyItem = new KeyStrokeLogHistoryItem("[action finished:" + line.getValueOrNull() + "] ", line);
				list.add(historyItem);
			}
			
			// Every shown line, including one whose action has no branch above, becomes the
			// reference for the next pause.
			prevTimeStamp = line.getTimestampOrNull();
		}
		
		return list;
	}
	
	/**
	 * One entry of getHistory's output: the display text, plus the log line it came from, or null
	 * for a pause marker. Both fields are public, and getHistory appends to text after
	 * construction.
	 */
	public static class KeyStrokeLogHistoryItem {

		public String text;
		public KeyStrokeLogger.LogLine logLine;
		
		public KeyStrokeLogHistoryItem(String text, KeyStrokeLogger.LogLine logLine) {
			super();
			this.text = text;
			this.logLine = logLine;
		}
	}

}
